/*
 * Shows one mail's sender, recipient, three option toggles and up to five timestamp rows, with
 * menu actions to send, unsend or remove it. onCreate takes a MailContext call argument and
 * finishes at once if it is unusable; otherwise it wires the views, toggles, status rows, channel
 * refreshers and menu. onResume and every state-changing action call bindMailState, which rebuilds
 * everything from the current ReportChannel. Toggle changes are written back through the session's
 * message flags. The rows share statusInfo and one lazily built time formatter, whose updates
 * refresh every row's text.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.hydrate.Timestamp;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class ActivityVersand extends ParoleActivity {

	/**
	 * Both fields must be non-null, and the session must be open, for isContextUsable to accept
	 * this pair.
	 */
	public static class MailContext {
		public final MailConversation session;
		public final ReportChannel mail;
		public MailContext(MailConversation s,ReportChannel m) {
			session = s;
			mail = m;
		}
	}

	private View infoPanel;
	private TextView senderText;
	private TextView receiverText;
	/**
	 * These text sinks write into senderText and receiverText, and are handed to bindSender and
	 * bindRecipient both here and by ResultRefresher.
	 */
	MailLabels.TextSink senderUpdater;
	MailLabels.TextSink receiverUpdater;
	IdentityIcons senderIcon;
	IdentityIcons receiverIcon;

	private CompoundButton bccToggle;
	private CompoundButton feedbackToggle;
	private CompoundButton forwardToggle;
	/**
	 * Stays null until the first bindMailState; ResultRefresher ignores events while it is null.
	 */
	MailLabels.MailIdentityRow currentBinding;

	private MailLabels mailBinder;
	/**
	 * Set from hasReports in bindMailState; while true, applyFlag drops every toggle change.
	 */
	private boolean readOnly;
	private StatusRow[] statusRows;
	private MailContext mailContext;
	/**
	 * Read by each row's getStatus; when it is null, bind hides every row.
	 */
	ReportChannel.Report statusInfo;
	private boolean useDateLang;




	/**
	 * Each item is hidden while disabled: send needs a mail without reports, unsend needs
	 * isOwnOnly, and remove needs isRemoteEmpty.
	 */
	private void setupMenu() {
		super.showMenuItem(R.menu.activity_versand);
		MenuBinder mainBinder=new MenuBinder();
		mainBinder.bindFile();
		mainBinder.bindHelp();

		menuHelper.addMenuListener(R.id.menuItemVersand_send,new MenuItemController() {
			{hideWhenDisabled=true;}
			@Override public boolean isItemEnabled(MenuItem mnu) {
				if (!isContextUsable()) return false;
				return !mailContext.mail.hasReports();
			}
			@Override public boolean onItemSelected(MenuItem mnu) {
				if (!isContextUsable()) return false;
				// sendMessage reports only that the task was started, so this rebind shows the
				// state before the send; onAutoDismiss rebinds again once the task has added a
				// receiver.
				if (sendMessage(mailContext.mail.getMainEntry())) {
					bindMailState();
					refreshMenu();
				}
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItemVersand_unsend,new MenuItemController() {
			{hideWhenDisabled=true;}
			@Override public boolean isItemEnabled(MenuItem mnu) {
				if (!isContextUsable()) return false;
				return mailContext.mail.isOwnOnly();
			}
			@Override public boolean onItemSelected(MenuItem mnu) {
				if (!isContextUsable()) return false;
				// The condition is checked again on selection, so an item shown against an older
				// state cannot act.
				if (!mailContext.mail.isOwnOnly()) return false;
				mailContext.session.removeFromKeyList(mailContext.mail.getMainEntry());
				bindMailState();
				refreshMenu();
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItemVersand_remove,new MenuItemController() {
			{hideWhenDisabled=true;}
			@Override public boolean isItemEnabled(MenuItem mnu) {
				if (!isContextUsable()) return false;
				return mailContext.mail.isRemoteEmpty();
			}
			@Override public boolean onItemSelected(MenuItem mnu) {
				if (!isContextUsable()) return false;
				if (!mailContext.mail.isRemoteEmpty()) return false;
				mailContext.session.removeByKey(mailContext.mail.getMainEntry());
				// The mail has just been removed from the session, so the screen closes rather
				// than rebinding.
				finish();
				return true;
			}
		});

	}



	/**
	 * Created lazily by getTimeFormatter and set back to null by onConfigurationChanged, so the
	 * next refreshText builds a formatter in the new date style.
	 */
	private RelativeTimeFormatter textCache;

	private void registerChannelHandlers() {
		// requireNonNull throws during onCreate if either channel is null, instead of failing
		// later.
		new ResultRefresher(this,Objects.requireNonNull(Channels.onReceipt),this);
		new ResultRefresher(this,Objects.requireNonNull(Channels.onPayment),this);
	}

	private RelativeTimeFormatter getTimeFormatter() {
		if (textCache==null) {
			textCache = new RelativeTimeFormatter(senderText,25) {
				{if (!useDateLang) { separator="\n"; suffix=""; }}
				// One formatter drives all five rows: each update reformats the text of every row.
				@Override protected void onUpdate() {
					for (int i = 0; i < statusRows.length; i++)
						statusRows[i].refreshText();
				}
			};
		}
		return textCache;
	}

	private boolean isContextUsable() {
		if (mailContext==null) return false;
		if (mailContext.mail==null||mailContext.session==null)
			return false;
		if (!mailContext.session.isOpen()) return false;
		return true;
	}




	/**
	 * Each call rebuilds the identity binding, so sender, recipient and row background always
	 * follow the current mail.
	 */
	private void bindMailState() {
		if (!isContextUsable()) return;

		// load mail
		currentBinding = mailBinder.createIdentity(mailContext.session, mailContext.mail);

		// connect handlers
		currentBinding.bindSender(senderIcon, senderUpdater);
		currentBinding.bindRecipient(receiverIcon,receiverUpdater);
		currentBinding.setRowBackground(infoPanel);

		// setup toggles
		ReportChannel m = mailContext.mail;
		boolean bcc=m.hasFlagSet(2);
		// readOnly is set before the setChecked calls because setChecked can fire the change
		// listeners, and applyFlag must already see the new value.
		readOnly=m.hasReports();
		boolean mutable=m.isRemoteEmpty();
		bccToggle.setChecked(bcc);
		bccToggle.setEnabled(mutable);
		// The feedback and forward toggles show the inverse of flags 8 and 4, which matches the
		// inverted writes in their listeners.
		feedbackToggle.setChecked(!m.hasFlagSet(8));
		feedbackToggle.setEnabled(mutable);
		forwardToggle.setChecked(!m.hasFlagSet(4));
		forwardToggle.setEnabled(mutable);

		// icons and status text
		statusInfo =mailContext.mail.getBestData();
		for (int i=0;i<statusRows.length;i++)
			statusRows[i].bind();
	}

	@Override public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		boolean b=getResources().getBoolean(R.bool.vz_datumLang);
		// The formatter is dropped only when the resource value actually flips.
		if (b!=useDateLang) {
			useDateLang=b;
			textCache=null;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mailContext=(MailContext)getCallArgument(MailContext.class);
		// Returning before setContentView means no view is looked up for an unusable context.
		if (!isContextUsable()) {
			finish();
			return;
		}

		setContentView(R.layout.activity_versand);
		// Must be set before the first getTimeFormatter call, which reads it once.
		useDateLang=getResources().getBoolean(R.bool.vz_datumLang);
		mailBinder=new MailLabels(this);
		senderIcon =(IdentityIcons)findViewById(R.id.vdd_iconSender);
		receiverIcon =(IdentityIcons)findViewById(R.id.vdd_iconReceiver);
		senderText =(TextView)findViewById(R.id.vdd_textSender);
		receiverText =(TextView)findViewById(R.id.vdd_textReceiver);
		infoPanel=findViewById(R.id.vdd_infos);
		senderUpdater=new MailLabels.TextSink() {
			@Override protected void writeText(CharSequence txt) {
				senderText.setText(txt);
			}
		};
		receiverUpdater=new MailLabels.TextSink() {
			@Override protected void writeText(CharSequence txt) {
				receiverText.setText(txt);
			}
		};

		// Bcc, feedback and forwarding toggles
		bccToggle=(CompoundButton)findViewById(R.id.vdd_bcc);
		bccToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ActivityVersand.this.applyFlag(2,isChecked);
			}
		});

		feedbackToggle=(CompoundButton)findViewById(R.id.vdd_feedback);
		feedbackToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Inverted to match bindMailState: checked clears flag 8.
				ActivityVersand.this.applyFlag(8,!isChecked);
			}
		});

		forwardToggle=(CompoundButton)findViewById(R.id.vdd_canForward);
		forwardToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked clears flag 4, mirroring bindMailState.
				ActivityVersand.this.applyFlag(4,!isChecked);
			}
		});

		// prepare rows
		statusRows=new StatusRow[5];
		statusRows[0]=new SentRow(this,R.id.vdd_sent,R.id.vdd_sentLabel,R.id.vdd_sentContent);
		statusRows[1]=new ServerRow(this,R.id.vdd_onServer,R.id.vdd_onServerLabel,R.id.vdd_onServerContent);
		statusRows[2]=new DeliveredRow(this,R.id.vdd_delivered,R.id.vdd_deliveredLabel,R.id.vdd_deliveredContent);
		statusRows[3]=new ReceivedRow(this,R.id.vdd_received,R.id.vdd_receivedLabel,R.id.vdd_receivedContent);
		statusRows[4]=new ReadRow(this,R.id.vdd_read,R.id.vdd_readLabel,R.id.vdd_readContent);


		// refresh on send/receive events
		registerChannelHandlers();

		// menu items
		setupMenu();
	}

	@Override protected void onResume() {
		super.onResume();
		// Skips binding when onCreate has already called finish.
		if (isFinishing()) return;
		bindMailState();
	}


	private void applyFlag(int mask, boolean value) {
		if (readOnly) return;
		if (mailContext==null) return;
		// touch runs only when updateMessageFlags returns true.
		if (!mailContext.session.updateMessageFlags(mailContext.mail,mask,value)) return;
		mailContext.session.touch();
	}

	private boolean sendMessage(final Credential mail) {
		if (!isContextUsable()) return false;
		if (mail==null) return false;

		// doWork counts a true result from addReceiver, and onAutoDismiss rebinds only if that
		// count is above zero.
		final ReportTask task=new ReportTask(menuHelper, R.string.mc_task_Send) {
			int count;

			@Override protected void onAutoDismiss() {
				if (count>0) bindMailState();
			}
			@Override protected void doWork() {
				if (MailControl.addReceiver(mailContext.session,mail,true))
					count++;
			}
		};
		task.start();
		return true;
	}




	/**
	 * Looks up its row, label and value views by id when constructed, so it must be built after
	 * setContentView.
	 */
	class StatusRow {
		TableRow row;
		TextView labelView;
		TextView valueView;

		public StatusRow(int row,int label,int value) {
			this.row=(TableRow)findViewById(row);
			labelView=(TextView)findViewById(label);
			valueView=(TextView)findViewById(value);
		}

		private Timestamp status;

		/**
		 * A null or zero timestamp hides the row and skips onBind and refreshText; otherwise the
		 * row is shown, relabelled and formatted.
		 */
		public StatusRow bind() {
			// set visibility and text
			status = statusInfo==null?null:getStatus();
			boolean v = !Timestamp.isNullOrZero(status);
			row.setVisibility(v?View.VISIBLE:View.GONE);
			if (!v) return this;
			onBind();
			refreshText();
			return this;
		}

		protected void onBind() {
		}

		public void refreshText() {
			// Called both from bind and from the formatter's onUpdate, so it formats only a row
			// that bind has filled.
			if (status==null) return;
			valueView.setText(getTimeFormatter().format(status.getMillis()));
		}

		// every row supplies its own timestamp
		protected Timestamp getStatus() {
			throw null;
		}

	}






}
