import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless host and drives it through the canvas's
 * own key handlers, as the host does for a key press.
 */
public abstract class GameHarness {
    /**
     * Key codes are the keypad digits' characters; '5' is fire, and 2, 8, 4 and 6 are up, down,
     * left and right.
     */
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';
    static final int SOFT_LEFT = -6;

    /**
     * One canvas serves every test in the JVM, so each test starts from the state the last one
     * left.
     */
    static PadelCanvas canvas;

    /**
     * Only the first call starts the host; later calls return the same canvas.
     */
    static PadelCanvas start() throws Exception {
        if (canvas == null) {
            // Loading the game with the system class loader gives the tests the same static fields
            // the game uses.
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
        // The 60 s limit turns a hang into a failure that names what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        // The pauses give the game's loop time to see the key held down and then released.
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** A private int field of the canvas. */
    static int intField(String name) throws Exception {
        Field f = PadelCanvas.class.getDeclaredField(name);
        // The fields read here are private.
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /** Runs one of the canvas's own private steps, as its game loop would. */
    static Object call(String name) throws Exception {
        Method m = PadelCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static int screen() throws Exception {
        return intField("screen");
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
        // An earlier test may already have left the game on the main menu, where no splash will
        // come again.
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

    /** Waits until a match is under way with its first serve set up. */
    static void waitMatch() throws Exception {
        waitUntil("match", new Check() {
            public boolean ok() {
                // nextState 4 is play; phase 6 is the first serve set up.
                return PadelCanvas.mode == 6 && PadelCanvas.nextState == 4 && canvas.manager != null
                        && canvas.scene.phase == 6;
            }
        });
    }

    /** Main menu, friendly, easy, your team one to the right, the computer's team, start. */
    static void startFriendlyMatch() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScreen(26);
        press(FIRE);
        waitScreen(19);
        press(RIGHT);
        press(FIRE);
        waitScreen(20);
        press(FIRE);
        waitScreen(23);
        press(FIRE);
        waitMatch();
    }

    /** The human side's player who serves now. */
    static Racer server() {
        // chosenSide[1] picks which of the human team's two players serves.
        return canvas.manager.cells[1][canvas.manager.chosenSide[1]];
    }

    /** Waits until the human side's server stands on its mark with the ball. */
    static Racer waitServer() throws Exception {
        final Racer server = server();
        waitUntil("server on its mark", new Check() {
            public boolean ok() { return server.state == 2; }
        });
        return server;
    }

    /** Main menu, tournament, a difficulty (1 to 3) and a team: the tournament menu. */
    static void newTournament(int difficulty, int team) throws Exception {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitScreen(11);
        // Difficulty 1 is the top row, so it takes difficulty - 1 presses.
        for (int i = 1; i < difficulty; i++)
            press(DOWN);
        press(FIRE);
        waitScreen(18);
        // Teams are chosen by presses to the right from team 0.
        for (int i = 0; i < team; i++)
            press(RIGHT);
        press(FIRE);
        waitScreen(12);
    }

    /**
     * These are lastWinner values, where the human side is 0, unlike the manager's team index,
     * where the human side is 1.
     */
    static final int PLAYER = 0, CPU = 1;

    /** Pauses the match under way and sets it back to 0-0, so that its loop plays no point. */
    static void pausedMatch() throws Exception {
        // The match is paused only when it is not already, since tests run in order may call this
        // on a paused match.
        if (PadelCanvas.nextState != 1) {
            press(SOFT_LEFT);
            waitUntil("pause", new Check() {
                public boolean ok() { return PadelCanvas.nextState == 1; }
            });
        }
        call("resetMatchState");
    }

    /** Scores one point for a side through the canvas's own finishPoint. */
    static void point(int side) throws Exception {
        canvas.pointCounter = 2;
        // lastWinner picks the side the point goes to.
        canvas.lastWinner = side;
        call("finishPoint");
    }

    static void game(int side) throws Exception {
        // Four straight points from 0-0 win a game: 15, 30, 40, game.
        for (int i = 0; i < 4; i++)
            point(side);
    }

    /** Plays the match under way to a 6-0 6-0 end for one side. */
    static void winMatch(int side) throws Exception {
        waitMatch();
        pausedMatch();
        // Twelve straight games make two sets of 6-0.
        for (int i = 0; i < 12; i++)
            game(side);
    }
}
