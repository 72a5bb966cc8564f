/*
 * Holds the canvas that drives the whole game: the constructor builds the four screens and makes
 * the menu current, run repaints about every 50 ms, and paint ticks then draws whichever screen
 * ScreenManager marks current. Key and pointer events go straight to that same screen. The static
 * generator backs nextInt and randomOrder for the rest of the game. Setting quit ends the loop,
 * stops the music and tells the MIDlet it is finished.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game object: the screens, the loop and the input, and the random helpers. Each frame the
 * current screen ticks and draws inside paint, so input and frames never overlap.
 */
public class RandomUtil extends Canvas implements Runnable {
    private static Random generator = new Random();
    private MIDlet midlet;
    public ScreenManager screenManager;
    public MenuScreen menuScreen;
    public StoryScreen storyScreen;
    public BattleScreen battle;
    public boolean quit;
    /**
     * Frames since the start.
     */
    public int tickCount;
    public int selectedIndex;
    private boolean hidden;
    private long lastFrame;

    public RandomUtil(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // The static game reference is assigned before any screen is constructed.
        BaseScreen.game = this;
        screenManager = new ScreenManager();
        menuScreen = new MenuScreen();
        storyScreen = new StoryScreen();
        battle = new BattleScreen();
        screenManager.current = menuScreen;
        menuScreen.changeState((byte) 0, (byte) 0);
    }

    /**
     * min to max, both included.
     */
    public static int nextInt(int min, int max) {
        // Random.nextInt(bound) returns 0 to bound - 1, so adding 1 to the span includes max:
        // nextInt(1, 60) draws from 60 values. If max is below min the bound is zero or negative
        // and Random throws.
        return min + generator.nextInt(max - min + 1);
    }

    /**
     * 1 to n in random order.
     */
    public static int[] randomOrder(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i + 1;
        }
        // Shuffles from the end: each position i swaps with a random position from 0 to i, so
        // every order is equally likely; for n of 0 or 1 the loop does nothing.
        for (int i = n - 1; i > 0; i--) {
            int j = nextInt(0, i);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }

    public void run() {
        lastFrame = System.currentTimeMillis();
        while (!quit) {
            long start = System.currentTimeMillis();
            repaint();
            // serviceRepaints waits until paint has run, so the measured time includes the tick
            // and the draw.
            serviceRepaints();
            // Pads each frame to 50 ms, about 20 frames a second: a frame that took 30 ms sleeps
            // 20, one that took 60 ms still sleeps 1.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after quit is set, as destroyApp does.
        menuScreen.stopMusic();
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        BaseScreen.graphics = g;
        // tick runs before draw, so each frame shows the state it has just advanced to.
        screenManager.current.tick();
        screenManager.current.draw();
        tickCount++;
        long now = System.currentTimeMillis();
        // elapsedTime adds the real milliseconds between paints rather than a fixed 50, so it
        // keeps pace when frames run slow.
        BaseScreen.elapsedTime += now - lastFrame;
        lastFrame = now;
    }

    protected void keyPressed(int keyCode) {
        screenManager.current.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        screenManager.current.onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        screenManager.current.onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        screenManager.current.onPointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        screenManager.current.onDrag(x, y);
    }

    protected void hideNotify() {
        hidden = true;
    }

    /**
     * Back from hiding while the title menu shows: the "touch to continue" prompt.
     */
    protected void showNotify() {
        // hidden is set only by hideNotify, so the first showing of the canvas skips this, and
        // menu state 0 is left alone.
        if (hidden && screenManager.current == menuScreen && menuScreen.state > 0) {
            menuScreen.changeState(menuScreen.state, (byte) 7);
        }
        hidden = false;
    }
}
