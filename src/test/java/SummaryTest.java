/*
 * Starts a new game through texts 21, 36 and 37 to allocation (mode 1) and moves points so the
 * stats become {1, 3, 0, 0, 0}. It opens the summary (mode 2, phase 0), then uses Back to return
 * to allocation with the stats unchanged and row 0's description (text 129) shown. Confirming
 * twice reaches the map with slotCounts equal to the allocation. On the map, key '0' opens the
 * live summary (phase 1); SOFT_LEFT or '0' again return to the map.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class SummaryTest {
    /**
     * Reads the named field of the current screen by reflection; it works for any numeric type
     * because it goes through Number.
     */
    static int field(String name) throws Exception {
        return ((Number) GameDriver.get(GameDriver.current(), name)).intValue();
    }

    static void liveSummary() throws Exception {
        GameDriver.press('0');
        GameDriver.waitForMode(2);
        assertEquals(1, field("phase"));
        // assertSame checks that the live summary shows the game's own slotCounts array and not a
        // copy of it.
        assertSame(TacticsGame.slotCounts, GameScreen.stats);
    }

    @Test
    public void backToTheAllocationOkPlaysAndZeroShowsTheLiveSummary() throws Exception {
        GameDriver.toMainMenu(null);
        GameDriver.select(ResourceLoader.getText(5));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(21);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(36);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForText(37);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
        assertEquals(0, field("phase"));
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0}, GameScreen.stats);
        // Back keeps the allocation, focused on row 0 with its description
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMode(1);
        assertEquals(ResourceLoader.getText(129), GameDriver.text(GameDriver.get(GameScreen.class, "descriptionLabel")));
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0}, GameScreen.stats);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0}, TacticsGame.slotCounts);

        liveSummary();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        liveSummary();
        GameDriver.press('0');
        GameDriver.waitForMap();
    }
}
