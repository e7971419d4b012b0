package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Parole.Android.ParoleActivity;

/**
 * Same as GeneratePasswordCallback but for the master screen; it does not call
 * releaseSyncOnFinish.
 */
class GenerateMasterCallback extends ParoleActivity.ActivityTask<ActivityPasswordGenerator.GeneratorResult> {
    GenerateMasterCallback(ActivityB38ChangeMaster activityB38ChangeMaster, int ReqCode) {
        // Request code must match the 1212 used in the menu handler of ActivityB38ChangeMaster.
        activityB38ChangeMaster.super(ReqCode);
        owner = activityB38ChangeMaster;
    }


    @Override
    protected ActivityPasswordGenerator.GeneratorResult createRequest() {
        return new ActivityPasswordGenerator.GeneratorResult();
    }

    @Override
    protected boolean onResult(ActivityPasswordGenerator.GeneratorResult result) {
        owner.mainInput.input.setText((String) result.textSetting.get());
        owner.updateStrength();
        return true;
    }



    final ActivityB38ChangeMaster owner;
}
