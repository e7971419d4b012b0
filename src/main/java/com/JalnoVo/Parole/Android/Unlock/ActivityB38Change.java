/*
 * Lets the user replace the password of the vault in ParoleActivity.currentMaster: the upper field
 * (alternateInput) holds the current password and the lower field (mainInput) holds the new one.
 * Submitting first checks the current password by unlocking with it. It then sets the new password
 * with the chosen crypter and stores it in the master vault and the local store as the check boxes
 * say. After that it requests a sync and goes on to an NFC write, a watch save dialog or straight
 * to runRecrypt. When the master is locked, ensureUnlocked opens the master screen and sets
 * masterRequested so that onResume resubmits. onResume pre-fills the current password from the
 * master, the local store, an NFC tag or the watch, and records savedToMaster and savedLocally,
 * which persistChanges compares with the boxes on Back.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.nfc.NfcTag;
import app.ui.poster.ReportTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.SyncRequest;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.wear.helper.CapabilityWatcher;
import com.JalnoVo.Video.R;

import java.io.IOException;

public class ActivityB38Change extends ActivityB38Base {
    private TextView fileNameView;
    private CompoundButton addToMasterBox;
    private CompoundButton saveLocalBox;
    private CompoundButton localOnlyBox;
    private CompoundButton saveWatchBox;
    private View hintView;
    private View saveLocalWarningView;
    private ParoleActivity.MasterSync masterHelper;
    private PasswordInputHelper alternateInput;
    /**
     * Package-private so that GeneratePasswordCallback can write the generated text into it.
     */
    PasswordInputHelper mainInput;
    /**
     * True when the open file is itself the master file; the add-to-master box is then hidden and
     * master storage is skipped.
     */
    private boolean hasMaster;
    /**
     * True when currentMaster has no active syncer, so there is no current password to check; set
     * on every onResume.
     */
    private boolean noPassword;
    /**
     * Starts false and becomes true at the end of the first onResume, so the blocks guarded by
     * !firstResume run only once.
     */
    private boolean firstResume;
    /**
     * Set when ensureUnlocked opens the master screen, and consumed by the next onResume to retry
     * the save.
     */
    private boolean masterRequested;
    /**
     * Whether a local copy existed at the last onResume; persistChanges acts only where the box
     * now differs from this.
     */
    private boolean savedLocally;
    /**
     * Whether the master held this file's password at the last onResume, or an NFC read through
     * the master found it; it blocks adding the password again.
     */
    private boolean savedToMaster;
    private PasswordStrengthControl strengthControl;

    /**
     * Loaded from currentMaster in onCreate; while it is read-only, the generator item is hidden,
     * submitPassword stops before any new password is set and isPasswordAcceptable returns false.
     */
    private WriteGuard generatorState = new WriteGuard();

    /**
     * Copies the current-password field into the master vault, but only with the master unlocked;
     * otherwise the master screen is opened and false is returned. On success the registry entry
     * for the open file gets kind 2; a file missing from the registry is skipped, and the method
     * still returns true.
     */
    private boolean commitMaster() {
        if (!ensureUnlocked()) return false;
        if (!masterHelper.storePassword(alternateInput.getInputText())) return false;

        FileRegistry reg = FileRegistry.getInstance(this);
        FileItem fi = reg.findByPath(ParoleActivity.settings.filePath);
        if (fi != null) fi.setKind((byte) 2);
        return true;
    }


    /**
     * True when the password goes neither to the local store nor to the master. A checked
     * saveLocal box gives false; otherwise a master file gives true, and a normal file gives true
     * only with addToMaster unchecked.
     */
    private boolean shouldShowHint() {
        if (saveLocalBox.isChecked()) return false;
        if (hasMaster) return true;
        return !addToMasterBox.isChecked();
    }

    private void setupMenu() {
        menuHelper.setMenuResId(R.menu.b38change);
        new ParoleActivity.MenuBinder().bindHelp();

        // Uses request code 1212, the same code registerGenerator gives to
        // GeneratePasswordCallback.
        menuHelper.addMenuListener(R.id.menuItem_pwdGenerator, new MenuItemController() {
            {hideWhenDisabled = true;}
            @Override
            public boolean isItemEnabled(MenuItem item) {return !generatorState.isReadOnly();}

            @Override
            public boolean onItemSelected(MenuItem item) {
                ActivityPasswordGenerator.GeneratorState request =
                    new ActivityPasswordGenerator.GeneratorState();
                request.needB38Setting.set(false);
                startRegistered(1212, request);
                return true;
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_changeMasterParole, new MenuItemController() {
            {hideWhenDisabled = true;}
            @Override
            public boolean isItemEnabled(MenuItem item) {
                // Offered only in a normal file whose vault has a password, and only when a master
                // file exists.
                return !hasMaster && !noPassword && masterHelper.hasMasterFile();
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                // The master-change screen replaces this one instead of stacking on it.
                startCall(ActivityB38ChangeMaster.class, null);
                finish();
                return true;
            }
        });
    }

    private void registerGenerator() {
        // The handler is not kept in a field; it is built with 1212, the request code used when
        // the generator is started from the menu.
        new GeneratePasswordCallback(this, 1212);
    }

    /**
     * Main save path, called from the submit key, from the indicator icon and after the master
     * screen returns. Each failed step returns early, and nothing after that step runs.
     */
    private void submitPassword() {
        if (ParoleActivity.currentMaster==null) return;

        String pwd = mainInput.input.getText();
        // Master storage applies only outside a master file and only with the box checked.
        boolean masterSet = !hasMaster && addToMasterBox.isChecked();

        // leere neue Parole: nur die alte im master eintragen
        if (pwd != null && pwd.length()==0 && masterSet) {
            // With no current password there is nothing to copy into the master, so an empty entry
            // does nothing.
            if (noPassword) return;

            // Checks the current password, then copies it to the master; commitMaster may open the
            // master screen instead.
            if (storeMainPassword()) commitMaster();
            return;
        }

        if (generatorState.isReadOnly()) return;

        // validateInput returns null for a rejected entry, which ends the save.
        pwd = mainInput.validateInput();
        if (pwd == null) return;

        // A vault with a password must unlock with the current one before anything changes; a
        // vault without one skips this check.
        if (!noPassword && !storeMainPassword()) return;
        // A locked master opens the master screen and stops here; onResume resubmits through
        // masterRequested.
        if (masterSet && !ensureUnlocked()) return;

        if (generatorState.isReadOnly()) return;

        // Unlock time is the setting times 1000, truncated to an int; for example, 1.5 gives 1500.
        int dt = (int)(ParoleSettings.instance.paroleTime.getValue() * 1000);

        try {
            int n = getChosenCrypter();
            // The crypter falls back from the chosen one to the setting, then to 21 when both are
            // not positive.
            if (n<=0) n = ParoleSettings.instance.lastCrypter.getValue();
            if (n<=0) n = 21;

            // A false result or any exception leaves the new password unset and shows the same
            // invalid-key toast.
            if (!ParoleActivity.currentMaster.setTypedPassword(n, pwd)) {
                Toast.makeText(this, R.string.b38_keyInvalid, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.b38_keyInvalid, Toast.LENGTH_LONG).show();
            return;
        }

        // The result is ignored here, unlike in storeMainPassword.
        ParoleActivity.currentMaster.unlockWithPassword(pwd, dt);

        if (masterSet) {
            if (masterHelper.storePassword(pwd)) {
                Toast.makeText(this, R.string.b38_addedToMaster, Toast.LENGTH_SHORT).show();
            }
        }

        // An unchecked box clears any local copy by storing null; a checked box stores the new
        // password.
        if (!saveLocalBox.isChecked()) {
            PasswordStore.storePassword(ParoleActivity.currentMaster, null);
        } else if (PasswordStore.storePassword(ParoleActivity.currentMaster, pwd)) {
            Toast.makeText(this, R.string.b38_savedLocal, Toast.LENGTH_SHORT).show();
        }

        // The box is hidden in onResume, so the user cannot toggle it on this screen.
        if (!localOnlyBox.isChecked()) {
            ParoleActivity.settings.requestSync(this);
        }

        // Continues with the NFC write, the watch dialog or runRecrypt.
        onSaveRequested(pwd);
    }

    /**
     * Stores nothing itself. It checks the current-password field by unlocking the vault with it
     * for the configured time, counts a wrong attempt on failure and resets the field's hint on
     * success. It returns false at once when the vault has no password.
     */
    private boolean storeMainPassword() {
        // nur wenn parole eingetragen
        if (noPassword) return false;

        String fp = alternateInput.getInputText();
        int dt = (int)(ParoleSettings.instance.paroleTime.getValue() * 1000);

        //noinspection ConstantConditions
        if (ParoleActivity.currentMaster.unlockWithPassword(fp, dt)==null) {
            alternateInput.onWrongAttempt(false);
            return false;
        }
        alternateInput.resetAndHint();
        return true;
    }

    /**
     * Returns true only when the master is already unlocked. Otherwise it opens the master screen,
     * flags masterRequested so that onResume can retry, and returns false, so callers drop the
     * current attempt.
     */
    private boolean ensureUnlocked() {
        if (masterHelper.isMasterUnlocked()) return true;

        masterRequested = true;
        startCall(ActivityB38Master.class, null);
        return false;
    }

    /**
     * Same rule as shouldShowHint, plus false while read-only; it decides whether the new-password
     * field shows its confirm entry.
     */
    private boolean wantsWatchSave() {
        if (generatorState.isReadOnly()) return false;
        if (saveLocalBox.isChecked()) return false;
        if (hasMaster) return true;
        return !addToMasterBox.isChecked();
    }

    /**
     * Package-private because WatchSaveCallback calls it once its dialog closes. A ReportTask
     * registers the token and flushes the domain. The activity finishes on auto-dismiss, and also
     * when details are toggled, after a toast that recrypting is incomplete.
     */
    final void runRecrypt() {
        new ReportTask(this, R.string.b38_recrypt) {
            @Override
            protected void onDetailsToggled(boolean newVisibitity) {
                Toast.makeText(ActivityB38Change.this, R.string.b38d_msgRecryptIncomplete, Toast.LENGTH_LONG).show();
                ActivityB38Change.this.finish();
            }
            @Override
            protected void onAutoDismiss() {ActivityB38Change.this.finish();}

            @Override
            protected void doWork() throws IOException {
                ParoleActivity.currentMaster.registerToken();
                ParoleActivity.currentMaster.getDomain().flush();
            }
        }.start();
    }

    private void updateWatchSave() {
        mainInput.input.setShowConfirm(wantsWatchSave());
    }

    private void updateHintVisibility() {
        hintView.setVisibility(shouldShowHint() ? View.VISIBLE : View.GONE);
        // The local-save warning depends only on the saveLocal box.
        saveLocalWarningView.setVisibility(saveLocalBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies box changes only when the user leaves with an empty new password. For example,
     * resume with savedLocally true and savedToMaster false, then uncheck saveLocal and check
     * addToMaster: Back checks the current password, copies it to the master and removes the local
     * copy.
     */
    private void persistChanges() {
        String pwd = mainInput.input.getText();
        if (noPassword) return;
        // A typed new password is left to submitPassword, so nothing is applied here.
        if (pwd == null || pwd.length()>0) return;

        boolean addMasterFlag = !hasMaster && addToMasterBox.isChecked();
        boolean saveLocalFlag = saveLocalBox.isChecked();

        // Nothing to do when both boxes match what was found at resume.
        if (addMasterFlag==savedToMaster && saveLocalFlag==savedLocally) return;
        if (!storeMainPassword()) return;
        // Only a master entry that was not there at resume is added.
        if (!savedToMaster && addMasterFlag && commitMaster()) {
            Toast.makeText(this, R.string.b38_addedToMaster, Toast.LENGTH_SHORT).show();
        }
        if (!savedLocally && saveLocalFlag) {
            if (PasswordStore.storePassword(ParoleActivity.currentMaster, alternateInput.getInputText())) {
                Toast.makeText(this, R.string.b38_savedLocal, Toast.LENGTH_SHORT).show();
            }
        } else if (savedLocally && !saveLocalFlag) {
            if (PasswordStore.storePassword(ParoleActivity.currentMaster, null)) {
                Toast.makeText(this, R.string.b38_removedLocal, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected boolean isPasswordAcceptable() {
        // Read-only blocks submission from the indicator icon; otherwise only SyncVault's length
        // check applies.
        if (generatorState.isReadOnly()) return false;
        String pwd = mainInput.getInputText();
        return SyncVault.isLongEnough(pwd);
    }

    protected void updateStrength() {
        String pwd = mainInput.getInputText();
        strengthControl.showStrength(pwd);
    }

    @Override
    public void onBackPressed() {
        // Box changes are applied before the screen closes.
        persistChanges();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The read-only state is taken once, from the vault as it is at creation.
        generatorState.updateFrom(ParoleActivity.currentMaster);
        setContentView(R.layout.activity_b38_change);

        masterHelper = new ParoleActivity.MasterSync();

        GeheimEingabe alternateEingabe = (GeheimEingabe)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_paroleAlt);
        alternateEingabe.setTextListener(new GeheimEingabe.TextListener() {
            @Override
            public void onTextChange(String text) {
                updateConfirmState();
            }
        });
        // The current-password field's condition holds only when there is a password, and the
        // new-password field's only when there is none.
        alternateEingabe.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
            @Override
            public boolean isMet() {return !noPassword;}
        });

        GeheimEingabe mainEingabe = (GeheimEingabe)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_parole);
        mainEingabe.setSubmitListener(new GeheimEingabe.SubmitListener() {
            @Override
            public void onSubmit() {
                submitPassword();
            }
        });
        mainEingabe.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
            @Override
            public boolean isMet() {return noPassword;}
        });
        mainEingabe.setTextListener(new GeheimEingabe.TextListener() {
            @Override
            public void onTextChange(String text) {
                updateConfirmState();
                updateStrength();
            }
        });

        hintView = findViewById(R.id.b38d_textHinweis);
        saveLocalWarningView = findViewById(R.id.b38d_saveLocalWarning);

        fileNameView = (TextView)findViewById(R.id.b38d_file);
        addToMasterBox = (CompoundButton)findViewById(R.id.b38d_addToMaster);
        saveLocalBox = (CompoundButton)findViewById(R.id.b38d_saveLocal);
        localOnlyBox = (CompoundButton)findViewById(R.id.b38d_localOnly);
        saveWatchBox = (CompoundButton)findViewById(R.id.b38_saveWatch);

        alternateEingabe.setShowConfirm(false);
        alternateInput = new PasswordInputHelper(alternateEingabe);
        mainInput = new PasswordInputHelper(mainEingabe);

        // Starts checked. The first onResume unchecks it when the master holds no password for
        // this file, and a return from the master screen without a master file also unchecks it.
        addToMasterBox.setChecked(true);
        addToMasterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHintVisibility();
                updateWatchSave();
            }
        });

        saveLocalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHintVisibility();
                updateWatchSave();
            }
        });

        strengthControl = (PasswordStrengthControl)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_strength);
        // The icon submits when the new password is long enough; otherwise it opens navigation.
        dialogIndicator.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordAcceptable()) {
                    submitPassword();
                } else {
                    dialogIndicator.openNavi();
                }
            }
        });

        // Applies the watcher's current state now, and each later change through onStateChanged.
        setSaveWatchMode(new CapabilityWatcher(saveWatchBox) {
            @Override
            protected void onStateChanged(int newMode) {setSaveWatchMode(newMode);}
        }.getState());

        setupCrypterChoice();
        setupMenu();
        registerGenerator();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Set for every new intent, even one without a tag; onResume clears it again.
        fingerprintFlag = true;
        NfcTag currentNfcTag = NfcTag.fromIntent(intent);
        if (currentNfcTag == null) return;

        // A pending NFC save gets the tag for its write dialog; otherwise the tag is read for the
        // current password.
        if (nfcSaver != null) {
            nfcSaver.showNfcDialog(currentNfcTag);
        } else {
            handleNfcTag(currentNfcTag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an open vault there is nothing to change.
        if (ParoleActivity.currentMaster==null) {
            finish();
            return;
        }

        if (isFinishing()) return;
        returnedFromNfcSettings = false;

        fingerprintFlag = false;

        String file = ParoleActivity.settings.filePath;
        String title = AppConfig.getDisplayName(file);
        if (title==null) title = "Data";
        fileNameView.setText(title);
        setTitle(R.string.b38_changeKey);

        hasMaster = ParoleActivity.settings.isMasterFile();
        // ignore mirrors hasMaster for the rest of this method.
        boolean ignore = hasMaster;
        noPassword = !ParoleActivity.currentMaster.hasActiveSyncer();

        mainInput.getFailureHint();
        addToMasterBox.setVisibility(!ignore ? View.VISIBLE : View.GONE);

        alternateInput.getFailureHint();

        // Reset on every resume; refilled below only when a store holds the password.
        savedLocally = false;
        savedToMaster = false;

        // No current password: hide its field, focus the new one and use the last-used crypter.
        if (noPassword) {
            View v = alternateInput.input.getView();
            if (v!=null) v.setVisibility(View.GONE);
            mainInput.input.focusPasswordField();
            mainInput.submitDelay();

            int crypter = ParoleSettings.instance.lastCrypter.getValue();
            selectCrypter(crypter);
        } else {
            // Otherwise the crypter shown is the vault's token strength.
            selectCrypter(ParoleActivity.currentMaster.getTokenStrength());
            String pwd = null;

            alternateInput.submitDelay();
            if (!ignore) {
                // Outside a master file, a password kept in the master moves focus to the new
                // field and counts as saved to master.
                pwd = masterHelper.getCurrentPassword();
                if (pwd!=null) {
                    mainInput.input.focusPasswordField();
                    savedToMaster = true;
                } else {
                    alternateInput.input.focusPasswordField();
                    if (!firstResume) addToMasterBox.setChecked(false);
                }
            }

            // A local copy sets savedLocally; on the first resume it wins over the master copy as
            // the pre-filled text.
            String localPwd = PasswordStore.getPassword(ParoleActivity.currentMaster);
            savedLocally = localPwd!=null;

            if (!firstResume) {
                saveLocalBox.setChecked(savedLocally);
                if (localPwd != null) pwd = localPwd;
                if (pwd != null) alternateInput.input.setText(pwd);
            }
        }

        // Only on the first resume, and only when neither store had the password, the watch is
        // asked for the key; a success while not finishing goes to handleWatchKey.
        if (!firstResume && !savedLocally && !savedToMaster) {
			new WatchConnectedService.KeyReceiver(getActivityContext(), ParoleActivity.currentMaster) {
                @Override
                protected void onResult(boolean success) {
                    if (!success) return;
                    if (isFinishing()) return;
                    handleWatchKey(getReceived());
                }
            };
        }
        firstResume = true;

        localOnlyBox.setVisibility(View.GONE);
        updateHintVisibility();
        updateWatchSave();

        // Back from the master screen opened by ensureUnlocked: retry the save when a master file
        // exists, otherwise drop master storage.
        if (masterRequested) {
            masterRequested = false;
            if (masterHelper.hasMasterFile()) {
                submitPassword();
            } else {
                addToMasterBox.setChecked(false);
            }
        }

        nfcAdapterHelper.enable();
    }
	
	/**
	 * Mode 0 hides the box, 1 shows it disabled and 2 shows it enabled; any other value leaves the
	 * box unchanged.
	 */
	private void setSaveWatchMode(int newMode) {
        switch (newMode) {
            case 0:
                saveWatchBox.setVisibility(View.GONE);
                saveWatchBox.setEnabled(false);
                break;
            case 1:
                saveWatchBox.setVisibility(View.VISIBLE);
                saveWatchBox.setEnabled(false);
                break;
            case 2:
                saveWatchBox.setVisibility(View.VISIBLE);
                saveWatchBox.setEnabled(true);
                break;
        }
	}
	
    /**
     * WatchSaveCallback runs runRecrypt when its dialog closes, so both branches end in
     * runRecrypt.
     */
    final void continueSave(String pwd) {
        if (saveWatchSwitch.isChecked()) {
            new WatchSaveCallback(this, pwd).showSaveToWatchDialog();
        } else {
            runRecrypt();
        }
    }



    /**
     * Tries to recover the current password from the tag's records, first for this vault and then
     * through the master. A found password only fills the field; nothing is saved.
     */
    private void handleNfcTag(NfcTag tag) {
        if (tag == null) return;
        // Without a current password there is nothing to recover.
        if (noPassword) return;

        final PasswordRecordList lst = new PasswordRecordList();
        lst.fromMessage(tag.getCachedMessage());

        // lokal versuchen
        String pwd = lst.decryptFor(ParoleActivity.currentMaster);
        if (pwd!=null) {
            SyncRequest key = ParoleActivity.currentMaster.getSyncRequest();
            // A 1000 ms unlock only checks the password; the unlock held before it is restored.
            AutoLock kode = ParoleActivity.currentMaster.unlockWithPassword(pwd, 1000);
            if (key!=null) ParoleActivity.currentMaster.unlockWith(key);
            if (kode!=null) {
                // Valid: fill the current password, move focus to the new field and preselect
                // saving to NFC.
                alternateInput.input.setText(pwd);
                mainInput.input.focusPasswordField();
                saveNfcSwitch.setChecked(true);
                return;
            }
        }

        // über master versuchen
        if (!hasMaster && !savedToMaster) {
            boolean ok = new ParoleActivity.MasterSync() {
                @Override
                protected boolean onMaster(SyncVault kbo) {
                    String kode = lst.decryptFor(kbo);
                    if (kode==null) return false;

                    // The master is unlocked only briefly, to read this vault's stored password.
                    if (kbo.unlockWithPassword(kode, 1000)==null) return false;

                    String pwd = getStoredPassword(kbo, ParoleActivity.currentMaster);
                    if (pwd==null) return false;
                    alternateInput.input.setText(pwd);
                    mainInput.input.focusPasswordField();
                    // Marks the password as coming from the master, so neither persistChanges nor
                    // a later tag adds it again.
                    savedToMaster = true;
                    return true;
                }
            }.runWithMaster();

            if (ok) return;
            Log.w("parole", "ungültig");
        }
    }

    /**
     * With the NFC switch checked, a SaveToNfcHelper is kept in nfcSaver. If saveToNfc reports
     * true, this path stops, and onNewIntent sends later tags to the helper. On false the helper
     * is dropped and saving goes on as without NFC.
     */
    private void onSaveRequested(String pwd) {
        if (saveNfcSwitch.isChecked()) {
            nfcSaver = new SaveToNfcHelper(pwd);
            if (nfcSaver.saveToNfc()) return;
            nfcSaver = null;
        }
        continueSave(pwd);
    }

    /**
     * Same check as for NFC: a 1000 ms unlock tests the watch's key, the earlier unlock is
     * restored, and a valid key fills the current password and preselects saving to the watch.
     */
    private void handleWatchKey(WatchConnectedService.PendingKey key) {
        if (key == null) return;

        SyncRequest ld = ParoleActivity.currentMaster.getSyncRequest();
        AutoLock lock = ParoleActivity.currentMaster.unlockWithPassword(key.value, 1000);
        if (ld!=null) ParoleActivity.currentMaster.unlockWith(ld);
        if (lock!=null) {
            alternateInput.input.setText(key.value);
            mainInput.input.focusPasswordField();
            saveWatchSwitch.setChecked(true);
        }
    }
}
