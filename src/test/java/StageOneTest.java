/*
 * Each test loads a save at (10,3) on stage 0 with attack 12, life 18 and a chosen defence, then
 * warps to stage 1. The tests fight an enemy, break boxes, fire the gun, take crystals and armour,
 * and read a letter. Actors are found by their code in the world's row buckets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7 and 8 on stage 1: combat, pickups and upgrades, investigating. */
public class StageOneTest {
    private Play play;
    private GameWorld world;

    /**
     * Defence is 30 for the fight and 10 for the other tests.
     */
    private void toStageOne(int defence) throws Exception {
        play = new Play().with(0, 10, 3, 12, defence, 18);
        world = play.load();
        play.warp(10, 0, 1);
    }

    @Test
    public void meleeKillsAnEnemyBoxesBreakAndTheGunFires() throws Exception {
        toStageOne(30);
        Entity enemy = play.find(3000000);
        int hits = 0;
        // Code -10 marks the enemy as dead, and the hit counter ends the loop after 39 blows if it
        // never dies.
        while (enemy.code != -10) {
            assertTrue("the enemy dies within a few blows", ++hits < 40);
            // The enemy may move, so each blow first puts the player 10 pixels before it, facing 0
            // (down), all in one serial call.
            Phone.run(() -> {
                world.player.posY = enemy.posY;
                world.player.posX = enemy.posX - 10;
                world.player.direction = 0;
                play.game.keyPressed(Phone.FIRE);
            });
            // Waits until attackFlash drops back to false, meaning the blow has been resolved.
            play.until("the blow", () -> !(Boolean) Phone.get(world, "attackFlash"));
            assertTrue("damage never passes the life left", enemy.health >= 0);
            // The enemy starts with 25 life, so 25 minus what is left is the first blow's damage.
            if (hits == 1) {
                // Strength 12 + 5 against defence 6, at 70 to 109 percent.
                assertTrue("first blow " + (25 - enemy.health), 25 - enemy.health >= 7 && 25 - enemy.health <= 11);
            }
        }
        assertTrue("a blow takes only part of its life", hits > 1);
        assertEquals(0, enemy.health);

        // Standing at (3,15) facing down strikes the box at (3,16). It counts as broken once the
        // first box actor found is no longer in column 3.
        play.place(3, 15, 0);
        Phone.key(play.game, Phone.FIRE);
        play.until("the box at (3,16) to break", () -> play.find(100000) != null
                && play.find(100000).posY != 3 * 16);

        // After '#', FIRE must leave a bullet actor, code 8000000.
        Phone.key(play.game, '#');
        Phone.key(play.game, Phone.FIRE);
        assertNotNull("a bullet", play.find(8000000));
    }

    /**
     * Stands one row above the box facing down and breaks it. It then holds DOWN until the drop is
     * gone and fires through the pickup's dialogue.
     */
    private void breakAndTake(int col, int row, int drop) throws Exception {
        play.place(col, row - 1, 0);
        Phone.key(play.game, Phone.FIRE);
        play.until("the drop", () -> play.find(drop) != null);
        play.hold(Phone.DOWN, "the pickup", () -> play.find(drop) == null);
        play.until("its dialogue", () -> play.game.autoScroll);
        play.fireUntil("the dialogue to close", () -> !play.game.autoScroll);
    }

    @Test
    public void crystalsRaiseStatsAndArmourOnce() throws Exception {
        toStageOne(10);
        // The red crystal, 600000, raises attack 12 to 22, defence 10 to 15 and life 18 to 38.
        breakAndTake(12, 12, 600000);
        Mover player = world.player;
        assertEquals(22, player.attack);
        assertEquals(15, player.defense);
        assertEquals(38, player.maxHealth);
        // The save writes these flags as 1, and taking the crystal must clear the first flag.
        assertEquals(0, ((byte[]) Phone.get(world, "pickupFlagsA"))[0]);

        // Each armour drop, 700000, raises swordLevel by one. After two drops it is 2, with a
        // bonus of 10.
        breakAndTake(14, 12, 700000);
        assertEquals(1, Phone.get(world, "swordLevel"));
        breakAndTake(16, 12, 700000);
        assertEquals(2, Phone.get(world, "swordLevel"));
        assertEquals(10, Phone.get(world, "swordBonus"));

        // The red crystal's box gives it once: back on stage 1 that box holds no crystal.
        play.warp(9, 19, 0);
        // Moving to (10,1) and waiting until bucketY reads 16 takes the player off the cell it
        // arrived on, so the warp at (10,0) fires again.
        play.place(10, 1, 1);
        play.until("a step off the warp cell", () -> world.player.bucketY == 16);
        play.warp(10, 0, 1);
        play.place(12, 11, 0);
        Phone.key(play.game, Phone.FIRE);
        // The box counts as broken once its actor is gone or has moved out of column 12.
        play.until("the box to break", () -> play.find(100000) == null || play.find(100000).posY != 12 * 16);
        assertNull(play.find(600000));
    }

    @Test
    public void starAtTheLetterOpensChapterSix() throws Exception {
        toStageOne(10);
        // Stands at (6,10) facing down, where '*' must open chapter 6 at once with scrolling text.
        play.place(6, 10, 0);
        Phone.key(play.game, '*');
        assertEquals(6, play.game.chapter);
        assertTrue(play.game.autoScroll);
    }
}
