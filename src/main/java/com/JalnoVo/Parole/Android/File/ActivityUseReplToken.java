/*
 * Takes replication tokens typed or pasted into a text field, plus the text of a second field, and
 * passes them with the directory chosen in a DirectoryPicker to a UseReplToken run. Both the
 * button and a return from the master-unlock screen lead into useTokens. It checks once whether
 * the master file needs unlocking, detouring through ActivityB38Master if so, then applies
 * replacements remembered in tokenPairs from earlier failed attempts. The UseReplToken callbacks
 * cut the field down to the tokens not yet added and record new replacements; on success they
 * return the first token as the activity result and finish. A list below shows the master's
 * current recovery tokens, and tapping one copies its name into the token field.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Master;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;
import app.hydrate.Timestamp;
import java.util.List;

import common.base.ui.ClipboardHelper;
import util.core.StringUtils;

import java.util.ArrayList;

/**
 * Screen for entering replication tokens and using them with a selected directory.
 */

public class ActivityUseReplToken extends ParoleActivity {

    private EditText tokenField;
    private EditText kontoTokenField;
    private Button useButton;
    private ClipboardHelper clipboardHelper;

    private ListView tokenList;
    private View tokenListLabel;
    private TokenAdapter tokenListAdapter;
    private DirectoryPicker dirPicker;

    /**
     * Replacement pairs learned from onTokenFailed; they are kept across useTokens calls, so a
     * retry sends the newer token in place of the one typed.
     */
    private ArrayList<TokenPair> tokenPairs = new ArrayList<>();
    /**
     * Set before the check runs, so the master lock is checked at most once per activity instance,
     * even when the unlock screen is started.
     */
    private boolean masterChecked;
    /** Set when returning from ActivityB38Master. */
    private boolean resumeFromMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userepltoken);

        tokenField    = findViewById(R.id.aurt_token);
        kontoTokenField = findViewById(R.id.aurt_kontoToken);
        useButton  = findViewById(R.id.aurt_btnUse);
        clipboardHelper = new ClipboardHelper(this);

        useButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starts the token use; the button does nothing else.
                useTokens();
            }
        });

        tokenList = findViewById(R.id.aurt_tokenList);
        tokenListLabel = findViewById(R.id.aurt_tokenListLabel);
        // The adapter is built after tokenListLabel is found, because its constructor calls
        // refresh, which sets that label's visibility.
        tokenListAdapter = new TokenAdapter();
        tokenList.setAdapter(tokenListAdapter);

        dirPicker = new DirectoryPicker(findViewById(R.id.aurt_dir));

        setupMenu();
    }

    private void setupMenu() {
        showMenuItem(R.menu.use_repl_token);
        new MenuBinder().bind();

        // standard menu options
        menuHelper.addMenuListener(R.id.menuItem_pasteText, new MenuItemController() {
            @Override
            public boolean isItemEnabled(MenuItem item) {
                return clipboardHelper.hasText();
            }
            @Override
            public boolean onItemSelected(MenuItem item){
                CharSequence text = clipboardHelper.getText();
                if (text != null) {
                    // Paste replaces the whole field content rather than appending to it.
                    tokenField.setText(text);
                }
                return true;
            }
        });
    }

    @Override
    protected boolean usesB38Lock() {
        return false;
    }

    @Override
    protected boolean isDialogAllowed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        // onCallResult sets this flag when the unlock screen returns; useTokens then runs again
        // and, since masterChecked is already true, goes straight to fetching.
        if (resumeFromMaster) {
            useTokens();
        }
    }

    @Override
    protected void onCallResult(CallResult result) {

        if (result.target == ActivityB38Master.class) {
            resumeFromMaster = true;
        }

        super.onCallResult(result);
    }

    protected void useTokens() {
        final TokenList tokens = new TokenList(tokenField.getText().toString());

        if (tokens.isEmpty()) {
            return;
        }

        // check the master password once
        if (!masterChecked) {
            masterChecked = true;
            MasterSync check = new MasterSync();

            if (check.hasMasterFile()) {
                // With no master file there is nothing to unlock and the fetch goes ahead; with a
                // locked one the run stops here and is restarted through onCallResult and
                // onResume.
                if (!check.isMasterUnlocked()) {
                    startCall(ActivityB38Master.class, null);
                    return;
                }
            }
        }

        // Copy of the typed tokens taken before replacements; the copy matters, since replace
        // would otherwise change it too. The callbacks remove added tokens from it and write the
        // rest back into the field.
        final TokenList original = new TokenList(tokens.getTokens());

        // apply replacements collected from earlier attempts
        for (TokenPair pair : tokenPairs) {
            tokens.replace(pair.token, pair.value);
        }

        // fetch a repl token
        UseReplToken useRepl = new UseReplToken(this, dirPicker.getSelectedPath()) {

            @Override
            protected void onStart() {
                ActivityUseReplToken.this.finish();
            }

            @Override
            protected void onTokenFailed(String tokenMarker, String newToken) {
                // A failure report without both a marker and a new token leaves tokenPairs
                // unchanged.
                if (StringUtils.isEmpty(tokenMarker) || StringUtils.isEmpty(newToken)) {
                    return; // no valid change.
                }
                // remember the replacement
                for (TokenPair pair : tokenPairs) {
                    if (StringUtils.equal(tokenMarker, pair.token) || StringUtils.equal(tokenMarker, pair.value)) {
                        pair.value = newToken;
                        return;
                    }
                }
                tokenPairs.add(new TokenPair(tokenMarker, newToken));
            }

            @Override
            protected void onTokenAdded(String token) {
                // Only the first equal entry is removed, so a token typed twice still appears once
                // in the field.
                original.remove(token);
            }

            private boolean finishIfPresent() {
                String token = firstToken();
                if (token != null) {
                    finishWithToken(token);
                    ActivityUseReplToken.this.finish();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onResult(boolean completed) {
                // Finishing needs both a completed run and every typed token added; otherwise the
                // field is reset to the tokens still outstanding, one per line.
                if (original.isEmpty() && completed) {
                    if (finishIfPresent()) {
                        return;
                    }
                }

                // resume, show changed token field
                tokenField.setText(original.toString());
            }

            @Override
            protected void onFinished() {
                // Unlike onResult, this finishes whenever a first token exists, whatever is left
                // in original.
                if (!finishIfPresent()) {
                    // resume, show changed token field
                    tokenField.setText(original.toString());
                }
            }
        };
        useRepl.fetchTokens(tokens.getTokens(), kontoTokenField.getText().toString());
    }

    private void finishWithToken(String token) {
        ActivityResultData result = new ActivityResultData();
        result.path.set(token);

        Intent output = new Intent();
        result.writeTo(output);
        // The caller receives the custom code RESULT_FIRST_USER + 1, with the token stored as the
        // result path.
        setResult(RESULT_FIRST_USER + 1, output);
    }

    /** The recovery tokens the master keeps for other files (MasterSync.addRecoverToken), valid now. */
    static RecordStore.StoredRecord[] recoverTokens(SyncVault master) {
        // Collects records of the RECOVER_TOKEN type whose scope admits the current time. Null
        // bindings and null records are skipped, and a missing store yields an empty array.
        ArrayList<RecordStore.StoredRecord> found = new ArrayList<>();
        RecordStore store = master.getRecordStore();
        if (store != null) {
            for (RecordStore.RecordBinding binding : store.getEntries()) {
                RecordStore.StoredRecord record = binding == null ? null : binding.syncRecord();
                if (record != null && record.getType() == RecordStore.RECOVER_TOKEN && record.allowsScope(Timestamp.now()))
                    found.add(record);
            }
        }
        return found.toArray(new RecordStore.StoredRecord[0]);
    }

    /** The tokens typed into the field, one per line or separated by blanks. */
    private static class TokenList {
        private final ArrayList<String> tokens = new ArrayList<>();

        TokenList(String text) {
            if (text == null) return;
            // Leading whitespace makes split return an empty first element, so empty parts are
            // dropped: "  a\n b" gives [a, b].
            for (String t : text.split("\\s+")) {
                if (!t.isEmpty()) tokens.add(t);
            }
        }

        TokenList(List<String> list) {
            // Copies the elements, so this list and the source can be changed independently.
            tokens.addAll(list);
        }

        boolean isEmpty() {
            return tokens.isEmpty();
        }

        List<String> getTokens() {
            // Returns the live list, not a copy; useTokens passes it straight to fetchTokens.
            return tokens;
        }

        void replace(String token, String value) {
            // Only the first occurrence is replaced, and a token that is not present is ignored.
            int i = tokens.indexOf(token);
            if (i >= 0) tokens.set(i, value);
        }

        void remove(String token) {
            tokens.remove(token);
        }

        @Override
        public String toString() {
            // Joins with newlines, which the text constructor splits again the next time the field
            // is read.
            return StringUtils.join("\n", tokens);
        }
    }

    private class TokenPair {
        public TokenPair(String token, String value) {
            this.token = token;
            this.value = value;
        }

        /**
         * token is the marker first reported; value is the latest replacement for it.
         */
        public String token;
        public String value;
    }

    private class TokenAdapter extends BaseAdapter implements ListAdapter {
        private RecordStore.StoredRecord[] entries;

        public TokenAdapter() {
            refresh();
        }

        private void refresh() {
            loadEntries();

            // A null result from loadEntries becomes an empty array, so getCount and getView need
            // no null checks; the label is hidden while the list is empty.
            if (entries == null) {
                entries = new RecordStore.StoredRecord[0];
            }
            tokenListLabel.setVisibility(entries.length < 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int index) {
            return entries[index];
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the id, so ids are not stable across reloads.
            return index;
        }

        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            TokenLineView  view;
            // Recycled rows are rebound; any other view type is replaced by a new row.
            if (reuseView instanceof TokenLineView) {
                view = (TokenLineView) reuseView;
            } else {
                view = new TokenLineView();
            }
            view.bind(entries[position]);
            return view;
        }

        /** Reload the list of recover tokens */
        void loadEntries() {
            // Cleared first, so without a current master, or if onMaster is not called, refresh
            // ends up with an empty list.
            entries = null;
            if (currentMaster == null) {
                return;
            }
            new MasterSync() {
                @Override
                protected boolean onMaster(SyncVault syncVault) {
                    entries = recoverTokens(syncVault);
                    return true;
                }
            }.runWithMaster();
        }

    }

    private class TokenLineView extends LinearLayout {
        private TextView fileView;
        private TextView nameView;
        /** Currently bound token entry. */
        private RecordStore.StoredRecord entry;

        public TokenLineView() {
            super(ActivityUseReplToken.this);
            LayoutInflater inflater = getLayoutInflater();

            inflater.inflate(R.layout.baum_recover_token_line, this);
            this.fileView = findViewById(R.id.brtl_file);
            this.nameView = findViewById(R.id.brtl_name);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry == null) {
                        return;
                    }
                    // Tapping a row replaces the token field with the record's name; it does not
                    // start a fetch.
                    tokenField.setText(entry.getName());
                }
            });
        }

        public void bind(RecordStore.StoredRecord entry) {
            this.entry = entry;

            if (this.entry == null) {
                this.fileView.setText("");
                this.nameView.setText("");
            } else {
                nameView.setText(this.entry.getName());
                // The file column shows the remaining count, or nothing for an unlimited record.
                fileView.setText(this.entry.isUnlimited() ? "" : String.valueOf(this.entry.getRemaining()));
            }
        }
    }
}
