/*
 * Lets the user pick a sync server address, list the entries that server offers, upload the
 * current master document, or download one entry into a local file whose path is returned as the
 * activity result. The address is read from the text field, or from the stored setting before the
 * field exists, and storeServer writes it back only after a background task has done its work.
 * Listing, uploading and downloading each run their network work inside a ReportTask. The shared
 * sinks list is filled by the listing task and is the same list the row adapter receives in
 * onCreate.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ArrayShadowList;
import app.hydrate.WrappedList;
import app.core.ThemeAttrs;
import app.index.SourceRegistry;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Sync.SyncJob;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.Transfer;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;

/**
 * Lists the documents on a sync server and transfers them.
 */
public class ActivitySyncServer extends ParoleActivity {

    /**
     * Holds the entries from the last listing; the adapter is given this very instance, so it must
     * be cleared and refilled in place rather than replaced.
     */
    private ArrayShadowList<SourceRegistry.IndexEntry> sinks = new ArrayShadowList<SourceRegistry.IndexEntry>();

    private TextView serverField;
    private Button listButton;
    private Button putButton;
    private LazyListView sinkList;
    private LazyListView.ScalingUnitResizer unitResizer;


    /* URL storage */

    /**
     * Store back controls.
     */
    private void storeServer() {
        // Before onCreate assigns the field there is no edited address to keep, so nothing is
        // written.
        if (serverField == null) return;
        ParoleSettings.instance.syncServer.setValue(serverField.getText().toString());
    }

    /**
     * @return the current server address
     */
    private String getServer() {
        // Falls back to the saved setting so the helpers still get an address if the field is not
        // built yet.
        return serverField == null ? ParoleSettings.instance.syncServer.getValue() :
                serverField.getText().toString();
    }


    /* List */

    private boolean isOnServer() {
        // Returns true when any list of the current master has a tag exactly equal to the address
        // string; with no master or no lists it returns false.
        if (currentMaster == null) return false;
        String server = getServer();
        WrappedList<VaultItem> lists = currentMaster.getLists();
        if (lists == null) return false;
        for (VaultItem list : lists) {
            if (server.equals(list.getTag())) return true;
        }
        return false;
    }

    private void listServer() {
        // Cleared before the lookup, so an address with no matching source also leaves the list
        // empty.
        sinks.clear();
        final SourceRegistry.Source source = SourceRegistry.find(getServer());
        if (source == null) {
            Toast.makeText(this, "no connection", Toast.LENGTH_LONG).show();
            return;
        }
        new ReportTask(menuHelper, R.string.task_listServer) {
            @Override
            protected void doWork() throws IOException {
                // If listEntries throws, the loop stops and storeServer is skipped, so only an
                // address that listed fully is remembered.
                for (SourceRegistry.IndexEntry entry : source.listEntries()) sinks.add(entry);
                storeServer();
            }
        }.start();
    }


    /* Put */

    private void putToServer() {
        if (currentMaster == null) return;
        // Upload is refused when the master already carries a list tagged with this address.
        if (isOnServer()) {
            Toast.makeText(this, "on Server", Toast.LENGTH_LONG).show();
            return;
        }

        final SourceRegistry.Source source = SourceRegistry.find(getServer());
        if (source == null) {
            Toast.makeText(this, R.string.repl_msg_noConnection, Toast.LENGTH_LONG).show();
            return;
        }

        ThemeAttrs.localName = ParoleSettings.instance.localName.getValue();
        new ReportTask(menuHelper, R.string.task_repl_put) {
            private boolean sent;
            @Override
            protected void doWork() throws CodedException {
                Transfer.TextPayload payload = new Transfer.TextPayload(32769);
                DocumentSync.importFile(currentMaster, source, payload);

                // A canceled upload neither saves the address nor counts as sent.
                if (!TaskManager.isThreadCanceled()) {
                    storeServer();
                    sent = true;
                }
            }
            @Override
            protected void onAutoDismiss() {
            }
        }.start();
    }


    /* UI */

    @Override
    protected boolean isDialogAllowed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_dlg_server);

        serverField = (EditText) findViewById(R.id.sd_server);
        String uri = ParoleSettings.instance.syncServer.getValue();
        serverField.setText(uri);

        listButton = (Button) findViewById(R.id.sd_btnList);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listServer();
            }
        });

        putButton = (Button) findViewById(R.id.sd_btnPut);
        putButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                putToServer();
            }
        });
        // Evaluated once at creation: upload needs a master with an active syncer and a valid
        // endpoint.
        putButton.setEnabled(currentMaster != null && currentMaster.hasActiveSyncer()
                && currentMaster.hasValidEndpoint());

        // entries
        sinkList = (LazyListView) findViewById(R.id.sd_sinkList);
        // Every size change the user makes is saved to zeileSizeSync so the next opening starts at
        // that row size.
        unitResizer = sinkList.new ScalingUnitResizer(10, 90, true) {
            @Override
            public void onItemSizeChanged(int y) {
                ParoleSettings.instance.zeileSizeSync.setValue(y);
            }
        };
        // Only a positive saved size is applied; zero leaves the resizer's own base size.
        if (ParoleSettings.instance.zeileSizeSync.getValue() > 0)
            unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeSync.getValue());
        sinkList.setUnitResizer(unitResizer);
        SinkAdapter adapter = new SinkAdapter();
        sinkList.setItems(adapter);
        adapter.setSource(sinks);
    }


    /* Actions */

    private void returnResult(String path) {
        // Packs the downloaded file's path into the result intent with result code 2; the caller
        // reads it back through ActivityResultData.
        ActivityResultData data = new ActivityResultData();
        data.path.set(path);
        Intent intent = new Intent();
        data.writeTo(intent);
        setResult(2, intent);
    }

    /**
     * Builds the local target path: the name is cut at its first dot, so "notes.v2.txt" becomes
     * "notes", while ".cfg" or a name with no dot is kept whole. The hashed name from the app
     * directory and that stem gets AppConfig.EXTENSION appended.
     */
    private String localFileName(SourceRegistry.IndexEntry entry) {
        // strip extension
        String name = entry.name;
        if (name != null) {
            int idx = name.indexOf('.');
            if (idx > 0) name = name.substring(0, idx);
        }

        // make path
        File dir = new AppConfig(this).getDirectory();
        String fileName = AppConfig.hashName(dir.getAbsolutePath(), name);
        File file = new File(dir, fileName + AppConfig.EXTENSION);

        return file.getAbsolutePath();
    }


    /* helper */

    private class SinkAdapter extends LazyListAdapter<SourceRegistry.IndexEntry, SinkView> {
        @Override
        protected SourceRegistry.IndexEntry getItem(SinkView v) {
            return v.getSink();
        }
        @Override
        protected void bind(SinkView v, SourceRegistry.IndexEntry i) {
            v.setSink(i);
        }
        @Override
        protected SinkView createView(SourceRegistry.IndexEntry i) {
            return new SinkView();
        }
        @Override
        protected int getLayoutId(SourceRegistry.IndexEntry i) {
            return R.layout.sync_dlg_sink;
        }
    }

    /**
     * One list row: the entry's name plus a button that downloads that entry.
     */
    private class SinkView extends LinearLayout implements LazySelectable {
        private SourceRegistry.IndexEntry sink;
        private AutoSizeText nameView;
        private ImageView getButton;
        public SinkView() {
            super(ActivitySyncServer.this);
            getLayoutInflater().inflate(R.layout.sync_dlg_sink, this);
            nameView = (AutoSizeText) findViewById(R.id.sd_sink_name);
            getButton = (ImageView) findViewById(R.id.sd_sink_get);
            getButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadSink();
                }
            });
        }

        private void downloadSink() {
            if (sink == null) return;
            // Only checks that a source exists for the address; SyncJob itself receives the
            // address string, not the found source.
            if (SourceRegistry.find(getServer()) == null) {
                Toast.makeText(ActivitySyncServer.this, "no connection", Toast.LENGTH_LONG).show();
                return;
            }

            new ReportTask(menuHelper, R.string.task_repl_get) {
                private boolean done;
                private String localPath;
                @Override
                protected void onAutoDismiss() {
                    if (done) {
                        returnResult(localPath);
                        ActivitySyncServer.this.finish();
                    }
                    else {
                        // delete junk
                        new File(localPath).delete();
                    }
                }
                @Override
                protected void doWork() throws Exception {
                    // The path is computed inside the task; if execute throws, done stays false
                    // and the address is not stored.
                    localPath = localFileName(sink);
                    SyncJob job = new SyncJob(sink, localPath, getServer());
                    job.execute();
                    storeServer();
                    if (! TaskManager.isThreadCanceled()) {
                        done = true;
                    }
                }
            }.start();
        }

        SourceRegistry.IndexEntry getSink() {
            return sink;
        }
        @Override
        public void refresh(boolean force) {
            // The force flag is ignored; a row without an entry keeps whatever text it had.
            if (sink == null) return;
            nameView.setText(sink.name);
        }
        void setSink(SourceRegistry.IndexEntry s) {
            // Refreshes at once so a recycled row shows the new entry's name.
            sink = s; refresh(true);
        }
    }

}
