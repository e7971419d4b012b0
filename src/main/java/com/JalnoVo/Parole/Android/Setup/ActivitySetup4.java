/*
 * Runs the last setup screen, where the user picks a delay, chooses whether to keep the setup
 * password, sets screen-off locking, enters an optional recovery e-mail and, if one exists, gets a
 * recovery token to share or copy. onCreate reads ParoleSettings and the current master vault to
 * decide which controls show. applyAndFinish runs from both the Next button and the back key and
 * writes the choices back. If an e-mail is entered and the vault has a log record, the e-mail is
 * stored and a sync task runs before completeSetup; otherwise completeSetup runs at once.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.ui.poster.ReportTask;
import app.hydrate.WrappedList;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Unlock.AutoSyncToggle;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.Unlock.TimeSpanSelector;
import com.JalnoVo.Parole.Android.Tools.TokenShareHelper;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.RecoveryInfo;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VersionException;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.io.IOException;

public class ActivitySetup4 extends ActivitySetup {

    private TextView eMailView;
    private CompoundButton saveLocalBox;
    private CompoundButton lockOnScreenOffBox;
    private TimeSpanSelector zeitSelector;
    private View recoverButton;
    private View nextButton;
    private TextView saveLocalWarning;
    /**
     * Set once in onCreate from whether paroleSetup holds a value; it decides both whether the
     * delay selector and save box are shown and whether applyAndFinish applies them.
     */
    private boolean hasLocalKey;

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_new_4_recover);
        // UI
        this.zeitSelector = new TimeSpanSelector((ValueSelector) findViewById(R.id.b38d_zeit));
        this.saveLocalBox = (CompoundButton) findViewById(R.id.b38_saveLocal);
        this.lockOnScreenOffBox = (CompoundButton) findViewById(R.id.b38_lockOnScreenOff);
        this.saveLocalWarning = (TextView) findViewById(R.id.b38_saveLocalWarning);
        this.eMailView = (TextView) findViewById(R.id.acr_eMail);
        this.recoverButton = findViewById(R.id.ksu_recover);
        this.nextButton = findViewById(R.id.ksu_next);
        // The e-mail field stays disabled until onResume enables it.
        this.eMailView.setEnabled(false);
        // State
        this.hasLocalKey = ParoleSettings.instance.paroleSetup.getValue() != null;
        // Without a setup value the info text, delay selector and save box are hidden, and
        // applyAndFinish skips the matching settings.
        if (!this.hasLocalKey) {
            View info = findViewById(R.id.b38d_textInfo);
            // The info view may be absent from the layout, hence the null check.
            if (info != null) info.setVisibility(View.GONE);
            this.zeitSelector.setSelectorVisibility(View.GONE);
            this.saveLocalBox.setVisibility(View.GONE);
        }
        // Logic
        this.saveLocalWarning.setVisibility(View.GONE);
        this.saveLocalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean state) {
                saveLocalWarning.setVisibility(state ? View.VISIBLE : View.GONE);
            }
        });
        // The listener is registered before this setChecked, so pre-checking the box also makes
        // the warning visible.
        if (PasswordStore.hasPassword(ParoleActivity.currentMaster) && hasLocalKey) {
            saveLocalBox.setChecked(true);
        }
        // The stored value is applied before the listener is attached, so this initial state is
        // not written back to the settings.
        this.lockOnScreenOffBox.setChecked(ParoleSettings.instance.lockOnScreenOff.getValue());
        this.lockOnScreenOffBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean state) {
                ParoleSettings.instance.lockOnScreenOff.setValue(state);
            }
        });
        // This box is optional in the layout. It is hidden when the sync watcher is not running,
        // and left untouched with no listener when watchSync is null.
        CompoundButton lockOnScreenDown = (CompoundButton) findViewById(R.id.b38_lockOnScreenDown);
        if (lockOnScreenDown != null) {
            AutoSyncToggle syncEnabler = ParoleActivity.settings.watchSync;
            if (syncEnabler != null) {
                if (!syncEnabler.isRunning()) {
                    lockOnScreenDown.setVisibility(View.GONE);
                } else {
                    // The initial state comes from the lockOnScreenDown setting, while a change is
                    // passed to watchSync.setEnabled.
                    lockOnScreenDown.setChecked(ParoleSettings.instance.lockOnScreenDown.getValue());
                    lockOnScreenDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton btn, boolean state) {
                            ParoleActivity.settings.watchSync.setEnabled(state);
                        }
                    });
                }
            }
        }
        // The recover block shows only when a matching record exists; showRecoverToken also
        // wires its share and copy buttons.
        this.recoverButton.setVisibility(showRecoverToken() ? View.VISIBLE : View.GONE);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAndFinish();
            }
        });
    }

    @Override
    protected void updateTitle() {
        this.setTitle(R.string.ksu_title4);
    }

    /**
     * The back key applies the choices exactly as Next does.
     */
    @Override
    public void onBackPressed() {
        // Cannot go back
        applyAndFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.lockOnScreenOffBox.requestFocus();
        this.eMailView.setEnabled(true);
    }

    /**
     * Applies the delay and password choices only when hasLocalKey is set. It then ends through
     * exactly one path: syncThenComplete when an e-mail was stored, otherwise completeSetup.
     */
    private void applyAndFinish() {
        // Copy settings over to the app
        if (this.hasLocalKey) {
            float zeit = this.zeitSelector.getValue();
            ParoleSettings.instance.paroleTime.setValue(zeit);
            AutoLock timer = null;
            if (ParoleActivity.currentMaster != null) timer = ParoleActivity.currentMaster.getSyncStatus();
            // The selector value is multiplied by 1000 and the cast truncates it, so 2.5 becomes
            // 2500; with no master or no sync status only the setting is saved.
            if (timer != null) timer.setDelay((long) (zeit * 1000));
            if (this.saveLocalBox.isChecked()) {
                // The setup value is handed to PasswordStore for the current master and then
                // cleared from the settings.
                PasswordStore.storePassword(ParoleActivity.currentMaster,
                        ParoleSettings.instance.paroleSetup.getValue());
                ParoleSettings.instance.paroleSetup.setValue(null);
            }
        }
        String eMail = this.eMailView.getText().toString();
        // Stays false when the e-mail is empty or there is no master or log record, which sends
        // control to completeSetup.
        boolean ok = false;
        if (!StringUtils.isEmpty(eMail)) {
            RecoveryInfo rec = null;
            if (ParoleActivity.currentMaster != null) rec = ParoleActivity.currentMaster.getLogRecord();
            if (rec != null) {
                rec.setEmail(eMail);
                ok = true;
                syncThenComplete();
            }
        }
        if (!ok) this.completeSetup();
    }

    /**
     * Returns the first entry whose record has type 1, is active and has at least one remaining
     * use. It returns null when there is no master, no entry list or no match.
     */
    private RecordStore.StoredRecord findRecoverRecord() {
        SyncVault master = ParoleActivity.currentMaster;
        if (master == null) return null;
        WrappedList<RecordStore.RecordBinding> entries = master.getRecordStore().getEntries();
        if (entries == null) return null;
        RecordStore.StoredRecord rec;
        for (RecordStore.RecordBinding entry : entries) {
            // syncRecord can yield null for an entry, which is skipped.
            rec = entry.syncRecord();
            if (rec == null) continue;
            if (rec.getType() != 1) continue;
            if (!rec.isActive()) continue;
            if (!rec.isActive()) continue;
            if (rec.getRemaining() < 1) continue;
            return rec;
        }
        return null;
    }

    // Private -----
    private boolean showRecoverToken() {
        // The record is final so both click listeners below share the same instance.
        final RecordStore.StoredRecord record = this.findRecoverRecord();
        if (record == null) return false;
        TextView title = (TextView) findViewById(R.id.ksu_recoverToken);
        // The token's name is placed into the format string for the title.
        title.setText(getResources().getString(R.string.ksu_recoverToken, record.getName()));
        View share = findViewById(R.id.ksu_share);
        View clipboard = findViewById(R.id.ksu_clipboard);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TokenShareHelper app = new TokenShareHelper(ActivitySetup4.this);
                app.shareTransaction(record);
            }
        });
        clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TokenShareHelper app = new TokenShareHelper(ActivitySetup4.this);
                app.copyToClipboard(record.getName());
            }
        });
        return true;
    }

    /**
     * Runs master.sync in the task's doWork. completeSetup is reached from either onDetailsToggled
     * or onAutoDismiss, so the setup is marked complete after the task ends rather than
     * immediately.
     */
    private void syncThenComplete() {
        ReportTask workHandler = new ReportTask(menuHelper, R.string.task_repl_sync) {
            @Override
            protected void doWork() throws VersionException, CodedException, IOException {
                ParoleActivity.currentMaster.sync();
            }

            @Override
            protected void onDetailsToggled(boolean visible) {
                completeSetup();
            }

            @Override
            protected void onAutoDismiss() {
                completeSetup();
            }
        };
        workHandler.start();
    }

    private void completeSetup() {
        // Records through the base class that setup has been completed.
        markSetupCompleted();
        new ParoleActivity.DeferredAction() {
            @Override
            protected void execute(ParoleActivity.Navigator navigator) {
            }
        };
    }

}
