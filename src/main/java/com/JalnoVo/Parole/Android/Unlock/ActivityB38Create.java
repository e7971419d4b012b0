/*
 * Unlocks the current database (currentMaster) with a typed password, an NFC tag, a key sent from
 * a watch, or a password handed to unlockWithPassword, and then walks the user through optional
 * follow-up steps. Each entry point of the inner UnlockTask first runs checkBeforeUnlock and
 * loadUnlockState. Where it applies, it tries the master database first, then falls back to the
 * file's own password. Every entry point except the watch path continues into completeUnlock on
 * success. From there the steps chain through adding the file to the master, saving to the watch,
 * saving for fingerprint and writing an NFC tag, each step calling the next when its dialog
 * closes, and the chain ends in openMasterOrMain. openDatabase records which database was current
 * at creation, so leaveIfUnchanged can choose between finishing and restarting.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.nfc.NfcTag;

import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.File.ActivityMasterRepliken;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup;
import com.JalnoVo.Parole.Android.Setup.ChangeAuritaDialog;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.wear.helper.CapabilityWatcher;
import com.JalnoVo.Video.R;
import util.core.FileNames;

public class ActivityB38Create extends ActivityB38Base {
    /**
     * Wraps the GeheimEingabe fragment. It reads and validates the input and gives the hint and
     * wrong-attempt feedback used by the unlock paths.
     */
    private PasswordInputHelper unlockController;
    private TimeSpanSelector timeSelector;
    /**
     * Snapshot of currentMaster taken in onCreate. leaveIfUnchanged compares against it to decide
     * whether to finish or restart.
     */
    private SyncVault openDatabase;
    /**
     * When true, the next onResume that passes its checks shows ChangeAuritaDialog and clears the
     * flag.
     */
    private boolean needsSetupFetch = true;
    private TextView nameView;
    private TextView moreButton;
    private View morePanel;
    private CompoundButton saveWatchCheck;
    private CompoundButton saveLocalCheck;
    private TextView saveLocalWarning;
    private CompoundButton addToMasterCheck;
    private CompoundButton fingerprintCheck;
    /**
     * Set in onCreate when a password is already stored under PasswordStore selector byte 1.
     * proceedWithFingerprint then does not offer to save one again.
     */
    private boolean fingerprintUsed;

    /**
     * Inflates the dialog menu and wires the file item. In debug mode the item is disabled and,
     * because hideWhenDisabled is set at construction, hidden. Otherwise selecting it starts the
     * master unlock.
     */
    private void setupMenu() {
        menuHelper.setMenuResId(R.menu.b38dialog);

        ParoleActivity.MenuBinder menu = new ParoleActivity.MenuBinder();
        menu.bindHelp();

        menuHelper.addMenuListener(R.id.menuItem_file, new MenuItemController() {
            {
                hideWhenDisabled = SetupConfig.instance.debugMode;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                return !SetupConfig.instance.debugMode;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                return startMasterUnlock();
            }
        });
    }

    /**
     * Starts the master unlock with request code 1216, which onActivityResult matches. In debug
     * mode it starts nothing and returns false, so callers can fall back to something else.
     */
    private boolean startMasterUnlock() {
        if (SetupConfig.instance.debugMode) {
            return false;
        }

        startRegistered(1216, null);
        return true;
    }

    /**
     * If the current database is still the one seen at creation, the activity just finishes. If
     * currentMaster was swapped meanwhile, a DeferredAction is created whose execute restarts
     * through the Navigator.
     */
    private void leaveIfUnchanged() {
        if (currentMaster == openDatabase) {
            finish();
        } else {
            new DeferredAction() {
                @Override
                protected void execute(Navigator nav) {
                    nav.restart();
                }
            };
        }
    }

    /**
     * While the current database has a valid AutoLock, this returns false so the normal back
     * handling runs. Otherwise it requests a restart and consumes the press. A null currentMaster
     * or a null sync status counts as not valid.
     */
    private boolean handleBackPress() {

        AutoLock autoLock = (currentMaster == null) ? null : currentMaster.getSyncStatus();
        boolean secureWindow = (autoLock != null && autoLock.isValid());

        if (secureWindow) {
            return false;
        } else {
            requestRestart();
            return true;
        }
    }

// --------------------- Overridden methods ---------------------

    @Override
    protected boolean isPasswordAcceptable() {
        // The password is acceptable only once the typed text is long enough for SyncVault to
        // accept it.
        return SyncVault.isLongEnough(unlockController.getInputText());
    }

    /**
     * Only the master-unlock request (1216) is handled, and only with RESULT_OK. Cancelled results
     * and other codes do nothing beyond super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1216:
                if (resultCode == RESULT_OK) {
                    leaveIfUnchanged();
                }
                break;
        }
    }

// -------------------------- OVERRIDE METHODS --------------------------

    @Override
    public void onBackPressed() {
        // A true result from handleBackPress means the press was consumed, so super is skipped.
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be taken before anything else in this activity can change currentMaster, since
        // leaveIfUnchanged relies on it.
        openDatabase = currentMaster;

        setContentView(R.layout.activity_b38_create);

        // The password entry is a fragment declared in the layout, so it can only be looked up
        // after setContentView.
        GeheimEingabe eingabe = (GeheimEingabe) menuHelper.getFragmentManager().findFragmentById(R.id.b38d_parole);
        unlockController = new PasswordInputHelper(eingabe);

        // Optional Integer call argument. It is later passed to setText as a string resource id
        // for the extra-info view. When it is null, that view keeps its layout state.
        Integer statustext = getCallArgument(Integer.class);

        eingabe.setSubmitListener(new PasswordSubmitListener(this));
        eingabe.setTextListener(new GeheimEingabe.TextListener() {
            @Override
            public void onTextChange(String newValue) {
                // Any edit to the password updates the tick and the confirm button.
                updateConfirmState();
            }
        });

        eingabe.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
            @Override
            public boolean isMet() {
                return true;
            }
        });


        timeSelector = new TimeSpanSelector((ValueSelector) findViewById(R.id.b38d_zeit));
        nameView = (TextView) findViewById(R.id.b38d_file);

        eingabe.focusPasswordIfNoneFocused();

        SyncVault database = currentMaster;
        // Seeds the time selector from the database's current AutoLock. Null is passed when there
        // is no current database.
        AutoLock storedTimeout = (database == null ? null : database.getSyncStatus());

        timeSelector.bindActualValue(storedTimeout);

        confirmButton = (Button) findViewById(R.id.b38d_btnUnlock);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click creates a fresh UnlockTask, so the per-attempt flags (fromMaster,
                    // foundInMaster, handled, parts) start cleared.
                    new UnlockTask().unlockStored();
                }
            });
        }

        dialogIndicator.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon tap with a long-enough password unlocks just like the button. Otherwise it
                // tries the master unlock, and only when that is refused (debug mode) does it open
                // navigation.
                if (isPasswordAcceptable()) {
                    new UnlockTask().unlockStored();
                } else {
                    if (!startMasterUnlock()) {
                        dialogIndicator.openNavi();
                    }
                }
            }
        });

        if (statustext != null) {
            TextView extra = (TextView) findViewById(R.id.b38d_extraInfo);
            extra.setVisibility(View.VISIBLE);
            extra.setText(statustext);
        }

        morePanel = findViewById(R.id.b38d_morePanel);
        moreButton = (TextView) findViewById(R.id.b38d_more);

        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (morePanel == null) {
                        return;
                    }
                    // Toggles the panel: a visible panel is hidden and the label switches, and
                    // vice versa.
                    boolean val = (morePanel.getVisibility() == View.VISIBLE);
                    setMorePanelVisible(!val);
                }
            });
        }

        // The panel starts expanded when isSetupDone returns false.
        boolean expandMore = !ActivitySetup.isSetupDone();
        setMorePanelVisible(expandMore);

        CompoundButton lockOnScreenOff = (CompoundButton) findViewById(R.id.b38_lockOnScreenOff);
        if (lockOnScreenOff != null) {
            // The switch shows the stored setting and writes each toggle straight back to it.
            lockOnScreenOff.setChecked(ParoleSettings.instance.lockOnScreenOff.getValue());

            lockOnScreenOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ParoleSettings.instance.lockOnScreenOff.setValue(isChecked);
                }
            });
        }

        CompoundButton lockOnScreenDown = (CompoundButton) findViewById(R.id.b38_lockOnScreenDown);
        if (lockOnScreenDown != null) {
            AutoSyncToggle watchToggle = ParoleActivity.settings.watchSync;

            // There are three cases. Without a watch sync object, the switch stays as laid out and
            // unwired. A stopped sync hides it. A running sync shows the lockOnScreenDown setting
            // but forwards changes to watchSync.setEnabled.
            if (watchToggle == null) {
                // watch is not used
            } else if (!watchToggle.isRunning()) {
                lockOnScreenDown.setVisibility(View.GONE);
            } else {
                lockOnScreenDown.setChecked(ParoleSettings.instance.lockOnScreenDown.getValue());

                lockOnScreenDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ParoleActivity.settings.watchSync.setEnabled(isChecked);
                    }
                });
            }
        }

        saveLocalCheck = (CompoundButton) findViewById(R.id.b38_saveLocal);
        saveLocalWarning = (TextView) findViewById(R.id.b38_saveLocalWarning);

        // The warning starts hidden. The listener shows it only while the box is checked, and
        // picks the master variant of the text when settings.isCurrentFileOpen() is true.
        if (saveLocalWarning != null) {
            saveLocalWarning.setVisibility(View.GONE);
        }

        if (saveLocalCheck != null) {

            saveLocalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (saveLocalWarning != null) {
                        saveLocalWarning.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
                        if (isChecked) {
                            saveLocalWarning.setText((settings.isCurrentFileOpen())
                                    ? R.string.b38_saveLocalWarningMaster
                                    : R.string.b38_saveLocalWarning);
                        }
                    }

                    // Unchecking deletes the stored password immediately, by storing null, rather
                    // than waiting for the next unlock.
                    if (!isChecked) {
                        PasswordStore.storePassword(currentMaster, null);
                    }
                }
            });

            // This runs after the listener is attached, so an existing stored password also shows
            // the warning at start. A setChecked that does not change the state fires no callback.
            saveLocalCheck.setChecked(PasswordStore.hasPassword(currentMaster));
        }

        addToMasterCheck = (CompoundButton) findViewById(R.id.b38d_addToMaster);

        saveWatchCheck = (CompoundButton) findViewById(R.id.b38_saveWatch);
        // The watcher reports later capability changes through onStateChanged. hideView is also
        // called once with the current state, so the switch is correct before any change arrives.
        CapabilityWatcher hideWatchButton = new CapabilityWatcher(saveWatchCheck) {
            @Override
            protected void onStateChanged(int state) {
                hideView(state);
            }
        };

        hideView(hideWatchButton.getState());

        fingerprintCheck = (CompoundButton) findViewById(R.id.b38_fingerprint);
        fingerprintCheck.setVisibility((fingerprintAvailable ? View.VISIBLE : View.GONE));

        // A password stored under selector byte 1 (the storage that checkBeforeUnlock clears for
        // fingerprint) pre-checks the box, puts the fingerprint icon on the button and starts a
        // FingerprintPrompt.
        if (fingerprintAvailable && PasswordStore.hasPassword(currentMaster, (byte) 1)) {
            fingerprintUsed = true;
            fingerprintCheck.setChecked(true);
            setFingerprintIconVisible(true);

            new FingerprintPrompt(this);
        }


        setupMenu();

        // When saved-password use is on, this listens for a key from the watch for openDatabase. A
        // successful result unlocks through unlockFromWatch unless the activity is already
        // finishing.
        if (ParoleSettings.instance.paroleSavedUse.getValue()) {
            new WatchConnectedService.KeyReceiver(getActivityContext(), openDatabase) {
                @Override
                protected void onResult(boolean ok) {
                    if (!ok) {
                        return;
                    }

                    if (isFinishing()) {
                        return;
                    }

                    new UnlockTask().unlockFromWatch(getReceived());
                }
            };
        }

        needsSetupFetch = !ParoleSettings.instance.changed2Aurita.getValue();
        needsSetupFetch = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent sets fingerprintFlag, so the next onResume does not finish just because
        // the database already has a valid endpoint.
        fingerprintFlag = true;

        NfcTag nfcTag = NfcTag.fromIntent(intent);
        if (nfcTag == null) {
            return;
        }

        // While a save-to-NFC helper exists, the tag goes to it for writing. Otherwise the tag is
        // read as an unlock key, and the keyboard is hidden only when the unlock succeeds.
        if (nfcSaver != null) {
            nfcSaver.showNfcDialog(nfcTag);
        } else if (new UnlockTask().unlockFromIntent(nfcTag)) {
            hideSIP(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reset on every pause, so this flag only affects the resume that directly follows it
        // being set.
        returnedFromNfcSettings = false;
        unlockController.input.getPasswordField().dismissSip(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        notifyHelpVisibility(true);

        // Finishes when there is nothing to unlock: no database, not writable, or no active
        // syncer. It also finishes when the database already has a valid endpoint, unless this
        // resume follows NFC settings or a new intent.
        if (!(currentMaster != null && currentMaster.isWritable() && currentMaster.hasActiveSyncer())) {
            finish();
        } else if (currentMaster.hasValidEndpoint() && !returnedFromNfcSettings && !fingerprintFlag) {
            finish();
        } else {
            // Both one-shot flags are consumed here so the next resume checks again.
            returnedFromNfcSettings = false;
            fingerprintFlag = false;

            // The displayed name falls back from the backup name, to the app's display name for
            // the current file, to the literal "Data".
            String name = SetupConfig.instance.backupName;
            if (name == null) {
                name = AppConfig.getDisplayName(settings.currentFile);
            }
            if (name == null) {
                name = "Data";
            }
            nameView.setText(name);
            setTitle(R.string.b38_unlock);
            unlockController.getFailureHint();
            unlockController.submitDelay();

            if (addToMasterCheck != null) {
                // The add-to-master box is hidden when the current file is the open one (the
                // readOnly case). A registry entry of kind 2 (replica) is pre-checked and hidden.
                // Anything else, including no entry, shows the box.
                if (ParoleActivity.settings.isCurrentFileOpen()) {
                    addToMasterCheck.setVisibility(View.GONE);
                } else {
                    FileItem fileItem = FileRegistry.getInstance(this).addFor(currentMaster);
                    if (fileItem != null && fileItem.getKind() == 2) {
                        // already a replica: no need to ask
                        addToMasterCheck.setChecked(true);
                        addToMasterCheck.setVisibility(View.GONE);
                    } else {
                        addToMasterCheck.setVisibility(View.VISIBLE);
                    }
                }
            }

            // NFC and fingerprint listening start only on the branch where the activity stays
            // open.
            nfcAdapterHelper.enable();
            if (fingerprintHelper != null) {
                fingerprintHelper.startListening();
            }

            // The flag is cleared before showing, so one activity instance shows the dialog at
            // most once. onShown persists changed2Aurita as true.
            if (needsSetupFetch) {
                needsSetupFetch = false;
                new DialogTask<ChangeAuritaDialog>(menuHelper) {

                    @Override
                    public void onShown(ChangeAuritaDialog dlg) {
                        ParoleSettings.instance.changed2Aurita.setValue(true);
                    }

                    @Override
                    public ChangeAuritaDialog createDialog() {
                        return new ChangeAuritaDialog(manager);
                    }
                }.show();
            }
        }
    }

    /**
     * Places the fingerprint drawable at the right end of the confirm button, or removes it.
     * requestLayout lets the button re-measure around the drawable's intrinsic size.
     */
    private void setFingerprintIconVisible(boolean visible) {
        if (confirmButton == null) {
            return;
        }

        Drawable fpImg = (visible ? getResources().getDrawable(R.drawable.ic_fp_40px) : null);
        confirmButton.setCompoundDrawablesWithIntrinsicBounds(null, null, fpImg, null);
        confirmButton.requestLayout();
    }

    /**
     * Shows or hides the extra options and switches the toggle label between less and more. It
     * does nothing when the layout has no panel.
     */
    private void setMorePanelVisible(boolean visible) {
        if (morePanel == null) {
            return;
        }

        morePanel.setVisibility((visible ? View.VISIBLE : View.GONE));
        moreButton.setText(visible ? R.string.b38_less : R.string.b38_more);
    }

    @Override
    protected void onCallResult(CallResult result) {
        // On return from the replica list, the screen is left when there is no database or it now
        // has a valid endpoint. super is called for every result.
        if (result.target == ActivityMasterRepliken.class) {
            if (currentMaster == null || currentMaster.hasValidEndpoint()) {
                leaveIfUnchanged();
            }
        }

        super.onCallResult(result);
    }

// -------------------------- OTHER METHODS --------------------------

    private void hideView(int state) {
        // Maps the watch capability state to the save-to-watch box. State 0 hides and disables it,
        // 1 shows it disabled, 2 shows it enabled, and any other value leaves it as it is.
        // offerWatchSave only offers a save when the box is both checked and enabled.
        switch (state) {
            case 0:
                saveWatchCheck.setVisibility(View.GONE);
                saveWatchCheck.setEnabled(false);
                break;

            case 1:
                saveWatchCheck.setVisibility(View.VISIBLE);
                saveWatchCheck.setEnabled(false);
                break;

            case 2:
                saveWatchCheck.setVisibility(View.VISIBLE);
                saveWatchCheck.setEnabled(true);
                break;
        }
    }

    /**
     * Holds one unlock attempt, whose fields gather the outcome as it runs. database is the
     * resulting AutoLock, fromMaster marks that it was obtained through the master, and
     * foundInMaster that the master accepted the secret. handled marks an NFC attempt, and parts
     * holds the master's replica targets.
     */
    class UnlockTask {
        private boolean fromText = false;
        private boolean fromMaster = false;
        private Replication.Target[] parts = null;
        private boolean foundInMaster = false;
        /**
         * Milliseconds chosen in the time selector, read by loadUnlockState and used for every
         * unlock except the watch path.
         */
        private int timeout;
        private boolean handled = false;
        private AutoLock database;
        private FileItem file;
        /**
         * Copied from settings.isCurrentFileOpen(). When true, the master is not tried first and
         * the master flag is not set.
         */
        private boolean readOnly;


        /**
         * Stores a copy only when the box is checked. resolvePassword swaps in the master's stored
         * password after an unlock through the master. A null result stores nothing.
         */
        private void saveLocalCopy(String text) {
            if (!saveLocalCheck.isChecked()) {
                return;
            }

            text = resolvePassword(text);
            if (text == null) {
                return;
            }

            PasswordStore.storePassword(currentMaster, text);
        }

        /**
         * database must be non-null here, since its remaining time is read.
         */
        private void recordUnlock(String text) {
            // The master flag is set only for a direct unlock of a file that is not the open one.
            if (!fromMaster && !readOnly) {
                settings.setMasterFlag(true);
            }

            // The login is remembered whenever the master accepted the secret or the file is the
            // open one.
            if (foundInMaster || readOnly) {
                new MasterSync().rememberLogin();
            }

            // Pushes the new AutoLock's expiry to the lock widget, which counts in elapsed realtime.
            long left = database.getRemainingMillis();
            // Long.MAX_VALUE (no expiry) is passed through unchanged, since adding to it would
            // overflow. Otherwise, for example, 300000 ms left at elapsedRealtime 1000000 gives
            // 1300000.
            LockWidgetProvider.setUnlockedUntil(getActivityContext(), left == Long.MAX_VALUE ? left : android.os.SystemClock.elapsedRealtime() + left);
        }

        private boolean checkBeforeUnlock() {
            if (fingerprintCheck != null && fingerprintAvailable && !fingerprintCheck.isChecked()) {
                // Clear fingerprint storage when fingerprint is not used.
                PasswordStore.storePassword(currentMaster, null, (byte) 1);
            }

            // Same usability test as onResume. Failing it finishes the activity and aborts the
            // attempt. The fingerprint storage is cleared before this test, so an unchecked box
            // clears it even on an aborted attempt.
            if (currentMaster == null || !currentMaster.isWritable() || !currentMaster.hasActiveSyncer()) {
                finish();
                return false;
            }

            return true;
        }

        /**
         * Must run after checkBeforeUnlock and before any unlock call. timeout feeds
         * unlockWithPassword, file drives the kind changes, and readOnly decides whether the
         * master is tried.
         */
        private void loadUnlockState() {
            timeout = timeSelector.getValueMillis();
            file = FileRegistry.getInstance(ActivityB38Create.this).addFor(currentMaster);
            readOnly = settings.isCurrentFileOpen();
        }

        private String resolvePassword(String password) {
            // The master file opened by its own password counts as opened through the master.
            if (!fromMaster || settings.isMasterFile()) {
                return password;
            }

            // Otherwise this returns the password the master keeps for this database. It may be
            // null, and callers then skip their save.
            return new MasterSync().getPasswordFor(currentMaster);
        }

        // Used in NFC handling
        private boolean unlockFromIntent(final NfcTag nfcTag) {
            // This runs before the tag null check, so even a null tag can clear fingerprint
            // storage or finish an unusable activity.
            if (!checkBeforeUnlock()) {
                return false;
            }

            // handled marks this as an NFC attempt. completeUnlock then does not show the
            // add-to-master question, and saveAndProceed does not offer to write a tag.
            handled = true;

            if (nfcTag == null) {
                return false;
            }

            final PasswordRecordList helper = new PasswordRecordList();
            helper.fromMessage(nfcTag.getCachedMessage());

            // A tag whose message yields no records is not an unlock key. Returning false makes
            // onNewIntent keep the keyboard.
            if (helper.getAll().length < 1) {
                return false;
            }

            loadUnlockState();

            // First try uses the records decrypted for the current database itself. On success,
            // markFileAsMaster refreshes the password held in the master's link when the file is a
            // replica.
            String text = helper.decryptFor(currentMaster);
            if (text != null) {
                database = currentMaster.unlockWithPassword(text, timeout);

                markFileAsMaster(database, text);

                if (database != null) {
                    completeUnlock(text);
                    return true;
                }
            }

            // Second try, skipped for the open file: onMaster decrypts the tag for the master. If
            // that opens the master, it loads the replica list and opens the current database
            // through the master with unlockWith.
            if (database == null && !readOnly) {
                new MasterSync() {
                    @Override
                    protected boolean onMaster(SyncVault master) {
                        String text = helper.decryptFor(master);
                        if (text == null) {
                            return false;
                        }

                        // Test if tag holds the masters password
                        if (master.unlockWithPassword(text, timeout) == null) {
                            return false;
                        }

                        foundInMaster = true;

                        parts = loadReplicas(master);

                        database = unlockWith(master, currentMaster);
                        if (database == null) {
                            return false;
                        }

                        fromMaster = true;
                        return true;
                    }
                }.runWithMaster();

                // The master opened but the current database could not be opened through it. A
                // replica entry is turned back into a plain file and the user is told.
                if (foundInMaster && !fromMaster) {
                    if ((file != null) && (file.getKind() == 2)) {
                        // Change kind from replik to file
                        file.setKind((byte) 0);
                    }

                    // Inform user
                    unlockController.showMasterHint();
                }
            }

            if (database == null) {
                return false;
            }

            // text is the value decrypted for the current database, which may be null when only
            // the master matched. With fromMaster set, resolvePassword substitutes the master's
            // stored password before anything is saved.
            completeUnlock(text);
            return true;
        }

        private void showAddToMasterDialog(final MasterSync syncTask, final String text, final Replication.Target[] entries) {
            // The dialog gets this task, the master sync, the password and the replica targets so
            // its buttons can continue the chain.
            new AddToMasterDialog(this, menuHelper, syncTask, text, entries).show();
        }

        /**
         * Last optional step, skipped for NFC attempts. With the NFC switch on and a resolvable
         * password, it starts writing to a tag and defers openMasterOrMain until the helper's
         * dialog reference is cleared. When saveToNfc returns false, the helper is dropped and the
         * flow continues at once.
         */
        private void saveAndProceed(final Replication.Target[] entries, final String text) {

            // offer to write the password to an NFC tag
            if (!handled && saveNfcSwitch.isChecked()) {
                String saveText = resolvePassword(text);

                if (saveText != null) {
                    nfcSaver = new SaveToNfcHelper(saveText) {
                        @Override
                        protected void clearDialogRef() {
                            openMasterOrMain(entries);
                        }
                    };

                    if (nfcSaver.saveToNfc()) {
                        return;
                    }
                    nfcSaver = null;
                }
            }

            openMasterOrMain(entries);
        }

        /**
         * Success path shared by the NFC, typed and unlockWithPassword unlocks. The timeout is
         * saved and the selector rebound to the live AutoLock before the local copy and the unlock
         * record, then exactly one follow-up branch runs.
         */
        private void completeUnlock(String text) {
            timeSelector.saveValue();
            unlockController.resetAndHint();

            // set displayed timeout value independent of stored value
            timeSelector.bindActualValue(database);

            // store password locally if requested
            saveLocalCopy(text);

            boolean addChecked = (addToMasterCheck != null && addToMasterCheck.isChecked());

            boolean add2Master = false;
            boolean dontAdd2Master = false;

            // For a file opened directly (not read-only, not legacy, default master present,
            // registry entry found): kind 0 with the box checked adds it to the master, and kind 0
            // unchecked asks unless the attempt was NFC. Kind 1 adds only when checked, and other
            // kinds do nothing. For example, kind 0, unchecked, typed password gives
            // dontAdd2Master true, so the dialog appears.
            if (fromMaster) {
                // has already been added to master
                raiseFileVersion((byte) 2);
            } else if (!readOnly && !currentMaster.isLegacyMode() && hasDefaultMaster() && (file != null)) {
                switch (file.getKind()) {
                    case 0:
                        if (addChecked) {
                            add2Master = true;
                            break;
                        }

                        dontAdd2Master = !handled;
                        break;
                    case 1:
                        add2Master = addChecked;
                        break;
                    default:
                        break;
                }
            }

            recordUnlock(text);

            // The add branch continues to offerWatchSave through unlockViaMaster when the master
            // stores the password, and the last branch goes to it directly.
            if (add2Master) {
                unlockViaMaster(new MasterSync(), text, parts);
            } else if (dontAdd2Master) {
                showAddToMasterDialog(new MasterSync(), text, parts);
            } else {
                offerWatchSave(parts, text);
            }
        }

        /**
         * No fingerprint save is offered after unlockWithPassword (fromText), when a fingerprint
         * password already existed at start, or unless the box is checked and enabled. In those
         * cases, or when resolvePassword yields null, it goes straight to saveAndProceed. A failed
         * save only shows a toast before the flow continues.
         */
        private void proceedWithFingerprint(final Replication.Target[] entries, final String text) {
            boolean offerFP = !fromText && !fingerprintUsed && fingerprintCheck.isChecked()
                    && fingerprintCheck.isEnabled();
            String storeVal = (offerFP ? resolvePassword(text) : null);
            if (storeVal == null) {
                saveAndProceed(entries, text);
                return;
            }

            new SaveFingerprintDialog(storeVal) {
                @Override
                protected void onDialogDismissed(boolean success) {
                    super.onDialogDismissed(success);
                    if (!success) {
                        Toast.makeText(getActivityContext(), R.string.b38_notSavedFingerprint, Toast.LENGTH_LONG)
                                .show();
                    }
                    saveAndProceed(entries, text);
                }
            }.showSaveFingerprintDialog();
        }

// -------------------------- OTHER METHODS --------------------------

        public boolean unlockFromWatch(WatchConnectedService.PendingKey masterKey) {
            // A missing key or value, or a finishing activity, rejects the key before any state is
            // touched.
            if (masterKey == null || masterKey.value == null) {
                return false;
            }

            if (isFinishing()) {
                return false;
            }

            if (!checkBeforeUnlock()) {
                return false;
            }

            loadUnlockState();

            // Watch keys always unlock for 24*60*60*1000 = 86400000 ms (one day), regardless of
            // the time selector.
            database = currentMaster.unlockWithPassword(masterKey.value, 24 * 60 * 60 * 1000);

            if (database != null) {
                // On success the key is queued for this database and completeUnlock's follow-ups
                // are skipped. The flow goes straight to openMasterOrMain with no replica list.
                masterKey.queue(getActivityContext(), currentMaster, database);
                recordUnlock(masterKey.value);

                hideSIP(morePanel);

                openMasterOrMain(null);
            } else {
                // On failure, a KeyPusher is created for the current database with a null key, and
                // its result is ignored.
                new WatchConnectedService.KeyPusher(getActivityContext(), currentMaster, null) {
                    @Override
                    protected void onResult(boolean ok) {
                    }
                };
            }

            // True means the key was processed once the checks passed, whether or not it opened
            // the database.
            return true;
        }

        /**
         * Unlocks the current database directly with the given password, without trying the
         * master. On success fromText is set, so no fingerprint save is offered.
         */
        public boolean unlockWithPassword(final String text) {
            if (text == null) {
                return false;
            }

            if (isFinishing()) {
                return false;
            }

            if (!checkBeforeUnlock()) {
                return false;
            }

            loadUnlockState();
            database = currentMaster.unlockWithPassword(text, timeout);

            if (database != null) {
                fromText = true;

                recordUnlock(text);
                hideSIP(morePanel);
                completeUnlock(text);
                return true;
            }

            // stored password no longer valid
            PasswordStore.storePassword(currentMaster, null);
            // The local copy has just been deleted, so the fingerprint icon is removed from the
            // button.
            setFingerprintIconVisible(false);

            return false;
        }

        // Used by button
        final void unlockStored() {

            // Runs the shared checks first; validateInput then returns null for input it rejects,
            // which ends the attempt.
            if (!checkBeforeUnlock()) {
                return;
            }

            String text = unlockController.validateInput();
            if (text == null) {
                return;
            }

            loadUnlockState();

            // The master is tried first, except for the open file. If the typed password opens the
            // master, its replica list is kept and the current database is opened through it. If
            // the master opens but this database does not, a replica entry is demoted to kind 0.
            if (!readOnly) {
                MasterSync syncTask = new MasterSync();

                if (syncTask.unlockMaster(text, timeout, false) != null) {

                    parts = syncTask.getReplicas();
                    database = syncTask.unlockCurrent();
                    foundInMaster = true;

                    fromMaster = (database != null);

                    if (!fromMaster && (file != null) && (file.getKind() == 2)) {
                        file.setKind((byte) 0);
                    }
                }
            }

            // Fallback, and the only path for readOnly: the typed password is tried on the current
            // database itself.
            if (database == null) {
                database = currentMaster.unlockWithPassword(text, timeout);

                markFileAsMaster(database, text);
            }

            if (database == null) {
                // onWrongAttempt receives whether the password at least opened the master.
                unlockController.onWrongAttempt(foundInMaster);
            } else {
                completeUnlock(text);
            }
        }

        /**
         * If the master accepts the password, the registry entry for the current file becomes kind
         * 2 and the chain continues with the watch offer. Otherwise ActivityB38Master is started
         * with the password and this activity finishes.
         */
        final void unlockViaMaster(final MasterSync syncTask, final String text, final Replication.Target[] entries) {
            if (syncTask.storePassword(text)) {
                FileRegistry registry = FileRegistry.getInstance(ActivityB38Create.this);
                FileItem fileItem = registry.findByPath(settings.currentFile);
                if (fileItem != null) {
                    fileItem.setKind((byte) 2);
                }

                // check do we save filling parole to watch
                offerWatchSave(entries, text);
            } else {
                startCall(ActivityB38Master.class, new ActivityB38Master.PathHolder(text));
                finish();
            }
        }

        /**
         * Acts only after a successful unlock of a file registered as kind 2. When the master has
         * a valid endpoint, it writes the working password into the master's link for this
         * database, then sets kind 2 again.
         */
        private void markFileAsMaster(AutoLock db, final String text) {

            if (db == null) {
                return;
            }

            FileItem fileItem = FileRegistry.getInstance(ActivityB38Create.this).addFor(currentMaster);
            if (fileItem == null) {
                return;
            }

            if (fileItem.getKind() != 2) {
                return;
            }

            MasterSync sync = new MasterSync() {
                @Override
                protected boolean onMaster(SyncVault master) {
                    if (!master.hasValidEndpoint()) {
                        return false;
                    }

                    master.getLink(currentMaster.getId()).setPassword(text);

                    return true;
                }
            };

            if (sync.runWithMaster()) {
                fileItem.setKind((byte) 2);
            }
        }

        /**
         * Offers saving the resolved password to the watch only when the box is checked and
         * enabled. Otherwise, or when the value is null, it continues to proceedWithFingerprint.
         * Closing the dialog always continues the chain, with a toast when saving failed.
         */
        void offerWatchSave(final Replication.Target[] entries, final String text) {
            boolean offerWS = saveWatchCheck.isChecked() && saveWatchCheck.isEnabled();
            final String storeVal = (offerWS ? resolvePassword(text) : null);

            if (storeVal == null) {
                proceedWithFingerprint(entries, text);
            } else {
                new SaveToWatchDialog(storeVal) {
                    @Override
                    protected void onDialogDismissed(boolean success) {
                        super.onDialogDismissed(success);
                        if (!success) {
                            Toast.makeText(getActivityContext(), R.string.b38_notSavedToWatch, Toast.LENGTH_LONG)
                                    .show();
                        }
                        proceedWithFingerprint(entries, text);
                    }
                }.showSaveToWatchDialog();
            }
        }

        /**
         * For the open file, the replica list is read from its own link under FileNames.NIL,
         * replacing the argument. A non-empty list opens ActivityMasterRepliken, whose return
         * onCallResult handles; otherwise the screen is left.
         */
        private void openMasterOrMain(Replication.Target[] masterParts) {
            if (settings.isCurrentFileOpen()) {
                masterParts = currentMaster.getLink(FileNames.NIL).getReplicas();
            }

            if (masterParts != null && masterParts.length > 0) {
                startCall(ActivityMasterRepliken.class, masterParts);
            } else {
                leaveIfUnchanged();
            }
        }
    }
}
