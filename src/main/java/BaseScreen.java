import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. DisplayController hands the current screen its keys (as internal key
 * codes), its updates and its paints, then draws the soft key labels on the bottom line.
 */
public abstract class BaseScreen {
    public static int width;
    public static int height;
    /**
     * Soft key labels: 0 left, 1 right. Null or "" shows nothing.
     */
    private final String[] labels = new String[2];

    public void setLabel(String text, int softKey) {
        labels[softKey] = text;
    }

    public abstract void paint(Graphics g);

    public abstract void update(int elapsed);

    public void onKeyPressed(int key) {}

    public void onKeyReleased(int key) {}

    final void paintLabels(Graphics g) {
        Font font = Font.getFont(32, 0, 0);
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        if (labels[0] != null) {
            g.drawString(labels[0], 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (labels[1] != null) {
            g.drawString(labels[1], width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
