package com.JalnoVo.Parole.Android.Unlock;

import android.app.Dialog;
import android.content.DialogInterface;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;

/**
 * Never: the file becomes kind 1, which is added to the master only when its box is checked, so
 * the question is not asked again; then the unlock goes on as for No.
 */
class AddToMasterNeverListener implements DialogInterface.OnClickListener {
    private final AddToMasterDialog dialog;

    AddToMasterNeverListener(AddToMasterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        FileRegistry registry = FileRegistry.getInstance(((Dialog) di).getContext());
        FileItem file = registry.addFor(ParoleActivity.currentMaster);
        if (file != null && file.getKind() == 0) {
            file.setKind((byte) 1);
            registry.saveToPrefsNow();
        }
        dialog.unlockTask.offerWatchSave(dialog.entries, dialog.text);
    }
}
