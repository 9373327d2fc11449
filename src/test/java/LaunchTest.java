/*
 * Checks that the device reaches its trial limit once the game has launched, and that the score
 * store keeps only the last score saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;
import com.brabetix.billing.midp.TrialOnLaunches;

/** Job 1 (launch and trial) and job 19 (score store). */
public class LaunchTest {
    @Test
    public void firstLaunchOpensTheGameAndALaterOneShowsTheTrialMessage() throws Exception {
        // Phone.start launches only once per JVM, so that launch has already been recorded when
        // the trial check runs.
        assertTrue(Phone.start() instanceof GameScreen);
        // The first launch recorded itself, so this device is at the trial's launch limit.
        assertTrue(TrialOnLaunches.expirationOnLaunches(Atalandia.instance));
        Phone.waitFor("the trial message", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        // Form.append with a string adds a StringItem, so item 0 holds the message text.
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((StringItem) form.get(0)).getText());
    }

    @Test
    public void scoreStoreKeepsTheLastScore() throws Exception {
        Phone.start();
        // With no score saved yet, loadScore gives -1. After 120 and then 45 are saved, only 45
        // must come back.
        assertEquals(-1, Atalandia.instance.loadScore());
        Atalandia.instance.saveScore(120);
        Atalandia.instance.saveScore(45);
        assertEquals(45, Atalandia.instance.loadScore());
    }
}
