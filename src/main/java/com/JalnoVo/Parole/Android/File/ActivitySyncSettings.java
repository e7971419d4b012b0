/*
 * Edits the automatic sync settings held in SyncSettings.INSTANCE: onCreate loads them and fills
 * the controls, and onPause writes them back, computes the next sync time and hands it to the sync
 * scheduler. The interval spinner maps to minutes through the ass_intervalls integer array, in
 * both directions. The delay selector's value is a fraction of that interval, and its hint shows
 * the resulting offset as hours and minutes using a cached interval that the spinner listener
 * keeps current. Two LevelGroup objects tie a value selector to a row of labels that highlight the
 * chosen step and select it when tapped.
 */
package com.JalnoVo.Parole.Android.File;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.chooser.file.request.ShareRequest;
import com.JalnoVo.Video.R;

/**
 * Edits the automatic sync settings.
 */
public class ActivitySyncSettings extends ParoleActivity {

    private CheckBox onExitCheck;
    /**
     * Its value scales the chosen interval; the product is the delay before the first sync.
     */
    private ValueSelector delaySelector;
    private Spinner intervalSpinner;
    private LevelGroup fileLevel;
    private LevelGroup networkLevel;
    private CheckBox syncNotifyCheck;
    private CheckBox mailNotifyCheck;
    private TextViewLinks fileLinks;


    /* UI */

    /**
     * Loads the options menu.
     */
    private void setupMenu() {
        // load menu
        showMenuItem(R.menu.activity_sync_settings);
        new ParoleActivity.MenuBinder().bind();
    }

    /**
     * Transfer controls to app config.
     */
    private void storeSettings() {
        // modes in app config
        int fs = fileLevel.getLevel();
        // File level is stored as the selector step, but network level is stored one higher (steps
        // 0 to 2 become 1 to 3), and loadSettings subtracts the 1 again.
        SyncSettings.INSTANCE.filesSetting.setValue(fs);
        int ns = networkLevel.getLevel();
        SyncSettings.INSTANCE.networkSetting.setValue(1 + ns);
        boolean onExit = onExitCheck.isChecked();
        SyncSettings.INSTANCE.exitSetting.setValue(onExit);

        // with interval and timer
        int iv = getSelectedInterval();
        SyncSettings.INSTANCE.intervalSetting.setValue(iv);
        // Stays 0 when no interval is chosen, which clears the pending sync.
        long nts = 0;
        if (iv > 0) {
            // Minutes to milliseconds, then scaled by the selector value; for a 60 minute interval
            // and a value of 0.5 this is 3600000 times 0.5, giving 1800000 ms, which is 30
            // minutes.
            long dly = 60000L * iv;
            dly *= delaySelector.getValue();
            long syncTime = System.currentTimeMillis() + dly;

            // keep the lower date
            long nd = SyncSettings.INSTANCE.nextSync.getValue();
            // An already pending sync that falls earlier than the new time is kept, so changing
            // settings never postpones it.
            if (nd > 0 && nd < syncTime) syncTime = nd;
            nts = syncTime;
        }
        SyncSettings.INSTANCE.nextSync.setValue(nts);
        SyncSettings.INSTANCE.showSyncNotification.setValue(syncNotifyCheck.isChecked());
        SyncSettings.INSTANCE.showMailNotification.setValue(mailNotifyCheck.isChecked());

        // save to app config
        SyncSettings.INSTANCE.save();
        // the repeating alarm that starts the scheduled sync (none without an interval)
        com.JalnoVo.Parole.Android.widgets.SyncWidgetProvider.scheduleSync(this, nts);
    }

    /**
     * @return the selected interval in minutes, 0 if nothing is selected
     */
    private int getSelectedInterval() {
        // No selection (a negative position) gives 0; with an empty array the default is a day
        // (1440 minutes); a position beyond the array is clamped, so position 5 with three entries
        // reads entry 2.
        int iv = 0;
        int idx = intervalSpinner.getSelectedItemPosition();
        if (idx >= 0) {
            iv = 24 * 60;
            int[] allIvs = getResources().getIntArray(R.array.ass_intervalls);
            if (allIvs.length > 0) {
                idx = Math.min(allIvs.length-1, idx);
                iv = allIvs[idx];
            }
        }
        return iv;
    }

    private void loadSettings() {
        onExitCheck.setChecked(SyncSettings.INSTANCE.exitSetting.getValue());

        // set spinner to values
        final int iv = SyncSettings.INSTANCE.intervalSetting.getValue();
        // A stored interval missing from the array selects the next larger entry.
        int idx = findIntervalIndex(iv);
        intervalSpinner.setSelection(idx);

        // horizontal levels
        fileLevel.setLevel(SyncSettings.INSTANCE.filesSetting.getValue());
        networkLevel.setLevel(SyncSettings.INSTANCE.networkSetting.getValue()-1);
        syncNotifyCheck.setChecked(SyncSettings.INSTANCE.showSyncNotification.getValue());
        mailNotifyCheck.setChecked(SyncSettings.INSTANCE.showMailNotification.getValue());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);

        // load
        SyncSettings.INSTANCE.attach(this);
        SyncSettings.INSTANCE.load();

        // widgets
        onExitCheck = (CheckBox) findViewById(R.id.ass_onExit);
        delaySelector = (ValueSelector) findViewById(R.id.ass_delay);

        intervalSpinner = (Spinner) findViewById(R.id.ass_intervalls);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.ass_intervallNames, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(adapter);
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refreshes the cache and redraws the delay selector so its hint uses the new
                // interval.
                cachedInterval = getSelectedInterval();
                delaySelector.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Marks the cache unknown so the hint formatter recomputes it on its next call.
                cachedInterval = -1;
            }
        });

        fileLevel = new LevelGroup(R.id.ass_fileLevel,
                R.id.ass_labelFileNo, R.id.ass_labelFileSelected, R.id.ass_labelFileAll);
        networkLevel = new LevelGroup(R.id.ass_networkLevel,
                R.id.ass_labelWifi, R.id.ass_labelMobile, R.id.ass_labelRoaming);

        delaySelector.setHintProvider(new ValueSelector.HintFormatter() {
            @Override
            public String format(float value) {
                // For an interval of 60 minutes and a value of 0.25 the offset is 15 minutes,
                // shown as "0:15"; a zero value or no interval shows no hint.
                if (cachedInterval < 0) cachedInterval = getSelectedInterval();
                if (cachedInterval <= 0 || value <= 0) return "";
                int offset = Math.round(value * cachedInterval);
                return formatMinutes(offset);
            }
        });

        syncNotifyCheck = (CheckBox) findViewById(R.id.ass_syncNotifications);
        mailNotifyCheck = (CheckBox) findViewById(R.id.ass_mailNotifications);

        // The middle file-level label also carries a link: tapping it asks for a file and folder
        // selection under request code 1216 and switches the file level to step 1 right away,
        // without waiting for the result.
        fileLinks = (TextViewLinks) findViewById(R.id.ass_labelFileSelected);
        fileLinks.setOnLinkClickListener(new TextViewLinks.OnLinkClickListener() {
            @Override
            public boolean onLinkClick(Uri uri) {
                // get a selected file list
                ShareRequest data = new ShareRequest();
                data.showFiles.set(true);
                data.showFolders.set(true);

                // wait for a result
                startRegistered(1216, data);
                fileLevel.setLevel(1);
                return true;
            }
        });

        // show current settings
        loadSettings();

        setupMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Settings are only written back while the app state reports ready.
        if (!appState.isReady()) return;

        // store widget's state to app config
        storeSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new DialogActivity.IconController().setIconResource(R.drawable.btn_sync_v0);
    }

    /**
     * Binds a value selector ranging from 0 to one less than the number of labels; three labels
     * give steps 0, 1 and 2.
     */
    private class LevelGroup {
        private ValueSelector selector;
        private LevelLabel[] labels;

        public LevelGroup(int selId, int... labelIds) {
            selector = (ValueSelector) findViewById(selId);
            selector.setMaxValue(labelIds.length - 1);
            selector.setValue(0);
            labels = new LevelLabel[labelIds.length];
            for (int i=0; i<labelIds.length; i++) {
                // each label registers itself in labels
                new LevelLabel(i, labelIds[i]);
            }
            selector.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
                @Override
                public void onValueChanged(ValueSelector sel, float value, boolean end, boolean intent) {
                    // The selector reports a float, so it is rounded to the nearest label index
                    // before highlighting.
                    int idx = Math.round(value);
                    updateLabels(idx);
                    onLevelChanged(idx);
                }
            });
            // The listener is attached after setValue(0), so the initial highlight is applied
            // explicitly.
            updateLabels(0);
        }
        private void updateLabels(int idx) {
            for (int i=0; i<labels.length; i++) labels[i].highlight(idx);
        }
        public void setLevel(int idx) {
            selector.setValue( idx);
        }
        public int getLevel() {
            // Rounded for the same reason as in the change listener, so a value between steps maps
            // to the nearer one.
            return Math.round(selector.getValue());
        }

        /**
         * Called when the selected level changes.
         * @param labelIndex changed level
         */
        protected void onLevelChanged(int labelIndex) {}

        private class LevelLabel implements View.OnClickListener {
            private int idx;
            private TextView label;

            public LevelLabel(int labelIndex, int lblId) {
                idx = labelIndex;
                label = (TextView) findViewById(lblId);
                label.setOnClickListener(this);
                // The label stores itself at its index in the outer labels array, which is why the
                // constructor result is not kept.
                labels[idx] = this;
            }

            public void highlight(int activeIdx) {
                // Only the label whose index matches the active step gets the selected style; all
                // others are reset to normal.
                final int fmt = activeIdx == idx ? R.style.ass_label_selected : R.style.ass_label_normal;
                label.setTextAppearance(ActivitySyncSettings.this, fmt);
            }

            @Override
            public void onClick(View view) {
                // Tapping a label moves the selector to that label's step.
                selector.setValue(idx);
            }
        }
    }

    /* Time formatting */

    private static String formatMinutes(int offMinutes) {
        // Formats minutes as hours and two-digit minutes: 7 gives "0:07", 45 gives "0:45", 125
        // gives "2:05"; zero or less gives "0:00".
        if (offMinutes <= 0) return "0:00";
        if (offMinutes < 10) return "0:0" + offMinutes;
        if (offMinutes < 60) return "0:" + offMinutes;
        int hrs = offMinutes / 60;
        offMinutes = offMinutes % 60;
        if (offMinutes < 10) return hrs + ":0" + offMinutes;
        return hrs + ":" + offMinutes;
    }

    /**
     * -1 means not yet known; the hint formatter and the spinner listener fill it from the
     * spinner.
     */
    private int cachedInterval = -1;
    private int findIntervalIndex(int m) {
        final int[] ivs = getResources().getIntArray(R.array.ass_intervalls);
        // A negative stored interval is treated as one day; the first entry at least as large as
        // the interval wins, so with entries 15, 60 and 1440 a value of 30 selects index 1, and
        // anything above the last entry selects the last index.
        if (m < 0) m = 24*60;
        for (int i = 0; i<ivs.length; i++) {
            final int iv = ivs[i];
            if (m <= iv) return i;
        }
        return ivs.length-1;
    }
}
