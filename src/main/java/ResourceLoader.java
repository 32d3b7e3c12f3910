import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, sprites and data resources, all read from the classpath. Group 0 is the selected bank's
 * texts (/text/<bank>.txt, one "id text" line each), group 12 the sound (/data/12.mid) and every
 * other group one sprite sheet (/img/<group>.png). /sprites.txt places each sprite id in a sheet.
 * Start-up loads groups from two threads, so every method is synchronized.
 */
public final class ResourceLoader {
    private static int bank;
    /**
     * What each loaded group holds: a Hashtable of texts, the sound bytes or an Image; null while
     * unloaded.
     */
    private static final Object[] groups = new Object[13];
    /**
     * Per sprite id: group, x in the sheet, width, height, anchor x, anchor y. Indices 2 and 3
     * are the metrics getMetric gives.
     */
    private static final int[][] sprites = new int[176][];
    private static final Object[] resources = new Object[29];

    // Each sprites.txt line is "first last group x width height anchorX anchorY"; '#' starts a
    // comment line.
    static {
        byte[] b = read("/sprites.txt");
        int[] row = new int[8];
        int n = 0;
        int v = -1;
        for (int i = 0; i < b.length; i++) {
            int c = b[i];
            if (c == '#') {
                while (b[i] != '\n') {
                    i++;
                }
            } else if (c >= '0' && c <= '9') {
                v = (v < 0 ? 0 : v * 10) + c - '0';
            } else if (v >= 0) {
                row[n++] = v;
                v = -1;
                if (n == 8) {
                    // Ids of a line lie side by side in the sheet.
                    for (int id = row[0]; id <= row[1]; id++) {
                        sprites[id] = new int[]{row[2], row[3] + (id - row[0]) * row[4], row[4], row[5], row[6], row[7]};
                    }
                    n = 0;
                }
            }
        }
    }

    private static byte[] read(String name) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0;) {
                out.write(c);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static synchronized void selectBank(int b) {
        bank = b;
    }

    public static synchronized void loadGroup(int group) {
        if (group == 0) {
            Hashtable texts = new Hashtable();
            String s;
            try {
                s = new String(read("/text/" + bank + ".txt"), "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            for (int start = 0, end; start < s.length(); start = end + 1) {
                if ((end = s.indexOf('\n', start)) < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end).trim();
                int space = line.indexOf(' ');
                if (space > 0) {
                    texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                }
            }
            groups[0] = texts;
        } else if (group == 12) {
            groups[12] = read("/data/12.mid");
        } else {
            byte[] b = read("/img/" + group + ".png");
            groups[group] = Image.createImage(b, 0, b.length);
        }
    }

    public static synchronized void unloadGroup(int group) {
        groups[group] = null;
    }

    public static synchronized Object loadData(int group) {
        return groups[group];
    }

    public static synchronized String getText(int id) {
        return (String) ((Hashtable) groups[0]).get(new Integer(id));
    }

    /**
     * The text with %0, %1, ... replaced by the matching argument.
     */
    public static synchronized String formatText(int id, String[] args) {
        String s = getText(id);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                sb.append(args[s.charAt(++i) - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * which: 2 width, 3 height. Known whether or not the sprite's group is loaded.
     */
    public static synchronized int getMetric(int id, int which) {
        return sprites[id][which];
    }

    /**
     * Draws the sprite with its anchor at (x, y); nothing while its group is unloaded.
     */
    public static synchronized void drawSprite(int x, int y, int id, Graphics g) {
        int[] s = sprites[id];
        Image img = (Image) groups[s[0]];
        if (img != null) {
            g.drawRegion(img, s[1], 0, s[2], s[3], 0, x - s[4], y - s[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the sprite centred on (x, y).
     */
    public static synchronized void drawImage(int x, int y, int id, Graphics g) {
        int[] s = sprites[id];
        drawSprite(x - (s[2] >> 1) + s[4], y - (s[3] >> 1) + s[5], id, g);
    }

    /**
     * Data resources 13..28: prepare reads /data/<id>.bin, load gives its bytes, release drops
     * them.
     */
    public static synchronized void prepare(int id) {
        resources[id] = read("/data/" + id + ".bin");
    }

    public static synchronized Object load(int id) {
        return resources[id];
    }

    public static synchronized void release(int id) {
        resources[id] = null;
    }
}
