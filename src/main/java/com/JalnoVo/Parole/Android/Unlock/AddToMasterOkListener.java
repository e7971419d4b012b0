package com.JalnoVo.Parole.Android.Unlock;

import android.content.DialogInterface;

/** Yes: the unlocked file's password is added to the master. */
class AddToMasterOkListener implements DialogInterface.OnClickListener {
    private final AddToMasterDialog dialog;

    AddToMasterOkListener(AddToMasterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        dialog.unlockTask.unlockViaMaster(dialog.masterSync, dialog.text, dialog.entries);
    }
}
