import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in a headless MicroEmulator (record stores in memory) and plays
 * it with keys and taps through the emulator's display, as a player's phone hands them on.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static RandomUtil game;

    /**
     * Starts the MIDlet and waits for its first frame.
     */
    public static RandomUtil start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        until(() -> BaseScreen.game != null && BaseScreen.game.tickCount > 0, 10000);
        game = BaseScreen.game;
        return game;
    }

    /**
     * From the start to the title: the logo runs 100 frames, then the sound prompt (sound off).
     */
    public static void toTitle() {
        until(() -> game.menuScreen.state == 6, 400);
        key(RIGHT);
        key(SOFT1);
        until(() -> game.menuScreen.state == 1, 20);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void ticks(int n) {
        int end = game.tickCount + n;
        long limit = System.currentTimeMillis() + 1000L * n + 5000;
        while (game.tickCount < end) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("the game stopped at frame " + game.tickCount);
            }
            sleep(5);
        }
    }

    /**
     * Runs frames until the condition holds; fails after maxTicks frames.
     */
    public static void until(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i <= maxTicks; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            if (game == null) {
                sleep(50);
            } else {
                ticks(1);
            }
        }
        throw new AssertionError("not reached within " + maxTicks + " frames");
    }

    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        ticks(2);
    }

    /**
     * Holds a key down for n frames.
     */
    public static void hold(int code, int n) {
        display().keyPressed(code);
        ticks(n);
        display().keyReleased(code);
        ticks(2);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        ticks(2);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
