/*
 * Takes the password generator's result for the change screen: it writes the text into the
 * new-password field, then refreshes the strength display and the confirm state.
 */
package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Parole.Android.ParoleActivity;

class GeneratePasswordCallback extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorState> {
    GeneratePasswordCallback(ActivityB38Change activityB38Change, int ReqCode) {
        // Built with request code 1212, which the generator menu item also uses.
        activityB38Change.super(ReqCode);
        owner = activityB38Change;
    }


    @Override
    protected ActivityPasswordGenerator.GeneratorState createArgs() {
        return new ActivityPasswordGenerator.GeneratorState();
    }

    @Override
    protected boolean handle(ActivityPasswordGenerator.GeneratorState result) {
        owner.mainInput.input.setText(result.textSetting.get());
        owner.updateStrength();
        owner.updateConfirmState();
        return true;
    }



    final ActivityB38Change owner;
}
