/*
 * Two tests on the store "atelandia". Loading with no save shows the no-record message and returns
 * to the title. A save at the ghost on stage 0 writes one record, and loading that record after
 * quitting builds a new world at the saved place with the saved stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Jobs 9 and 10: saving at the ghost on stage 0, and loading with and without a save. */
public class SaveLoadTest {
    private static void deleteSave() throws Exception {
        try {
            // An absent store raises RecordStoreNotFoundException, which is ignored, so the delete
            // works whether or not an earlier test left a save.
            RecordStore.deleteRecordStore("atelandia");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void loadWithNoSaveShowsNoRecordAndReturnsToTitle() throws Exception {
        Play play = new Play();
        deleteSave();
        Phone.key(play.game, Phone.DOWN);
        Phone.key(play.game, Phone.FIRE);
        assertEquals(play.game.screenLoading, play.game.screen);
        play.until("the no-record message", () -> play.game.noRecord && play.game.loadingRecord);
        play.until("the title", () -> play.game.screen == play.game.screenTitle);
    }

    @Test
    public void saveAtTheGhostThenLoadRestoresPlaceAndStats() throws Exception {
        // Tile (9,4), attack 31, defence 17 and life 58 differ from the defaults, so the later
        // checks show these values came from the save.
        Play play = new Play().with(0, 9, 4, 31, 17, 58);
        GameWorld world = play.load();
        // Play.load wrote a record, so deleting it here means the single record found below must
        // be the one the save prompt wrote.
        deleteSave();
        Phone.key(play.game, '*');
        assertEquals("the save prompt", 15, play.game.chapter);
        Phone.key(play.game, Phone.RIGHT);
        Phone.key(play.game, Phone.LEFT);
        Phone.key(play.game, Phone.FIRE);
        assertTrue("the flash bar", world.flashing);
        // The store is checked while the flash bar is still running, so the record must already
        // exist when FIRE has been handled.
        RecordStore store = RecordStore.openRecordStore("atelandia", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        play.until("the flash bar to end", () -> !world.flashing);

        // Left soft followed by three DOWN presses picks the pause menu's quit entry.
        Phone.key(play.game, Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.key(play.game, Phone.DOWN);
        }
        Phone.key(play.game, Phone.FIRE);
        assertEquals("quit to the title", play.game.screenTitle, play.game.screen);

        Phone.key(play.game, Phone.DOWN);
        Phone.key(play.game, Phone.FIRE);
        // Chapter 16 is the dialogue a load opens with.
        play.until("chapter 16", () -> play.game.screen == play.game.screenPlay && play.game.chapter == 16);
        GameWorld loaded = play.world();
        assertTrue(loaded != world);
        // at compares posY with column times 16 and posX with row times 16.
        assertTrue("the saved place", play.at(9, 4));
        assertEquals(31, loaded.player.attack);
        assertEquals(17, loaded.player.defense);
        assertEquals(58, loaded.player.maxHealth);
    }
}
