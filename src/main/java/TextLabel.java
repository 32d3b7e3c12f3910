import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped at a width, with an optional sprite drawn before it. Style bit 0 is the bold
 * font, bit 1 centres the lines within width (the screens centre the label itself with width).
 */
public final class TextLabel {
    /**
     * The widest line plus the icon, and the height of the lines or of the icon if taller.
     */
    public int width;
    public int height;
    final int style;
    private final int icon;
    private final Font font;
    private final Vector lines = new Vector();
    private int textWidth;

    public TextLabel(String text, int maxWidth) {
        this(text, maxWidth, 0, -1);
    }

    public TextLabel(String text, int maxWidth, int style) {
        this(text, maxWidth, style, -1);
    }

    public TextLabel(String text, int maxWidth, int style, int iconSpriteId) {
        this.style = style;
        icon = iconSpriteId;
        font = Font.getFont(0, style & 1, 8);
        int n = text.length();
        int iconWidth = 0;
        if (icon >= 0) {
            iconWidth = ResourceLoader.getMetric(icon, 2) + (n > 0 ? 3 : 0);
            height = ResourceLoader.getMetric(icon, 3);
        }
        // Greedy wrap: at each space or line end, a line grown too wide breaks at the space
        // before. A single word wider than the label keeps a line of its own.
        int start = 0;
        int space = -1;
        for (int i = 0; i <= n && n > 0; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                if (space >= start && font.substringWidth(text, start, i - start) > maxWidth - iconWidth) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                }
                if (c == '\n') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                }
                space = i;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            textWidth = Math.max(textWidth, font.stringWidth((String) lines.elementAt(i)));
        }
        width = iconWidth + textWidth;
        height = Math.max(height, lines.size() * font.getHeight());
    }

    /**
     * Draws from the top-left corner in the current colour; the lines are centred vertically on
     * a taller icon.
     */
    public void draw(Graphics g, int x, int y) {
        g.setFont(font);
        int tx = x + width - textWidth;
        int ty = y + (height - lines.size() * font.getHeight() >> 1);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, (style & 2) != 0 ? tx + (textWidth - font.stringWidth(line) >> 1) : tx, ty, Graphics.TOP | Graphics.LEFT);
            ty += font.getHeight();
        }
        // the icon goes left of the text, drawn last so the text keeps the caller's colour
        if (icon >= 0) {
            ResourceLoader.drawImage(x + (ResourceLoader.getMetric(icon, 2) >> 1), y + (height >> 1), icon, g);
        }
    }
}
