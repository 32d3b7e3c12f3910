/*
 * Finishes levels on the map and follows the screens that come after. On level 0, completion leads
 * to a promotion report and then the next level's briefing. On the last level, the report is
 * followed by the closing text, the report again, the credits and the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MissionCompleteTest {
    // A menu with the title that shows the text, or doesn't.
    private static void waitForMenu(final int titleId, final int textId, final boolean shown) throws Exception {
        // Holds only when a Menu with the given title is current and its shows result for the text
        // equals shown, so it can also wait for a text to go away.
        GameDriver.waitFor("menu " + titleId + " with text " + textId, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.current() instanceof Menu && GameDriver.menuTitle().equals(ResourceLoader.getText(titleId))
                        && GameDriver.shows(ResourceLoader.getText(textId)) == shown;
            }
        });
    }

    // The enemy unit cleared, the player at the extraction building: text 47, then the report.
    private static void complete() throws Exception {
        ((boolean[]) GameDriver.get(TacticsGame.class, "unitAlive"))[0] = false;
        // Moving the player with placePlayer avoids a long walk to the building.
        GameDriver.placePlayer(296, 296);
        GameDriver.waitForText(47);
        assertTrue(GameDriver.current() instanceof DialogScreen);
        GameDriver.press(GameDriver.SOFT_LEFT);
    }

    @Test
    public void promotionAndNextLevelThenClosingTextAndCreditsAfterTheLast() throws Exception {
        GameDriver.toMap(null);
        complete();
        // The report (title 8) shows promotion text 49, the level is now 1 with tier 1, and byte 1
        // of the saved record holds that level.
        waitForMenu(8, 49, true);
        assertEquals(1, GameScreen.level);
        assertEquals(1, GameScreen.tier);
        assertEquals(1, DisplayController.readRecord("S")[1]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // OK on the report opens the briefing (title 10) with level 1's text, and OK there opens
        // allocation mode 1.
        waitForMenu(10, GameScreen.briefingTextIds[1], true);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(1);

        // the last level: report, closing text, report again, credits, main menu
        GameScreen.level = 10;
        // The allocation and summary run after level is set to 10, so the map that follows is the
        // last level.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMap();
        complete();
        // Text 47 first shows in the report, then text 107, then the report again without 107.
        waitForMenu(8, 47, true);
        GameDriver.press(GameDriver.SOFT_LEFT);
        waitForMenu(8, 107, true);
        GameDriver.press(GameDriver.SOFT_LEFT);
        waitForMenu(8, 107, false);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMode(9);
        // The credits screen (mode 9) holds text 119 as its third label.
        assertEquals(ResourceLoader.getText(119), GameDriver.text(((Object[]) GameDriver.get(GameScreen.class, "creditsLabels"))[2]));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMainMenu();
    }
}
