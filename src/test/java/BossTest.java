/*
 * Loads a save, takes three warps to stage 6 and holds UP until a dialogue opens. It then presses
 * FIRE through the talk until the boss (code 6000000) appears, keeps the player pinned beside it
 * until victory, and fires on to the title, checking along the way that chapters 4 and 5 were
 * shown.
 */
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/** Job 12: the boss scene on stage 6, the fight, and the ending. */
public class BossTest {
    @Test
    public void bossAppearsFallsAndTheEndingReturnsToTitle() throws Exception {
        // Full health at tile (10,3), with attack 100, defence 100 and life 200.
        Play play = new Play().with(0, 10, 3, 100, 100, 200);
        GameWorld world = play.load();
        play.warp(10, 0, 1);
        play.warp(9, 0, 4);
        play.warp(9, 0, 6);
        play.hold(Phone.UP, "the scene at row 13", () -> world.inDialog);
        Set<Integer> chapters = play.fireUntil("the boss", () -> play.find(6000000) != null);
        assertTrue("chapter 4: " + chapters, chapters.contains(4));
        Entity boss = play.find(6000000);
        play.fireUntil("the ending", () -> {
            // The player is placed again on every check, so it stays 14 pixels beside the boss,
            // facing 1, however the boss moves.
            world.player.posY = boss.posY;
            world.player.posX = boss.posX + 14;
            world.player.direction = 1;
            return world.victory;
        });
        chapters = play.fireUntil("the title", () -> play.game.screen == play.game.screenTitle);
        assertTrue("chapter 5: " + chapters, chapters.contains(5));
    }
}
