/*
 * Before each test, waits for the logos to pass and sets the title screen on the serial thread.
 * The tests cover the logos, the menu's ends, settings, help, about, and a hide and resume of the
 * canvas and the MIDlet. Music is checked through sounds[0], whose state 0 means playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** Jobs 2, 3, 14, 15, 16 and 18: the screens around the title. */
public class TitleTest {
    private GameScreen game;

    @Before
    public void toTitle() throws Exception {
        game = Phone.start();
        Phone.waitFor("the logos to pass", () -> game.screen >= game.screenTitle);
        // Setting the screen on the serial thread keeps it from changing in the middle of a frame.
        Phone.run(() -> game.setScreen(game.screenTitle));
    }

    private boolean titleMusicPlays() throws Exception {
        Sound[] sounds = (Sound[]) Phone.get(game, "sounds");
        return sounds[0].getState() == 0;
    }

    private int menuIndex() throws Exception {
        return (Integer) Phone.get(game, "menuIndex");
    }

    private void pick(int entry) throws Exception {
        // Counts DOWN presses from the menu's first entry: 2 is settings, 3 help and 4 about.
        for (int i = 0; i < entry; i++) {
            Phone.key(game, Phone.DOWN);
        }
        Phone.key(game, Phone.FIRE);
    }

    @Test
    public void logosAdvanceToTheTitleAndItsMusic() throws Exception {
        Phone.run(() -> {
            // FIRE on the first logo skips straight to the second, which then passes to the title
            // by itself.
            game.setScreen(game.screenLogoA);
            game.keyPressed(Phone.FIRE);
        });
        assertEquals(game.screenLogoB, game.screen);
        Phone.waitFor("the title again", () -> game.screen == game.screenTitle);
        Phone.waitFor("the title music", this::titleMusicPlays);
    }

    @Test
    public void menuMovesBetweenItsEndsAndLeftSoftPicks() throws Exception {
        // UP at index 0 stays at 0, and seven DOWN presses stop at 5, so the menu stops at both
        // ends. Two UP presses from 5 reach 3, and left soft picks it just as FIRE would.
        Phone.key(game, Phone.UP);
        assertEquals(0, menuIndex());
        for (int i = 0; i < 7; i++) {
            Phone.key(game, Phone.DOWN);
        }
        assertEquals(5, menuIndex());
        Phone.key(game, Phone.UP);
        Phone.key(game, Phone.UP);
        Phone.key(game, Phone.LEFT_SOFT);
        assertEquals(game.screenHelp, game.screen);
    }

    @Test
    public void settingsSwitchSoundAndBacklight() throws Exception {
        pick(2);
        assertEquals(game.screenSettings, game.screen);
        // After two left-soft presses the music must be playing, and after a third it must stop,
        // so each press flips the sound setting.
        Phone.key(game, Phone.LEFT_SOFT);
        Phone.key(game, Phone.LEFT_SOFT);
        assertTrue("sound on plays the music again", titleMusicPlays());
        Phone.key(game, Phone.LEFT_SOFT);
        assertFalse("sound off stops it", titleMusicPlays());
        Phone.key(game, Phone.LEFT_SOFT);
        // On the second entry, left soft sets the backlight to 50 and FIRE sets it to 100, both
        // read back from DeviceControl.lightLevel.
        Phone.key(game, Phone.DOWN);
        Phone.key(game, Phone.LEFT_SOFT);
        assertEquals(50, DeviceControl.lightLevel);
        Phone.key(game, Phone.FIRE);
        assertEquals(100, DeviceControl.lightLevel);
        Phone.key(game, Phone.LEFT_SOFT);
        Phone.key(game, Phone.RIGHT_SOFT);
        assertEquals(game.screenTitle, game.screen);
    }

    @Test
    public void helpPagesAndGoesBack() throws Exception {
        pick(3);
        assertEquals(game.screenHelp, game.screen);
        // One DOWN moves lineStart forward by one page of linesPerPage, and UP brings it back to
        // 0.
        int page = (Integer) Phone.get(game, "linesPerPage");
        Phone.key(game, Phone.DOWN);
        assertEquals(page, Phone.get(game, "lineStart"));
        Phone.key(game, Phone.UP);
        assertEquals(0, Phone.get(game, "lineStart"));
        Phone.key(game, Phone.RIGHT_SOFT);
        assertEquals(game.screenTitle, game.screen);
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        pick(4);
        assertEquals(game.screenAbout, game.screen);
        Phone.key(game, Phone.RIGHT_SOFT);
        assertEquals(game.screenTitle, game.screen);
    }

    @Test
    public void interruptionStopsAndResumes() throws Exception {
        assertTrue(titleMusicPlays());
        // hideNotify must stop the title music.
        Phone.run(() -> game.hideNotify());
        assertFalse(titleMusicPlays());
        Thread.sleep(1000); // time for the JIT to compile the idle loop of run()
        // The first key after hiding only wakes the game, so menuIndex stays at 0, and frames must
        // start counting again afterwards.
        Phone.key(game, Phone.DOWN);
        assertEquals("the first key only resumes", 0, menuIndex());
        int frames = game.frameCount;
        Phone.waitFor("frames again after that key", () -> game.frameCount > frames);
        // showNotify must start the music again.
        Phone.run(() -> game.showNotify());
        assertTrue(titleMusicPlays());
        // pauseApp then startApp run in one serial call. startApp must make the same GameScreen
        // current rather than a new one.
        Phone.run(() -> {
            Atalandia.instance.pauseApp();
            try {
                Atalandia.instance.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Phone.run(() -> { }); // setCurrent takes effect on the paint thread
        assertSame("the MIDlet resumes the same game", game, Phone.current());
    }
}
