/*
 * Shows a crash passed in the launching intent under "recover": its message, its stack trace, and
 * buttons to report it or save the trace to the log directory. When the error is a
 * HydratorException, onResume tries once to reopen the last used file with BlockFileStore. If a
 * vault item can be read, AskParoleDialog asks for a password or just a confirmation, and
 * moveRecoveredFile then runs a FileImporter whose success swaps the rebuilt file in for the
 * damaged one and restarts ActivityMain. Each failure step ends in showMessage, which puts the
 * reason and the file name into the hint view and a toast.
 */
package com.JalnoVo.Parole.Android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.BaseStream;
import app.hydrate.BlockFileStore;
import app.hydrate.HydratorException;
import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.FragmentDialog;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.File.FileImporter;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.Unlock.PasswordInputHelper;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityErrorRecovery extends ParoleActivity {

	private TextView hintView, messageView, stackView;
	private Button reportButton;
	private Button saveButton;
	/**
	 * Read in onCreate. It is null when the intent carries no Throwable, and then no recovery is
	 * tried.
	 */
	private Throwable recoverError;
	/**
	 * Set by the first onResume that starts recoverLastFile, so coming back to this screen, for
	 * example after the password dialog, does not open the file again.
	 */
	private boolean recoveryChecked;


	private void setupMenu() {
		// create menu
		menuHelper.setMenuResId(R.menu.activity_error_recovery);
		MenuBinder binder = new MenuBinder();
		binder.bindNavigation();
		binder.bindActions();
		binder.bindSearch();
	}


	/**
	 * A payload that is not a Throwable yields null. So does any exception thrown while reading
	 * the extra, which is swallowed.
	 */
	private Throwable readRecoverError() {
		Intent intent = getIntent();
		if (intent == null) { return null; }
		try {
			Serializable payload = intent.getSerializableExtra("recover");
			if (payload instanceof Throwable) {
				return (Throwable)payload;
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Built for one vault item. When its SyncVault has an active syncer, the user must unlock it
	 * with a password. Otherwise the password field is hidden and OK goes straight to
	 * openRecoveredDatabase.
	 */
	private class AskParoleDialog extends FragmentDialog {

		private Button okButton;
		private PasswordInputHelper inputHandler;
		private VaultItem database;
		private SyncVault paroleStore;


		public AskParoleDialog(VaultItem entity) {
			super(ActivityErrorRecovery.this);
			setContentView(R.layout.dialog_ask_parole);
			database = entity;
			// Derived before any listener is set up, because every listener below consults
			// paroleStore.
			paroleStore = ParoleMessage.entityFromStream(database);

			okButton = (Button)findViewById(R.id.dap_btnOk);
			findViewById(R.id.dap_btnCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					dismiss();
				}
			});

			GeheimEingabe input = (GeheimEingabe)getFragmentManager().findFragmentById(R.id.dap_parole);
			inputHandler = new PasswordInputHelper(input) {
				@Override
				protected SyncVault currentOwner() {
					return paroleStore;
				}
			};
			inputHandler.getFailureHint();
			// Without an active syncer, OK stays enabled. With one, OK starts disabled and the
			// text listener enables it only while isParoleValid accepts the current input.
			if (!paroleStore.hasActiveSyncer()) {
				// show no password input
				input.getView().setVisibility(View.GONE);
			} else {
				okButton.setEnabled(false);
				input.setSubmitListener(new GeheimEingabe.SubmitListener() {
					@Override
					public void onSubmit() {
						submitParole();
					}
				});
				input.setTextListener(new GeheimEingabe.TextListener() {
					@Override
					public void onTextChange(String buffer) {
						okButton.setEnabled(isParoleValid());
					}
				});
				input.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
					@Override
					public boolean isMet() {
						return true;
					}
				});
			}
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					// The same OK button serves both cases, so the syncer check is repeated at
					// click time.
					if (paroleStore.hasActiveSyncer()) {
						submitParole();
					} else {
						openRecoveredDatabase();
					}
				}
			});
		}


		/**
		 * Only the length is checked here, through SyncVault.isLongEnough. The password itself is
		 * tested in submitParole.
		 */
		private boolean isParoleValid() {
			return SyncVault.isLongEnough(inputHandler.getInputText());
		}


		private void submitParole() {
			// validateInput returns null for input it rejects. That ends the attempt without
			// recording a wrong try.
			String trimmed = inputHandler.validateInput();
			if (trimmed == null) {
				return;
			}
			AutoLock lock = null;
			// If this store is not the preselected master file, the text is first tried as the
			// master password with a 60 000 ms timeout, and the master then unlocks this store. If
			// that yields no lock, the text is tried directly on the store. A wrong attempt is
			// recorded only when both fail, and askedMaster tells whether the master was also
			// tried.
			boolean matchedStored = matchesStoredParole();
			boolean askedMaster = false;
			if (!matchedStored) {
				MasterSync master = new MasterSync();
				if (master.unlockMaster(trimmed, 60 * 1000, false) != null) {
					askedMaster = true;
					lock = master.unlockFromMaster(paroleStore);
				}
			}
			if (lock == null) {
				lock = paroleStore.unlockWithPassword(trimmed, 60 * 1000);
				if (lock == null) {
					inputHandler.onWrongAttempt(askedMaster);
					return;
				}
			}
			openRecoveredDatabase();
		}


		/**
		 * True only when the store's path equals the masterFile setting. A null store never counts
		 * as the master.
		 */
		private boolean matchesStoredParole() {
			BaseStream bs = paroleStore;
			if (bs == null) { return false; }
			String paroleKey = ParoleSettings.instance.masterFile.getValue();
			return StringUtils.equal(ObjectDomain.getPath(bs), paroleKey);
		}


		private void openRecoveredDatabase() {
			dismiss();
			moveRecoveredFile(database);
		}

	}


	/**
	 * Writes the text currently in stackView rather than a fresh trace. The pattern gives six
	 * space-separated two-digit fields, so two saves within the same second get the same name, and
	 * FileWriter overwrites the first file.
	 */
	private void saveStackTrace() {
		// save stack trace to a file
		if (! appState.isReady()) { return; }
		File logDir = AppConfig.getLogDir();
		if (logDir == null) { return; }
		String generated = new SimpleDateFormat("yy MM dd HH mm ss", Locale.getDefault()).format(new Date());
		generated = "Log " + generated + ".txt";
		File file = new File(logDir, generated);
		try (FileWriter fw = new FileWriter(file)) {
			String stack = stackView.getText().toString();
			fw.write(stack);
			fw.close();
			Toast.makeText(this, "saved", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e("err", "?", e);
			Toast.makeText(this, "not saved", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Finishes this screen and starts a fresh ActivityMain, which opens whatever file the settings
	 * now name.
	 */
	private void restartMain() {
		finish();
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		startActivity(intent);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with request code 1216 that carries a path is used here. That
		// path becomes the current file and the app restarts on it. Every other result falls
		// through to the superclass.
		if (requestCode == 1216) {
			if (resultCode == RESULT_OK) {
				ActivityResultData resData = new ActivityResultData();
				resData.readFrom(data);
				String path = resData.path.get();
				if (path != null) {
					ParoleSettings.instance.file.setValue(path);
					restartMain();
					return;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected boolean isDialogAllowed() {
		return false;
	}


	@Override
	protected boolean usesB38Lock() {
		return false;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_dialog);
		setupMenu();

		messageView = (TextView)findViewById(R.id.ed_msg);
		hintView = (TextView)findViewById(R.id.ed_msg2);
		stackView = (TextView)findViewById(R.id.ed_stack);
		reportButton = (Button)findViewById(R.id.ed_report);
		saveButton = (Button)findViewById(R.id.ed_save);

		recoverError = readRecoverError();
		// With no error there is nothing to report, so only the generic text stays, and the trace
		// and report button are hidden.
		if (recoverError == null) {
			// no error passed
			messageView.setText("Error");
			stackView.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
			return;
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveStackTrace();
			}
		});
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportCrash(recoverError);
			}
		});
		messageView.setText(recoverError.getLocalizedMessage());

		// The stack trace and the save button are shown only while the app state is ready, and
		// saveStackTrace checks the same condition before writing.
		if (appState.isReady()) {
			showStackTrace(recoverError);
		} else {
			stackView.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Only a HydratorException triggers recovery, and only once per activity instance.
		if (!recoveryChecked && recoverError instanceof HydratorException) {
			recoveryChecked = true;
			recoverLastFile();
		}
	}


	/**
	 * Prints the trace into memory and shows it, then writes a copy to a uniquely named dmp*.txt
	 * temp file in the log directory. A failed write is only logged, so the screen still shows the
	 * trace.
	 */
	private void showStackTrace(Throwable error) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bao);
		error.printStackTrace(ps);
		String stack = bao.toString();
		stackView.setText(stack);

		// dump to disk if possible
		File dumpDir = AppConfig.getLogDir();
		if (dumpDir == null) { return; }
		try {
			File dump = File.createTempFile("dmp", ".txt", dumpDir);
			try (FileWriter fw = new FileWriter(dump)) {
				fw.write(stack);
				fw.close();
			}
		} catch (IOException e) {
			Log.e("parole", "dumo", e);
		}

	}


	/**
	 * Returns true only when a vault item was read and the password dialog was shown; every other
	 * path returns false through showMessage. An empty setting returns false silently. A missing
	 * file reports aer_noFile without the token notice. Any failure while opening or reading the
	 * store reports an inconsistency with the token notice.
	 */
	private boolean recoverLastFile() {
		// try to recover the last used file
		String fileName = ParoleSettings.instance.file.getValue();
		if (StringUtils.isEmpty(fileName)) { return false; }
		File file = new File(fileName);
		if (!file.exists()) {
			return showMessage(R.string.aer_noFile, false);
		}
		StoreBase bs = null;
		try {
			bs = BlockFileStore.openFile(fileName);
		} catch (Throwable xx) {
			return showMessageWithToken(R.string.aer_txtInkonsistantNoRecover);
		}
		if (bs == null) {
			return showMessageWithToken(R.string.aer_txtInkonsistantNoRecover);
		}
		VaultItem database = null;
		try {
			ParoleMessage message = new ParoleMessage(bs);
			database = ParoleMessage.entityFromMessage(message).getVaultItem();
			if (database == null) {
				return showMessageWithToken(R.string.aer_txtInkonsistantNoServer);
			}
			askParole(database, fileName);
			return true;
		} catch (Throwable th) {
			// On a read failure, the store opened above is closed before the failure is reported.
			try { bs.close(true); } catch (IOException e) { }
			return showMessageWithToken(R.string.aer_txtInkonsistantNoRecover);
		}
	}


	private boolean showMessageWithToken(int resIdMsg) {
		boolean includeToken = true;
		return showMessage(resIdMsg, includeToken);
	}


	/**
	 * The text is the resource string, a space, then the current file setting, for example
	 * "<message> /sdcard/a.db". A true token also reveals the ed_msgRecoverToken view.
	 */
	private boolean showMessage(int resIdMessage, boolean token) {
		String text = getResources().getString(resIdMessage) + " ";
		String fileName = ParoleSettings.instance.file.getValue();
		text = text + fileName;
		if (token) {
			// show hint and ask for heed
			findViewById(R.id.ed_msgRecoverToken).setVisibility(View.VISIBLE);
		}
		return showError(text);
	}


	private void askParole(final VaultItem entity, String fileName) {
		new DialogTask<AskParoleDialog>(this) {
			@Override
			public AskParoleDialog createDialog() {
				return new AskParoleDialog(entity);
			}

			@Override
			public void onCreated(AskParoleDialog dialog) {
			}
		}.show();
	}


	/**
	 * On success, fileName is the damaged original and localName is the rebuilt copy written by
	 * the importer.
	 */
	private void moveRecoveredFile(final VaultItem database) {
		FileImporter importer = new FileImporter(this, database) {
			@Override
			protected void onSuccess(String fileName, String localName) {
				// the damaged copy that is open is dropped unsaved; the next open reads the rebuilt file
				ParoleActivity.settings.invalidate();
				// move original to temp
				String deleteName = fileName;
				try {
					File temp = createTempFile(fileName);
					// rename fileName to temp name
					if (temp != null && new File(fileName).renameTo(temp)) {
						deleteName = temp.getAbsolutePath();
						// rename recovered file to given fileName
						try {
							if (new File(localName).renameTo(new File(fileName))) {
								localName = fileName;
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
				// delete temp, or the original if it could not be moved
				try {
					boolean ok = new File(deleteName).delete();
					if (!ok) { showDeleteError(deleteName); }
					// Differing names mean the rebuilt copy kept its own path. The current-file
					// setting and the registry then move from the original path to that copy, and
					// the registry is saved at once.
					if (!StringUtils.equal(fileName, localName)) {
						// register the recovered file instead of the original
						ParoleSettings.instance.file.setValue(localName);
						FileRegistry registry = FileRegistry.getInstance(ActivityErrorRecovery.this);
						registry.removeFile(new File(fileName));
						registry.addPath(true, localName);
						registry.saveToPrefsNow();
					}
				} catch (Exception e) {
				}
				// Reached even when a step above threw, because every exception there is caught.
				restartMain();
			}
		};
		// A list the server cannot rebuild (not sealed and tagged) starts no task: the user is told.
		if (!importer.startImport()) {
			showMessageWithToken(R.string.aer_txtInkonsistantNoServer);
		}
	}


	/**
	 * Always returns false, so failure paths can end with return showError(...).
	 */
	private boolean showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		hintView.setText(message);
		hintView.setVisibility(View.VISIBLE);
		return false;
	}

}
