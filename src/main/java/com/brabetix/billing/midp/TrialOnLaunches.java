/*
 * Keeps a launch count in a one-record store and, once that count reaches
 * MasUrl.MAS_EXPIRATION_LAUNCHES, swaps the MIDlet's screen for a form holding the trial message.
 * setIsCheckedExpiration raises the count and expirationOnLaunches only reads it, so a launch
 * counted before the check already counts toward the limit.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trial by launches: this device's launch count lives in a record store of its own. Once it has
 * reached MasUrl.MAS_EXPIRATION_LAUNCHES the MIDlet shows MasUrl.DISPLAY_MESSAGE instead.
 */
public class TrialOnLaunches {
    private static final String STORE = "MasTrialLaunches";

    public static boolean expirationOnLaunches(MIDlet midlet) {
        // Below the limit nothing is shown, and the caller goes on as usual.
        if (readLaunches() < MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Form form = new Form("");
        form.append(MasUrl.DISPLAY_MESSAGE);
        Display.getDisplay(midlet).setCurrent(form);
        return true;
    }

    public static void setIsCheckedExpiration() {
        // The new value is read before the store is opened for writing and is kept in a single
        // byte.
        byte[] count = { (byte) (readLaunches() + 1) };
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // RMS numbers a new store's first record 1, so later launches overwrite that record in
            // place and the store holds one record at most.
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
            // Any failure to open or write is swallowed, which leaves the stored count unchanged.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int readLaunches() {
        try {
            // Opening with create set to false throws when no launch has been recorded yet, and
            // the catch turns that into a count of 0.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // The mask reads the byte as 0 to 255 instead of a signed value.
            int count = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0] & 0xFF;
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }
}
