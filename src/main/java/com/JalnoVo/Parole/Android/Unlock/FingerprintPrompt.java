package com.JalnoVo.Parole.Android.Unlock;

/**
 * Listens for a fingerprint on ActivityB38Create; a recognised finger unlocks with the password
 * kept for the fingerprint (slot 1 of PasswordStore).
 */
class FingerprintPrompt extends ActivityB38Base.FingerprintHelper {
    private final ActivityB38Create owner;

    FingerprintPrompt(ActivityB38Create activity) {
        activity.super();
        owner = activity;
    }

    @Override
    protected void onFingerprintSaved(String password) {
        if (password != null)
            owner.new UnlockTask().unlockWithPassword(password);
    }
}
