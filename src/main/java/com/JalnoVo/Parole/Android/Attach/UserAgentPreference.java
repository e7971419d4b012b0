/*
 * Settings row for the user agent: it shows the label of the entry matching the stored setting
 * and, on click, opens the user-agent dialog with the activity's menu helper as the dialog
 * manager.
 */
package com.JalnoVo.Parole.Android.Attach;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Preferences.ActivitySettings;

class UserAgentPreference extends ActivitySettings.SettingItem
   {
   final ActivityBrowserSettings owner;
   /**
    * Replaced by UserAgentDialogTask after each edit; never null, since findUserAgent always
    * returns a list element.
    */
   ActivityBrowserSettings.UserAgentEntry entry;

   UserAgentPreference( ActivityBrowserSettings owner, int id )
      {
      // Qualified super call, needed because SettingItem is an inner class of the settings
      // activity.
      owner.super( id );
      this.owner = owner;
      entry = owner.findUserAgent( ParoleSettings.instance.userAgent.getValue() );
      }

   @Override
   public void refresh()
      {
      super.refresh();
      setLabel( entry.label );
      }

   @Override
   protected void onItemClicked()
      {
      new UserAgentDialogTask( this, owner.menuHelper ).show();
      }

   }
