import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of labels over the next screen, which is painted underneath but not updated. OK (left
 * soft key or fire) makes the next screen current.
 */
public final class DialogScreen extends BaseScreen {
    private final TextLabel[] labels;
    private final BaseScreen next;
    private final int boxHeight;

    public DialogScreen(TextLabel[] labels, int height, BaseScreen next, String okLabel) {
        this.labels = labels;
        this.next = next;
        // The box keeps the bottom line free for the soft key labels.
        boxHeight = Math.min(height + 8, BaseScreen.height - Font.getFont(32, 0, 0).getHeight() - 2);
        setLabel(okLabel, 0);
    }

    public void paint(Graphics g) {
        next.paint(g);
        g.setClip(0, 0, width, height);
        int y = height - Font.getFont(32, 0, 0).getHeight() - 1 - boxHeight >> 1;
        g.setColor(0x111111);
        g.fillRect(0, y, width, boxHeight);
        g.setColor(0x463e37);
        g.drawRect(0, y, width - 1, boxHeight - 1);
        g.clipRect(0, y, width, boxHeight);
        g.setColor(0xffffff);
        y += 4;
        for (int i = 0; i < labels.length; i++) {
            TextLabel label = labels[i];
            label.draw(g, (label.style & 2) != 0 ? width - label.width >> 1 : 3, y);
            y += label.height;
        }
    }

    public void update(int elapsed) {}

    public void onKeyPressed(int key) {
        if (key == 5 || key == 7 || key == 15) {
            DisplayController.setScreen(next);
        }
    }
}
