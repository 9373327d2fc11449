/*
 * Loads a save at (10,3) on stage 0 and holds UP into the warp at (10,0), which leads to stage 1
 * at (9,19). Walking LEFT into the wall at (8,19) must leave the player in place. Holding UP again
 * must move the camera up and reach the warp at (9,0), which leads to stage 4 at (9,19).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: arrow keys walk, walls block, the camera follows and warp cells change the stage. */
public class WalkTest {
    @Test
    public void wallsBlockAndWarpCellsLeadToTheirStageAndCell() throws Exception {
        Play play = new Play().with(0, 10, 3, 12, 10, 18);
        GameWorld world = play.load();
        play.hold(Phone.UP, "the warp at (10,0) to stage 1", () -> play.onStage(1));
        assertTrue("stage 1 at (9,19)", play.at(9, 19));
        assertEquals(192, Phone.get(world, "camY"));

        Phone.press(play.game, Phone.LEFT);
        // A frameTimer above 40 gives the held key time for several steps before the position is
        // checked.
        play.until("a few steps into the wall", () -> ((Integer) Phone.get(world, "frameTimer")) > 40);
        Phone.release(play.game, Phone.LEFT);
        assertTrue("the wall at (8,19) stops the player", play.at(9, 19));

        Phone.press(play.game, Phone.UP);
        // camY falling below 100 shows the camera following the player up from 192.
        play.until("the camera to follow up", () -> ((Integer) Phone.get(world, "camY")) < 100);
        play.until("the warp at (9,0) to stage 4", () -> play.onStage(4));
        Phone.release(play.game, Phone.UP);
        assertTrue("stage 4 at (9,19)", play.at(9, 19));
    }
}
