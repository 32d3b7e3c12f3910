import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CampaignTest {
    static void playRow0(int rowTextId) throws Exception {
        GameDriver.select(ResourceLoader.getText(5));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForText(rowTextId);
        assertEquals(ResourceLoader.getText(rowTextId), GameDriver.rowText(0));
        GameDriver.press(GameDriver.FIRE);
    }

    // the dialog before the level, if any, then the briefing with the level's text
    static void briefing(int dialogTextId, final int textId) throws Exception {
        if (dialogTextId > 0) {
            GameDriver.waitForText(dialogTextId);
            assertTrue(GameDriver.current() instanceof DialogScreen);
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        GameDriver.waitFor("the briefing", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                assertFalse(GameDriver.current() instanceof DialogScreen);
                return GameDriver.current() instanceof Menu && GameDriver.shows(ResourceLoader.getText(textId));
            }
        });
        assertEquals(ResourceLoader.getText(10), GameDriver.menuTitle());
    }

    static void backToMainMenu() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForText(22);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMainMenu();
    }

    @Test
    public void newCampaignToTheMapThenContinuedOnesAtLevels4And1() throws Exception {
        // no progress yet, level 0, tier 0, five award counts, finished flag
        GameDriver.toMainMenu(new byte[]{0, 0, 0, 1, 2, 3, 0, 1, 0});
        playRow0(21);
        briefing(36, 37);
        GameDriver.briefingToMap(false);
        assertTrue(GameDriver.current() instanceof TacticsGame);

        // pause to the main menu; played once, the campaign is now continued
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForText(4);
        GameScreen.level = 4;
        playRow0(20);
        briefing(80, 81);
        // saved as the level starts: started flag, level, tier (level + 1 >> 1), counts, finished flag
        assertArrayEquals(new byte[]{1, 4, 2, 1, 2, 3, 0, 1, 0}, DisplayController.readRecord("S"));
        backToMainMenu();

        GameScreen.level = 1;
        playRow0(20);
        briefing(0, 63);
        backToMainMenu();

        // level 11, as saved once the last level is won and before the closing text is read
        GameScreen.level = 11;
        playRow0(20);
        briefing(0, 62);
        GameDriver.briefingToMap(true);
        assertEquals(11, GameScreen.level);
    }
}
