import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A title over a column of rows. Labels are plain rows; items send their message (with the menu
 * as payload) when selected, unless they are disabled. Up and down move the focus over the items,
 * or scroll when there is none to move to. The soft keys run the commands.
 */
public final class Menu extends BaseScreen {
    private static GameScreen screen;
    public static int upArrowId;
    public static int downArrowId;
    private static final int[] titleIds = {3, 6, 23, 9, 11};
    /**
     * Text id and message of each row of the built-in menus. -3 and -4 open menus 3 and 4.
     */
    private static final short[][] rowIds = {{4, 5, 5, 24, 6, 22, 9, -3, 11, -4, 12, 27}, {13, 26, 14, 30, 15, 28}, {113, 32, 114, 33}, {},
            {}};
    private static final int GAP = 4;
    public int contentWidth = width - 12;
    public int selectedIndex = -1;
    private final int index;
    private final TextLabel title;
    private int count;
    private final TextLabel[] labels = new TextLabel[16];
    /**
     * -1 for a label. Shifted by removeItem, as are disabled and toggles.
     */
    private final int[] messages = new int[16];
    private final boolean[] disabled = new boolean[16];
    /**
     * A toggle row flips its value between 0 (Off) and 1 (On) when selected.
     */
    private final boolean[] toggles = new boolean[16];
    /**
     * Values belong to positions, not to rows: removeItem does not shift them.
     */
    private final int[] values = new int[16];
    /**
     * Messages of the left and right commands; 0 selects the focused row, -1 is no command.
     */
    private final int[] commands = {-1, -1};
    private int scroll;
    private int top;
    private int areaHeight;
    private int maxScroll;

    public Menu(String title, int index) {
        this.index = index;
        this.title = new TextLabel(title, width - 6, 3);
    }

    public static void attach(GameScreen gameScreen) {
        screen = gameScreen;
    }

    /**
     * 0 main menu, 1 options, 2 the start-up sound question, 3 help, 4 about.
     */
    public static Menu create(int index) {
        Menu menu = new Menu(ResourceLoader.getText(titleIds[index]), index);
        short[] rows = rowIds[index];
        for (int i = 0; i < rows.length; i += 2) {
            menu.addItem(new TextLabel(ResourceLoader.getText(rows[i]), menu.contentWidth, 1), rows[i + 1]);
        }
        if (index < 3) {
            menu.addCommand(0, ResourceLoader.getText(19), 0, -1);
        }
        if (index == 1 || index > 2) {
            menu.addCommand(1, ResourceLoader.getText(17), 10, -1);
        }
        // the sound row
        menu.toggles[2] = index == 1;
        if (screen != null) {
            screen.fillMenu(menu, index);
        }
        return menu;
    }

    public void addLabel(TextLabel label) {
        addItem(label, -1);
    }

    public void addItem(TextLabel label, int message) {
        labels[count] = label;
        messages[count++] = message;
        fixFocus();
    }

    public void addText(String text, int message) {
        addItem(new TextLabel(text, contentWidth, 2), message);
    }

    /**
     * softKey 0 is left, 1 right. The last argument has no use here.
     */
    public void addCommand(int softKey, String label, int message, int unused) {
        commands[softKey] = message;
        setLabel(label, softKey);
    }

    public void setItemEnabled(int i, boolean enabled) {
        disabled[i] = !enabled;
        fixFocus();
    }

    public void removeItem(int i) {
        count--;
        System.arraycopy(labels, i + 1, labels, i, count - i);
        System.arraycopy(messages, i + 1, messages, i, count - i);
        System.arraycopy(disabled, i + 1, disabled, i, count - i);
        System.arraycopy(toggles, i + 1, toggles, i, count - i);
        if (selectedIndex > i) {
            selectedIndex--;
        }
        fixFocus();
    }

    public void focus(int i) {
        selectedIndex = i;
    }

    public void setItemValue(int i, int value) {
        values[i] = value;
    }

    public int resultFor(int i) {
        return values[i];
    }

    private boolean focusable(int i) {
        return i < count && messages[i] != -1 && !disabled[i];
    }

    /**
     * The next focusable row from i in direction d, or -1.
     */
    private int next(int i, int d) {
        for (i += d; i >= 0 && i < count; i += d) {
            if (focusable(i)) {
                return i;
            }
        }
        return -1;
    }

    // A focus on a row that can't take it moves to the first row that can.
    private void fixFocus() {
        if (selectedIndex < 0 || !focusable(selectedIndex)) {
            selectedIndex = next(-1, 1);
        }
    }

    private int rowTop(int i) {
        int y = 0;
        for (int j = 0; j < i; j++) {
            y += labels[j].height + GAP;
        }
        return y;
    }

    /**
     * The rows' area lies between the title bar and the soft key line, less room for the
     * arrows when the rows don't fit.
     */
    private void layout() {
        int total = rowTop(count) - GAP;
        top = title.height + 9;
        areaHeight = height - Font.getFont(32, 0, 0).getHeight() - 3 - top;
        maxScroll = 0;
        if (total > areaHeight) {
            int up = ResourceLoader.getMetric(upArrowId, 3) + 2;
            top += up;
            areaHeight -= up + ResourceLoader.getMetric(downArrowId, 3) + 2;
            maxScroll = total - areaHeight;
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll));
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x403e2e);
        g.fillRect(0, 0, width, height);
        if (screen != null) {
            screen.paintLayer(g, index);
        }
        layout();
        g.setClip(0, 0, width, height);
        g.setColor(0x111111);
        g.fillRect(0, 0, width, title.height + 6);
        g.fillRect(2, top - 2, width - 4, Math.min(rowTop(count) - GAP, areaHeight) + 4);
        g.setColor(0x463e37);
        g.drawRect(0, 0, width - 1, title.height + 5);
        g.drawRect(2, top - 2, width - 5, Math.min(rowTop(count) - GAP, areaHeight) + 3);
        g.setColor(0xffffff);
        title.draw(g, width - title.width >> 1, 3);
        if (scroll > 0) {
            ResourceLoader.drawImage(width >> 1, top - 2 - (ResourceLoader.getMetric(upArrowId, 3) >> 1), upArrowId, g);
        }
        if (scroll < maxScroll) {
            ResourceLoader.drawImage(width >> 1, top + areaHeight + 2 + (ResourceLoader.getMetric(downArrowId, 3) >> 1), downArrowId, g);
        }
        g.clipRect(0, top, width, areaHeight);
        int y = top - scroll;
        for (int i = 0; i < count; i++) {
            TextLabel label = labels[i];
            g.setColor(disabled[i] ? 0x777777 : 0xe1b996);
            if (i == selectedIndex) {
                g.setColor(0xeb6f14);
                g.drawRect(3, y - 2, width - 7, label.height + 3);
                g.setColor(0xffffff);
            }
            label.draw(g, (label.style & 2) != 0 ? 6 + (contentWidth - label.width >> 1) : 6, y);
            if (toggles[i]) {
                // Off is text 16, On text 18.
                g.drawString(ResourceLoader.getText(16 + (values[i] << 1)), width - 6, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += label.height + GAP;
        }
    }

    public void update(int elapsed) {}

    public void onKeyPressed(int key) {
        if (key == 1 || key == 12 || key == 2 || key == 18) {
            int d = key == 1 || key == 12 ? -1 : 1;
            int i = next(selectedIndex, d);
            layout();
            if (i < 0) {
                scroll += d * (areaHeight >> 2);
                return;
            }
            // scroll the newly focused row into view
            selectedIndex = i;
            int y = rowTop(i);
            if (y < scroll) {
                scroll = y;
            }
            if (y + labels[i].height > scroll + areaHeight) {
                scroll = y + labels[i].height - areaHeight;
            }
        }
        if (key == 7 || key == 15 || (key == 5 || key == 6) && commands[key - 5] == 0) {
            select();
        } else if ((key == 5 || key == 6) && commands[key - 5] > 0) {
            DisplayController.navigate(commands[key - 5], this);
        }
    }

    private void select() {
        int i = selectedIndex;
        if (i < 0) {
            return;
        }
        if (toggles[i]) {
            values[i] ^= 1;
        }
        if (messages[i] < -1) {
            DisplayController.setScreen(create(-messages[i]));
        } else {
            DisplayController.navigate(messages[i], this);
        }
    }
}
