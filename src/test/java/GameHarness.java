import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless host and drives it through the canvas's
 * own key handlers, as the host does for a key press.
 */
public abstract class GameHarness {
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static PadelCanvas canvas;

    static PadelCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "PadelMidlet"});
            waitUntil("canvas", new Check() {
                public boolean ok() { return PadelMidlet.canvas != null; }
            });
            canvas = PadelMidlet.canvas;
        }
        return canvas;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = PadelCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int screen() throws Exception {
        return ((Integer) field(canvas, "screen")).intValue();
    }

    /** Waits until the menu shows the given screen and takes keys. */
    static void waitScreen(final int id) throws Exception {
        waitUntil("screen " + id, new Check() {
            public boolean ok() throws Exception { return PadelCanvas.mode == 4 && screen() == id; }
        });
    }

    /** From the start, through the splash and the title, to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        if (PadelCanvas.mode == 4 && screen() == 1)
            return;
        waitUntil("splash", new Check() {
            public boolean ok() { return PadelCanvas.mode == 0; }
        });
        press(FIRE);
        waitUntil("title", new Check() {
            public boolean ok() { return PadelCanvas.mode == 2; }
        });
        press(FIRE);
        waitScreen(1);
    }
}
