/*
 * Starts the game once: the first startApp builds the RandomUtil canvas, shows it and runs its
 * loop on a new thread; destroyApp sets quit to end that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game and runs its loop.
 */
public class GameMIDlet extends MIDlet {
    private RandomUtil game;

    protected void startApp() {
        if (game == null) {
            game = new RandomUtil(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.quit = true;
    }
}
