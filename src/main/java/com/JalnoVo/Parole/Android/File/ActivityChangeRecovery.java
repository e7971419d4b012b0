/*
 * Screen for editing the recovery e-mail of the currently open master vault. It loads the address
 * from the vault's RecoveryInfo on create. It writes it back when the activity finishes and before
 * an instant sync, then reloads it after that sync. On resume it finishes itself when there is no
 * vault or no recovery record, so the load and store helpers simply skip that case. The info view
 * stays hidden until the user edits the field, and is hidden again when content is shown as a
 * dialog.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.RecoveryInfo;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class ActivityChangeRecovery extends ParoleActivity
{
  private EditText emailField;
  private View infoView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_change_recovery);
    emailField = (EditText) findViewById(R.id.acr_eMail);
    infoView = findViewById(R.id.acr_info);

    showRecoveryEmail();
    infoView.setVisibility(View.GONE);
    // The listener is added only after the stored address is set, so loading it does not reveal
    // the info view.
    emailField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        infoView.setVisibility(View.VISIBLE);
      }
    });
    initMenu();
  }


  @Override
  protected void onContentShown(boolean asDialog)
  {
    if (asDialog)
      infoView.setVisibility(View.GONE);
    super.onContentShown(asDialog);
  }


  private void showRecoveryEmail()
  {
    RecoveryInfo info = currentMaster == null ? null : currentMaster.getLogRecord();
    if (info != null)
      emailField.setText(info.getEmail());
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stores only when the activity is finishing, not on every pause.
    if (isFinishing())
      storeRecoveryEmail();
  }

  private void storeRecoveryEmail()
  {
    RecoveryInfo info = currentMaster == null ? null : currentMaster.getLogRecord();
    if (info != null)
      info.setEmail(emailField.getText().toString());
  }

  private void initMenu()
  {
    showMenuItem(R.menu.activity_change_recovery);
    new MenuBinder().bindFile();
    menuHelper.addMenuListener(R.id.menuItem_instantSync, new MenuItemController()
    {
      @Override
      public boolean onItemSelected(MenuItem item)
      {
        // Stores first so the sync sees the edited address, then reloads the field from the record
        // afterwards.
        storeRecoveryEmail();
        startInstantSync();
        showRecoveryEmail();
        return true;
      }
    });

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Reads the shared master vault directly, so a vault closed while this screen was in the
    // background ends it here.
    SyncVault vault = ParoleActivity.currentMaster;
    RecoveryInfo info = vault == null ? null : vault.getLogRecord();
    if (info == null)
      finish();
  }

}
