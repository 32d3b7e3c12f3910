import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoundTest {
    // seen[0]: the dial turned towards 0 degrees, seen[1]: towards 180 (16.16)
    private final boolean[] seen = new boolean[2];

    private static Object field(String name) throws Exception {
        return GameDriver.get(TacticsGame.class, name);
    }

    // Puts the player on the enemy unit and waits for the round.
    private static void touchUnit() throws Exception {
        GameDriver.placePlayer(((int[]) field("unitX"))[0] >> 16, (((int[]) field("unitY"))[0] >> 16) - 6);
        GameDriver.waitFor("the round", new GameDriver.Condition() {
            public boolean holds() {
                return TacticsGame.state == 5;
            }
        });
    }

    // Holds the key until the text shows, noting the dial targets met on the way.
    private void holdUntil(int key, final int textId) throws Exception {
        GameDriver.hold(key, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                int target = ((Integer) field("viewAngleTarget")).intValue();
                seen[0] |= target == 0;
                seen[1] |= target == 180 << 16;
                return GameDriver.shows(ResourceLoader.getText(textId));
            }
        }, 15000);
        GameDriver.press(GameDriver.SOFT_LEFT);
    }

    @Test
    public void roundsTimedOutWonAndLost() throws Exception {
        GameDriver.toMap(null);
        touchUnit();
        // the first round's tip
        GameDriver.waitForText(35);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // left turns the dial to 180 degrees; held there for 4 s the round times out
        holdUntil(GameDriver.LEFT, 44);
        assertTrue(seen[1]);
        assertTrue(TacticsGame.waitTime >= 4000);
        GameDriver.waitForMap();
        // the unit is stunned for 5 s after a time-out (cut short here), then gives up the chase
        // as the player was put back 90 px away
        ((short[]) field("unitDelays"))[0] = 1;
        GameDriver.waitForText(122);
        GameDriver.press(GameDriver.SOFT_LEFT);

        // right turns the dial to 0 degrees; held, it charges and beats the weak unit
        touchUnit();
        assertEquals(GameScreen.game, GameDriver.current());
        holdUntil(GameDriver.RIGHT, 43);
        assertTrue(seen[0]);
        // the player still stands where the unit was: no new round against it
        GameDriver.waitForMap();
        GameDriver.waitFor("the unit gone", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return !((boolean[]) field("unitAlive"))[0];
            }
        });
        assertEquals(1, TacticsGame.state);

        // lost: the unit brought back, no live player entries end the round and the mission
        TacticsGame.paused = true;
        ((byte[]) field("unitSpawnCount"))[0] = 1;
        GameDriver.call(TacticsGame.class, "spawnUnit", new Class[]{int.class}, new Object[]{0});
        TacticsGame.paused = false;
        touchUnit();
        Arrays.fill(TacticsGame.slotCounts, (byte) 0);
        GameDriver.waitForText(48);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(48);

        // hits: each takes a point off an entry, one at 0 becomes -1 (and scores on the enemy side);
        // they stop when nothing is left
        Class[] types = {int.class, byte[].class, int.class, byte[].class, int.class, byte[].class};
        byte[] counts = {1, 0};
        byte[] slots = new byte[60];
        slots[0] = 2;
        int score = TacticsGame.score;
        GameDriver.call(TacticsGame.class, "applyHits", types, new Object[]{3, counts, 2, new byte[]{1, 0}, 30, slots});
        assertArrayEquals(new byte[]{0, 0}, counts);
        assertEquals(-1, slots[0]);
        assertEquals(score + 1, TacticsGame.score);
        // a negative count hits the player's side, without score
        counts = new byte[]{2};
        slots = new byte[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        GameDriver.call(TacticsGame.class, "applyHits", types, new Object[]{-1, counts, 1, new byte[]{2}, 10, slots});
        assertEquals(1, counts[0]);
        assertEquals(0, slots[0] + slots[1]);
        assertEquals(score + 1, TacticsGame.score);
        // positive damage never reaches enemy group 2
        byte[] enemy = (byte[]) field("pathCounts");
        enemy[0] = 0;
        enemy[1] = 0;
        enemy[2] = 1;
        GameDriver.call(TacticsGame.class, "applyDamage", new Class[]{int.class, int.class}, new Object[]{5, 0});
        assertEquals(1, enemy[2]);
    }
}
