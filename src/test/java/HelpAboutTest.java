/*
 * Opens Help and About from the main menu and checks their contents. The test also checks that the
 * right soft key returns from each one to menu 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest {
    /**
     * The menu argument is a menu index, not a text id.
     */
    static void open(int rowTextId, final int menu) throws Exception {
        GameDriver.select(ResourceLoader.getText(rowTextId));
        GameDriver.press(GameDriver.FIRE);
        waitForMenu(menu);
    }

    /**
     * Relies on menuIndex returning -99 for any screen that is not a Menu, so the wait holds only
     * once a Menu with this index is current.
     */
    static void waitForMenu(final int menu) throws Exception {
        GameDriver.waitFor("menu " + menu, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.menuIndex() == menu;
            }
        });
    }

    @Test
    public void helpWithKeyNamesAndAboutWithVersionEachBackToTheMainMenu() throws Exception {
        GameDriver.toMainMenu(null);
        open(9, 3);
        assertEquals(ResourceLoader.getText(9), GameDriver.menuTitle());
        // The help body is in the last row. It must have no '%' left, and each of the four
        // key-name texts must appear in it.
        String help = GameDriver.rowText(GameDriver.rows() - 1);
        assertEquals(-1, help.indexOf('%'));
        int[] keyNames = {28, 27, 32, 31};
        for (int i = 0; i < keyNames.length; i++) {
            assertTrue(help, help.indexOf(ResourceLoader.getText(keyNames[i])) >= 0);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        waitForMenu(0);

        // About is menu 4 and shows a version string and text 119.
        open(11, 4);
        assertTrue(GameDriver.shows("v1.0.4"));
        assertTrue(GameDriver.shows(ResourceLoader.getText(119)));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        waitForMenu(0);
    }
}
