/*
 * From the title, five DOWN presses and FIRE pick the menu's last entry. The screen must switch to
 * screenExit within that key, and the MIDlet counts as destroyed once MicroEmulator drops its
 * context.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: exit shows the thanks screen, then the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitShowsThanksThenDestroysTheMidlet() throws Exception {
        GameScreen game = Phone.start();
        Phone.waitFor("the title", () -> game.screen == game.screenTitle);
        for (int i = 0; i < 5; i++) {
            Phone.key(game, Phone.DOWN);
        }
        Phone.key(game, Phone.FIRE);
        // Checked straight after the key, because the thanks screen is set while FIRE is handled.
        assertEquals(game.screenExit, game.screen);
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Atalandia.instance) == null);
    }
}
