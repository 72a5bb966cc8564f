/*
 * Checks the sound switch, the about page and the help pages, by keys and by taps, first from the
 * title and then from the system menu of a new game. The tests run in name order on one MIDlet
 * with record stores in memory. a_ answers the sound prompt itself instead of calling toTitle.
 * Each later test starts from the title cursor and help page that the earlier tests left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound switch, the about page and the help pages, from the title and
 * from the system menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitlePagesTest {
    static MenuScreen menu;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        menu = Phone.game.menuScreen;
    }

    @Test
    public void a_theStartPromptAndTheTitleSwitchTheSound() {
        Phone.until(() -> menu.state == 6, 400);
        // cursor 0 is "on"; the confirm corner takes it
        Phone.tap(10, 310);
        assertTrue(BaseScreen.soundOn);
        assertEquals(1, menu.state);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // The cursor goes from 0 to 2; SOFT1 opens the sound page (state 5), where RIGHT switches
        // the sound off.
        Phone.key(Phone.SOFT1);
        assertEquals(5, menu.state);
        Phone.key(Phone.RIGHT);
        assertFalse(BaseScreen.soundOn);
        // the left arrow sits 10 pixels left of where it is drawn
        Phone.tap(110, 275);
        assertTrue(BaseScreen.soundOn);
        Phone.key(Phone.SOFT2);
        assertEquals(1, menu.state);
    }

    @Test
    public void b_aboutShowsTheCompanyAndGoesBack() {
        // a_ left the cursor at 2, so one RIGHT reaches 3, the about page (state 4).
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        assertEquals(4, menu.state);
        Phone.tap(232, 314);
        assertEquals(1, menu.state);
    }

    @Test
    public void c_sixHelpPagesCycleByKeysAndTaps() {
        // The cursor goes from 3 to 4, the help pages (state 2), which open at page 0.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        assertEquals(2, menu.state);
        assertEquals(0, menu.helpPage);
        // Six RIGHT presses show pages 1 to 5 and then wrap to 0.
        for (int i = 1; i <= 6; i++) {
            Phone.key(Phone.RIGHT);
            assertEquals(i % 6, menu.helpPage);
        }
        // A tap at x 190 moves forward to page 1; two taps at x 60 go back to 0, then wrap to 5.
        Phone.tap(190, 80);
        assertEquals(1, menu.helpPage);
        Phone.tap(60, 80);
        Phone.tap(60, 80);
        assertEquals(5, menu.helpPage);
        Phone.key(Phone.SOFT2);
        assertEquals(1, menu.state);
    }

    @Test
    public void d_theSystemMenuHasTheSameSoundAndHelp() {
        // Four LEFT presses bring the cursor from 4 back to 0, so newGame starts a game.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        StoryScreen story = Phone.newGame();
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT1);
        // The system menu is state 39, the sound page state 40, and help state 50.
        assertEquals(39, story.state);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertEquals(40, story.state);
        // the sound is on, so "on" is chosen
        assertEquals(0, StoryScreen.menuIndex);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertFalse(BaseScreen.soundOn);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertEquals(50, story.state);
        // help shares menu.helpPage and doesn't reset it: c_ left page 5, so two RIGHT presses
        // give 0 and then 1.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(1, menu.helpPage);
        Phone.tap(60, 80);
        assertEquals(0, menu.helpPage);
        Phone.key(Phone.SOFT2);
        assertEquals(39, story.state);
    }
}
