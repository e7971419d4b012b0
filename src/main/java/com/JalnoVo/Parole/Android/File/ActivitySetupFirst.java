/*
 * Runs the first-launch screen, offering three ways to get a master: create a new file (request
 * 1218), pick an existing file (1211) or use a token (1217). Buttons and menu items start the same
 * requests. onActivityResult applies each result, reloads settings and closes once a master is
 * open. A new, unpublished master is forwarded to ActivitySetupCompleted. The screen finishes
 * itself in onCreate and onResume once the setup counter reaches 10, so it never shows after setup
 * is complete.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

import java.io.File;

public class ActivitySetupFirst
    extends ParoleActivity
{
  /**
   * Each menu item starts the same request code as the matching button, so both paths end in the
   * same onActivityResult branch.
   */
  private void setupMenu()
  {
    super.showMenuItem(R.menu.activity_setup_first);
    new MenuBinder().bindFile();
    menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController()
      {

        @Override
        public boolean onItemSelected(MenuItem mi)
        {
          selectFile();
          return true;
        }
      });
    menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController()
      {

        @Override
        public boolean onItemSelected(MenuItem mi)
        {
          startRegistered(1218, null);
          return true;
        }
      });
    menuHelper.addMenuListener(R.id.menuItem_useToken, new MenuItemController()
      {

        @Override
        public boolean onItemSelected(MenuItem mi)
        {
          startRegistered(1217, null);
          return true;
        }
      });
  }

  /**
   * Returns true after calling finish so callers stop their own setup work.
   */
  private boolean finishIfSetupDone()
  {
    if (!isSetupCompleted()) {
      return false;
    }
    finish();
    return true;
  }

  public static boolean isSetupCompleted()
  {
    // Setup counts as complete from 10 upward: a stored value of 9 gives false and 10 gives true.
    return ParoleSettings.instance.setupCompleted.getValue() >= 10;
  }

  private void selectFile()
  {
// Datei wählen
    ActivityFileSelect.FileSelectArgs fileSel = new ActivityFileSelect.FileSelectArgs();
    // The picker starts in the app directory, or at "/" when none is configured, and is rooted at
    // "/", limited to filter 1 and to a single file.
    File defPath = appConfig.getDirectory();
    fileSel.startPath.set(defPath == null ? "/" : defPath.getAbsolutePath());
    fileSel.rootPath.set("/");
    fileSel.filterNr.set(1);
    fileSel.multiSelect.set(false);
    startRegistered(1211, fileSel);
  }

  public static boolean isNothingSetUp()
  {
    // True only when setup is incomplete and no file name is stored, that is, before anything has
    // been opened at all.
    return !isSetupCompleted() && StringUtils.isEmpty(ParoleSettings.instance.file.getValue());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
// Neue Datei angelegt
    if (requestCode == 1218) {
      // A result is applied only if no master is open yet and the creator returned RESULT_OK; then
      // a published master goes to the start screen, and an unpublished one is handed to
      // ActivitySetupCompleted while this screen finishes.
      if (currentMaster == null) {
        if (resultCode == RESULT_OK) {
          applyOpenResult(data, false, true);
          settings.reload();
        }
      }
      final SyncVault hasAnyRegisteredMaster = currentMaster;
      if (hasAnyRegisteredMaster != null) {
        if (hasAnyRegisteredMaster.operations.isPublished()) {
          new Navigator().showStart();
        } else {
          startCall(ActivitySetupCompleted.class, null);
          finish();
        }
      }
    }
// Token verwendet
    if (requestCode == 1217) {
      if (currentMaster == null) {
        // Result code 2 is accepted here alongside RESULT_OK, and either one loads the returned
        // data.
        if (resultCode == 2 || resultCode == RESULT_OK) {
          applyOpenResult(data, false, true);
          settings.reload();
        }
      }
      if (currentMaster != null) {
        ActivitySetupFirst.hasOpenMaster();
        finish();
      }
    }
    // The picker result is passed on regardless of resultCode, because handleFilePicked checks its
    // validity itself.
    if (requestCode == 1211) {
// Datei fertig auswählen => laden
      handleFilePicked(data);

if (currentMaster != null) {
  ActivitySetupFirst.hasOpenMaster();
  finish();
}
    }
    // super always runs last, after each request code has been handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  public static void hasOpenMaster()
  {
  }

  /***********************************************************************/

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup_first);
    // The layout is set before this check, so finishing early still leaves a valid content view.
    if (finishIfSetupDone()) {
      return;
    }
    getNavi().setEnabled(false);
    setTitle(R.string.asf_title);
    Directory.scanDirectories(this);

// 1. Eigene Datei neu anlegen
    Button start = findViewById(R.id.asf_btnStart);
    start.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View p1)
        {
          startRegistered(1218, null);
        }
      });
// 2. Vorhandene Datei wählen
    Button pick = findViewById(R.id.asf_btnPick);
    pick.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View p1)
        {
          selectFile();
        }
      });
// 3. Datei über Download
    Button importn = findViewById(R.id.asf_btnDownload);
    importn.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View p1)
        {
          startRegistered(1217, null);
        }
      });
    setupMenu();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (isFinishing()) {
      return;
    }
    // Rechecks on every return, so completing setup in another screen closes this one.
    if (finishIfSetupDone()) {
      return;
    }
  }

  private void handleFilePicked(Intent data)
  {
    ActivityFileSelect.SelectionResult pickRet = new ActivityFileSelect.SelectionResult();
    pickRet.readFrom(data);
    // An invalid or empty selection leaves the settings untouched; otherwise only the first
    // selected path is loaded and the settings are reloaded.
    if (!pickRet.valid) {
      return;
    }
    String[] selected = pickRet.selected.get();
    if (selected == null || selected.length < 1) {
      return;
    }
    settings.setLoadState(selected[0], null, 0, false, true);
    settings.reload();
  }

  /***********************************************************************/

  @Override
  protected void onCallResult(CallResult result)
  {
    // Returning from mail identity creation moves on to the checklist screen and closes this one;
    // every other call result goes to the default handling.
    if (result.target == ActivityCreateMailIdentity.class) {
      startCall(ActivitySetupCompleted.class, null);
      finish();
      return;
    }
    super.onCallResult(result);
  }

  @Override
  protected boolean isDialogAllowed()
  {
    return false;
  }

  @Override
  protected boolean usesB38Lock()
  {
    return false;
  }

  /***********************************************************************/

}
