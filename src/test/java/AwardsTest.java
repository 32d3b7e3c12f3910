import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AwardsTest {
    static final int[] CODE = {GameDriver.UP, GameDriver.UP, GameDriver.DOWN, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT,
            GameDriver.LEFT, GameDriver.RIGHT};

    /**
     * Completes the level on the map with the score given, up to the mission report.
     */
    static void complete(int score) throws Exception {
        TacticsGame.score = score;
        for (int i = 0; i < CODE.length; i++) {
            GameDriver.press(CODE[i]);
        }
        GameDriver.waitForText(47);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the mission report", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.current() instanceof Menu && GameDriver.menuTitle().equals(ResourceLoader.getText(8));
            }
        });
    }

    static void report(int awardTextId, boolean promoted, int level, byte[] record) throws Exception {
        assertEquals(awardTextId > 0, GameDriver.shows(ResourceLoader.getText(50)));
        if (awardTextId > 0) {
            assertTrue(GameDriver.shows(ResourceLoader.getText(awardTextId)));
        }
        assertEquals(promoted, GameDriver.shows(ResourceLoader.getText(49)));
        assertTrue(GameDriver.shows(ResourceLoader.getText(56 + record[2])));
        assertEquals(level, GameScreen.level);
        assertEquals(record[2], GameScreen.tier);
        assertArrayEquals(record, DisplayController.readRecord("S"));
    }

    // OK on the report, the next level's briefing, one point more, the summary, the map
    static void next(int briefingTextId) throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForText(briefingTextId);
        GameDriver.briefingToMap(true);
    }

    @Test
    public void scoreGivesTheAwardRowCountsStopAt3AndTheTierFollowsTheLevel() throws Exception {
        // level 0, tier 0, award counts 2, 0, 0, 3, 0
        GameDriver.toMap(new byte[]{1, 0, 0, 2, 0, 0, 3, 0, 0});
        // 26-50: row 0; level 1 gives tier 1
        complete(50);
        report(51, true, 1, new byte[]{1, 1, 1, 3, 0, 0, 3, 0, 0});
        next(63);
        // 86 and up: row 3, already at 3; level 2 keeps tier 1
        complete(86);
        report(54, false, 2, new byte[]{1, 2, 1, 3, 0, 0, 3, 0, 0});
        next(74);
        // under 26: no award; level 3 gives tier 2
        complete(25);
        report(0, true, 3, new byte[]{1, 3, 2, 3, 0, 0, 3, 0, 0});
    }
}
