import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/** Job 11: an enemy's blow takes the last of the player's life; game over leads to the title. */
public class DeathTest {
    @Test
    public void deathPlaysTheGameOverSceneThenTheTitle() throws Exception {
        Play play = new Play().with(1, 10, 3, 12, 10, 18);
        GameWorld world = play.load();
        play.warp(10, 0, 1);
        Entity enemy = play.find(3000000);
        Phone.run(() -> {
            world.player.posY = enemy.posY;
            world.player.posX = enemy.posX - 14;
        });
        play.until("the enemy's blow", () -> world.gameOver);
        Set<Integer> chapters = play.fireUntil("the title", () -> play.game.screen == play.game.screenTitle);
        assertTrue("the game-over talk, chapter 2: " + chapters, chapters.contains(2));
        assertTrue("on stage 0", world.getStage() == 0);
    }
}
