import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MissionFailedTest {
    // At the extraction building with the enemy unit still there: text 48, then OK.
    private static void fail() throws Exception {
        GameDriver.placePlayer(296, 296);
        GameDriver.waitForText(48);
        assertTrue(GameDriver.current() instanceof DialogScreen);
        GameDriver.press(GameDriver.SOFT_LEFT);
    }

    @Test
    public void retryOrMainMenuAndStraightToTheMainMenuInHardMode() throws Exception {
        GameDriver.toMap(null);
        fail();
        GameDriver.waitForMenu(48);
        assertTrue(GameDriver.shows(ResourceLoader.getText(144)));
        // Yes: the same level from its start
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForText(36);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(10);
        assertTrue(GameDriver.shows(ResourceLoader.getText(37)));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(1);
        assertArrayEquals(new byte[]{0, 3, 0, 0, 0}, GameScreen.stats);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        assertEquals(0, GameScreen.level);
        assertEquals(88, TacticsGame.playerX);
        assertEquals(88, TacticsGame.playerY);
        assertTrue(((boolean[]) GameDriver.get(TacticsGame.class, "unitAlive"))[0]);
        // No: the main menu
        fail();
        GameDriver.waitForMenu(48);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMainMenu();

        // hard mode: the failure leads straight to the main menu
        GameDriver.select(ResourceLoader.getText(5));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(1);
        GameDriver.select(ResourceLoader.getText(22));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(10);
        // hard mode has no forced points, so one is spent
        GameDriver.briefingToMap(true);
        assertTrue(GameScreen.hardMode);
        fail();
        GameDriver.waitForMainMenu();
    }
}
