/*
 * Entry point of the MIDP application. startApp runs its body once, records the platform name,
 * creates the canvas, shows it and starts its thread. exitGame saves before ending the MIDlet.
 * Saving and loading use record 1 of the record store named padel, two bytes long, and failures
 * are ignored.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PadelMidlet extends MIDlet {
    public static String platform = new String("null!");
    public static boolean nokia6680 = false;

    private boolean started;
    public static PadelCanvas canvas;
    public static PadelMidlet midlet;

    private RecordStore recordStore;
    // is recordstore opened
    private boolean recordOpened;

    public PadelMidlet() {
        midlet = this;
    }

    public final void startApp() {
        if (started)
            return;

        try {
            // A missing property makes startsWith throw, which the empty catch absorbs, leaving
            // nokia6680 false.
            platform = System.getProperty("microedition.platform");
            if (platform.startsWith("Nokia6680"))
                nokia6680 = true;
        } catch (Exception e) {
        }
        canvas = new PadelCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
        started = true;
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void exitGame() {
        saveRecord();
        destroyApp(false);
    }

    public final void loadRecord() {
        byte[] bytes = new byte[2];
        try {
            // Opens without creating, so when no store exists nothing is read.
            recordStore = RecordStore.openRecordStore("padel", false);
            recordOpened = true;
        } catch (Exception e) {
            recordOpened = false;
        }

        if (recordOpened) {
            try {
                recordStore.getRecord(1, bytes, 0);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closed) {
                }
            }
        }
    }

    private void saveRecord() {
        byte[] bytes = new byte[2];

        // This first open only checks whether the store exists, which decides between overwriting
        // record 1 and adding a new record.
        try {
            recordStore = RecordStore.openRecordStore("padel", false);
            recordOpened = true;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            recordOpened = false;
        }

        try {
            recordStore = RecordStore.openRecordStore("padel", true);
            if (recordOpened) {
                recordStore.setRecord(1, bytes, 0, 2);
            } else {
                recordStore.addRecord(bytes, 0, 2);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
