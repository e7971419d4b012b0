package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Android.Widget.GeheimEingabe;

/**
 * Submitting the password field of ActivityB38Create unlocks with the typed text.
 */
class PasswordSubmitListener implements GeheimEingabe.SubmitListener {
    private final ActivityB38Create owner;

    PasswordSubmitListener(ActivityB38Create activity) {
        owner = activity;
    }

    @Override
    public void onSubmit() {
        owner.new UnlockTask().unlockStored();
    }
}
