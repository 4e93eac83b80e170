import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts PMM in MicroEmulator's headless device, the way the host does, and presses
 * its keys. The MIDlet holds static state, so each test class (one JVM each) starts it once.
 */
final class Device {

    /** Starts PMM on a width x height screen and waits for the intro. */
    static void start(int width, int height) throws Exception {
        // The system class loader lets the tests read and set the same static fields the MIDlet
        // uses.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice",
                Integer.toString(width), Integer.toString(height), "PMM" });
        waitFor(SplashCanvas.class);
    }

    static GameConfig startToMenu(int width, int height) throws Exception {
        start(width, height);
        return toMenu();
    }

    /** Dismisses the intro and the title card with a key the menu ignores. */
    static GameConfig toMenu() throws Exception {
        // Key 0 is pressed every 150 ms for up to 10 s, until the main menu shows.
        long end = System.currentTimeMillis() + 10000;
        while (!(current() instanceof GameConfig)) {
            if (System.currentTimeMillis() > end)
                fail("no main menu");
            press(Canvas.KEY_NUM0);
            Thread.sleep(150);
        }
        return (GameConfig) current();
    }

    /** Moves the main menu's selection to the entry and presses FIRE on it. */
    static void menu(int entry) throws Exception {
        GameConfig game = waitFor(GameConfig.class);
        // No time limit: the entry must be one the menu has, since DOWN wraps and would otherwise
        // loop forever.
        while (((Integer) get(GameConfig.class, game, "selectedIndex")).intValue() != entry)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Null while no MIDlet runs, before the start and after an exit.
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key, then waits until the event thread has handled both. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        // Both key events are queued before the sync job, so they are handled when this returns.
        sync(d);
    }

    /** Presses the key that the current canvas maps to a game action. */
    static void action(int gameAction) throws InterruptedException {
        // Game actions map to device-dependent key codes, so the current canvas is asked; it must
        // be a Canvas.
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    static void sync(DisplayAccess d) throws InterruptedException {
        sync(d, null);
    }

    /** Runs the job on the event thread, after the events queued before it, and waits for it. */
    static void sync(DisplayAccess d, final Runnable job) throws InterruptedException {
        final Object done = new Object();
        // An array, so that the inner class can set the flag.
        final boolean[] ran = new boolean[1];
        d.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    if (job != null)
                        job.run();
                } finally {
                    // In finally, so that a job that throws still wakes the waiting test instead
                    // of stalling it for 10 s.
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            // ran is read under the same lock it is set under, so a job that finishes before the
            // wait is not missed; the 100 ms wait also bounds spurious wakeups.
            while (!ran[0] && System.currentTimeMillis() < end)
                done.wait(100);
        }
        assertTrue("event thread stalled", ran[0]);
    }

    /** Polls the current screen until it is of the given type. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end)
                fail("expected " + type.getName() + ", showing " + current());
            Thread.sleep(20);
        }
        return type.cast(current());
    }

    /**
     * Paints the current screen and returns its RGB pixels, row by row. It paints on the event
     * thread, so that no paint of the program's runs at the same time on the same fields.
     */
    static int[] screen() throws Exception {
        final Canvas canvas = (Canvas) current();
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is protected, so it is called by reflection on an off-screen image.
        final java.lang.reflect.Method paint = Canvas.class.getDeclaredMethod("paint",
                javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        sync(display(), new Runnable() {
            public void run() {
                try {
                    paint.invoke(canvas, image.getGraphics());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    static int pixel(int x, int y) throws Exception {
        // Each call paints the whole screen again.
        return screen()[y * ((Canvas) current()).getWidth() + x];
    }

    /** The values of a record store's records, in order. */
    static String[] records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        String[] values = new String[store.getNumRecords()];
        for (int i = 0; i < values.length; i++)
            values[i] = new String(store.getRecord(i + 1));
        store.closeRecordStore();
        return values;
    }

    /** Reads a field the program keeps private. */
    static Object get(Class<?> type, Object owner, String name) throws Exception {
        // Only the class's own fields are found, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int getInt(Class<?> type, String name) throws Exception {
        // For static int fields only, hence the null owner.
        return ((Integer) get(type, null, name)).intValue();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Sets a static field only.
        field.set(null, value);
    }
}
