/*
 * Opens a prefilled email through an ACTION_SEND intent of type message/rfc822, either to the
 * support address from resources or to a given Address. Both methods return false rather than
 * throwing when the context is null, the address is missing or invalid, or starting the activity
 * fails.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.JalnoVo.Parole.Android.Preferences.AboutPreference;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Video.R;

/**
 * Supports emailing to app support.
 */
public class SupportMailer {

	private Context context;

	public SupportMailer(Context context) {
		this.context = context;
	}

	public boolean sendSupportEmail() {
		if (context == null)
			return false;
		Resources res = context.getResources();
		Intent msg = new Intent(Intent.ACTION_SEND);
		String message = res.getString(R.string.support_email_body);
		// The body begins with the app label and version, then a newline, then the resource text.
		message = AboutPreference.getLabelAndVersion(context) + "\n" + message;
		String email = res.getString(R.string.support_email_address);
		String[] emails = new String[] { email };
		msg.putExtra(Intent.EXTRA_TEXT, message);
		msg.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.support_email_subject));
		msg.putExtra(Intent.EXTRA_EMAIL, emails);
		msg.setType("message/rfc822");
		try {
			context.startActivity(msg);
			return true;
		} catch (Exception e) {
			// Only this method shows a toast on failure; sendEmailTo fails silently.
			Toast.makeText(context, R.string.err_noEmailClient, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	public boolean sendEmailTo(Address addr) {
		if (context == null)
			return false;
		if (addr == null || !addr.isValid())
			return false;
		Intent msg = new Intent(Intent.ACTION_SEND);
		String[] emails = new String[] { addr.toString() };
		msg.putExtra(Intent.EXTRA_EMAIL, emails);
		msg.setType("message/rfc822");
		try {
			context.startActivity(msg);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
