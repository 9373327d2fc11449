/*
 * Runs the game in MicroEmulator and drives it from the test thread. run hands a Runnable to the
 * display's serial thread and blocks until it has finished, failing after ten seconds. waitFor
 * polls a check on the test thread every 10 ms for up to 20 seconds. get and set reach private
 * fields by reflection, walking up the class chain.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host, on a new 128x128 device
 * with record stores in memory, and drives it as a user would: keys go through
 * Display.callSerially, on the thread that paints.
 */
class Phone {
    /**
     * These are the negative codes the canvas receives for the arrow keys, FIRE and the soft keys.
     * The full-screen canvas delivers the soft keys as -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen start() throws Exception {
        // Atalandia.instance stays set after the first start, so later tests in the same JVM reuse
        // the running game and its in-memory stores.
        if (Atalandia.instance == null) {
            Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system",
                    "--rms", "memory", "Atalandia" });
            // Waits for the canvas, because the returned screen is cast to GameScreen.
            waitFor("the game screen", () -> current() instanceof GameScreen);
        }
        return (GameScreen) Display.getDisplay(Atalandia.instance).getCurrent();
    }

    static Displayable current() {
        return Atalandia.instance == null ? null : Display.getDisplay(Atalandia.instance).getCurrent();
    }

    /** Runs r on the paint thread and waits until it has run. */
    static void run(Runnable r) throws Exception {
        final Object done = new Object();
        // A one-element array lets the lambda set a flag that the waiting thread reads. Both sides
        // touch it only under the done lock.
        final boolean[] ran = { false };
        Display.getDisplay(Atalandia.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                // The wait runs in 100 ms slices and rechecks the flag each time, so a notify sent
                // before this thread started waiting is not lost.
                done.wait(100);
            }
        }
        // A timeout leaves ran false and fails the test instead of returning early.
        if (!ran[0]) {
            throw new AssertionError("the paint thread did not run the call");
        }
    }

    static void press(GameScreen game, int key) throws Exception {
        run(() -> game.keyPressed(key));
    }

    static void release(GameScreen game, int key) throws Exception {
        run(() -> game.keyReleased(key));
    }

    static void key(GameScreen game, int key) throws Exception {
        // Press and release each go through run as a separate serial call, so every key is fully
        // handled before key returns.
        press(game, key);
        release(game, key);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The check runs on the test thread. Play.until wraps it in run when it has to read state
        // between frames.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Searches superclasses in turn, so a field declared in a parent is found, and the closest
        // declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
