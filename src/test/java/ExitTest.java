/*
 * Picks the fifth main-menu row and waits, within the harness's sixty seconds, for the host's
 * current MIDlet to stop being the game. It then checks that the music flag is off and that the
 * "padel" store holds exactly one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitStopsTheMusicSavesAndLeavesTheGame() throws Exception {
        toMainMenu();
        // Four DOWNs from row 0 reach the fifth row, index 4.
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        waitUntil("the host leaves the game", new Check() {
            public boolean ok() { return MIDletBridge.getCurrentMIDlet() != PadelMidlet.midlet; }
        });
        assertFalse(PadelCanvas.songStarted);
        RecordStore store = RecordStore.openRecordStore("padel", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertNotSame(PadelMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
