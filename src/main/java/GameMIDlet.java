import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and starts its loop. Pausing and leaving keep the
 * progress.
 */
public class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() {
        // startApp also runs on resume, so the canvas and its loop are made only once and keep
        // their state.
        if (game == null) {
            game = new Game(this);
            game.start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        // Progress is saved whenever the app is paused, as well as when it is destroyed.
        GameScreens.saveGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameScreens.saveGame(true);
    }
}
