/*
 * Tests the title screen, its menu and the screens behind it, and what the game does on pause,
 * hide and destroy; each test works on a freshly started Phone. Menu entries are found by their
 * labels in menuLabels rather than by index, because whether Load Game is offered depends on a
 * saved game. Keys go through Phone.press, which waits for the event thread, so assertions made
 * right after a press see its effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 5–9 and 27: the start, the title menu and its screens, pause and quit. */
public class TitleMenuTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private String label() throws Exception {
        // The label of the entry currently selected.
        return ((String[]) phone.get("menuLabels"))[phone.num("selectedIndex")];
    }

    private void openMenu() throws Exception {
        phone.press(Phone.K5);
        phone.waitScreen(12);
    }

    private void choose(String wanted) throws Exception {
        // Steps down at most eight times and then asserts, so an entry that is not offered fails
        // the test instead of looping forever.
        for (int i = 0; i < 8 && !label().equals(wanted); i++) {
            phone.press(Phone.K8);
        }
        assertEquals(wanted, label());
        phone.press(Phone.K5);
    }

    @Test
    public void startShowsTheTitleAndAKeyOpensTheMenu() throws Exception {
        // Sound starts enabled, and the splash field is cleared once the title is up.
        assertTrue(((Boolean) phone.get("soundPlayer").getClass().getField("enabled").get(phone.get("soundPlayer"))));
        assertEquals(null, phone.midletField("splash"));
        openMenu();
        assertEquals("New Game", label());
    }

    @Test
    public void titleMenuSkipsLoadGameUntilAGameIsSaved() throws Exception {
        openMenu();
        // 2 from New Game wraps round to Exit, and RIGHT from Exit comes back to New Game.
        phone.press(Phone.K2);
        assertEquals("Exit", label());
        phone.press(Phone.RIGHT);
        assertEquals("New Game", label());
        // Six presses of 6 end on New Game, where they started.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.K6);
        }
        assertEquals("New Game", label());

        // Writes a save: hero and ally values, nine empty item slots, 50 gold, encounter 2, stage
        // 1, eight clear story flags and time 0.
        phone.save(Phone.of(31, 10, 0, 1), Phone.of(15, 31, 0, 1), new int[9], 50, 2, 1, new int[8], 0);
        choose("High Score");
        phone.waitScreen(50);
        phone.press(Phone.SOFT2);
        phone.waitScreen(12);
        // Coming back from the high score screen, the menu offers Load Game and has it selected.
        assertEquals("Load Game", label());
        // 4 from Load Game gives Exit, and 8 from Exit gives Load Game.
        phone.press(Phone.K4);
        assertEquals("Exit", label());
        phone.press(Phone.K8);
        assertEquals("Load Game", label());
    }

    @Test
    public void soundEntryTurnsTheSoundOffAndOn() throws Exception {
        openMenu();
        // Choosing Sound Off turns the player off and relabels the entry Sound On; the entry stays
        // selected, so 5 turns the sound on again.
        choose("Sound Off");
        Object player = phone.get("soundPlayer");
        assertFalse(((Boolean) player.getClass().getField("enabled").get(player)));
        assertEquals("Sound On", label());
        phone.press(Phone.K5);
        assertTrue(((Boolean) player.getClass().getField("enabled").get(player)));
        assertEquals("Sound Off", label());
    }

    @Test
    public void instructionsScrollAndGoBack() throws Exception {
        openMenu();
        choose("Instructions");
        phone.waitScreen(60);
        // Entry 11 of dialogLines is the key configuration heading.
        assertEquals("KEY CONFIGURATION", ((String[]) phone.get("dialogLines"))[11]);
        phone.press(Phone.K8);
        // 8 scrolls by 80, and -80 is already the lowest, so DOWN changes nothing there; UP
        // returns to 0, and 2 at the top stays at 0.
        assertEquals(-80, phone.num("scrollY"));
        phone.press(Phone.DOWN);
        assertEquals("no lines below the last page", -80, phone.num("scrollY"));
        phone.press(Phone.UP);
        assertEquals(0, phone.num("scrollY"));
        phone.press(Phone.K2);
        assertEquals(0, phone.num("scrollY"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(12);
    }

    @Test
    public void highScoreShowsTheStoredTimesAndOnlyTheRightSoftKeyLeaves() throws Exception {
        openMenu();
        choose("High Score");
        phone.waitScreen(50);
        // The first stored time reads 0; 5 and 8 then leave screen 50 as it is, and only SOFT2
        // goes back to the menu.
        assertEquals(0, ((short[]) phone.score("scores"))[0]);
        phone.press(Phone.K5);
        phone.press(Phone.K8);
        assertEquals(50, phone.num("screenId"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(12);
    }

    @Test
    public void aboutShowsTheCreditsAndGoesBack() throws Exception {
        openMenu();
        choose("About");
        phone.waitScreen(21);
        phone.press(Phone.K5);
        // 5 does not leave the about screen; SOFT2 does.
        assertEquals(21, phone.num("screenId"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(12);
    }

    @Test
    public void exitThanksThePlayerThenEndsTheMidlet() throws Exception {
        openMenu();
        choose("Exit");
        // Screen 20 shows while this MIDlet is still the current one; after it the MIDlet ends on
        // its own, with no further key.
        phone.waitScreen(20);
        assertTrue(MIDletBridge.getCurrentMIDlet() == phone.midlet);
        phone.waitFor("the MIDlet's end", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        });
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void resumingAfterAPauseLetsThePlayerWalkAgain() throws Exception {
        phone.newGame();
        // A pause and resume through the MIDlet's lifecycle must clear paused and leave the player
        // able to move; one step right ends at x 48.
        phone.access().pauseApp();
        phone.access().startApp();
        phone.settle();
        assertFalse(phone.flag("paused"));
        phone.walk(Phone.RIGHT, 1);
        assertEquals(48, phone.x());
    }

    @Test
    public void hidingPausesTheTickAndDestroyStopsTheTimer() throws Exception {
        openMenu();
        // Showing another Displayable over the game canvas sets paused, and showing the canvas
        // again clears it.
        phone.display().setCurrent(new Form("call"));
        phone.waitFor("pause", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.flag("paused");
            }
        });
        phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.game());
        phone.waitFor("resume", new Phone.Check() {
            public boolean ok() throws Exception {
                return !phone.flag("paused");
            }
        });
        // After destroy, animFrame is read once the timer has had time to stop and must not change
        // over the next 400 ms, so no tick runs; the second stop() in @After is harmless because
        // Phone.stop ignores any error.
        phone.stop();
        Thread.sleep(200);
        int frame = phone.num("animFrame");
        Thread.sleep(400);
        assertEquals(frame, phone.num("animFrame"));
    }
}
