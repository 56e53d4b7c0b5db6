import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the Snowboard MIDlet the way the host does, in MicroEmulator's Headless, and works it
 * as a player would: keys and soft-key commands go through the emulator's display and run on its
 * event thread, in turn with the paints. Each start is a new emulator with an empty record store.
 */
final class Handset {

    private Handset() {
    }

    static GameCanvas start() {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Snowboard"});
        // The display shows the canvas once the emulator's event thread has handled setCurrent.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before
                || !(display().getCurrent() instanceof GameCanvas)); i++) {
            pause(25);
        }
        return (GameCanvas) display().getCurrent();
    }

    /** A new launch of the game on the same record store: it builds a fresh canvas. */
    static GameCanvas startAgain() {
        return new GameCanvas((Snowboard) MIDletBridge.getCurrentMIDlet());
    }

    /** The host pauses the MIDlet (as for a call) and then resumes it. */
    static void pauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key, as the emulator's keypad does, and waits until the canvas has handled it. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        settle();
    }

    /** The labels of the commands the soft keys show now. */
    static Set<String> labels() {
        Set<String> labels = new HashSet<String>();
        for (Object command : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) command).getCommand().getLabel());
        }
        return labels;
    }

    static Set<String> labels(String... labels) {
        return new HashSet<String>(Arrays.asList(labels));
    }

    /** Presses the soft key that shows the command with this label. */
    static void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            final Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                onEventThread(new Runnable() {
                    public void run() {
                        display().commandAction(command, display().getCurrent());
                    }
                });
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " among " + labels());
    }

    /**
     * Stops the canvas's game thread from stepping the course on its own: it is left asleep for
     * frameDelay, which is set out of reach. The test then steps the game with tick and frame.
     */
    static void holdGameThread(GameCanvas canvas) {
        set(canvas, "frameDelay", Integer.MAX_VALUE);
        Thread thread = (Thread) object(canvas, "gameThread");
        thread.interrupt();
        while (thread.isInterrupted() || thread.getState() != Thread.State.TIMED_WAITING) {
            pause(5);
        }
    }

    /** One step of the game thread: advance the course, then paint a frame. */
    static Drawing tick(GameCanvas canvas) {
        canvas.advanceTrack();
        return frame(canvas);
    }

    /**
     * One paint of the canvas, on the event thread as the host paints. The canvas draws into its
     * back buffer, whose graphics are swapped for a Drawing that keeps what the frame drew.
     */
    static Drawing frame(final GameCanvas canvas) {
        final Drawing drawing = new Drawing();
        onEventThread(new Runnable() {
            public void run() {
                set(canvas, "offGraphics", drawing);
                canvas.paint(Image.createImage(128, 160).getGraphics());
            }
        });
        return drawing;
    }

    /** Keeps the strings and images a frame draws. Like the device, it refuses a null image. */
    static final class Drawing extends Graphics {
        final List<String> strings = new ArrayList<String>();
        final List<Image> images = new ArrayList<Image>();
        final List<Integer> xs = new ArrayList<Integer>();

        /** Where the frame last drew this image across. */
        int x(Object image) {
            return xs.get(images.lastIndexOf(image));
        }

        public void drawString(String string, int x, int y, int anchor) {
            strings.add(string);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            if (image == null) {
                throw new NullPointerException("null image");
            }
            images.add(image);
            xs.add(x);
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void setColor(int color) {
        }
    }

    /** Waits until the event thread has handled what was queued before. */
    private static void settle() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    private static void onEventThread(final Runnable runnable) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display display = display().getDisplay();
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // A change of commands makes the host repaint the canvas: let that paint be done too.
        display().serviceRepaints();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static int get(GameCanvas canvas, String name) {
        return (Integer) object(canvas, name);
    }

    static Object object(GameCanvas canvas, String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(GameCanvas canvas, String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The records of "scoredb", in ID order. */
    static List<String> records() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("scoredb", false);
        List<String> records = new ArrayList<String>();
        for (int id = 1; id <= store.getNumRecords(); id++) {
            records.add(new String(store.getRecord(id)));
        }
        store.closeRecordStore();
        return records;
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
