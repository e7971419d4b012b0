/*
 * Routes NFC tag discoveries to one activity while it is in the foreground. enable registers a
 * PendingIntent that reopens the same activity, an NDEF filter for any MIME type and a list of tag
 * technologies, and disable undoes this. The enabled flag makes repeated calls to either one do
 * nothing. The remaining checks report whether the device has an adapter, whether NFC is switched
 * on and whether the app holds the NFC permission.
 */
package app.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

public class NfcForegroundDispatcher {

    public final NfcAdapter adapter;
    public final Activity activity;
    private boolean enabled;

    public NfcForegroundDispatcher(Activity activity) {
        this.activity = activity;
        // Null on devices without NFC; hasPermission then returns false, which stops enable before
        // the adapter is used.
        adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        adapter.disableForegroundDispatch(activity);
    }

    public boolean enable() {
        if (enabled) {
            return true;
        }
        if (!hasPermission()) {
            return false;
        }

        // SINGLE_TOP delivers the tag intent to the running activity instead of starting a new
        // copy.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            return false;
        }
        IntentFilter[] filters = new IntentFilter[] { filter };
        // Each inner array holds one technology, so a tag exposing any one of them is dispatched.
        String[][] techList = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{NfcV.class.getName()}, new String[]{IsoDep.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{NdefFormatable.class.getName()}};
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        enabled = true;
        return true;
    }

    public boolean isSupported() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return (adapter != null) && adapter.isEnabled();
    }

    public boolean hasPermission() {
        return (adapter != null) && (activity.checkCallingOrSelfPermission(Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED);
    }

}
