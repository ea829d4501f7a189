/*
 * Checks that start-up reaches a five-row main menu. It also checks that paint copes with a banner
 * half above the top: with bannerY at minus half its height, the visible banner must differ in
 * colour from the row just below it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashTitleThenMainMenu() throws Exception {
        toMainMenu();
        assertEquals("five menu rows", 5, intField("entryCount"));
    }

    @Test
    public void bannerSlidingInFromAbovePaints() throws Exception {
        toMainMenu();
        canvas.bannerY = -canvas.bannerHeight / 2;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] top = new int[1];
        int[] below = new int[1];
        // Both samples come from the rightmost column: y 1 falls inside the banner's visible lower
        // half, and y bannerHeight falls below the banner.
        image.getRGB(top, 0, 1, canvas.getWidth() - 1, 1, 1, 1);
        image.getRGB(below, 0, 1, canvas.getWidth() - 1, canvas.bannerHeight, 1, 1);
        assertTrue("banner rows on screen are drawn", (top[0] & 0xffffff) != (below[0] & 0xffffff));
    }
}
