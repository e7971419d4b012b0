/*
 * Creates a new vault file from a password and an optional file name. Each edit re-runs
 * validateKey, which ends in validateFileName, and that method sets filePath only on success.
 * createDatabase validates once more, opens the store, builds the vault, unlocks it and installs
 * it as the session master. It then registers the path and either publishes the file or marks
 * setup complete.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.BlockFileStore;
import app.hydrate.StoreBase;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.Unlock.PasswordStrengthControl;
import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;
import util.core.AppLog;
import util.core.StringUtils;

import java.io.File;

public class ActivitySetup2a
	extends ActivitySetupCreate
{

	/**
	 * Copied from SetupConfig.instance.showTips in onCreate. When true, the user names the file
	 * and an existing file is refused. When false, the field is hidden and an existing file at the
	 * path is deleted before creation.
	 */
	private boolean fileNameRequired = false;
	private EditText fileNameField;
	/**
	 * Reset to null on each validation and set only when validateFileName succeeds; createDatabase
	 * reads it afterwards.
	 */
	private String filePath;
	private boolean validateFileName() {
		// Cleared first so that a failed check never leaves a path from earlier input for
		// createDatabase.
		filePath = null;
		if (targetDirectory == null) {
			return showWarning(R.string.acf_warn_dir_no_access);
			}
		if (! targetDirectory.isWritable()) {
			return showWarning(R.string.acf_warn_dir_no_access);
			}
		String fileName = fileNameField.getText().toString();
		// The length rules apply only when showTips is on. An empty name is invalid and 1 to 4
		// characters is too short, so "abc" fails and "vault" passes.
		if (SetupConfig.instance.showTips) {
			if (fileName.length() < 1) {
				return showWarning(R.string.acf_warn_filename_invalid);
				}
			if (fileName.length() < 5) {
				return showWarning(R.string.acf_warn_filename_too_short);
				}
			}
		boolean suggestedName = fileNameRequired;
		// With the field hidden the name is empty, so it falls back to the masterFileName string,
		// then to SetupConfig.instance.dataFolder, then to "Data".
		if (StringUtils.isEmpty(fileName)) {
			fileName = getResources().getString(R.string.masterFileName);
			}
		if (StringUtils.isEmpty(fileName)) {
			fileName = SetupConfig.instance.dataFolder;
			}
		if (StringUtils.isEmpty(fileName)) {
			fileName = "Data";
			}
		try {
			// The extension is appended here, so a name "Vault" becomes targetDirectory.path/Vault
			// plus AppConfig.EXTENSION.
			File file = new File(targetDirectory.path, fileName + AppConfig.EXTENSION);
			if (suggestedName && file.exists()) {
				return showWarning(R.string.acf_warn_file_exists);
				}
				filePath = file.getAbsolutePath();
			return true;
			}
		catch (Exception e) {
			return showWarning(R.string.acf_warn_file_no_access);
			}
		}

	private boolean validateKey() {

		if (!passwordInput.isAcceptable()) {
			return showWarning(R.string.acf_warn_key_not_matching);
			}
		// A key of 1 to 3 characters is too short. An empty key passes only when both
		// allowNoCrypter and appState.allowsNoKey allow it. Every accepted key still needs a valid
		// file name.
		int keyLen = passwordInput.getText().length();
		if (keyLen > 0 && keyLen < 4) {
			return showWarning(R.string.acf_warn_key_too_short);
			}

		boolean isEmptyOK = ParoleSettings.instance.allowNoCrypter.getValue() && ParoleActivity.appState.allowsNoKey();

		if (keyLen < 1 && !isEmptyOK) {
			return showWarning(R.string.acf_warn_key_too_short);
			}

		return validateFileName();
    }

	///// creator

	private void onCreateClicked() {

		// createDatabase also returns false when validation fails, so the toast and error view
		// appear in that case too.
		if (createDatabase()) {
			return;
			}
		Toast.makeText(this, R.string.acf_notCreated, Toast.LENGTH_LONG).show();
		errorView.setVisibility(View.VISIBLE);
		}

	private boolean createDatabase() {

		// Re-running validation refreshes filePath and the button state before anything is
		// written.
		if (!updateButtonState()) {
			return false;
			}

		String key = passwordInput.getText();

		try {
			// An existing file at the path is removed only when the user did not choose the name.
			// A failed delete is just logged, and creation goes on.
			if (! fileNameRequired) {
				File path = new File(filePath);
				if (path.exists()) {
					path.delete();
					}
				}
			}
		catch (Exception e) {
			AppLog.warnWithListener("parole", "delete existing");
			}

		try {
			// A null store ends creation with false. Any exception from here through the settings
			// assignments is logged and also returns false, and the vault is then never unlocked.
			StoreBase fileHandle = BlockFileStore.openFile(filePath);
			if (fileHandle == null) {
				return false;
				}

	  		ParoleMessage msg = new ParoleMessage(fileHandle);
			SyncVault master = ParoleMessage.entityFromMessage(msg);

			CardFactory cf = new CardFactory(master);
			// Configuration is applied through a CardFactory on the new vault before the password
			// is set.
			SetupConfig.instance.applySettings(cf);

			master.setPassword(key);

			// The new vault becomes the current master and the settings entry, flagged as new and
			// writable.
			ParoleActivity.currentMaster = master;
			ParoleActivity.settings.master = master;
			ParoleActivity.settings.filePath = filePath;
			ParoleActivity.settings.isNew = true;
			ParoleActivity.settings.readOnly = false;

			}
		catch (Exception e) {
			AppLog.warnWithListener("parole", "create", e);
			return false;
			}

		// The unlock time is defaultParoleTime times 1000, truncated to an int, so 2.5 gives 2500.
		ParoleActivity.currentMaster.unlockWithPassword(key, (int) (ParoleSettings.defaultParoleTime * 1000f));
		ParoleActivity.settings.device = ParoleActivity.settings.getLedger();

		// Stored so the later setup steps can read the key.
		ParoleSettings.instance.paroleSetup.setValue(key);

		// The path is added to the registry and saved at once, then stored as both the current
		// file and the master file.
		FileRegistry ffm = FileRegistry.getInstance(this);
		ffm.addPath(true, filePath);
		ffm.saveToPrefsNow();
		ParoleSettings.instance.file.setValue(filePath);
		ParoleSettings.instance.masterFile.setValue(filePath);

		// With showWelcome on, setup continues through publishFile and is not marked complete
		// here; a failed publish leads to onPublishFailed.
		if (SetupConfig.instance.showWelcome) {
			publishFile();
			return true;
			}

		// Otherwise setup is marked complete, and a DeferredAction shows the start screen through
		// the Navigator.
		markSetupCompleted();

		new DeferredAction() {
			@Override
			protected void execute(Navigator activity)
			{
				activity.showStart();
				}
			};

		return true;
		}

	private Directory targetDirectory;
    private Button createButton;
	private GeheimEingabe passwordInput;
	private View errorView;
	private PasswordStrengthControl strengthControl;
	private TextView warningView;

	private void updatePasswordStrength() {
		String s = passwordInput.getPasswordField().getText().toString();
		strengthControl.showStrength(s);
		}

	/**
	 * Enables the create button from validateKey. On success the warning view is hidden; on
	 * failure showWarning has already filled it.
	 */
	private boolean updateButtonState() {
		boolean validated = validateKey();
		createButton.setEnabled(validated);
		if (validated) {
			warningView.setVisibility(View.GONE);
			}
		return validated;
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
	protected boolean needsCompleteSync() {
		return false;
		}

	@Override
	protected void updateTitle() {
		setTitle(R.string.ksu_title2a);
	}

	@Override
	protected void onPublishFailed()
	{
		// Passes a Step argument, which ActivitySetup3a reads as the sign that publishing failed.
		startCall(ActivitySetup3a.class, new Step());
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_new_2a_create_file);

		// The directories are scanned before the internal one is taken as the target;
		// validateFileName reports a null or unwritable target.
		Directory.scanDirectories(this);
		targetDirectory = Directory.getInternal();

		fileNameField = (EditText) findViewById(R.id.nf_name);

		createButton = (Button) findViewById(R.id.asf_btnStart);
		errorView = findViewById(R.id.nf_error);
		warningView = (TextView) findViewById(R.id.nf_warning);

		// The strength control is found through menuHelper's fragment manager, the password input
		// through the activity's own.
		PasswordStrengthControl pe = (PasswordStrengthControl) menuHelper.getFragmentManager().findFragmentById(R.id.nf_strength);
		strengthControl = pe;

		FragmentManager fm = this.getFragmentManager(); //fragment native
		passwordInput = (GeheimEingabe) fm.findFragmentById(R.id.nf_parole);

		errorView.setVisibility(View.GONE);

		// Because this mirrors showTips, the name field and its label are hidden whenever the
		// length rules are off.
		fileNameRequired = SetupConfig.instance.showTips;

		if (! fileNameRequired) {
			fileNameField.setVisibility(View.GONE);
			findViewById(R.id.nf_name_label).setVisibility(View.GONE);
			}

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onCreateClicked();
				}
			});

		// Name edits and password edits both re-run updateButtonState; only edits to the raw
		// password field update the strength display.
		fileNameField.addTextChangedListener(new TextWatcher() {

	        public void 		afterTextChanged(Editable s) {
				updateButtonState();
	        	}
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	}
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	}
	    	});

		// Submitting from the password input takes the same path as the create button.
		passwordInput.setSubmitListener(new GeheimEingabe.SubmitListener()
		{
			@Override
			public void onSubmit()
			{
				onCreateClicked();
				}
			});
		passwordInput.setTextListener(new GeheimEingabe.TextListener()
		{
			@Override
			public void onTextChange(String text)
			{
				updateButtonState();
				}
			});
		passwordInput.getPasswordField().addTextChangedListener(new TextWatcher() {

	        public void 		afterTextChanged(Editable s) {
				updatePasswordStrength();
	        	}
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	}
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	}
	    	});

		}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isFinishing()) {
			return;
			}

		// Validation runs again on each resume so the button and warning match the current input.
		updateButtonState();
		}

	/**
	 * Returns false for any warning so validators can return it as their failure; resource 0 hides
	 * the warning and returns true.
	 */
	private boolean showWarning(int resource) {

		if (resource == 0) {
			warningView.setVisibility(View.GONE);
			return true;
			}

		warningView.setText(resource);
		warningView.setVisibility(View.VISIBLE);
		return false;
		}

	}
