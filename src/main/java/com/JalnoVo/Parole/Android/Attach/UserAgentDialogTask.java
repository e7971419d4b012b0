/*
 * Links a UserAgentPreference to its dialog through the dialog manager: createDialog builds a
 * UserAgentDialog on the preference's activity, and onFinished saves the edited text.
 */
package com.JalnoVo.Parole.Android.Attach;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Parole.Android.ParoleSettings;

class UserAgentDialogTask extends DialogTask<ActivityBrowserSettings.UserAgentDialog>
   {
   final UserAgentPreference preference;

   UserAgentDialogTask( UserAgentPreference preference, DialogManager dialogManager )
      {
      super( dialogManager );
      this.preference = preference;
      }

   // create a dialog
   @Override
   public ActivityBrowserSettings.UserAgentDialog createDialog()
      {
      return preference.owner.new UserAgentDialog();
      }

   // save the dialog results
   @Override
   public void onFinished( ActivityBrowserSettings.UserAgentDialog d )
      {
      String agent = d.agentEdit.getText().toString();
      // The raw text becomes the setting, while the preference keeps the matching entry; unmatched
      // text lands in the shared 'other' entry, whose label is then shown.
      preference.entry = preference.owner.findUserAgent( agent );
      ParoleSettings.instance.userAgent.setValue( agent );
      preference.refresh();
      }
   }
