/*
 * Drives the options screen from the main menu with a saved record and checks that it has two
 * rows, that the Sound row switches the sound, and that Reset progress asks before acting. The
 * menu() and waitForOptions() helpers read the current Menu and wait until the options menu (index
 * 1) is back after each confirmation dialog closes. Choosing No keeps level 3 and tier 2. Choosing
 * Yes sets both to zero, writes nine zero bytes to record "S", disables row 0 and moves the
 * selection to row 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    /**
     * Casts whatever screen is current, so it is only called while a Menu is showing; any other
     * screen throws ClassCastException.
     */
    static Menu menu() {
        return (Menu) GameDriver.current();
    }

    /**
     * Polls through GameDriver.waitFor until menuIndex() is 1, which is how this test tells that
     * the options menu is showing again.
     */
    static void waitForOptions() throws Exception {
        GameDriver.waitFor("the options", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.menuIndex() == 1;
            }
        });
    }

    @Test
    public void resetProgressAsksFirstAndSoundToggles() throws Exception {
        // started flag, level 3, tier 2, counts, finished flag
        GameDriver.toMainMenu(new byte[]{1, 3, 2, 1, 2, 0, 0, 0, 0});
        GameDriver.select(ResourceLoader.getText(6));
        GameDriver.press(GameDriver.FIRE);
        waitForOptions();
        // Reset progress and Sound; one text bank, so no Language row
        assertEquals(2, GameDriver.rows());
        assertEquals(ResourceLoader.getText(15), GameDriver.rowText(1));
        assertTrue(GameDriver.rowEnabled(0));

        // the sound row shows Off (0) or On (1) and switches the sound
        GameDriver.select(ResourceLoader.getText(15));
        // resultFor(1) is the value the Sound row reports: 0 while sound is off, 1 once FIRE has
        // switched it on.
        assertEquals(0, menu().resultFor(1));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(SoundManager.isSoundEnabled());
        assertEquals(1, menu().resultFor(1));
        GameDriver.press(GameDriver.FIRE);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, menu().resultFor(1));

        // No keeps the progress
        GameDriver.press(GameDriver.UP);
        // UP has moved the selection back to row 0, so FIRE opens the confirmation (text 112 under
        // title 111) and does not reset anything yet.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(112);
        assertEquals(ResourceLoader.getText(111), GameDriver.menuTitle());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        waitForOptions();
        assertEquals(3, GameScreen.level);
        assertEquals(2, GameScreen.tier);
        assertTrue(GameDriver.rowEnabled(0));

        // Yes resets and saves; then there is nothing left to reset
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(112);
        GameDriver.press(GameDriver.SOFT_LEFT);
        waitForOptions();
        assertEquals(0, GameScreen.level);
        assertEquals(0, GameScreen.tier);
        // Record "S" becomes nine zero bytes, the same length as the nine-byte record seeded at
        // the start.
        assertArrayEquals(new byte[9], DisplayController.readRecord("S"));
        assertFalse(GameDriver.rowEnabled(0));
        assertEquals(1, menu().selectedIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMainMenu();
    }
}
