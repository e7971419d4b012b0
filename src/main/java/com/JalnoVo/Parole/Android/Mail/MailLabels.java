package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.view.View;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Video.R;

/**
 * Labels of one delivery channel of a conversation: the sending identity (the channel's alt
 * entry) and the receiving one (its main entry), as icons and names.
 */
public class MailLabels {
	private final Context context;

	public MailLabels(Context context) {
		this.context = context;
	}

	public MailIdentityRow createIdentity(MailConversation session, ReportChannel channel) {
		return new MailIdentityRow(session, channel);
	}

	/**
	 * Receives a label text; the views it is written to are the caller's.
	 */
	public abstract static class TextSink {
		protected abstract void writeText(CharSequence text);

		public void setText(CharSequence text) {
			writeText(text);
		}
	}

	public class MailIdentityRow {
		private final MailConversation session;
		private final ReportChannel channel;

		MailIdentityRow(MailConversation session, ReportChannel channel) {
			this.session = session;
			this.channel = channel;
		}

		private void bind(Credential credential, IdentityIcons icons, TextSink text) {
			if (icons != null) {
				if (credential != null) {
					icons.setIdentity(credential, false);
				} else {
					icons.setList(null);
				}
			}
			if (text != null) {
				text.setText(credential == null ? MailIdentity.getUnknownName()
						: new MailIdentity(credential, null).getStyledDisplayName());
			}
		}

		public void bindSender(IdentityIcons icons, TextSink text) {
			bind(channel == null ? null : channel.getAltEntry(), icons, text);
		}

		public void bindRecipient(IdentityIcons icons, TextSink text) {
			bind(channel == null ? null : channel.getMainEntry(), icons, text);
		}

		/**
		 * Channels that another identity sent to the own one are set apart.
		 */
		public void setRowBackground(View row) {
			if (row == null || channel == null) {
				return;
			}
			Credential own = session == null ? null : session.getOwnAddress();
			boolean incoming = own != null && channel.getAltEntry() != own;
			row.setBackgroundResource(incoming ? R.drawable.receiver_zeile_background_incoming
					: R.drawable.receiver_zeile_background_normal);
		}

		public Context getContext() {
			return context;
		}
	}
}
