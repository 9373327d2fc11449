/*
 * Starts a new game from the title. FIRE goes to the story screen, then to loading, and then FIRE
 * is pressed until stage 1 is in play with no dialogue open. The test checks that both talks were
 * shown, that the player stands at (9,19), and that the stage music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Job 4: a new game, its scripted walk and talks on stage 0, and the warp into stage 1. */
public class StoryTest {
    @Test
    public void newGameWalksThroughBothTalksIntoStageOne() throws Exception {
        Play play = new Play();
        GameScreen game = play.game;
        Phone.key(game, Phone.FIRE);
        assertEquals(game.screenStory, game.screen);
        Phone.key(game, Phone.FIRE);
        assertEquals(game.screenLoading, game.screen);
        // fireUntil records every chapter showing between presses, so talks that open and close
        // along the way are still caught.
        Set<Integer> chapters = play.fireUntil("stage 1", () -> game.screen == game.screenPlay
                && play.world().getStage() == 1 && !play.world().inDialog);
        assertTrue("both talks, chapters 1 and 3: " + chapters, chapters.contains(1) && chapters.contains(3));
        assertTrue(play.at(9, 19));
        Sound[] sounds = (Sound[]) Phone.get(game, "sounds");
        // In Sound, state 0 means playing.
        assertEquals("the stage music after loading", 0, sounds[2].getState());
    }
}
