/*
 * Converts between an NdefMessage and an editable list of NfcRecord objects. toMessage asks each
 * record for its NdefRecord. fromMessage replaces the list and sends every incoming record through
 * parseRecord, which tries text parsing, lets onParsed choose the result and falls back to a
 * RawNdefRecord, so unrecognised records survive a read-then-write cycle.
 */
package app.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;

public class NdefRecordSet {

    public final ArrayList<NfcRecord> records;

    public NdefRecordSet() {
        records = new ArrayList<NfcRecord>();
    }

    /**
     * Null records and records that yield no NdefRecord are skipped, so the message may hold fewer
     * records than the list; when none remain, it holds a single empty record.
     */
    public NdefMessage toMessage() {
        ArrayList<NdefRecord> temp = new ArrayList<NdefRecord>();
        for (NfcRecord record : records) {
            if (record == null) {
                continue;
            }
            NdefRecord ndefRecord = record.toRecord();
            if (ndefRecord != null) {
                temp.add(ndefRecord);
            }
        }
        if (temp.isEmpty()) {
            // NdefMessage needs at least one record, so an empty set is written as one TNF_EMPTY
            // record with empty type, id and payload.
            temp.add(new NdefRecord(NdefRecord.TNF_EMPTY, new byte[0], new byte[0], new byte[0]));
        }
        NdefRecord[] result = new NdefRecord[temp.size()];
        temp.toArray(result);
        return new NdefMessage(result);
    }

    /**
     * Gives a TextRecord only for well-known text records whose payload decodes; any other record
     * gives null.
     */
    private NfcRecord parseTextRecord(NdefRecord ndefRecord) {
        if (matches(ndefRecord, NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT)) {
            return TextRecord.parse(ndefRecord);
        }
        return null;
    }

    protected NfcRecord onParsed(NdefRecord ndefRecord, NfcRecord parsed) {
        throw null;
    }

    /**
     * True only when the record is non-null and both its TNF and its type bytes equal the given
     * ones.
     */
    protected boolean matches(NdefRecord ndefRecord, short tnf, byte[] type) {
        if (ndefRecord == null) {
            return false;
        }
        if (ndefRecord.getTnf() != tnf) {
            return false;
        }
        return NfcRecord.bytesEqual(type, ndefRecord.getType());
    }

    public void fromMessage(NdefMessage message) {
        // Cleared first, so a null message or record array leaves the set empty rather than
        // keeping old records.
        records.clear();
        if (message == null) {
            return;
        }
        NdefRecord[] messageRecords = message.getRecords();
        if (messageRecords == null) {
            return;
        }
        for (int i = 0; i < messageRecords.length; i++) {
            NfcRecord record = parseRecord(messageRecords[i]);
            if (record != null) {
                records.add(record);
            }
        }
    }

    private NfcRecord parseRecord(NdefRecord ndefRecord) {
        if (ndefRecord == null) {
            return null;
        }
        // onParsed's return value is used even when the text parse gave null; a null answer
        // becomes a raw wrapper, so each non-null input record yields exactly one entry.
        NfcRecord factory = onParsed(ndefRecord, parseTextRecord(ndefRecord));
        if (factory == null) {
            factory = new RawNdefRecord(ndefRecord);
        }
        return factory;
    }

}
