/*
 * Checks the way from the start to the title, the prompt after the game canvas is hidden and shown
 * again, and the exit. The tests run in name order on one MIDlet; z_ ends it, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start to the title, the pause prompt, and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a_logoThenSoundPromptThenTitleWithMovingCursor() {
        MenuScreen menu = Phone.game.menuScreen;
        assertEquals(0, menu.state);
        Phone.until(() -> menu.state == 6, 400);
        // The sound prompt (state 6) comes only after at least 100 frames.
        assertTrue("the logo shows for 100 frames", Phone.game.tickCount >= 100);
        Phone.toTitle();
        assertEquals(0, menu.cursor);
        Phone.key(Phone.RIGHT);
        assertEquals(1, menu.cursor);
        // The cursor wraps: two LEFT presses go from 1 to 0 and then to 5, and RIGHT goes from 5
        // to 0.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(5, menu.cursor);
        Phone.key(Phone.RIGHT);
        assertEquals(0, menu.cursor);
    }

    @Test
    public void b_hidingAndShowingTheTitleAsksForATouch() {
        MenuScreen menu = Phone.game.menuScreen;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen and then the game again puts the title into state 7, and a tap
        // returns it to state 1.
        display.setCurrent(new Form("call"));
        Phone.sleep(300);
        display.setCurrent(Phone.game);
        Phone.until(() -> menu.state == 7, 40);
        Phone.tap(120, 160);
        assertEquals(1, menu.state);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        // From cursor 0, LEFT reaches 5, the exit entry; the key is only pressed, and the loop
        // waits up to 100 × 50 ms for the MIDlet to go.
        Phone.key(Phone.LEFT);
        assertEquals(5, Phone.game.menuScreen.cursor);
        Phone.display().keyPressed(Phone.SOFT1);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) {
            Phone.sleep(50);
        }
        assertTrue(Phone.game.quit);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
