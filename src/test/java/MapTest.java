import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MapTest {
    /**
     * Milliseconds the right key is held for the player to walk 6 px from (x, y).
     */
    private static long walk(final int x, int y) throws Exception {
        GameDriver.placePlayer(x, y);
        long start = System.currentTimeMillis();
        GameDriver.hold(GameDriver.RIGHT, new GameDriver.Condition() {
            public boolean holds() {
                return TacticsGame.playerX >= x + 6;
            }
        }, 5000);
        return System.currentTimeMillis() - start;
    }

    private static void waitForState(final int state) throws Exception {
        GameDriver.waitFor("state " + state, new GameDriver.Condition() {
            public boolean holds() {
                return TacticsGame.state == state;
            }
        }, 3000);
    }

    @Test
    public void walkCompassBriefingStrikeAndPause() throws Exception {
        // level 1, tier 1: its allocation puts 2 points on row 2, two strikes
        GameDriver.toMap(new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0});
        // the compass points at the enemy unit, not at the extraction building
        TacticsGame.paused = true;
        Thread.sleep(100);
        assertTrue(TacticsGame.findNextTarget());
        assertEquals(((int[]) GameDriver.get(TacticsGame.class, "unitX"))[0] >> 16, GameDriver.get(TacticsGame.class, "targetX"));
        assertEquals(((int[]) GameDriver.get(TacticsGame.class, "unitY"))[0] >> 16, GameDriver.get(TacticsGame.class, "targetY"));
        TacticsGame.paused = false;
        // right walks right, at half speed on the type 1 patch (cols 3-7, rows 13-18) than on grass
        long grass = walk(82, 88);
        long patch = walk(50, 250);
        assertTrue(grass + " ms on grass, " + patch + " ms on the patch", patch > grass * 3 / 2);
        // * shows the briefing over the map
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForText(GameScreen.briefingTextIds[1]);
        assertTrue(GameDriver.current() instanceof DialogScreen);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        // # places the cursor, moved away from the player; fire sends the panel and three blasts
        GameDriver.press(GameDriver.POUND);
        waitForState(2);
        final int cursor = ((Integer) GameDriver.get(TacticsGame.class, "cursorX")).intValue() >> 16;
        GameDriver.hold(GameDriver.RIGHT, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) GameDriver.get(TacticsGame.class, "cursorX")).intValue() >> 16 >= cursor + 60;
            }
        }, 3000);
        GameDriver.press(GameDriver.FIRE);
        waitForState(3);
        waitForState(4);
        waitForState(1);
        assertEquals(1, GameDriver.get(TacticsGame.class, "pendingCount"));
        // with no strike left, # shows text 137
        GameDriver.set(TacticsGame.class, "pendingCount", new Integer(0));
        GameDriver.press(GameDriver.POUND);
        GameDriver.waitForText(137);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        // the left soft key pauses to the main menu, whose Continue resumes the map
        int x = TacticsGame.playerX;
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMainMenu();
        assertTrue(TacticsGame.paused);
        assertEquals(ResourceLoader.getText(4), GameDriver.rowText(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMap();
        assertEquals(x, TacticsGame.playerX);
    }
}
