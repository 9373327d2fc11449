/*
 * Opens the in-play pause menu with the left soft key and works through its entries, counting from
 * the top. FIRE on the first entry resumes, and the second and third open settings and help. Right
 * soft comes back from either into play that is still paused, and right soft inside the menu
 * resumes. The fourth entry quits to the title with a new world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the pause menu in play. */
public class PauseTest {
    @Test
    public void pauseMenuContinuesOpensSettingsAndHelpAndQuits() throws Exception {
        Play play = new Play();
        GameScreen game = play.game;
        GameWorld world = play.load();
        Phone.key(game, Phone.LEFT_SOFT);
        assertTrue(game.paused);
        Phone.key(game, Phone.FIRE);
        assertFalse("continue", game.paused);

        Phone.key(game, Phone.LEFT_SOFT);
        Phone.key(game, Phone.DOWN);
        Phone.key(game, Phone.FIRE);
        // Settings replaces the play screen while the pause flag stays set, as the check after
        // right soft shows.
        assertEquals(game.screenSettings, game.screen);
        Phone.key(game, Phone.RIGHT_SOFT);
        assertEquals(game.screenPlay, game.screen);
        assertTrue(game.paused);
        Phone.key(game, Phone.DOWN);
        Phone.key(game, Phone.DOWN);
        Phone.key(game, Phone.FIRE);
        assertEquals(game.screenHelp, game.screen);
        Phone.key(game, Phone.RIGHT_SOFT);
        assertTrue(game.screen == game.screenPlay && game.paused);
        Phone.key(game, Phone.RIGHT_SOFT);
        assertFalse("right soft resumes", game.paused);

        Phone.key(game, Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.key(game, Phone.DOWN);
        }
        Phone.key(game, Phone.FIRE);
        assertEquals(game.screenTitle, game.screen);
        // Quitting drops the world, so the one Play reads now is a different object from the world
        // loaded before.
        assertTrue("a fresh world", play.world() != world);
    }
}
