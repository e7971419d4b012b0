/*
 * Save-to-watch dialog for the change screen; when it closes, a failed save shows a toast, and
 * runRecrypt runs in both cases.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.widget.Toast;

import com.JalnoVo.Video.R;

class WatchSaveCallback extends ActivityB38Base.SaveToWatchDialog {
    WatchSaveCallback(ActivityB38Change activityB38Change, String pwd) {
        activityB38Change.super(pwd);
        owner = activityB38Change;
    }


    @Override
    protected void onDialogDismissed(boolean success) {
        // The base handling runs before the toast and the recrypt.
        super.onDialogDismissed(success);
        if (!success) Toast.makeText(owner.getActivityContext(), R.string.b38_notSavedToWatch, Toast.LENGTH_LONG).show();
        owner.runRecrypt();
    }



    final ActivityB38Change owner;
}
