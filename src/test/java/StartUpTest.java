/*
 * Launches with a seeded nine-byte record and answers the sound question with its second option,
 * which leaves sound off. Mode 3 must last more than 2.5 s before mode 4. FIRE then reaches the
 * main menu, with level 3 and tier 2 read from the record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartUpTest {
    @Test
    public void soundQuestionThenTwoSplashesThenTheMainMenuWithTheSavedRecordRead() throws Exception {
        // started flag, level 3, tier 2, five award counts, finished flag
        GameDriver.launch(new byte[]{1, 3, 2, 0, 1, 0, 0, 0, 0});
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(SoundManager.isSoundEnabled());
        GameDriver.waitForMode(3);
        long first = System.currentTimeMillis();
        GameDriver.waitForMode(4);
        assertTrue(System.currentTimeMillis() - first > 2500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMainMenu();
        assertEquals(3, GameScreen.level);
        assertEquals(2, GameScreen.tier);
    }
}
