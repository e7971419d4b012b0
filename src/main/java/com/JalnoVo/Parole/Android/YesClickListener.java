/*
 * Dialog listener for LoginPrompt's Yes button; it sends the pending request with the prompt's
 * payload to the master that is current when the button is clicked.
 */
package com.JalnoVo.Parole.Android;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener {
    final LoginPrompt loginPrompt;

    YesClickListener(LoginPrompt loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        loginPrompt.request.sendPayload(ParoleActivity.currentMaster, loginPrompt.payload);
    }
}
