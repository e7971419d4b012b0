/*
 * Shows the final setup checklist for the open master, with one row each for created, synced,
 * mailbox and recovery token, and lets the user tap an open row to run that step. onResume derives
 * every row's state from currentMaster and paints it through setRowState, so returning from
 * another screen refreshes the list. Sync runs in RowRefresher, which repaints the synced and
 * token rows when publishing ends. Token creation needs a published master, so an unsynced tap
 * starts sync instead. A background ReportTask builds the token and repaints its row when it is
 * dismissed.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.hydrate.Timestamp;
import app.ui.poster.ReportTask;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;

public class ActivitySetupCompleted
    extends ParoleActivity
{
  /***********************************************************************/

  final RecordStore.StoredRecord findRecoveryToken()
  {
    // Yields null when no master is open or it has no record store; otherwise returns whatever
    // findCurrent gives for byte 1. onResume, the token task and RowRefresher all use a non-null
    // result to mark the token row done.
    SyncVault hasAnyMaster = currentMaster;
    if (hasAnyMaster == null) {
      return null;
    }
    RecordStore  notes = hasAnyMaster.getRecordStore();
    if (notes == null) {
      return null;
    }
    return notes.findCurrent((byte) 1);
  }

  private void createMailbox()
  {
    SyncVault hasAnyRegisteredMaster = currentMaster;
    if (hasAnyRegisteredMaster == null) {
      return;
    }
    // A credential already present means the mailbox step is done, so the tap does nothing; the
    // row is repainted by onResume after returning from the mail identity screen.
    if (hasAnyRegisteredMaster.operations.hasCredential()) {
      return;
    }
    new Navigator().createMailIdentity();
  }

  private void startSync()
  {
  SyncVault hasAnyRegisteredMaster = currentMaster;
  if (hasAnyRegisteredMaster == null){
    return;
  }
// * Bereits synchronisiert?
if (hasAnyRegisteredMaster.operations.isPublished()) {
  return;
}
// Sync starten
    RowRefresher sync4 = new RowRefresher(this);
sync4.start();
  }

  private void createRecoveryToken()
  {
// * Token vorhanden?
    RecordStore.StoredRecord tk = findRecoveryToken();
// Check order matters: an existing token ends here, and an unpublished master only triggers sync,
// so the user must tap the token row again once RowRefresher has marked sync done.
if (tk != null){ return; }
// * MAster geöffnet?
    SyncVault foundMasterVault = currentMaster;
if (foundMasterVault == null) {
  return;
}
// * Synchronisiert?
if (!foundMasterVault.operations.isPublished()) {
  startSync();
return;
}
// Token nicht vorhanden - Master vorhanden - synchronisiert -> Token erzeugen
    class TokenCreater extends ReportTask {
      String  token;

      TokenCreater() {
        super(menuHelper, R.string.act_taskCreate);
      }

      @Override
      protected void onAutoDismiss() {
        // The row counts as done if this run produced a token or a token record is found anyway,
        // so a failed run still shows done when a token already existed.
        boolean ok = (token != null);
        ok = ok || findRecoveryToken() != null;
        setRowState(ok, R.id.asc_imgRecoveryToken, R.id.asc_txtRecoveryToken);
      }

      @Override
      protected void doWork() {
        // A null active list leaves token null, and onAutoDismiss then falls back to
        // findRecoveryToken.
        VaultItem  toClose = currentMaster.getActiveList();
        if (toClose == null) {
          return;
        }
        // Token erzeugen.
        TokenCreator tkc = new TokenCreator(toClose);
        token = tkc.createToken(Timestamp.MAX, Integer.MAX_VALUE, (byte) 2);
      }
    }
    (new TokenCreater()).start();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without an open master there is nothing to show, so the activity closes before inflating its
    // layout.
    if (currentMaster == null) {
      finish();
      return;
    }
    setContentView(R.layout.activity_setup_completed);

    TextView text1 = (TextView) findViewById(R.id.asc_msg1);
    // A font that fails to load is ignored and the message keeps its default typeface.
    try {
      Typeface logoFont = Typeface.createFromAsset(getAssets(), "fonts/PaulMaul-b.ttf");
      if (logoFont != null) {
        text1.setTypeface(logoFont);
      }
    }
    catch (Exception ex) {
    }
    // Registers the current file path, then gives its entry sort key 2 and saves the registry
    // immediately rather than deferring.
    FileRegistry fileRegistry = FileRegistry.getInstance(this);
    fileRegistry.addPath(true, settings.currentFile);
    FileItem files = fileRegistry.findByPath(settings.currentFile);
    if (files != null) {
      files.setSortKey(2);
      fileRegistry.saveToPrefsNow();
    }
// Drei Knöpfe setzen:
    findViewById(R.id.asc_rowSynced).setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View oi)
        {
          startSync();
        }
      });
    findViewById(R.id.asc_rowMailbox).setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View oi)
        {
          createMailbox();
        }
      });
    findViewById(R.id.asc_rowRecoveryToken).setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View oi)
        {
          createRecoveryToken();
        }
      });
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if (isFinishing()) {
      ActivitySetupFirst.hasOpenMaster();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // finish only marks the activity as finishing, and the isFinishing check that follows returns
    // before currentMaster is dereferenced.
    if (currentMaster == null) {
      finish();
    }
    if (isFinishing()) {
      return;
    }
    // The created row is always done here, since a null master has already ended the activity.
    boolean createIsDone = true;
    boolean isSynced = currentMaster.operations.isPublished();
    boolean mailboxIsDone = currentMaster.operations.hasCredential();
    boolean recoveryTokenIsDone = findRecoveryToken() != null;
    setRowState(createIsDone, R.id.asc_imgCreated, R.id.asc_txtCreated);
    setRowState(isSynced, R.id.asc_imgSynced, R.id.asc_txtSynced);
    setRowState(mailboxIsDone, R.id.asc_imgMailbox, R.id.asc_txtMailbox);
    setRowState(recoveryTokenIsDone, R.id.asc_imgRecoveryToken, R.id.asc_txtRecoveryToken);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The arrow animation starts only when the window gains focus, not in onCreate.
    if (!hasFocus) {
      return;
    }

// Animation starten
    ImageView pfeile = findViewById(R.id.asc_pfeile);
    Drawable drStart = pfeile.getDrawable();
    if (drStart instanceof AnimationDrawable) {
      ((AnimationDrawable) drStart).start();
    }
  }

  void setRowState(boolean ok, int icon, int text)
  {
    TextView tv = findViewById(text);
    ImageView iw = findViewById(icon);
    // A done step gets the check icon and done color, an open one the minus icon and open color.
    int iconID = (ok ? R.drawable.hakerl1_v0 : R.drawable.iconminus_v0);
    iw.setImageResource(iconID);
    int colID = ok ? R.color.asc_done : R.color.asc_open;
    ColorStateList csl = getResources().getColorStateList(colID);
    tv.setTextColor(csl);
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
