package com.JalnoVo.Parole.Android.Mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.poster.ReportTask;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Video.R;

import lib.core.android.args.IntentArgs;

/**
 * Finds the mail identity that a mail token (one that someone made and gave out) stands for, using
 * it with the sync server, and returns it to the caller (request code 1219).
 */
public class ActivityUseMailToken extends ParoleActivity {

	/**
	 * The identity found: its id.
	 */
	public static class IdentityResult extends IntentArgs {
		public final StringField keyField = new StringField("identity");
	}

	private EditText tokenText;
	private View errorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_mail_token);
		tokenText = (EditText) findViewById(R.id.aumt_token);
		errorText = findViewById(R.id.aumt_error);
		errorText.setVisibility(View.GONE);
		findViewById(R.id.aumt_btnUse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useToken();
			}
		});
	}

	private boolean useToken() {
		final String token = tokenText.getText().toString().trim();
		final SyncVault master = currentMaster;
		if (token.isEmpty() || master == null) {
			return false;
		}
		errorText.setVisibility(View.GONE);
		new ReportTask(menuHelper, R.string.aumt_task) {
			private Credential found;

			@Override
			protected void doWork() {
				// the server's session for the token names the identity it stands for
				MessageHandler.SessionInfo session = new TokenCreator(master.getActiveList()).create(token, null);
				found = session == null ? null : master.operations.loadCredential(session.id);
			}

			@Override
			protected void onAutoDismiss() {
				if (found == null) {
					errorText.setVisibility(View.VISIBLE);
					Toast.makeText(ActivityUseMailToken.this, R.string.aumt_notFound, Toast.LENGTH_SHORT).show();
					return;
				}
				IdentityResult result = new IdentityResult();
				result.keyField.set(found.getUuid().toString());
				Intent data = new Intent();
				result.writeTo(data);
				setResult(RESULT_OK, data);
				finish();
			}
		}.start();
		return true;
	}
}
