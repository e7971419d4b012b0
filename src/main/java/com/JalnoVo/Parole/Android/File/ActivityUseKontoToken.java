/*
 * Redeems an account token that is typed, pasted from the clipboard, scanned from a QR code or
 * received as an intent extra. If the current master has an active list, the token is applied to
 * that list through TokenCreator. Otherwise ActivationTask imports the vault to the configured
 * sync server with the token as payload. onResume relabels the use button for the branch that will
 * run and finishes when there is no master. Results appear as a not-found view, a used-local view,
 * or success with RESULT_OK and finish.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Toast;

import common.base.ui.ClipboardHelper;
import app.dto.Dto;
import app.index.SourceRegistry;
import app.ui.poster.ReportTask;
import util.core.StringUtils;
import lib.core.android.args.IntentArgs;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

public class ActivityUseKontoToken extends ParoleActivity {

  private ClipboardHelper clipboard;

  private EditText tokenField;
  private Button useButton;
  private BarButton qrButton;
  private View notFoundView, usedLocalView;
  private Checkable activateCheck, useLocalCheck;

  /**
   * The paste item is enabled only while the clipboard holds text, and choosing it replaces the
   * token field's contents.
   */
  private void hasOpenMaster() {

    showMenuItem( R.menu.use_konto_token);
    new MenuBinder().bindFile();
    menuHelper.addMenuListener( R.id.menuItem_pasteText, new MenuItemController() {
      @Override
      public boolean isItemEnabled(MenuItem mi) {
        return clipboard.hasText();
      }

      @Override
      public boolean onItemSelected(MenuItem mi) {
        CharSequence cs = clipboard.getText();
        if (cs != null) tokenField.setText( cs);
        return true;
      }
    });
  }

  /**
   * Returns false without a master, which makes onResume finish. Otherwise the button label and
   * the activate box match the branch the click handler takes: use with a list, put to server
   * without one, where activate is hidden.
   */
  private boolean releaseSyncOnFinish() {
    if (currentMaster == null) return false;

    VaultItem l = currentMaster.getActiveList();
    boolean hasList = (l != null);
    useButton.setText( hasList ?  R.string.aukt_btnUse :  R.string.fv_btn_putToServer);
    ((View) activateCheck).setVisibility( hasList ? View.VISIBLE : View.GONE);
    return true;
  }

  /**
   * The use button is enabled only with a master and a non-empty token text.
   */
  private boolean showKontoInfoIfNeeded() {
    if (currentMaster == null) return false;
    return ! StringUtils.isEmpty( tokenField.getText().toString());
  }

  /**
   * The path taken without an active list; the payload carries the token text and the useLocal
   * choice.
   */
  private void findOriginalExceptionHandler() {
    MessageHandler.TextPayload src = new MessageHandler.TextPayload( tokenField.getText().toString(), useLocalCheck.isChecked());
    new ActivationTask( this, src).start();
  }

  private void initApp() {
    useButton.setEnabled( showKontoInfoIfNeeded());
  }

  /**
   * Blank tokens are ignored. Both box states are read before the task starts, so toggling them
   * while it runs has no effect on this attempt.
   */
  private void shouldShowSyncBar() {
    final String tok = tokenField.getText().toString();
    if (StringUtils.isBlank( tok)) return;
    final boolean activate = activateCheck.isChecked();
    // usedLocal is true when the useLocal box is checked.
    final boolean usedLocal = useLocalCheck.isChecked();

    new ReportTask( menuHelper, R.string.aukt_task) {
      private Note result;
      @Override protected void doWork() {
        if (currentMaster == null) return;
        VaultItem mailbox = currentMaster.getActiveList();
        if (mailbox == null) return;
        TokenCreator tc = new TokenCreator( mailbox);
        result = tc.useToken( tok, activate, usedLocal);
      }
      @Override protected void onAutoDismiss() {
        // A null result, also produced when there is no master or list, shows not found. An
        // unflagged result with usedLocal keeps the screen open with RESULT_OK set, and any other
        // result closes it.
        if (result == null) {
            notFoundView.setVisibility( View.VISIBLE);
        } else if (!result.isFlagged() && usedLocal) {
            usedLocalView.setVisibility( View.VISIBLE);
            setResult( RESULT_OK);
        } else {
            Toast.makeText( ActivityUseKontoToken.this, R.string.aukt_msg_success, Toast.LENGTH_SHORT).show();
            setResult( RESULT_OK);
            finish();
        }
      }
    }.start();
  }

  @Override protected void onCreate( Bundle savedInstanceState) {
    super.onCreate( savedInstanceState);
    setContentView( R.layout.activity_use_konto_token);

    // A token from the intent is placed in the field, and both the field and the QR button are
    // hidden, so it cannot be changed.
    TokenIntent xtra = new TokenIntent();
    xtra.readFrom( getIntent());
    String inTok = xtra.tokenExtra.get();

    clipboard = new ClipboardHelper( this);

    tokenField = (EditText) findViewById( R.id.aukt_token);
    useButton = (Button) findViewById( R.id.aukt_btnUse);
    notFoundView = findViewById( R.id.aukt_notFound);
    usedLocalView = findViewById( R.id.aukt_usedLocal);
    activateCheck = (Checkable) findViewById( R.id.aukt_activate);
    useLocalCheck = (Checkable) findViewById( R.id.aukt_useLocal);
    qrButton = (BarButton) findViewById( R.id.aukt_btnQR);

    notFoundView.setVisibility( View.GONE);
    usedLocalView.setVisibility( View.GONE);
    useButton.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick( View v) {
        if (currentMaster == null) return;
        // Earlier outcome views are cleared on each press so that only the new attempt's result is
        // shown.
        notFoundView.setVisibility( View.GONE);
        usedLocalView.setVisibility( View.GONE);
        if (currentMaster.getActiveList() != null)
            shouldShowSyncBar();
        else
            findOriginalExceptionHandler();
      }
    });

    if (inTok != null) {
        tokenField.setText( inTok);
        qrButton.setVisibility( View.GONE);
        tokenField.setVisibility( View.GONE);
    }
    // Fires on every change, including setText from paste, scan or intent, so the use button's
    // state follows the field.
    tokenField.addTextChangedListener( new TextWatcher() {
      @Override public void afterTextChanged( Editable s) {
        initApp();
      }
      @Override public void beforeTextChanged( CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged( CharSequence s, int start, int before, int count) {}
    });
    qrButton.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick( View v) {
        new ScanHandler() {
          @Override protected void onScanned( ActivityQR.ParsedToken qrc) {
            // Only valid version 3 QR results fill the field; anything else is dropped without a
            // message.
            if (qrc.isValid() && (qrc.getVersion() == 3)) {
                tokenField.setText( qrc.getToken());
            }
          }
        };
      }
    });

    setTitle( R.string.aukt_title);

    hasOpenMaster();
  }

  @Override protected void onResume() {
    super.onResume();
    if (isFinishing()) return;

    if (! releaseSyncOnFinish()) {
      finish();
      return;
    }
    initApp();
  }

  // ----- ----- ----- ----- ----- Lifecycle Control

  @Override protected boolean needsCompleteSync() { return false; }

  /** Puts the vault on the sync server, paid with the account token of the payload. */
  private static class ActivationTask extends ReportTask {
    /**
     * Kept so onAutoDismiss can reach the owner's views and finish it.
     */
    private final ActivityUseKontoToken owner;
    private final MessageHandler.TextPayload payload;
    /**
     * Stays false when the server refuses the token or no source or master exists, and then
     * onAutoDismiss shows not found.
     */
    private boolean done;

    ActivationTask( ActivityUseKontoToken owner, MessageHandler.TextPayload payload) {
      super( owner.menuHelper, R.string.aukt_task);
      this.owner = owner;
      this.payload = payload;
    }

    @Override protected void doWork() throws CodedException {
      // The server is resolved from the syncServer setting.
      SourceRegistry.Source source = SourceRegistry.find( ParoleSettings.instance.syncServer.getValue());
      if (currentMaster == null || source == null) return;
      try {
        done = DocumentSync.importFile( currentMaster, source, payload);
      } catch (CodedException e) {
        // code 2: the server refused the token, which is then not found
        if (e.code != 2) throw e;
      }
    }

    @Override protected void onAutoDismiss() {
      if (! done) {
        owner.notFoundView.setVisibility( View.VISIBLE);
        return;
      }
      owner.setResult( RESULT_OK);
      owner.finish();
    }
  }

  // ----- ----- ----- ----- ----- DTO to inject variables

  public static class TokenIntent extends IntentArgs {
    /**
     * Read from the intent extra named token; null when the extra is absent.
     */
    public final Dto.StringField tokenExtra = new StringField( "token", null);
  }
}
