import javax.microedition.midlet.MIDlet;

/**
 * The start: the first startApp sets up the display and the game screen and runs start-up on its
 * own thread; later calls resume, and pauseApp pauses.
 */
public final class TacticsMIDlet extends MIDlet {
    private GameScreen game;

    protected void startApp() {
        if (game != null) {
            game.onStateChange(3);
            return;
        }
        DisplayController.init(this);
        game = new GameScreen();
        DisplayController.start(game);
        game.onStateChange(1);
    }

    protected void pauseApp() {
        game.onStateChange(2);
    }

    protected void destroyApp(boolean unconditional) {}
}
