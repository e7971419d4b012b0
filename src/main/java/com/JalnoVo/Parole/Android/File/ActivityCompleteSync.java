/*
 * Screen that completes a pending sync for an unlocked master vault. It closes itself whenever
 * settings are locked or the vault, its unlock or its pending flag is gone. On resume it either
 * starts an instant sync or, when no selected note has a positive reminder time, opens
 * ActivityKontoInfo once, which onCallResult records. The recover and change-file buttons appear
 * only after onContentShown sets synced and refreshes them.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Video.R;

public class ActivityCompleteSync extends ActivityLineButtonList
{
  private boolean synced;
  private boolean kontoShown;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_complete_sync);
    // finish does not stop onCreate, so the buttons are still built; onResume checks isFinishing
    // before doing anything else.
    if (!canCompleteSync())
    {
      finish();
    }
    new LineButtonEntry(R.id.acs_btn_recover)
    {
      @Override
      protected void onClicked()
      {
        finish();
        startCall(ActivityRecoverReplik.class, null);
      }

      @Override
      protected boolean isVisibleState()
      {
        // Recover also needs an open master file with an active list and no pending prompt.
        return synced && hasOpenMasterFile() && (currentMaster.getActiveList() != null) && !checkPendingPrompt();
      }
    };
    new LineButtonEntry(R.id.acs_btn_changeFile)
    {
      @Override
      protected void onClicked()
      {
        finish();
        openChangeFile();
      }

      @Override
      protected boolean isVisibleState()
      {
        // Change-file can appear before any sync while the prompt is pending.
        return synced || checkPendingPrompt();
      }
    };
  }

  private boolean canCompleteSync()
  {
    return !ParoleActivity.settings.isLocked() && currentMaster !=null && currentMaster.isUnlocked() && currentMaster.hasPendingFlag();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (isFinishing())
      return;
    if (!canCompleteSync())
    {
      finish();
      return;
    }
    if (checkPendingPrompt())
    {
      if (!kontoShown)
        startCall(ActivityKontoInfo.class, null);
    }
    else
    {
      startInstantSync();
    }
  }

  private boolean checkPendingPrompt()
  {
    // With no master vault the prompt counts as pending.
    if (currentMaster == null)
      return true;
    Note note = currentMaster.findSelectedNote();
    // A missing selected note, or a reminder time of zero or less, keeps the prompt pending.
    return (note == null) || (note.getReminderTime() <= 0);
  }

  @Override
  protected void onCallResult(CallResult result)
  {
    if (result.target == ActivityKontoInfo.class)
      kontoShown = true;
    super.onCallResult(result);
  }

  @Override
  protected void onContentShown(boolean asDialog)
  {
    if (!canCompleteSync())
    {
      finish();
      return;
    }
    synced = true;
    updateLineButtons();
  }

  @Override
  protected boolean isDialogAllowed()
  {
    return false;
  }

  @Override
  protected boolean needsCompleteSync()
  {
    return false;
  }

}
