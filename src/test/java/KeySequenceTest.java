import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class KeySequenceTest {
    private static final int U = GameDriver.UP;
    private static final int D = GameDriver.DOWN;
    private static final int L = GameDriver.LEFT;
    private static final int R = GameDriver.RIGHT;

    private static void press(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
        }
    }

    private static boolean any(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clearRefillStrongEntryAndLevelJump() throws Exception {
        GameDriver.toMap(null);
        // a wrong key (fire) in the middle resets the sequence
        press(new int[]{U, U, D, D, GameDriver.FIRE, L, R, L, R});
        Thread.sleep(200);
        assertSame(GameScreen.game, GameDriver.current());
        assertTrue(((boolean[]) GameDriver.get(TacticsGame.class, "unitAlive"))[0]);

        // 1, 3, 4, 6, 7, 9 refill the troops
        TacticsGame.slotCounts[1] = 1;
        TacticsGame.slotStates[11] = -1;
        TacticsGame.slotStates[12] = -1;
        press(new int[]{'1', '3', '4', '6', '7', '9'});
        GameDriver.waitForText(46);
        assertEquals(3, TacticsGame.slotCounts[1]);
        assertEquals(2, TacticsGame.slotStates[12]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();

        // 7, 7, 7, 2, 6, 2, 2, 6, 6, 6: one strong entry and 99 strikes
        press(new int[]{'7', '7', '7', '2', '6', '2', '2', '6', '6', '6'});
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, TacticsGame.slotCounts);
        assertEquals(127, TacticsGame.slotStates[0]);
        assertEquals(99, GameDriver.get(TacticsGame.class, "pendingCount"));

        // up, up, down, down, left, right, left, right clears every unit and building
        press(new int[]{U, U, D, D, L, R, L, R});
        GameDriver.waitForText(47);
        assertFalse(any((boolean[]) GameDriver.get(TacticsGame.class, "unitAlive")));
        assertFalse(any((boolean[]) GameDriver.get(TacticsGame.class, "buildingActive")));
        // on through the report, the briefing, the allocation and the summary to level 1's map
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(8);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(10);
        GameDriver.briefingToMap(false);
        assertEquals(1, GameScreen.level);

        // up, up, down, down, left, right, then 0, 7: level 5, tier 3, completed
        press(new int[]{U, U, D, D, L, R, '0', '7'});
        GameDriver.waitForText(47);
        assertEquals(5, GameScreen.level);
        assertEquals(3, GameScreen.tier);
    }
}
