/*
 * Receives password-generator results for its owner's request code and writes the password into
 * the create-file form. It also records the password as pendingPassword and refreshes the strength
 * display. The owner.super call binds the inherited inner ResultHandler to that activity.
 */
package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.ParoleActivity;

/**
 * Puts a password from the password generator into the create-file form.
 */
class GeneratedPasswordTask extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorState>
{
  final ActivityCreateFile owner;

  GeneratedPasswordTask( ActivityCreateFile owner, int requestCode)
  {
    owner.super( requestCode);
    this.owner = owner;
  }

  @Override
  protected ActivityPasswordGenerator.GeneratorState createArgs()
  {
    return new ActivityPasswordGenerator.GeneratorState();
  }

  @Override
  protected boolean handle( ActivityPasswordGenerator.GeneratorState state)
  {
    String pwd = (String) state.textSetting.get();
    owner.passwordInput.setText( pwd);
    // Set after setText, whose text listener may null pendingPassword, so the generated value
    // survives.
    owner.pendingPassword = pwd;
    owner.updateStrength();
    return true;
  }
}
