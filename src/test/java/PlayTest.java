import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {
    @Test
    public void humanServesThePointIsScoredAndFireStartsTheNext() throws Exception {
        startFriendlyMatch();
        Racer server = waitServer();

        press(FIRE);
        assertEquals("the toss", 3, server.state);
        press(FIRE);
        assertEquals("served", 1, server.state);
        assertEquals("the human side made the shot", 0, canvas.lastWinner);

        waitUntil("the point ends", new Check() {
            public boolean ok() { return canvas.pointEnded; }
        });
        assertEquals(-1, canvas.pointCounter);
        assertEquals("one point", 1, canvas.playerPoints + canvas.cpuPoints);
        assertEquals("to the side of the last shot", 1,
                canvas.lastWinner == 0 ? canvas.playerPoints : canvas.cpuPoints);

        Thread.sleep(300);
        int x = server.posX;
        Thread.sleep(300);
        assertEquals("players stand still", x, server.posX);

        Thread.sleep(600);
        press(FIRE);
        waitUntil("next point", new Check() {
            public boolean ok() { return !canvas.pointEnded; }
        });
        if (canvas.manager.rootCurrent == 1) {
            Racer next = waitServer();
            assertNotSame("the serve changes half", server, next);
            assertTrue(next.posY >> 8 > 512);
        }
    }
}
