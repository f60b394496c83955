/*
 * Drives the score upload from the high score screen against a RankServer on local port 18080,
 * with System.out captured so that the password the server prints can be read back. Each test
 * starts on the high score screen, screen 50, with one stored time, 3725. sendPhoneNumber covers
 * the first step, which stores the phone number. The tests then go on either to the password step,
 * where a right password gets a player id and a rank, or to the failures: a wrong password, and a
 * server that is no longer there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 26: the score upload from the high score screen, against the rank server stand-in. */
public class ScoreUploadTest {
    private Phone phone;
    private RankServer server;
    /**
     * Collects everything printed while a test runs; RankServer prints each password it issues,
     * and password() reads it back from here.
     */
    private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void start() throws Exception {
        out = System.out;
        // With autoflush on, each println reaches the buffer at once, before the regex reads it.
        System.setOut(new PrintStream(sms, true));
        server = new RankServer();
        server.start(18080);
        phone = Phone.start();
        Object record = phone.get("highScore");
        // Stores one time, 3725, through the game's own HighScore, so there is a score to upload;
        // this is the value the server ranks.
        record.getClass().getMethod("saveScore", int.class, int.class, String.class, String.class)
                .invoke(record, Integer.valueOf(3725), Integer.valueOf(0), "", "");
        phone.press(Phone.K5);
        phone.waitScreen(12);
        // Moves down the title menu until entry 4 is selected; choosing it must lead to screen 50.
        while (phone.num("selectedIndex") != 4) {
            phone.press(Phone.K8);
        }
        phone.press(Phone.K5);
        phone.waitScreen(50);
    }

    @After
    public void stop() {
        phone.stop();
        // Null once a test has stopped the server itself, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
        System.setOut(out);
    }

    /** The left soft key on the high score screen opens the form. */
    private Form openForm() throws Exception {
        // SOFT1 puts a Form in place of the game canvas; the wait polls the display until that
        // Form is current.
        phone.press(Phone.SOFT1);
        phone.waitFor("the login form", new Phone.Check() {
            public boolean ok() {
                return phone.display().getCurrent() instanceof Form;
            }
        });
        return (Form) phone.display().getCurrent();
    }

    private void login(Form form) throws Exception {
        // Fires the form's login command through the display, as choosing it on the phone would;
        // the game's reply comes later, so callers wait on message.
        phone.display().commandAction((Command) phone.midletField("loginCommand"), form);
    }

    private void waitMessage(final String text) throws Exception {
        phone.waitFor(text, new Phone.Check() {
            public boolean ok() throws Exception {
                // message is read from GameEngine and compared by value; while it is still null
                // the wait simply goes on.
                return text.equals(phone.get("message"));
            }
        });
    }

    private String password(String phoneNumber) throws Exception {
        // Finds the first "password for <number>: <digits>" line in the captured output; the
        // server issues numbers from 100000 to 999999.
        Matcher m = Pattern.compile("password for " + phoneNumber + ": (\\d+)").matcher(sms.toString());
        assertTrue("the password was sent", m.find());
        return m.group(1);
    }

    private void sendPhoneNumber() throws Exception {
        Form form = openForm();
        // Mode 1 is the first step: a phone number field and no password field yet.
        assertEquals(1, phone.num("mode"));
        assertNull("no password at the first step", phone.midletField("passwordField"));
        ((TextField) phone.midletField("phoneNumberField")).setString("5551234");
        login(form);
        // After the server answers 1, the game shows this message on screen 51, then returns to
        // screen 50 by itself with the number kept in HighScore.
        waitMessage("Successfully send");
        assertEquals(51, phone.num("screenId"));
        phone.waitScreen(50);
        assertEquals("5551234", phone.score("phoneNumber"));
    }

    @Test
    public void aVerifiedPlayerSendsTheScoreAndSeesTheRank() throws Exception {
        sendPhoneNumber();
        Form form = openForm();
        // Mode 2 is the password step, and the number from the first step is already filled in.
        assertEquals(2, phone.num("mode"));
        assertEquals("5551234", ((TextField) phone.midletField("phoneNumberField")).getString());
        ((TextField) phone.midletField("passwordField")).setString(password("5551234"));
        login(form);
        waitMessage("Your Ranking:");
        // The server has received only this time, so no earlier time is lower and the rank stays
        // 1; the first player it verifies gets the id P1.
        assertEquals("1", phone.get("detailText"));
        assertEquals("P1", phone.score("playerName"));
        phone.waitScreen(50);

        openForm();
        // With a player id stored, the form goes straight to mode 3.
        assertEquals("a known player uploads at once", 3, phone.num("mode"));
    }

    @Test
    public void aWrongPasswordOrNoServerShowsTheContact() throws Exception {
        sendPhoneNumber();
        Form form = openForm();
        ((TextField) phone.midletField("passwordField")).setString("000000");
        login(form);
        // The server's passwords are never 000000, so it answers 0 and the game reports the
        // failure.
        waitMessage("Authentication Failed");
        assertEquals("support@examplesoft.example", phone.get("bodyText"));
        assertEquals("the phone number is dropped", "", phone.score("phoneNumber"));
        phone.waitScreen(50);

        form = openForm();
        // Cancel on the form hands the display back to the game canvas, still on screen 50.
        phone.display().commandAction((Command) phone.midletField("cancelCommand"), form);
        phone.waitFor("the high score screen again", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.display().getCurrent() == phone.game();
            }
        });
        assertEquals(50, phone.num("screenId"));

        server.stop();
        // With the server gone the POST cannot connect; the null keeps stop() from stopping it a
        // second time.
        server = null;
        form = openForm();
        ((TextField) phone.midletField("phoneNumberField")).setString("5551234");
        login(form);
        waitMessage("Connection error.");
        assertEquals("support@examplesoft.example", phone.get("bodyText"));
    }
}
