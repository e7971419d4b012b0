package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import util.core.StreamUtils;
import util.core.StringUtils;
import app.hydrate.BlockFileStore;
import app.hydrate.StoreBase;
import app.hydrate.ObjectDomain;
import app.base.hydrate.UpgradableSource;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.Unlock.PasswordInputHelper;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** migrate to 2 */
public class ActivityMigrateTo2 extends ParoleActivity {
	/** keep a backup copy */
	private CompoundButton keepCopyBox;

	/** starts the migration */
	private Button migrateButton;

	/** `current` [file] for display */
	private TextView filenameView;

	/** master password input */
	private PasswordInputHelper passwordField;

	@Override
	public void onBackPressed() {
		if (needsMigration()) {
			// close it
			new DeferredAction() {
				@Override
				protected void execute(Navigator n) {
					n.getActivity().finish();
				}
			};
		}
		super.onBackPressed();
	}

	/** set up the options menu */
	private void setupMenu() {
		super.showMenuItem(R.menu.activity_migrate_to2);
		MenuBinder binder = new MenuBinder();
		binder.bindFile();
		binder.bindHelp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_migrate_to_2);

		setupMenu();

		keepCopyBox = findViewById(R.id.m22_keepCopy);
		migrateButton = findViewById(R.id.m22_btnMigrate);
		migrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMigration();
			}
		});
		filenameView = findViewById(R.id.m22_filename);

		// password
		GeheimEingabe pw = (GeheimEingabe) getFragmentManager().findFragmentById(R.id.m22_parole);
		passwordField = new PasswordInputHelper(pw);
		// update state
		pw.setTextListener(new GeheimEingabe.TextListener() {
			@Override
			public void onTextChange(String s) {
				updateMigrateButton();
			}
		});

		pw.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
			@Override
			public boolean isMet() {
				return true;
			}
		});

		// only for first
		findViewById(R.id.m22_msgFirst).setVisibility(
				(ActivitySetupFirst.isSetupCompleted())
						? View.GONE : View.VISIBLE
		);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}

		filenameView.setText(settings.currentFile);

		// Nothing left to migrate, so the screen closes; the calls below still run on the
		// finishing activity.
		if (!needsMigration()) {
			finish();
		}

		passwordField.getFailureHint();
		passwordField.submitDelay();

		updateMigrateButton();
	}

	/** true if the open master still needs the migration */
	private boolean needsMigration() {
		// A read-only settings state always counts as still needing migration, whatever the loaded
		// master reports.
		if (settings.readOnly) {
			return true;
		}
		if (currentMaster == null) {
			// not loaded
			return false;
		}
		// Migration is pending while the level is below 2 or the domain still has unflushed
		// changes.
		return (currentMaster.getLevel() < 2
				|| currentMaster.getDomain().needsFlush());
	}

	/** start the migration with the entered password */
	private void startMigration() {
		// A blank password is passed on as null; a non-blank one must pass validation or nothing
		// starts.
		boolean empty = StringUtils.isBlank(passwordField.getInputText());
		String pw = empty ? null : passwordField.validateInput();
		if (pw == null && !empty) {
			// pw must be valid
			return;
		}
		new MigrationTask(pw)
				.start();
	}

	/** true if the domain waits for a late migration */
	private boolean waitsForLateMigration() {
		return (currentMaster != null
				&& currentMaster.getDomain().needsFlush()
				&& currentMaster.getDomain().getMigrationState() == ObjectDomain.MigrationState.MigrateLate);
	}

	/**
	 update button and password input for the migration to 2
	 @see com.JalnoVo.Parole.Android.File.ActivityMigrateTo2.MigrationTask#canMigrate(SyncVault)
	 */
	private void updateMigrateButton() {
		boolean upgr = waitsForLateMigration();
		if (upgr) {
			// only activate if valid input
			String txt = passwordField.getInputText();
			// A blank password is accepted here because canMigrate then relies on the key or a
			// late-migration check; only a non-blank entry must meet the length rule.
			boolean longEnough = (StringUtils.isBlank(txt) || SyncVault.isLongEnough(txt));
			migrateButton.setEnabled(longEnough);
		}
		else {
			migrateButton.setEnabled(true);
		}

		// The password input is shown only while a late migration is pending on the open domain.
		passwordField.input.getView().setVisibility((upgr) ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1216 with RESULT_OK means the started activity finished the job, so this
		// screen closes without passing the result on.
		if (requestCode == 1216
				&& resultCode == RESULT_OK) {
			// success!
			finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 target path with extension;
	 a unique name unless the flag is set
	 */
	private String makeTargetPath(boolean keepName) {
		// Returns null when no current file is set; callers must stop on null.
		if (settings.currentFile == null) {
			return null;
		}
		// use base path
		File ftmp = new File(settings.currentFile);
		File base = ftmp.getParentFile();

		String shortName = AppConfig.getDisplayName(settings.currentFile);

		// true keeps the base name as is, false asks AppConfig for a name unique in the folder.
		String uniqueName = keepName
				? shortName : AppConfig.uniqueName(base.getAbsolutePath(), shortName);
		File to = new File(base, uniqueName + AppConfig.EXTENSION);
		return to.getAbsolutePath();
	}

	/**
	 Background task for the 2.0 upgrade.
	 */
	private class MigrationTask extends ReportTask {
		/** path for result file */
		private String targetPath;

		/** source path */
		private String sourcePath;

		/** upgraded instance */
		private SyncVault newDatabase;

		/** keep the original file */
		private boolean keepCopy;

		/** progress */
		private TaskManager.Span progress = new TaskManager.Span();

		/** результат */
		private boolean done;

		private boolean failed;

		/** password */
		private String password;

		/** top-level key */
		private Ledger key;

		public MigrationTask(String password) {
			super(ActivityMigrateTo2.this, R.string.msg_migrateTo2);
			// keep copy?
			keepCopy = keepCopyBox.isChecked();

			// source
			sourcePath = settings.currentFile;
			// if already loaded...
			if (currentMaster != null) {
				// at this point, may have been closed by a different thread
				try {
					// Prefer the path of the store actually open over the settings value; if
					// reading it throws, the settings are invalidated and the settings path stays.
					sourcePath = currentMaster.getDomain().getStore().getPath();
				}
				catch (Exception ex) {
					settings.invalidate();
				}
			}
			this.password = password;
		}

		/**
		 unlock an opened database
		 @return true if usable
		 */
		private boolean unlockDatabase(SyncVault m) {
			if (m == null) {
				return false;
			}
			// A vault that is not a plain device needs no unlock and is usable as is.
			if (!m.hasPassword()) {
				// not protected
				return true;
			}
			// try unlock cached
			if (key != null) {
				// First try the key taken from the open master by canMigrate, so the copy may open
				// without asking for the password again.
				m.getResult(key);
				// check
				if (m.hasValidEndpoint()) {
					return true;
				}
			}
			// Fall back to unlocking with the password; the timeout comes from the preference
			// seconds times 1000, e.g. 2.5 s gives 2500 ms.
			if (m.unlockWithPassword(password,
					(int)(ParoleSettings.instance.paroleTime.getValue() * 1000f)
			) == null) {
				return false;
			}
			return true;
		}

		/**
		 test if database may be upgraded
		 <ul>
		 <li>if password is blank and no late migration is pending
		 <li>if the key or the password unlocks it
		 </ul>
		 @return
		 */
		private boolean canMigrate(SyncVault m) {
			if (!m.hasPassword()) {
				return true;
			}

			// A blank password is enough unless a late migration is pending on the domain.
			if (StringUtils.isBlank(password)
					&& m.getDomain().getMigrationState() != ObjectDomain.MigrationState.MigrateLate) {
				return true;
			}

			// check existing key
			if (m.hasValidEndpoint()) {
				// Remember the device key so a copied file can later be unlocked in
				// unlockDatabase.
				key = m.getDevice();
				if (key != null) {
					return true;
				}
			}
			// unlock
			if (m.unlockWithPassword(password,
					(int)(ParoleSettings.instance.paroleTime.getValue() * 1000f)
			) == null) {
				// Marks a wrong password so onAutoDismiss reports a failed attempt instead of a
				// file error.
				failed = true;
				return false;
			}
			return true;
		}

		/**
		 copy file
		 @return true if ok
		 */
		private boolean copyFile() {
			InputStream from = null;
			OutputStream to = null;
			FileNotFoundException fex;
			IOException iex;
			boolean bCopyOK = true;
			try {
				// original
				from = new FileInputStream(sourcePath);
				// Copies from sourcePath, which may differ from the settings path when the open
				// store reported another path.
				to = new FileOutputStream(targetPath);
				progress.setLimit(R.string.m22_taskCopyFile);
				StreamUtils.copy(from, to, progress);
			}
			catch (FileNotFoundException fex2) {
				fex = fex2;
				TaskManager.postUnhandledError(fex);
				bCopyOK = false;
			}
			catch (IOException iex2) {
				iex = iex2;
				TaskManager.postUnhandledError(iex);
				bCopyOK = false;
			}
			finally {
				try {
					if (from != null)
						from.close();
				}
				catch (IOException iex2) {
				}
				try {
					if (to != null)
						to.close();
				}
				catch (IOException iex2) {
				}
			}
			return bCopyOK;
		}

		/**
		 migrate to 2.0
		 @throws IOException
		 */
		private void prepareMigration() throws IOException {
			// use current since early setup from file isn't valid anymore
			if (currentMaster != null) {
				ObjectDomain domain = currentMaster.getDomain();
				if (domain != null && (domain.getStore() instanceof BlockFileStore)) {
					if (!canMigrate(currentMaster)) {
						// dismiss
						return;
					}

					// Without a backup the open master is upgraded in place and source and target
					// are the same path.
					if (!keepCopy) {
						// migrate in place
						targetPath = sourcePath;
						newDatabase = currentMaster;
					}
					else if (currentMaster.isLegacyMode()) {
						targetPath = makeTargetPath(false);
						if (targetPath == null) {
							return;
						}
						// pending edits no longer valid
						settings.invalidate();
						if (!copyFile())
							return;
						StoreBase db = StoreBase.open(targetPath);
						SyncVault m = ParoleMessage.entityFromMessage(new ParoleMessage(db));
						if (!unlockDatabase(m)) {
							db.close(true);
							return;
						}
						newDatabase = m;
					}
					return;
				}
			}

			// open original source from file
			StoreBase d = null;
			if (StringUtils.isBlank(sourcePath)) {
				return;
			}
			ObjectDomain database;
			try {
				// Any failure while opening or checking closes the source and ends without a new
				// database.
				d = StoreBase.open(sourcePath);
				database = new ParoleMessage(d);
				// check
				SyncVault m = ParoleMessage.entityFromMessage(database);
				if (!canMigrate(m)) {
					d.close(true);
					return;
				}
			}
			catch (Exception ex) {
				Log.e("parole", "open", ex);
				if (d != null) {
					d.close(true);
				}
				return;
			}

			// yes, convert native --> native
			if (d instanceof UpgradableSource) {
				// release memory
				database.unloadAll();

				// When no copy is kept the target keeps the base name, which can equal the source
				// path; convertDatabase then deletes the source first.
				targetPath = makeTargetPath(!keepCopy);
				StoreBase front;
				try {
					front = convertDatabase((UpgradableSource) d);
				}
				finally {
					d.close(true);
				}
				SyncVault m = ParoleMessage.entityFromMessage(new ParoleMessage(front));
				// The converted file is checked again, since the old unlock state does not carry
				// over to the new store.
				if (!canMigrate(m)) {
					// dismiss
					front.close(true);
					return;
				}

				newDatabase = m;
			}
			else if (!keepCopy) {
				// migrate in place
				newDatabase = ParoleMessage.entityFromMessage(database);
				targetPath = sourcePath;
			}
			else {
				// don't convert, but save copy as new db

				// release memory
				database.unloadAll();
				// targetPath
				targetPath = makeTargetPath(false);

				if (!copyFile())
					return;
				StoreBase db = StoreBase.open(targetPath);
				SyncVault m = ParoleMessage.entityFromMessage(new ParoleMessage(db));
				if (!unlockDatabase(m)) {
					db.close(true);
					return;
				}
				newDatabase = m;
			}
		}

		/**
		 finish
		 */
		@Override
		protected void onAutoDismiss() {
			// Wrong-password failures are checked first so they are not also reported as a file
			// error.
			if (failed) {
				passwordField.onWrongAttempt(false);
				return;
			}
			if (!done) {
				// no pref, file
				Toast.makeText(ActivityMigrateTo2.this,
						R.string.ugd_fileError,
						Toast.LENGTH_SHORT)
						.show();
				return;
			}
			FileRegistry freg = FileRegistry.getInstance(ActivityMigrateTo2.this);
			// delete source?
			if (!StringUtils.equal(sourcePath, targetPath)) {
				// different files, don't keep copy --> del source
				if (!keepCopy) {
					new File(sourcePath).delete();
				}
				freg.removeFile(new File(sourcePath));
			}

			// The migrated file becomes the file to load, with the entered password, which may be
			// null.
			settings.setLoadState(targetPath, password, 0, false, true);

			Toast.makeText(ActivityMigrateTo2.this,
					R.string.msg_migratedTo2,
					Toast.LENGTH_SHORT)
					.show();

			freg.addPath(true, targetPath);
			FileItem fi = freg.findByPath(targetPath);
			if (fi != null) {
				// Sort key 1 for the new file in the registry.
				fi.setSortKey(1);
			}
			ActivitySetup.recordAppVersion(ActivityMigrateTo2.this);

			// Set as master file only when none is configured yet.
			if (StringUtils.isBlank(ParoleSettings.instance.masterFile.getValue())) {
				ParoleSettings.instance.masterFile.setValue(targetPath);
			}
			// close setup
			finish();
		}

		/**
		 @throws IOException if something goes wrong
		 */
		@Override
		protected void doWork() throws IOException {
			prepareMigration();
			if (newDatabase == null) {
				return;
			}

			// upgrade the domain if needed
			if (newDatabase.getDomain().needsFlush()) {
				progress.setLimit(R.string.m22_taskUpdateDomain);
				newDatabase.getDomain().saveDirty(progress);
			}
			// migrate to 2.0
			if (newDatabase.getLevel() < 2) {
				progress.setLimit(R.string.m22_taskMigrateStructure);
				progress.startRun(0L, (byte)0);
				new CardFactory(newDatabase)
						.build(progress);
				SyncVault vault = newDatabase;
				// Slot 12 is copied into slot 0 after the cards are built; the reason for these
				// indices is not shown here.
				vault.setSlot(0, vault.getSlot(12));
			}

			// flush
			progress.setLimit(R.string.sync_flush);
			newDatabase.getDomain().unloadAll();
			if (newDatabase != currentMaster) {
				newDatabase.getDomain().getStore().close(true);
			}

			// release memory
			newDatabase = null;

			// Set only after every step succeeded; onAutoDismiss treats false as a file error.
			done = true;
		}

		/**
		 convert an upgradable source into a new file store at targetPath
		 @param fromSource source to convert
		 */
		private BlockFileStore convertDatabase(UpgradableSource fromSource) throws IOException {
			BlockFileStore bfs = null;
			if (fromSource == null) {
				return bfs;
			}
			boolean sameFolder = StringUtils.equal(targetPath, sourcePath);
			// Target equals source only here; the old file is removed before the new store is
			// created, and on failure rollback restores it.
			if (sameFolder) {
				new File(targetPath).delete();
			}
			try {
				bfs = new BlockFileStore();
				bfs.setFile(targetPath);
				bfs.create();
				// migrate native
				fromSource.upgrade(bfs, progress);

				// flush
				bfs.flushStore();
			}
			catch (Exception ex) {
				if (sameFolder) { fromSource.rollback(); }
				// Rethrown so doWork fails and done stays false.
				throw ex;
			}
			return bfs;
		}

		/**
		 close the new database and delete a separate target file
		 */
		@Override
		protected void onDetailsToggled(boolean expand) {
			super.onDetailsToggled(expand);

			// Close errors are ignored so the separate target file is still deleted.
			if (newDatabase != null) {
				try {
					newDatabase.getDomain().getStore().close(true);
					newDatabase = null;
				}
				catch (Exception ex) { }
			}
			// The source is never deleted here; only a distinct target file is removed.
			if (!StringUtils.isBlank(targetPath)
					&& !StringUtils.equal(sourcePath, targetPath)) {
				new File(targetPath).delete();
			}
		}
	}

}
