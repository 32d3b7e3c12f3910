/*
 * Checks that a saved campaign unlocks the hard-mode row and that resetting progress locks it
 * again. The test starts at the main menu from a saved record and takes the hard-mode row to the
 * briefing. In the allocation screen, rows 1 and 2 start at 0 and row 2 can be lowered back to 0.
 * It then checks the enemy the map loads, resets the progress from the options, and sees the row
 * greyed out.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HardModeTest {
    /**
     * Focuses the row with the first text, fires it, then waits up to the driver's 15 s timeout
     * for the second text to appear.
     */
    static void open(int rowTextId, int waitTextId) throws Exception {
        GameDriver.select(ResourceLoader.getText(rowTextId));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(waitTextId);
    }

    @Test
    public void offeredWithProgressLoadsParts14And27WithoutFloors() throws Exception {
        // started flag, level 1 (row 2's floor is 2 there), tier 1
        GameDriver.toMainMenu(new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0});
        open(5, 22);
        // Row 1 is enabled because the record's started flag is 1.
        assertTrue(GameDriver.rowEnabled(1));
        open(22, 62);
        assertTrue(GameScreen.hardMode);
        assertEquals(ResourceLoader.getText(10), GameDriver.menuTitle());

        // OK on the briefing leads to allocation mode 1, where hard mode starts rows 1 and 2 at 0
        // under caps of 10 and 5.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(1);
        assertEquals(0, GameScreen.stats[1]);
        assertEquals(0, GameScreen.stats[2]);
        assertEquals(10, GameScreen.statCaps[1]);
        assertEquals(5, GameScreen.statCaps[2]);
        // row 2 may go back to 0
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameScreen.stats[2]);
        // Leaves one point on row 2 before confirming.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        // part 27's enemy: strength 6 on a patrol from (184, 232)
        assertEquals(6, ((byte[][]) GameDriver.get(TacticsGame.class, "unitStats"))[0][0]);
        // Path points pack x into the high 16 bits and y into the low 16.
        assertEquals(184 << 16 | 232, TacticsGame.unitPathSegments[0][0]);

        // pause, reset the progress: no more hard mode
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMainMenu();
        open(6, 13);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(112);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForText(15);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMainMenu();
        open(5, 22);
        // Once the reset is done, row 1 is disabled and the down key leaves the focus on row 0.
        assertFalse(GameDriver.rowEnabled(1));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, ((Menu) GameDriver.current()).selectedIndex);
    }
}
