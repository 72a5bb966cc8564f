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
        return start("memory");
    }

    /**
     * rms "file" keeps the record stores under user.home, so they outlive the MIDlet.
     */
    public static RandomUtil start(String rms) {
        RandomUtil before = BaseScreen.game;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
        game = null;
        until(() -> BaseScreen.game != before && BaseScreen.game != null && BaseScreen.game.tickCount > 0, 10000);
        game = BaseScreen.game;
        return game;
    }

    /**
     * The game's exit entry ends the MIDlet and the phone shows its launcher; then the MIDlet
     * is started again, with the same record stores.
     */
    public static RandomUtil restart(String rms) {
        while (game.menuScreen.cursor != 5) {
            key(RIGHT);
        }
        display().keyPressed(SOFT1);
        for (int i = 0; i < 200 && !(display() != null && display().getCurrent() instanceof javax.microedition.lcdui.List); i++) {
            sleep(50);
        }
        sleep(500);
        return start(rms);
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

    /**
     * From the title: a new game, through the opening script to the map.
     */
    public static StoryScreen newGame() {
        key(SOFT1);
        playScript();
        return game.storyScreen;
    }

    public static boolean onMap() {
        return game.screenManager.current == game.storyScreen && game.storyScreen.state == 0;
    }

    /**
     * Runs a script on, paging its text with the confirm key, until it gives the map back or
     * opens a battle, the shop or the credits.
     */
    public static void playScript() {
        for (int i = 0; i < 1500 && !onMap(); i++) {
            BaseScreen screen = game.screenManager.current;
            if (screen != game.storyScreen || screen.state == 18 || screen.state == 41) {
                return;
            }
            if (screen.state == 3 || screen.state == 42 || screen.state == 43) {
                key(SOFT1);
            } else {
                ticks(1);
            }
        }
    }

    public static Hero hero() {
        return BaseScreen.actors[0];
    }

    /**
     * Walks the hero tile by tile: each step is a short key press, released before the next
     * tile. Stops early when the map is left (a script, a battle).
     */
    public static void walk(int dir, int tiles) {
        for (int i = 0; i < tiles && onMap(); i++) {
            display().keyPressed(dir);
            poll(() -> !hero().isIdle() || !onMap(), 4);
            display().keyReleased(dir);
            until(() -> hero().isIdle() || !onMap(), 20);
            ticks(1);
        }
    }

    /**
     * Walks to tile (x, y) by a shortest way around walls and people.
     */
    public static void goTo(int x, int y) {
        GameMap map = StoryScreen.stage.currentMap;
        int[] from = new int[map.tilesX * map.tilesY];
        java.util.Arrays.fill(from, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        int start = hero().y / 16 * map.tilesX + hero().x / 16;
        from[start] = start;
        queue.add(start);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (int d = 0; d < 4; d++) {
                int nx = at % map.tilesX + GameConstants.dirX[d];
                int ny = at / map.tilesX + GameConstants.dirY[d];
                int next = ny * map.tilesX + nx;
                if (!map.isBlocked(nx, ny) && map.actorAt(nx, ny, 0) == null && from[next] < 0) {
                    from[next] = at;
                    queue.add(next);
                }
            }
        }
        java.util.LinkedList<Integer> path = new java.util.LinkedList<>();
        for (int at = y * map.tilesX + x; at != start; at = from[at]) {
            path.addFirst(at);
        }
        int[] keys = {UP, RIGHT, DOWN, LEFT};
        for (int at : path) {
            int dx = at % map.tilesX - hero().x / 16;
            walk(keys[dx > 0 ? 1 : dx < 0 ? 3 : at / map.tilesX > hero().y / 16 ? 2 : 0], 1);
            if (!onMap()) {
                return;
            }
        }
    }

    static DisplayAccess display() {
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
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
        if (!poll(condition, maxTicks)) {
            throw new AssertionError("not reached within " + maxTicks + " frames");
        }
    }

    public static boolean poll(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i <= maxTicks; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (game == null) {
                sleep(50);
            } else {
                ticks(1);
            }
        }
        return false;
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
