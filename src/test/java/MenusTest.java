/*
 * Drives the help and options screens from the main menu. The help test checks that the cursor
 * stops at row 0, that RIGHT and LEFT page the wrapped help text by one page of visibleLines, and
 * that SOFT_LEFT goes back. The options test turns the music off and checks that the setting
 * reaches byte 5 of record 1 in the "partida" store once the menu is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest extends GameHarness {
    @Test
    public void helpPagesAndBack() throws Exception {
        toMainMenu();
        press(DOWN);
        assertEquals(1, intField("cursorIndex"));
        press(UP);
        // Two UPs from row 1 end at row 0, so the cursor does not wrap to the last row.
        press(UP);
        assertEquals(0, intField("cursorIndex"));

        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(5);
        int lines = intField("wrapLineCount");
        int page = intField("visibleLines");
        // The help needs more lines than fit on one page, or RIGHT would have nothing to scroll
        // to.
        assertTrue("help is longer than a page", lines > page && page > 0);
        press(RIGHT);
        assertEquals(page, intField("wrapScroll"));
        press(LEFT);
        assertEquals(0, intField("wrapScroll"));

        press(SOFT_LEFT);
        waitScreen(1);
    }

    @Test
    public void optionsMusicOffAndSave() throws Exception {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(2);
        assertTrue(PadelCanvas.songStarted);
        // On the options screen, RIGHT on the first row sets musicOff to 1 and stops the song at
        // once.
        press(RIGHT);
        assertEquals(1, Bracket.musicOff);
        assertFalse("music stops", PadelCanvas.songStarted);

        // Three DOWNs reach the fourth options row, whose FIRE returns to the main menu with the
        // setting stored.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(1);
        RecordStore store = RecordStore.openRecordStore("partida", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("music setting saved", 1, saved[5]);
    }
}
