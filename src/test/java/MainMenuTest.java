/*
 * Checks the main menu's rows when no game is under way. It then exits and checks that the MIDlet
 * has ended and that a record was saved.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

public class MainMenuTest {
    @Test
    public void withNoGameUnderWayNoContinueAndExitSavesAndEnds() throws Exception {
        GameDriver.toMainMenu(null);
        // Play, Options, Help, About, Exit
        int[] ids = {5, 6, 9, 11, 12};
        assertEquals(ids.length, GameDriver.rows());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ResourceLoader.getText(ids[i]), GameDriver.rowText(i));
        }
        // No record exists yet, because toMainMenu(null) stores none.
        assertNull(DisplayController.readRecord("S"));
        // Keeps a reference to the MIDlet so the end of the run shows up as the current MIDlet
        // changing.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        GameDriver.select(ResourceLoader.getText(12));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // On exit the controller's running flag is false and a 9-byte record has been written.
        assertEquals(Boolean.FALSE, GameDriver.get(DisplayController.class, "running"));
        assertEquals(9, DisplayController.readRecord("S").length);
    }
}
