/*
 * Drives the running game from the main menu into point allocation (mode 1), presses keys there,
 * and after each press checks the selected row, the five entries of GameScreen.stats, the points
 * left and the description label. Two levels are covered: one with no floors and one where row 1
 * starts at a floor of 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AllocationTest {
    /**
     * Reads a named field of the current screen through GameDriver and takes its int value,
     * whatever numeric type the field has.
     */
    static int field(String name) throws Exception {
        return ((Number) GameDriver.get(GameDriver.current(), name)).intValue();
    }

    /**
     * Presses the key, then checks the row, the five rows' points and the points left.
     */
    static void key(int keyCode, int row, byte[] stats, int left) throws Exception {
        GameDriver.press(keyCode);
        assertEquals(row, field("selectedRow"));
        assertArrayEquals(stats, GameScreen.stats);
        // used is summed from the expected array, so usedPoints must match the same stats that
        // were just checked.
        int used = 0;
        for (int i = 0; i < 5; i++) {
            used += stats[i];
        }
        assertEquals(used, field("usedPoints"));
        assertEquals(left, field("maxPoints") - field("usedPoints"));
        // the description follows the row
        assertEquals(ResourceLoader.getText(129 + row), GameDriver.text(GameDriver.get(GameScreen.class, "descriptionLabel")));
    }

    /**
     * A dialogTextId of 0 means no dialog comes between the confirm step and the briefing.
     */
    static void toAllocation(int dialogTextId, int briefingTextId) throws Exception {
        GameDriver.select(ResourceLoader.getText(5));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(20);
        GameDriver.press(GameDriver.FIRE);
        if (dialogTextId > 0) {
            GameDriver.waitForText(dialogTextId);
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        GameDriver.waitForText(briefingTextId);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(1);
    }

    @Test
    public void rowsPointsCapsAndFloors() throws Exception {
        // level 2 (tier 1: 8 points; caps 5, 6, 0, 5, 5; no floors)
        GameDriver.toMainMenu(new byte[]{1, 2, 1, 0, 0, 0, 0, 0, 0});
        toAllocation(0, 74);
        // OK needs a point spent
        key(GameDriver.SOFT_LEFT, 0, new byte[]{0, 0, 0, 0, 0}, 8);
        // Waits so that a mode change from the OK press would have time to show; the mode stays 1.
        Thread.sleep(200);
        assertEquals(1, field("mode"));
        key(GameDriver.UP, 0, new byte[]{0, 0, 0, 0, 0}, 8);
        key(GameDriver.LEFT, 0, new byte[]{0, 0, 0, 0, 0}, 8);
        key(GameDriver.DOWN, 1, new byte[]{0, 0, 0, 0, 0}, 8);
        // Row 1 caps at 6, so n = min(i, 6): the seventh press adds nothing and leaves 8 - 6 = 2
        // points.
        for (int i = 1; i <= 7; i++) {
            int n = Math.min(i, 6);
            key(GameDriver.RIGHT, 1, new byte[]{0, (byte) n, 0, 0, 0}, 8 - n);
        }
        key(GameDriver.DOWN, 2, new byte[]{0, 6, 0, 0, 0}, 2);
        key(GameDriver.RIGHT, 2, new byte[]{0, 6, 0, 0, 0}, 2);
        key(GameDriver.DOWN, 3, new byte[]{0, 6, 0, 0, 0}, 2);
        key(GameDriver.RIGHT, 3, new byte[]{0, 6, 0, 1, 0}, 1);
        key(GameDriver.RIGHT, 3, new byte[]{0, 6, 0, 2, 0}, 0);
        // With 0 points left, RIGHT changes nothing.
        key(GameDriver.RIGHT, 3, new byte[]{0, 6, 0, 2, 0}, 0);
        key(GameDriver.LEFT, 3, new byte[]{0, 6, 0, 1, 0}, 1);
        key(GameDriver.DOWN, 4, new byte[]{0, 6, 0, 1, 0}, 1);
        // Row 4 is the last row, so DOWN keeps it.
        key(GameDriver.DOWN, 4, new byte[]{0, 6, 0, 1, 0}, 1);
        // Back to the briefing
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForText(74);
        assertEquals(ResourceLoader.getText(10), GameDriver.menuTitle());

        // level 0 (tier 0: 5 points; row 1 from 3 to 5, row 2 capped at 0)
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForText(22);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForText(12);
        // The level is set directly before re-entering, which is why this path shows dialog 36 and
        // briefing 37.
        GameScreen.level = 0;
        toAllocation(36, 37);
        // Row 1 starts at its floor of 3, leaving 5 - 3 = 2 points, and LEFT cannot go below the
        // floor.
        key(GameDriver.DOWN, 1, new byte[]{0, 3, 0, 0, 0}, 2);
        key(GameDriver.LEFT, 1, new byte[]{0, 3, 0, 0, 0}, 2);
        key(GameDriver.DOWN, 2, new byte[]{0, 3, 0, 0, 0}, 2);
        key(GameDriver.RIGHT, 2, new byte[]{0, 3, 0, 0, 0}, 2);
        key(GameDriver.UP, 1, new byte[]{0, 3, 0, 0, 0}, 2);
        key(GameDriver.RIGHT, 1, new byte[]{0, 4, 0, 0, 0}, 1);
        key(GameDriver.RIGHT, 1, new byte[]{0, 5, 0, 0, 0}, 0);
        // the floor's points count as spent: OK goes on
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
    }
}
