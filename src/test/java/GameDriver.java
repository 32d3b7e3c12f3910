import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as a player does, in MicroEmulator's headless launcher, and drives it with the
 * device's key codes. The game keeps its state in statics, so each test class runs in a JVM of its
 * own (pom.xml).
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = 42;
    static final int POUND = 35;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet and waits for the start-up sound question. A record, if given, is stored
     * as the saved settings before start-up reads them.
     */
    static void launch(byte[] record) throws Exception {
        Object lock = get(GameScreen.class, "lock");
        synchronized (lock) {
            new Thread() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TacticsMIDlet"});
                }
            }.start();
            // start-up takes the lock before it reads the record
            waitFor("the MIDlet", new Condition() {
                public boolean holds() {
                    return GameScreen.game != null && MIDletBridge.getCurrentMIDlet() != null;
                }
            });
            if (record != null) {
                DisplayController.writeRecord(record, "S");
            }
        }
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return menuIndex() == 2;
            }
        });
    }

    /**
     * Answers No to the sound question, waits out the first splash screen and ends the second with a
     * key, to the main menu.
     */
    static void toMainMenu(byte[] record) throws Exception {
        launch(record);
        press(DOWN);
        press(FIRE);
        waitForMode(4);
        press(FIRE);
        waitForMainMenu();
    }

    /**
     * From the main menu: Play, the campaign row, the level's dialog if any, the briefing, the
     * allocation and the summary, to the map.
     */
    static void toMap(byte[] record) throws Exception {
        toMainMenu(record);
        select("Play");
        press(FIRE);
        waitFor("the campaign menu", new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof Menu && menuTitle().equals(ResourceLoader.getText(1));
            }
        });
        press(FIRE);
        waitFor("the briefing", new Condition() {
            public boolean holds() throws Exception {
                if (current() instanceof DialogScreen) {
                    press(SOFT_LEFT);
                }
                return current() instanceof Menu && menuTitle().equals(ResourceLoader.getText(10));
            }
        });
        briefingToMap(false);
    }

    /**
     * OK on the briefing, the allocation (after one point more on row 0 if asked) and the summary,
     * to the map.
     */
    static void briefingToMap(boolean spendPoint) throws Exception {
        press(SOFT_LEFT);
        waitForMode(1);
        if (spendPoint) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        waitForMode(2);
        press(SOFT_LEFT);
        waitForMap();
    }

    /**
     * Puts the player at the map pixel (x, y), with the game paused meanwhile, where walking there
     * would take long.
     */
    static void placePlayer(int x, int y) throws Exception {
        TacticsGame.paused = true;
        Thread.sleep(100);
        TacticsGame.playerXFixed = x << 16;
        TacticsGame.playerYFixed = y << 16;
        TacticsGame.updatePlayerCell();
        TacticsGame.paused = false;
    }

    static void waitForMap() throws Exception {
        waitFor("the map", new Condition() {
            public boolean holds() {
                return current() == GameScreen.game && TacticsGame.state == 1 && !TacticsGame.paused;
            }
        });
    }

    static void waitForMainMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return menuIndex() == 0;
            }
        });
    }

    /**
     * Waits for a menu with the text as its title.
     */
    static void waitForMenu(final int titleId) throws Exception {
        waitFor("menu " + titleId, new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof Menu && menuTitle().equals(ResourceLoader.getText(titleId));
            }
        });
    }

    static void waitForMode(final int mode) throws Exception {
        waitFor("GameScreen mode " + mode, new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof GameScreen && ((Integer) get(current(), "mode")).intValue() == mode;
            }
        });
    }

    static void waitForText(final int textId) throws Exception {
        waitFor("text " + textId, new Condition() {
            public boolean holds() throws Exception {
                return shows(ResourceLoader.getText(textId));
            }
        });
    }

    /**
     * Moves the menu's focus with the down key onto the row that shows the text.
     */
    static void select(String text) throws Exception {
        for (int i = 0; i < 10 && !rowText(((Menu) current()).selectedIndex).equals(text); i++) {
            press(DOWN);
        }
        assertTrue(text, rowText(((Menu) current()).selectedIndex).equals(text));
    }

    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void hold(int keyCode, Condition until, int timeoutMs) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        try {
            waitFor("a held key's effect", until, timeoutMs);
        } finally {
            display.keyReleased(keyCode);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, Condition condition, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static BaseScreen current() {
        return DisplayController.currentScreen();
    }

    static int menuIndex() throws Exception {
        return current() instanceof Menu ? ((Integer) get(current(), "index")).intValue() : -99;
    }

    static String menuTitle() throws Exception {
        return text(get(current(), "title"));
    }

    static int rows() throws Exception {
        return ((Integer) get(current(), "count")).intValue();
    }

    static String rowText(int row) throws Exception {
        return row < 0 ? "" : text(((Object[]) get(current(), "labels"))[row]);
    }

    static boolean rowEnabled(int row) throws Exception {
        return !((boolean[]) get(current(), "disabled"))[row];
    }

    /**
     * True when the current menu or dialog shows the text in its title or a row.
     */
    static boolean shows(String text) throws Exception {
        Object screen = current();
        if (screen instanceof Menu) {
            if (menuTitle().indexOf(text) >= 0) {
                return true;
            }
            for (int i = 0; i < rows(); i++) {
                if (rowText(i).indexOf(text) >= 0) {
                    return true;
                }
            }
        } else if (screen instanceof DialogScreen) {
            Object[] labels = (Object[]) get(screen, "labels");
            for (int i = 0; i < labels.length; i++) {
                if (text(labels[i]).indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A label's wrapped lines joined by spaces.
     */
    static String text(Object label) throws Exception {
        java.util.Vector lines = (java.util.Vector) get(label, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(i > 0 ? " " : "").append(lines.elementAt(i));
        }
        return text.toString();
    }

    static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class type, String name, Class[] types, Object[] args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
