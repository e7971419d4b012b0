package com.JalnoVo.Parole.Android.Unlock;

import android.content.DialogInterface;

/** No: not added this time; the unlock goes on with the watch, fingerprint and NFC offers. */
class AddToMasterNoListener implements DialogInterface.OnClickListener {
    private final AddToMasterDialog dialog;

    AddToMasterNoListener(AddToMasterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        dialog.unlockTask.offerWatchSave(dialog.entries, dialog.text);
    }
}
