package app.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tag from the discovery intent, text records built and parsed through a record set, and a
 * message written to the tag through PostingTagAccess.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagWriteTest {

    /** A tag whose NFC service accepts every call and keeps the message written. */
    private static Tag ndefTag(final AtomicReference<NdefMessage> written) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written.set((NdefMessage) args[1]);
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                });
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6 /* NDEF */}, new Bundle[] {extras},
                1, 0L, service);
        // Robolectric's connect() only marks the technology object connected; the tag records the
        // connected technology as the NFC service would.
        tag.setConnectedTechnology(6);
        return tag;
    }

    private static NdefRecordSet textSet() {
        return new NdefRecordSet() {
            @Override
            protected NfcRecord onParsed(NdefRecord ndefRecord, NfcRecord parsed) {
                return parsed;
            }
        };
    }

    @Test
    public void recordsRoundTripThroughAMessage() {
        NdefRecordSet set = textSet();
        set.records.add(new TextRecord("Grüße", Locale.GERMAN, false));
        set.records.add(new TextRecord("utf16", Locale.ENGLISH, true));
        NdefRecord uri = NdefRecord.createUri("https://example.com/x");
        set.records.add(new RawNdefRecord(uri));

        NdefRecordSet back = textSet();
        back.fromMessage(set.toMessage());
        assertEquals(3, back.records.size());
        assertEquals("Grüße", back.records.get(0).toString());
        assertEquals("utf16", back.records.get(1).toString());
        assertTrue(back.records.get(2) instanceof RawNdefRecord);
        assertEquals(uri, back.records.get(2).toRecord());
        // a text record without text is not a text record
        assertNull(TextRecord.parse(new TextRecord("", Locale.ENGLISH, false).toRecord()));
        back.fromMessage(null);
        assertEquals(0, back.records.size());
    }

    @Test
    public void writesMessageToTagFromIntent() throws Exception {
        assertNull(NfcTag.fromIntent(new Intent()));
        AtomicReference<NdefMessage> written = new AtomicReference<>();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ndefTag(written));
        NfcTag tag = NfcTag.fromIntent(intent);
        assertTrue(tag.hasTag());
        assertTrue(tag.isWritable());
        assertEquals(256, tag.getCapacity());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        final AtomicReference<NdefMessage> reported = new AtomicReference<>();
        NfcTag.PostingTagAccess access = tag.new PostingTagAccess(view) {
            @Override
            protected void onWritten(NdefMessage message) {
                reported.set(message);
            }
        };
        NdefRecordSet set = textSet();
        set.records.add(new TextRecord("key", Locale.ENGLISH, false));
        NdefMessage message = set.toMessage();
        access.writeAsync(message);

        for (int i = 0; i < 200 && reported.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(message, written.get());
        assertSame(message, reported.get());
        access.close();
    }
}
