/*
 * Manages the e-mail addresses bound to the current vault's credential. Bound addresses are shown
 * as rows, and the user can request binding for a new address, bind with a token, or mark rows for
 * unbinding. Each server call runs in a ReportTask's doWork, and its onAutoDismiss then updates
 * the error views and fields. Pressing back first unbinds the marked addresses and finishes once
 * that succeeds. onResume closes the screen when there is no master or credential, and otherwise
 * rebuilds the list.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.poster.ReportTask;
import util.core.StringUtils;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.VersionException;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import java.io.IOException;
import java.util.ArrayList;

public class ActivityBindEMail extends ParoleActivity {

  private TextView infoText;
  private View hintView;
  private EditText newAddress;
  private EditText token;
  private BarButton requestButton, bindButton;
  private View requestError, bindError;
  private ViewGroup list;
  /**
   * Runs in parallel with the row views inside list; refreshList clears both together so entries
   * and rows stay matched.
   */
  private ArrayList<EmailEntry> entries = new ArrayList<EmailEntry>();

  private class EmailEntry {

    private boolean selected;
    private String address;
    private View row;
    private ImageView removeButton;

    /**
     * Inflates a row, adds it to the list view and registers itself in entries, so constructing an
     * entry is enough to show it; addBoundAddresses relies on this and discards the reference.
     */
    public EmailEntry(String anId) {
      address = anId;
      row = getLayoutInflater().inflate(R.layout.activity_bind_email_address, list, false);
      list.addView(row);
      entries.add(this);

      removeButton = (ImageView)row.findViewById(R.id.abe_btnRemove);
      ((TextView)row.findViewById(R.id.abe_eMail)).setText(anId);

      removeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Only toggles the mark; drawable level 1 flags the row for unbinding on back press and
          // 0 clears it. Nothing is sent until unbindSelected runs.
          selected = !selected;
          removeButton.getDrawable().setLevel(selected ?1 :0);
        }
      });
    }

  }

  private void bindToken() {
    final String name = token.getText().toString();
    if (StringUtils.isBlank(name))
      return;

    new ReportTask(menuHelper, R.string.abe_taskBind) {
      String result;

      @Override
      protected void onDetailsToggled(final boolean nowVisible) {
        bindError.setVisibility(View.VISIBLE);
      }

      @Override
      protected void onAutoDismiss() {
        // A null result means the bind failed or there was no master, so the error stays visible
        // and the typed token is kept. Otherwise the returned string becomes the hint and the list
        // is rebuilt to show the new binding.
        bindError.setVisibility(result != null
          ?View.GONE :View.VISIBLE);
        if (result == null)
          return;

        token.setHint(result);
        token.setText("");
        refreshList();
      }

      @Override
      protected void doWork() {
        if (currentMaster == null)
          return;
        result = currentMaster.operations.bindEmail(name);
      }
    }.start();
  }

  /**adds a list entry for each address bound to the root credential*/
  private void addBoundAddresses() {
    if (currentMaster == null)
      return;

    final Credential rc = currentMaster.operations.getCredential();
    if (rc == null)
      return;

    // Each tag of the credential is taken as one bound address.
    for (final String s : rc.getTags()) {
      final EmailEntry ke = new EmailEntry(s);
    }
  }

  private void refreshList() {
    entries.clear();
    list.removeAllViews();
    addBoundAddresses();

    // With no rows the alternate info text is shown and the hint is hidden.
    final boolean hasData = entries.size() > 0;
    infoText.setText(hasData ?R.string.abe_info1 :R.string.abe_info0);
    hintView.setVisibility(hasData ?View.VISIBLE :View.GONE);
  }

  /**
   * Returns true when an unbind task was started, which makes onBackPressed skip the default back
   * handling; the activity then finishes only after the unbind succeeds. With no marked rows it
   * returns false and back proceeds as usual.
   */
  private boolean unbindSelected() {
    final ArrayList<String> selected = new ArrayList<String>();
    for (final EmailEntry entry : entries) {
      if (entry.selected)
        selected.add(entry.address);
    }

    if (selected.size() < 1)
      return false;

    new ReportTask(menuHelper, R.string.abe_taskUnbind) {

      boolean ok;

      @Override
      protected void onDetailsToggled(final boolean nowVisible) {
        refreshList();
      }

      @Override
      protected void onAutoDismiss() {
        if (ok) {
          finish();
        }
      }

      @Override
      protected void doWork() throws VersionException, CodedException, IOException {
        if (currentMaster == null)
          return;
        ok = currentMaster.operations.unbindEmails(selected);
        if (ok) {
          // Sync runs only after a successful unbind.
          currentMaster.sync();
        }
      }
    }.start();

    return true;
  }

  /**request binding of a new address*/
  protected void requestAddress() {
    final String address = newAddress.getText().toString();

    // An invalid address shows the error at once and starts no task.
    if (!new Address(address).isValid()) {
      requestError.setVisibility(View.VISIBLE);
      return;
    }

    new ReportTask(menuHelper, R.string.abe_taskRequest) {

      boolean ok;

      @Override
      protected void onDetailsToggled(final boolean nowVisible) {
        if (!nowVisible)
         requestError.setVisibility(View.VISIBLE);
      }


      @Override
      protected void onAutoDismiss() {
        // On failure the typed address is kept so the user can correct it; on success it moves
        // into the hint and the field is cleared.
        requestError.setVisibility(ok
          ?View.GONE :View.VISIBLE);
        if (!ok)
          return;

        newAddress.setHint(address);
        newAddress.setText("");
      }

      @Override
      protected void doWork() {
        if (currentMaster == null)
          return;
        ok = currentMaster.operations.requestBinding(address);
      }
    }.start();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bind_email);

    infoText = (TextView)findViewById(R.id.abe_info);
    hintView = (TextView)findViewById(R.id.abe_info2);
    newAddress = (EditText)findViewById(R.id.abe_neu);
    token = (EditText)findViewById(R.id.abe_token);
    list = (ViewGroup)findViewById(R.id.abe_list);

    requestButton = (BarButton)findViewById(R.id.abe_btnRequest);
    bindButton = (BarButton)findViewById(R.id.abe_btnBind);
    requestError = findViewById(R.id.abe_errorRequest);
    bindError = findViewById(R.id.abe_errorBind);

    requestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        requestAddress();
      }
    });
    bindButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        bindToken();
      }
    });

    requestError.setVisibility(View.GONE);
    bindError.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    if (!unbindSelected())
      super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (currentMaster == null || !currentMaster.operations.hasCredential())
      finish();
    // finish() does not stop this method, so the isFinishing check keeps refreshList from running
    // without a master or credential.
    if (isFinishing())
      return;

    refreshList();
  }
}
