/*
 * Shows one MailConversation in a MailControl fragment. The conversation is the vault's current
 * item, optionally replaced by the call argument in onCreate. The menu offers adding receivers,
 * sending all unsent messages and undoing flagged ones, and the fragment's progress callback
 * redraws the menu. On resume the activity finishes unless the mail is valid and belongs to the
 * open vault; otherwise it binds the mail and reloads on call results.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import util.func.AttachCallback;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class ActivityMail extends ParoleActivity {
	MailControl mailControl;
	MailConversation mailItem;

	/**
	 * Add opens ActivityReceivers with this mail; send and undo are hidden unless
	 * settings.syncOnExit is set and the mail has unsent or flagged messages.
	 */
	private void setupMenu() {
		super.showMenuItem(R.menu.activity_mail);
		MenuBinder binder = new MenuBinder();
		binder.bindFile();
		binder.bindHelp();
		menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
			@Override public boolean onItemSelected(MenuItem item) {
				Class<ActivityReceivers> dest = ActivityReceivers.class;
				startCall(dest, mailItem);
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_sendMail, new MenuItemController() {
			{ hideWhenDisabled = true; }

			@Override public boolean isItemEnabled(MenuItem item) {
				return settings.syncOnExit && mailItem != null && mailItem.hasUnsentMessage();
			}

			@Override public boolean onItemSelected(MenuItem item) {
				mailControl.sendAll();
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_sendMailUndo, new MenuItemController() {
			{ hideWhenDisabled = true; }

			@Override public boolean isItemEnabled(MenuItem item) {
				return settings.syncOnExit && mailItem != null && mailItem.hasFlaggedMessage();
			}

			@Override public boolean onItemSelected(MenuItem item) {
				// Rechecks the enabled condition at selection; when resolvePending returns false,
				// no toast is shown and the list is not reloaded.
				if (!isItemEnabled(item)) return false;
				if (!mailItem.resolvePending()) return true;
				Toast.makeText(ActivityMail.this, R.string.am_unsend, Toast.LENGTH_SHORT).show();
				mailControl.reloadList();
				return true;
			}
		});
	}

	private void registerChannelHandlers() {
		// Uses the fragment's view as source, so it needs mailControl, which onCreate assigns
		// first.
		new OpenClassicAction(this, Objects.requireNonNull(Channels.onStartTask), mailControl.getView());
		new BindMailAction(this, Objects.requireNonNull(Channels.onPayment), mailControl.getView());
		new ReceiptMail(this, Objects.requireNonNull(Channels.onReceipt), mailControl.getView());
	}

	private boolean isMailInOpenVault() {
		if (mailItem == null) return false;
		if (!mailItem.isValid()) return false;
		// True only for a valid mail whose vault is the same instance as currentMaster.
		return mailItem.getVault() == currentMaster;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
		mailControl = (MailControl)getFragmentManager().findFragmentById(R.id.am_versand);
		mailControl.setEditMode(false);
		// Redraws the menu on progress so the send and undo items follow the mail's current state.
		mailControl.progressTask = new AttachCallback() {
			@Override public void run() {
				refreshMenu();
			}
		};
		// Menu and handlers are set up before the vault check; with no vault mailItem stays null
		// and onResume finishes.
		setupMenu();
		registerChannelHandlers();
		SyncVault master = currentMaster;
		if (master == null) return;
		// The mail handed on (startCall) becomes the vault's current, the one shown.
		Knoten handed = getCallArgument(Knoten.class);
		if (handed != null) master.setCurrent(handed);
		Knoten curr = master.getCurrent();
		// A current item that is not a MailConversation leaves mailItem null, which makes onResume
		// finish.
		if (curr instanceof MailConversation)
			mailItem = (MailConversation)curr;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		mailItem = null;
		if (mailControl != null)
			mailControl.setContainer((Knoten)null);
	}

	@Override protected void onResume() {
		super.onResume();
		if (isFinishing()) return;
		if (!isMailInOpenVault()) {
			finish();
			return;
		}
		mailControl.setContainer(mailItem);
		// Passes any pending call result on, which reloads the list once the mail is bound.
		onCallResult(getCallResult());
	}

	@Override protected void onContentShown(boolean showsWindow) {
		super.onContentShown(showsWindow);
		mailControl.setContainer(mailItem);
	}

	@Override protected void onCallResult(ParoleActivity.CallResult result) {
		super.onCallResult(result);
		mailControl.reloadList();
	}
}
