/*
 * Runnable that shows a yes/no dialog: Yes sends the request together with the stored payload, and
 * No sends it without the payload, in both cases to the master that is current at click time.
 */
package com.JalnoVo.Parole.Android;

import android.app.AlertDialog;

import com.JalnoVo.Parole.Android.Sync.SyncRequest;
import com.JalnoVo.Video.R;

/**
 * Fragt nach, ob die Anmeldung mit den mitgegebenen Daten erfolgen soll.
 */
class LoginPrompt implements Runnable {
    final ParoleActivity activity;
    final SyncRequest request;
    /**
     * Bytes passed to sendPayload, used only by the Yes button.
     */
    final byte[] payload;

    LoginPrompt(ParoleActivity activity, SyncRequest syncRequest, byte[] payload) {
        this.activity = activity;
        this.request = syncRequest;
        this.payload = payload;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(activity.getNaviContext())
                .setTitle(R.string.ain_titleLogin)
                .setMessage(R.string.ain_contentLogin)
                .setPositiveButton(R.string.btn_yes, new YesClickListener(this))
                .setNegativeButton(R.string.btn_no, new NoClickListener(this))
                .create()
                .show();
    }
}
