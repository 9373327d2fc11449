import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

/**
 * Starts play from a save record the test writes into store "atelandia", in the layout of
 * GameWorld.writeState, and reads the world as the game holds it.
 */
class Play {
    final GameScreen game;
    final short[] save = { 0, 9, 4, 12, 10, 18, 1, 1, 5, 0, 2, 0, 0, 0 };

    Play() throws Exception {
        game = Phone.start();
        Phone.waitFor("the logos to pass", () -> game.screen >= game.screenTitle);
        toTitle();
    }

    /** Health carried (0 is full), tile column and row, attack, defence and maximum life. */
    Play with(int health, int col, int row, int attack, int defence, int life) {
        short[] v = { (short) health, (short) col, (short) row, (short) attack, (short) defence, (short) life };
        System.arraycopy(v, 0, save, 0, v.length);
        return this;
    }

    void toTitle() throws Exception {
        Phone.run(() -> {
            game.paused = false;
            game.setScreen(game.screenTitle);
        });
    }

    void writeSave() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (short s : save) {
            out.writeShort(s);
        }
        out.writeBoolean(false);
        out.write(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("atelandia", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Title, load: the save's dialogue (chapter 16) is closed and play goes on on stage 0. */
    GameWorld load() throws Exception {
        writeSave();
        Phone.key(game, Phone.DOWN);
        Phone.key(game, Phone.FIRE);
        until("chapter 16", () -> game.screen == game.screenPlay && game.chapter == 16 && game.autoScroll);
        Phone.key(game, Phone.FIRE);
        return world();
    }

    GameWorld world() throws Exception {
        return (GameWorld) Phone.get(game, "world");
    }

    /** Checks on the paint thread, between two frames. */
    void until(String what, Phone.Check check) throws Exception {
        final boolean[] ok = { false };
        Phone.waitFor(what, () -> {
            Phone.run(() -> {
                try {
                    ok[0] = check.ok();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return ok[0];
        });
    }

    /** Puts the player on a tile, facing 0 down, 1 up, 2 right or 3 left. */
    void place(int col, int row, int direction) throws Exception {
        GameWorld world = world();
        Phone.run(() -> {
            world.player.posY = col * 16;
            world.player.posX = row * 16;
            world.player.direction = direction;
        });
    }

    /** Steps onto a warp cell and waits for the stage it leads to. */
    void warp(int col, int row, int stage) throws Exception {
        place(col, row, 1);
        until("stage " + stage, () -> onStage(stage));
    }

    /** The stage is loaded and play goes on there with the player in place. */
    boolean onStage(int stage) throws Exception {
        GameWorld world = world();
        return world.getStage() == stage && game.screen == game.screenPlay && !world.stageChange
                && world.player.code == 1000000;
    }

    boolean at(int col, int row) throws Exception {
        Mover player = world().player;
        return player.posY == col * 16 && player.posX == row * 16;
    }

    /** The first actor of this kind in the row buckets, or null. */
    Entity find(int code) throws Exception {
        Entity[] buckets = (Entity[]) Phone.get(world(), "actorBuckets");
        for (int row = 0; row < buckets.length; row += 2) {
            for (Entity e = buckets[row]; e != null; e = e.next) {
                if (e.code == code) {
                    return e;
                }
            }
        }
        return null;
    }

    void hold(int key, String what, Phone.Check check) throws Exception {
        Phone.press(game, key);
        until(what, check);
        Phone.release(game, key);
    }

    /** Presses FIRE until the check holds, recording each chapter seen on the way. */
    Set<Integer> fireUntil(String what, Phone.Check check) throws Exception {
        Set<Integer> chapters = new TreeSet<>();
        until(what, () -> {
            chapters.add(game.chapter);
            if (check.ok()) {
                return true;
            }
            game.keyPressed(Phone.FIRE);
            game.keyReleased(Phone.FIRE);
            return false;
        });
        return chapters;
    }
}
