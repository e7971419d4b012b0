/*
 * Wraps a discovered tag through either its Ndef or its NdefFormatable technology and writes NDEF
 * messages to it. fromIntent picks Ndef when the tag offers it and otherwise NdefFormatable, and
 * tech points at whichever one was chosen. TagAccess holds a lazily opened connection: write
 * connects, then writes or formats, then calls onMessage, failures go to onFailure, and the
 * connection stays open until close. PostingTagAccess runs writes on a SerialExecutor and forwards
 * the outcome to the view's thread as onWritten or onError.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.util.Log;
import android.view.View;

import app.threads.SerialExecutor;

import java.io.IOException;

public class NfcTag {

    public final Ndef ndef;
    private NdefFormatable formatable;
    /**
     * The technology that is connected and closed: the same object as ndef or formatable, or null
     * when neither exists.
     */
    private TagTechnology tech;

    public boolean hasTag() {
        return (ndef != null) || (formatable != null);
    }

    public boolean isWritable() {
        // A formatable tag counts as writable because write formats it with the message.
        return ((ndef != null) && ndef.isWritable()) || (formatable != null);
    }

    public class TagAccess {

        private boolean connected;

        protected TagAccess() {

        }

        /**
         * A null tech reports success, so write goes on to its not-supported branch; an
         * IOException from connect goes to onFailure and returns false.
         */
        private boolean connect() {
            if (connected) {
                return true;
            }
            if (tech == null) {
                return true;
            }
            try {
                tech.connect();
                connected = true;
            } catch (IOException e) {
                onFailure(e);
            }
            return connected;
        }

        /**
         * Closes only after a successful connect; errors here are logged and passed to onError on
         * the calling thread.
         */
        public void close() {
            if (!connected) {
                return;
            }
            connected = false;
            try {
                tech.close();
            } catch (IOException e) {
                Log.e("TagManager", "read", e);
                onError(e);
            }
        }

        /**
         * ndef takes priority, and formatting is used only when the tag has no NDEF technology.
         * IOException and FormatException both end in onFailure, and onMessage runs only after a
         * write that did not throw.
         */
        protected void write(NdefMessage message) {
            if (!connect()) {
                return;
            }
            try {
                if (ndef != null) {
                    ndef.writeNdefMessage(message);
                } else if (formatable != null) {
                    formatable.format(message);
                } else {
                    throw new IOException("not supported");
                }
                onMessage(message);
            } catch (IOException e) {
                Log.e("TagManager", "write", e);
                onFailure(e);
            } catch (FormatException e) {
                Log.e("TagManager", "write", e);
                onFailure(e);
            }
        }

        protected void onError(Exception e) {

        }

        /**
         * Closes a connection that is still open when the access object is garbage collected.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }

        protected void onMessage(NdefMessage message) {
            throw null;
        }

        protected void onWritten(NdefMessage message) {
        }

        protected void onFailure(Exception e) {
            throw null;
        }
    }

    private NfcTag(Ndef ndef) {
        this.ndef = ndef;
        tech = this.ndef;
    }

    public NdefMessage getCachedMessage() {
        return (ndef == null) ? null : ndef.getCachedNdefMessage();
    }

    private NfcTag(NdefFormatable format) {
        ndef = null;
        formatable = format;
        tech = formatable;
    }

    public static NfcTag fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return null;
            }
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                return new NfcTag(ndef);
            }
            // Can hold a null NdefFormatable; hasTag then returns false and writing fails.
            return new NfcTag(NdefFormatable.get(tag));
        } catch (Exception e) {
            Log.e("tag", "get", e);
            return null;
        }
    }

    public class PostingTagAccess extends TagAccess {

        private final SerialExecutor queue = new SerialExecutor();
        private final View view;

        public PostingTagAccess(View view) {
            this.view = view;
        }

        @Override
        protected void onFailure(final Exception e) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    onError(e);
                }
            });
        }

        /**
         * The write runs off the calling thread; its outcome reaches onWritten or onError through
         * view.post.
         */
        public void writeAsync(final NdefMessage message) {
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    write(message);
                }
            });
        }

        @Override
        protected void onMessage(final NdefMessage message) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    onWritten(message);
                }
            });
        }
    }

    /**
     * An NDEF tag reports its own maximum, a formatable MIFARE Classic tag its whole memory size,
     * any other formatable tag 1024, and a tag with neither technology 0.
     */
    public int getCapacity() {
        if (ndef != null) {
            return ndef.getMaxSize();
        }
        if (formatable == null) {
            return 0;
        }
        MifareClassic mifare = MifareClassic.get(formatable.getTag());
        if (mifare != null) {
            return mifare.getSize();
        }
        return 1024;
    }
}
