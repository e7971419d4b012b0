/*
 * Base record type whose toRecord returns null, which NdefRecordSet.toMessage skips; subclasses
 * supply real records.
 */
package app.nfc;

import android.nfc.NdefRecord;

public class NfcRecord {

    /**
     * Null-safe: two nulls compare equal, and a single null never does.
     */
    protected static boolean bytesEqual(byte[] array1, byte[] array2) {
        if (array1 == null) {
            return array2 == null;
        }
        if (array2 == null) {
            return false;
        }
        if ((array1.length != array2.length)) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    public NdefRecord toRecord() {
        return null;
    }
}
