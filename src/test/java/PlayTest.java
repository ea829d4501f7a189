/*
 * Plays through the canvas's real loop. The first test serves for the human side with two FIRE
 * presses, toss then shot, and waits for the loop to end the point and score it to the side of the
 * last shot. It checks that players stand still until FIRE starts the next point, and, if the
 * human side serves again, that the other player serves from the lower half. The second test puts
 * a hand-made two-frame sprite in slot 14 and checks that nextFrame steps through it and wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameHarness {
    @Test
    public void humanServesThePointIsScoredAndFireStartsTheNext() throws Exception {
        startFriendlyMatch();
        Racer server = waitServer();

        // Server state 2 is waiting on the mark, 3 the toss and 1 after the serve; lastWinner is
        // the side of the last shot, 0 for the human side.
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

        // Two positions sampled 300 ms apart must match, so nothing moves between points.
        Thread.sleep(300);
        int x = server.posX;
        Thread.sleep(300);
        assertEquals("players stand still", x, server.posX);

        Thread.sleep(600);
        press(FIRE);
        waitUntil("next point", new Check() {
            public boolean ok() { return !canvas.pointEnded; }
        });
        if (canvas.manager.servingTeam == 1) {
            Racer next = waitServer();
            assertNotSame("the serve changes half", server, next);
            // The next human server stands below 512 in whole units, the human half.
            assertTrue(next.posY >> 8 > 512);
        }
    }

    /** The colour that a sprite draws at its top left corner. */
    static int pixel(int id) {
        // A 1x1 image captures only the sprite's top-left pixel, and the mask drops alpha, so pure
        // red reads as 0xFF0000.
        Image screen = Image.createImage(1, 1);
        PadelCanvas.drawSprite(screen.getGraphics(), id, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aSpriteShowsEachFrameAndWrapsToTheFirst() throws Exception {
        start();
        if (PadelCanvas.mode != 6)
            startFriendlyMatch();
        // A set of its own in the spare slot 14: part 0 is a red pixel, part 1 a blue one.
        Image art = Image.createImage(1, 2);
        Graphics g = art.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 1, 1);
        g.setColor(0x0000FF);
        g.fillRect(0, 1, 1, 1);
        PadelCanvas.spriteFrames[14] = new Image[] {art};
        PadelCanvas.spriteParts[14] = new short[] {1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1};
        // Animation 0: sequence 0 is one frame of part 0, sequence 1 is part 0 then part 1.
        PadelCanvas.spriteAnimations[14] = new short[][][] {{{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 0}}};
        // spawnSprite returns an id for slot 14, and setAnim selects its animation 0.
        int id = PadelCanvas.spawnSprite(14);
        PadelCanvas.setAnim(id, 0);

        // Sequence 0 has one frame, so the first step moves to frame 0 of sequence 1 and the
        // second to frame 1, which is blue; the third step runs past the end, returns true and
        // restarts at sequence 0.
        assertFalse(PadelCanvas.nextFrame(id));
        assertFalse(PadelCanvas.nextFrame(id));
        assertEquals("the second frame shows part 1", 0x0000FF, pixel(id));
        assertTrue("the animation wraps", PadelCanvas.nextFrame(id));
        assertEquals("to the first frame of sequence 0", 0xFF0000, pixel(id));
    }
}
