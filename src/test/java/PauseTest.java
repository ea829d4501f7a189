/*
 * Pauses a friendly match at the serve with SOFT_LEFT, which shows a two-row pause menu on screen
 * 3. The first row resumes the same point, with the server still waiting and no point scored. The
 * second row leaves for the main menu and drops the court scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest extends GameHarness {
    /**
     * In the waits here, nextState 1 is the paused state and nextState 4 a running match.
     */
    static void pause() throws Exception {
        press(SOFT_LEFT);
        waitUntil("pause menu", new Check() {
            public boolean ok() throws Exception { return PadelCanvas.nextState == 1 && screen() == 3; }
        });
    }

    @Test
    public void pauseResumeAndLeave() throws Exception {
        startFriendlyMatch();
        Racer server = waitServer();

        pause();
        assertEquals(2, intField("entryCount"));

        press(FIRE);
        waitUntil("resumed", new Check() {
            public boolean ok() { return PadelCanvas.nextState == 4; }
        });
        assertSame("the same point", server, server());
        assertEquals(2, server.state);
        assertEquals(0, canvas.playerPoints + canvas.cpuPoints);

        pause();
        press(DOWN);
        press(FIRE);
        waitScreen(1);
        assertNull("the court is released", canvas.scene);
    }
}
