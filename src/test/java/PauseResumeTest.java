/*
 * Calls pauseApp the way the host would and checks that the game is paused, that no screen is
 * current and that the patrolling unit stops moving. It then calls startApp and checks that this
 * leads to the main menu, whose first row (text 4) returns to the map with the player at the same
 * spot.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseResumeTest {
    private static int unitX() throws Exception {
        return ((int[]) GameDriver.get(TacticsGame.class, "unitX"))[0];
    }

    @Test
    public void pauseAppShowsNothingAndStartAppLeadsToContinue() throws Exception {
        GameDriver.toMap(null);
        // Walks down for up to 3 s, until playerY reaches 92, so the kept position is one the
        // player moved to.
        GameDriver.hold(GameDriver.DOWN, new GameDriver.Condition() {
            public boolean holds() {
                return TacticsGame.playerY >= 92;
            }
        }, 3000);
        int x = TacticsGame.playerX;
        int y = TacticsGame.playerY;
        // what the host calls
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(TacticsGame.paused);
        assertNull(GameDriver.current());
        // the patrolling unit stands still meanwhile
        int unitX = unitX();
        // If the unit still moved while paused, its x would differ after this half-second wait.
        Thread.sleep(500);
        assertEquals(unitX, unitX());
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.waitForMainMenu();
        assertEquals(ResourceLoader.getText(4), GameDriver.rowText(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMap();
        assertEquals(x, TacticsGame.playerX);
        assertEquals(y, TacticsGame.playerY);
    }
}
