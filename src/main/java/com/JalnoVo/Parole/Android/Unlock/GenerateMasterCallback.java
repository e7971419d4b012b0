/*
 * Takes the password generator's result for the master-change screen, puts the generated text into
 * its new-password field and updates the strength display.
 */
package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Parole.Android.ParoleActivity;

/**
 * Same as GeneratePasswordCallback but for the master screen; it does not call
 * updateConfirmState.
 */
class GenerateMasterCallback extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorState> {
    GenerateMasterCallback(ActivityB38ChangeMaster activityB38ChangeMaster, int ReqCode) {
        // Built with the request code that the master screen's generator item uses.
        activityB38ChangeMaster.super(ReqCode);
        owner = activityB38ChangeMaster;
    }


    @Override
    protected ActivityPasswordGenerator.GeneratorState createArgs() {
        return new ActivityPasswordGenerator.GeneratorState();
    }

    @Override
    protected boolean handle(ActivityPasswordGenerator.GeneratorState result) {
        // Only the new-password field is filled; the upper field keeps its text.
        owner.mainInput.input.setText(result.textSetting.get());
        owner.updateStrength();
        return true;
    }



    final ActivityB38ChangeMaster owner;
}
