/*
 * Unlocks the master vault from a typed password or from an NFC tag, and can optionally store the
 * password for a file path passed in as a call argument. onCreate wires the password fragment, the
 * time selector, the buttons, the expandable options panel and the save-local checkbox, and every
 * submit path ends in unlock(). unlock() checks the password through MasterSync.unlockMaster and
 * then hands over to tryAutoUnlock. That method either leaves the activity open for an NFC write
 * or calls onUnlocked, which stores the password, may open the replica screen, and finishes. NFC
 * tags reach the activity through onNewIntent.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.nfc.NfcTag;

import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivityMasterRepliken;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

public class ActivityB38Master extends ActivityB38Base {

	/**
	 * Wraps the file path given as the call argument. When a holder is present, onUnlocked stores
	 * the master password for that path.
	 */
	static class PathHolder {
		public final String path;

		public PathHolder(String path) {
			this.path = path;
		}
	}

	private PasswordInputHelper unlockController;
	private TimeSpanSelector timeSelector;
	private TextView         fileNameView;
	private TextView         moreButton;
	private View             morePanel;
	private CompoundButton saveLocalCheck;
	private TextView           saveLocalWarning;
	/**
	 * When null, onUnlocked skips storing the password and the replica screen and only finishes.
	 */
	private PathHolder target;

	/**
	 * A null from validateInput means the input was rejected, so nothing is tried. A null AutoLock
	 * means the password was wrong, which is recorded with onWrongAttempt(false). Only after a
	 * successful unlock is the chosen time persisted and bound to the returned lock.
	 */
	private void unlock() {
		String parole = unlockController.validateInput();
		if (parole == null)
			return;

		ParoleActivity.MasterSync vault = new MasterSync();
		int millis = timeSelector.getValueMillis();
		AutoLock lock = vault.unlockMaster(parole, millis, saveLocalCheck.isChecked());
		if (lock == null) {
			unlockController.onWrongAttempt(false);
			return;
		}
		// verification correct: remember the selected time

		timeSelector.saveValue();

		unlockController.resetAndHint();
		timeSelector.bindActualValue(lock);

		tryAutoUnlock(parole);
	}
	
	private void bindMenu() {
		new MenuBinder().bind();
	}

	/**
	 * If storePassword succeeds, raiseFileVersion is called. When the master has replicas,
	 * ActivityMasterRepliken is started with them. The activity finishes in every case, including
	 * when target is null.
	 */
	final void onUnlocked() {
		if (target != null) {
			MasterSync masterSync = new MasterSync();
			if (masterSync.storePassword(currentMaster, target.path))
				raiseFileVersion((byte) 2);

			Replication.Target[] repliken = masterSync.getReplicas();
			if (repliken != null && repliken.length > 0) {
				startCall(ActivityMasterRepliken.class, repliken);
			}
		}
		finish();
	}

	@Override
	protected boolean isPasswordAcceptable() {
		// The password is acceptable only while the typed text passes the SyncVault length
		// check.
		return SyncVault.isLongEnough(unlockController.getInputText());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// A null result here is later treated by onUnlocked as having no path to store.
		target = this.getCallArgument(PathHolder.class);

		setContentView(R.layout.activity_b38_create);
		menuHelper.setMenuResId(R.menu.b38unlock_master);
		GeheimEingabe fragment =
			(GeheimEingabe)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_parole);
	
		unlockController = new PasswordInputHelper(fragment);
		// The keyboard submit and the confirm button both call unlock(). Text changes only refresh
		// the confirm state.
		fragment.setSubmitListener(new GeheimEingabe.SubmitListener() {
			@Override
			public void onSubmit() {
				unlock();
			}
		});
		fragment.setTextListener(new GeheimEingabe.TextListener() {
			@Override
			public void onTextChange(String val) {
				updateConfirmState();
			}
		});
		fragment.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
			@Override
			public boolean isMet() {
				return true;
			}
		});
		timeSelector = new TimeSpanSelector((ValueSelector) findViewById(R.id.b38d_zeit));
		fileNameView = (TextView) findViewById(R.id.b38d_file);

		fragment.focusPasswordIfNoneFocused();
		unlockController.getFailureHint();
		
		// The icon unlocks only when isPasswordAcceptable passes. Otherwise it opens navigation,
		// so short input never reaches unlock() from here.
		dialogIndicator.setIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPasswordAcceptable())
					unlock();
				else 
					dialogIndicator.openNavi();
			}});
		confirmButton = (Button) findViewById(R.id.b38d_btnUnlock);
		if (confirmButton != null) {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unlock();
				}
			});
		}
		// The options panel starts hidden. The more button toggles its visibility and swaps its
		// label between the more and less strings.
		morePanel = findViewById(R.id.b38d_morePanel);
		if (morePanel != null)
				morePanel.setVisibility(View.GONE);
		moreButton = (TextView) findViewById(R.id.b38d_more);
		if (moreButton != null){
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (morePanel == null) return;
					boolean opened = morePanel.getVisibility() == (View.VISIBLE);
					morePanel.setVisibility(opened ? View.GONE : View.VISIBLE);
					moreButton.setText(opened ? R.string.b38_more : R.string.b38_less);
				}
			});
		}
		// hideView ignores id 0 and views missing from the layout, so these lines do nothing when
		// the layout lacks them.
		hideView(R.id.b38_lockOnScreenOff);
		hideView(R.id.b38d_addToMaster);
		saveLocalCheck = (CompoundButton)findViewById(R.id.b38_saveLocal);
		saveLocalWarning = (TextView)findViewById(R.id.b38_saveLocalWarning);
		// The warning gets master-specific text but stays hidden until the checkbox is checked.
		if (saveLocalWarning != null) {
			saveLocalWarning.setText(R.string.b38_saveLocalWarningMaster);
		}
		if (saveLocalWarning != null)
			saveLocalWarning.setVisibility(View.GONE);
		if (saveLocalCheck != null) {
			saveLocalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (saveLocalWarning != null)
						saveLocalWarning.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					// Unchecking removes any stored password for currentMaster by storing null.
					if (!isChecked)
						PasswordStore.storePassword(currentMaster, null);
				}
			});
		}
		bindMenu();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The flag is set before the tag check, so it changes even for intents that carry no tag.
		fingerprintFlag = true;
		NfcTag tag = NfcTag.fromIntent(intent);
		if (tag == null)
			return;
		
		// A pending SaveToNfcHelper, created by tryAutoUnlock, means this tag is used for writing
		// through the helper's dialog. Otherwise the tag is read to unlock, and the keyboard is
		// hidden only when that succeeds.
		if (nfcSaver != null) {
			nfcSaver.showNfcDialog(tag);
		} else {
			if (!tryUnlockWithIntent(tag))
				return;
			hideSIP(null);
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no current master there is nothing to unlock, so the activity closes before
		// touching any views.
		if (currentMaster == null) {
			finish();
			return;
		}

		String fileName = AppConfig.getDisplayName(ParoleSettings.instance.masterFile.getValue());
		// Falls back to the label "Data" when the configured master file has no display name.
		if (fileName == null)
			fileName = "Data";

		fileNameView.setText(fileName);
		setTitle(R.string.b38_unlockMaster);

		unlockController.getFailureHint();
		unlockController.submitDelay();
	}

	/**
	 * @return true zum Schließen des Dialogs
	 */
	private boolean tryUnlockWithIntent(NfcTag oldIntent) {
		if (oldIntent == null)
			return false;

		// The records come from the tag's cached message. onMaster decrypts the password for the
		// vault it is given and unlocks with the current time and save-local settings. If
		// runWithMaster fails, false is returned and the activity stays open.
		final PasswordRecordList records = new PasswordRecordList();
		records.fromMessage(oldIntent.getCachedMessage());

		MasterSync master = new MasterSync() {
			@Override
			protected boolean onMaster(SyncVault vault) {
				String password = records.decryptFor(vault);
				int millis = timeSelector.getValueMillis();
				boolean writable = saveLocalCheck.isChecked();
				return unlockMaster(password, millis, writable) != null;
			}
		};
		if (!master.runWithMaster())
			return false;

		onUnlocked();
		return true;
	}

	private void hideView(int id) {
		if (id == 0)
			return;
		View ctrl = findViewById(id);
		if (ctrl != null)
			ctrl.setVisibility(View.GONE);
	}

	/**
	 * When the save-to-NFC switch is on, the helper is kept so the next tag goes to its dialog in
	 * onNewIntent. If saveToNfc reports true, the activity stays open. Otherwise the helper is
	 * dropped and onUnlocked finishes.
	 */
	private void tryAutoUnlock(String tmpPassword) {
		if (saveNfcSwitch.isChecked()) {
			nfcSaver = new SaveToNfcHelper(tmpPassword);
			if (nfcSaver.saveToNfc())
				return;
			nfcSaver = null;
		}

		onUnlocked();
	}
}
