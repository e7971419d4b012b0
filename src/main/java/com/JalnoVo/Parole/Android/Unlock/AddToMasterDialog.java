/*
 * Builds the question, shown after an unlock, of whether to add the file to the master, with OK,
 * never and no buttons. Each button's listener is given this dialog so it can continue the unlock
 * chain.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.app.AlertDialog;
import android.app.Dialog;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

class AddToMasterDialog extends DialogTask<Dialog> {

    /**
     * Everything the listeners need to continue: the unlock task, the master sync, the password
     * text and the master's replica targets.
     */
    final ActivityB38Create.UnlockTask unlockTask;
    final ParoleActivity.MasterSync masterSync;
    final String text;
    final Replication.Target[] entries;

    AddToMasterDialog(final ActivityB38Create.UnlockTask task, DialogManager menu,
                      final ParoleActivity.MasterSync syncTask, final String text,
                      final Replication.Target[] masterParts) {
        super(menu);

        this.unlockTask = task;
        this.masterSync = syncTask;
        this.text = text;
        this.entries = masterParts;
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = createBuilder();
        builder.setMessage(R.string.b38_addToMaster)
                .setPositiveButton(android.R.string.ok, new AddToMasterOkListener(this))
                .setNeutralButton(R.string.b38d_addToMasterNever, new AddToMasterNeverListener(this))
                .setNegativeButton(android.R.string.no, new AddToMasterNoListener(this));
        return builder.create();
    }

    /**
     * Nothing needs to happen when the dialog is shown.
     */
    @Override
    public void onShown(Dialog b) {
    }
}
