/*
 * Dialog listener for LoginPrompt's No button; it sends the pending request to the current master
 * without the prompt's payload.
 */
package com.JalnoVo.Parole.Android;

import android.content.DialogInterface;

class NoClickListener implements DialogInterface.OnClickListener {
    final LoginPrompt loginPrompt;

    NoClickListener(LoginPrompt loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        loginPrompt.request.send(ParoleActivity.currentMaster);
    }
}
