/*
 * Keeps an incoming NdefRecord unchanged so that toRecord writes it back exactly as read.
 */
package app.nfc;

import android.nfc.NdefRecord;

public class RawNdefRecord extends NfcRecord {

    private NdefRecord record;

    public RawNdefRecord(NdefRecord record) {
        this.record = record;
    }

    @Override
    public NdefRecord toRecord() {
        return record;
    }

}
