/*
 * Shows one stored token passed in as the call argument, with its name, a type label, remaining
 * uses, validity, last use, and actions to invalidate, share, copy, send a mail key or show a QR
 * code. onCreate fills every view once from the token, and each click handler reads the shared
 * token field. onResume sets the title and icon and shows the action buttons only while the token
 * still allows scope at that moment. For type 2 tokens the user can edit a label, which onPause
 * writes back as a custom field of the master credential, but only when the activity is finishing.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.Timestamp;
import app.ui.poster.ReportTask;
import util.core.StringUtils;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.RecordStore.StoredRecord;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Tools.TokenShareHelper;
import com.JalnoVo.Video.R;

public class ActivityTokenDetails extends ParoleActivity {

  /**
   * Null only when no argument was passed; onCreate then returns before binding any view and
   * onResume finishes the activity.
   */
  private StoredRecord token;

  private TextView validTillView;
  private TextView lastUseView;
  private RelativeTimeFormatter validTillUpdater, lastUseUpdater;

  private View buttonsView;
  private View invalidateView;
  private View shareView, copyView, mailDetailsView;
  private View kmailKeyView;
  private Button qrKeyButton;

  private EditText emailNameField;
  private TextView emailAddressView;
  /**
   * Set by the label field's watcher on any edit, so onPause writes the label only after the user
   * actually changed it.
   */
  private boolean emailEdited;

  /**
   * True for any loaded token except type 2: type 1 or 3 gives true, type 2 gives false, and no
   * token gives false.
   */
  private boolean showsMailDetails() {
    return (token != null)
        && (token.getType() != 2);
  }

  private boolean isReplToken() {
    return (token != null)
        && (token.getType() == 1);
  }

  /**
   * Reads the label that saveLabel stores, keyed by the token name in the master credential's
   * custom fields; null when there is no token or no credential.
   */
  private String storedLabel() {
    if (token == null) return null;
    Credential master = currentMaster.operations.getCredential();
    if (master != null) {
      return master.findCustomFieldValue(token.getName());
    }
    return null;
  }

  /**
   * onAutoDismiss closes the screen only if TokenCreator returned a non-null result; with no
   * current master, doWork leaves result null and the screen stays open.
   */
  private void invalidateToken() {
    new ReportTask( menuHelper, R.string.amt_task_token_invalidate) {
      private String result;
      @Override protected void onAutoDismiss() {
        if (result != null)
            finish();
      }
      @Override protected void doWork() {
        if (currentMaster == null)
            return;
        result = new TokenCreator(currentMaster.getActiveList()).invalidate( token.getType(), token.getName());
      }
    }.start();
  }

  /**
   * Hides the mail views after a failed send so the action is not offered again; each view is
   * null-checked first.
   */
  private void onMailFailed() {
    Toast.makeText( this, R.string.atd_noMailCreated, Toast.LENGTH_LONG).show();
    if (mailDetailsView != null)
        mailDetailsView.setVisibility( View.GONE);
    if (kmailKeyView != null)
        kmailKeyView.setVisibility( View.GONE);
  }

  private void onQrFailed() {
    Toast.makeText( this, R.string.atd_noQRCreated, Toast.LENGTH_LONG).show();
    if (qrKeyButton != null)
        qrKeyButton.setVisibility( View.GONE);
  }

  /**
   * The whole button bar follows allowsScope at the current time, so a token that has expired
   * since onCreate loses its actions on the next resume.
   */
  private void updateButtons() {

    if ((token != null) && token.allowsScope( Timestamp.now())) {
      buttonsView.setVisibility( View.VISIBLE);
      if (mailDetailsView != null)
          mailDetailsView.setVisibility( showsMailDetails() ? View.VISIBLE : View.GONE);
      kmailKeyView.setVisibility( isReplToken() ? View.VISIBLE : View.GONE);
    } else
        buttonsView.setVisibility( View.GONE);
  }

  // ----- ----- ----- ----- ----- Activity Lifecycle ----- ----- ----- ----- -----

  @Override
  protected void onCreate( Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView( R.layout.activity_token_details);

    // Without a token nothing below runs, so the view fields stay null and onResume must finish
    // before touching them.
    token = getCallArgument( StoredRecord.class);
    if (token == null)
        return;

    buttonsView = findViewById( R.id.tdd_buttons);

    ((TextView) findViewById( R.id.tdd_token)).setText( token.getName());

    TextView bereichText = (TextView) findViewById( R.id.tdd_bereich);
    TextView mehrInfoText = (TextView) findViewById( R.id.tdd_mehrInfo);
    // The type picks the matching label and info text; any type other than 1, 2 or 3 hides both
    // views.
    switch (token.getType()) {
      case 1:
        bereichText.setText( R.string.amt_menu_token_repl);
        mehrInfoText.setText( R.string.amt_info_token_repl);
        break;
      case 3:
        bereichText.setText( R.string.amt_menu_token_konto);
        mehrInfoText.setText( R.string.amt_info_token_konto);
        break;
      case 2:
        bereichText.setText( R.string.amt_menu_token_mail);
        mehrInfoText.setText( R.string.amt_info_token_mail);
        break;
      default:
        bereichText.setVisibility( View.GONE);
        mehrInfoText.setVisibility( View.GONE);
        break;
    }

    // The use count shows remaining out of limit; for example limit 10 and remaining 3 picks the
    // plural form for 3 and formats it with 3 and 10.
    boolean isValid = token.allowsScope( Timestamp.now());
    TextView usesView = (TextView) findViewById( R.id.tdd_uses);
    validTillView = (TextView) findViewById( R.id.tdd_till);
    if (! isValid) {
      validTillView.setText( R.string.amt_invalid);
      usesView.setVisibility( View.GONE);
    } else {
      if (token.isUnlimited()) {
        usesView.setVisibility( View.GONE);
      } else {
        int total = token.getLimit();
        int uses = token.getRemaining();
        usesView.setText( String.format( getResources().getQuantityString( R.plurals.amt_usesMask, uses), uses, total));
      }
    }
    // A valid token whose isOwnerValid is false gets a live relative time to getOwner, refreshed
    // through the formatter. Otherwise the text is invalid, or unlimited or forever depending on
    // isUnlimited.
    if (! token.isOwnerValid() && isValid) {
      final Timestamp validTill = token.getOwner();
      validTillUpdater = new RelativeTimeFormatter( validTillView, 25) {
        private String prefix = getResources().getString( R.string.amt_validTillPrefix);
        @Override protected void onUpdate() {
          validTillView.setText( prefix +" " +validTillUpdater.format(validTill.getMillis()));
        }
      };
      validTillUpdater.refresh();
    } else if (! isValid) {
      validTillView.setText( R.string.amt_invalid);
    } else {
      if (token.isUnlimited()) {
        validTillView.setText( R.string.amt_unlimited);
      } else {
        validTillView.setText( R.string.amt_forever);
      }
    }

    lastUseView = (TextView) findViewById( R.id.tdd_lastUse);
    final Timestamp lastUse = token.getLastScope();
    // A null or zero last-use timestamp hides the row instead of showing a meaningless time.
    if (Timestamp.isNullOrZero( lastUse))
        lastUseView.setVisibility( View.GONE);
    else {
        lastUseUpdater = new RelativeTimeFormatter( validTillView, 25) {
          private String prefix = getResources().getString( R.string.amt_lastUsePrefix);
          @Override protected void onUpdate() {
            lastUseView.setText( prefix +" " +lastUseUpdater.format(lastUse.getMillis()));
          }
        };
        lastUseUpdater.refresh();
    }

    invalidateView = findViewById( R.id.tdd_invalidate);
    invalidateView.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick( View v) {
        invalidateToken();
      }
    });

    shareView = findViewById( R.id.tdd_share);
    shareView.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick( View v) {
        new TokenShareHelper( ActivityTokenDetails.this).shareTransaction( token);
      }
    });
    copyView = findViewById( R.id.tdd_copy);
    copyView.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick( View v) {
        new TokenShareHelper( ActivityTokenDetails.this).copyToClipboard( token.getName());
      }
    });

    kmailKeyView = findViewById( R.id.tdd_KMailKey);
    if (kmailKeyView != null)
        kmailKeyView.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v) {
              // If TokenLauncher cannot send, onMailFailed shows a toast and hides the mail views.
              TokenLauncher launcher = new TokenLauncher( token);
              if (! launcher.send())
                  onMailFailed();
            }
          });

    qrKeyButton = (Button) findViewById( R.id.tdd_QRKey);
    if (qrKeyButton != null) {
        // Type 1 tokens get the key variant of the QR label; all other types get the plain one.
        boolean persistent = (token.getType() == 1);
        qrKeyButton.setText( persistent ? R.string.menu_amt_menuTokenQRKey : R.string.menu_amt_menuTokenQR);
        qrKeyButton.setOnClickListener( new View.OnClickListener() {
          @Override public void onClick( View view) {
            boolean isOk = false;
            if (token != null) {
                ActivityQR.InfoQrToken qrContent = new ActivityQR.InfoQrToken( ActivityTokenDetails.this, token);
                isOk = qrContent.markLoaded().showTokenQr();
            }
            if (!isOk)
                onQrFailed();
          }
        });
    }

    emailAddressView = (TextView) findViewById( R.id.tdd_emailAddress);
    emailNameField = (EditText) findViewById( R.id.tdd_emailName);
    // The label field and address appear only for type 2 tokens that pass isOwnerValid. The
    // address comes from the master's operations for the token name and is hidden when none is
    // found.
    boolean isMailToken = token.isOwnerValid() && (token.getType() == 2);
    if (isMailToken) {
      emailNameField.setText( storedLabel());
      emailNameField.addTextChangedListener( new TextWatcher() {
        @Override public void beforeTextChanged( CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged( CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged( Editable s) {
          emailEdited = true;
        }
      });

      Address address = currentMaster.operations.addressFor( token.getName());
      if (address != null)
        emailAddressView.setText( address.toString());
      else
        emailAddressView.setVisibility( View.GONE);
    } else {
      emailAddressView.setVisibility( View.GONE);
      emailNameField.setVisibility( View.GONE);
    }
  }

  /**
   * A pause that does not end the activity writes nothing; the label is saved once, on the final
   * pause.
   */
  @Override protected void onPause() {
    super.onPause();
    if (isFinishing())
      if (emailEdited)
          saveLabel( emailNameField.getText().toString());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // After finish, isFinishing is true, so the return below skips the view code that would
    // otherwise hit null fields.
    if (this.token == null) {
        finish();
    }
    if (isFinishing())
        return;
    
    setTitle(R.string.amt_header_tokenDetails);
    new DialogActivity.IconController().setIconResource( R.drawable.btn_managetoken);

    updateButtons();

    // This repeats the visibility that updateButtons already set for buttonsView.
    buttonsView.setVisibility( token.allowsScope( Timestamp.now()) ? View.VISIBLE : View.GONE);
  }

  // ----- ----- ----- ----- ----- Class Implementation

  private void saveLabel( String s) {
    // Text that StringUtils.isEmpty accepts is stored as null, which clears the custom field
    // instead of saving an empty label.
    if (token == null) return;
    Credential master = currentMaster.operations.getCredential();
    if (master == null) return;
    master.setCustomField( token.getName(), StringUtils.isEmpty(s) ? null : s);
  }
}
