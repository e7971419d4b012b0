/*
 * Fetches the file for each token as a background report task. doWork walks tokenList, runs a
 * probe and a fetch job for each token, and reports each outcome to the owning UseReplToken
 * through its callbacks. When filename names an existing file after a fetch, that file is recorded
 * in the registry and queued. Once at least one file has arrived, hasSynced is set and master
 * replicas are synced. Each queued file is then opened, turned into a vault, optionally merged,
 * and synced. The dismissal hooks save the registry and compare processedCount with
 * tokenList.size() to choose between the failure and finished callbacks.
 */
package com.JalnoVo.Parole.Android.File;

import android.util.Log;

import app.hydrate.StoreBase;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Sync.SyncJob;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.io.File;
import java.util.ArrayList;

class ReplTokenSyncTask extends ReportTask {

    /**
     * Set only after at least one file was fetched; it gates canCancel's onStart call, tryFinish,
     * and whether onDetailsToggled keeps the temporary file.
     */
    private boolean hasSynced;

    /**
     * Liste der zu ladenden Tokens
     */
    final ArrayList tokenList;

    /**
     * Target vault for every token, copied to vaultName before each fetch; when it is null and a
     * master file exists, a probe runs for the token first.
     */
    final String vaultId;

    /**
     * Anzahl der verarbeiteten Tokens
     */
    private int processedCount;

    /**
     * Enthält den Pfad zur temporären Datei, solange das Token synchronisiert wird.
     */
    String filename;

    String vaultName;

    /**
     * Owner that receives all callbacks and holds the shared registry and the tokenIds list.
     */
    final UseReplToken outer;

    ReplTokenSyncTask(UseReplToken parent, DialogManager dm, int iid, ArrayList tl, String vaultId) {
        super(dm, iid);
        this.outer = parent;
        this.tokenList = tl;
        this.vaultId = vaultId;
    }

    /**
     * Saves the registry first, then reports failure if the loop stopped before processing every
     * token, e.g. 2 of 3 processed after a cancel gives onResult(false); otherwise it calls
     * onFinished.
     */
    @Override
    protected void onAutoDismiss() {
        outer.tokenStore.saveToPrefsNow();
        if (processedCount < tokenList.size()) {
            outer.onResult(false);
        } else {
            outer.onFinished();
        }
    }

    /**
     * Returns false on both paths, so the task cannot be cancelled from here; after a sync it
     * calls outer.onStart first.
     */
    @Override
    protected boolean canCancel() {
        if (!hasSynced) return false;
        outer.onStart();
        return false;
    }

    @Override
    protected void doWork() throws Exception {

        boolean masterSync;
        File oldName;
        {
            // Whether a master file exists decides if tokens without a target vault are probed; a
            // probe returning false turns masterSync off for all remaining tokens.
            masterSync= new ParoleActivity.MasterSync().hasMasterFile();

            String masterName = ParoleActivity.getServerName();
            ArrayList out = new ArrayList();

            // Stops early when the thread is cancelled; out collects the files that arrived, in
            // token order.
            for (int i = 0; i < tokenList.size() && !TaskManager.isThreadCanceled(); i++) {
                String id = (String) tokenList.get(i);
                if (id == null) continue;
                id = id.trim();
                if (StringUtils.isEmpty(id)) continue;

                vaultName= vaultId;

                if (masterSync && vaultName == null) {
                    masterSync= new ReplTokenFetch.Probe(this, masterName, id).run();
                }

                SyncJob fetch= new ReplTokenFetch.Fetch(this, masterName, id, vaultName, null);
                fetch.execute();

                // A cancel during the fetch breaks before counting, so processedCount stays below
                // the list size and dismissal reports failure.
                if (TaskManager.isThreadCanceled()) break;

                processedCount++;
                // A missing file is treated like no file: the token is reported as failed when
                // getFinanceCode returns non-null, else as synced, and nothing is added.
                oldName= filename != null ? new File(filename) : null;
                if (oldName != null && !oldName.exists()) oldName= null;
                if (oldName == null) {
                    String fehler = fetch.getFinanceCode();
                    if (fehler != null) {
                        outer.onTokenFailed(id, fehler);
                    } else {
                        outer.onTokenSynced(id);
                    }
                    continue;
                }

                if (!oldName.exists()) continue;
                out.add(oldName);

                // Recording the path lets firstToken return the first file that arrived; the
                // registry entry is marked pending and needing sync.
                outer.tokenIds.add(filename);
                // die Datei ist hier und der Task noch offen, also als aktuell vermerken
                outer.tokenStore.addFile(oldName);
                FileItem fi= outer.tokenStore.findByPath(oldName.getPath());
                if (fi != null) {
                    fi.setPending(true);
                    fi.setNeedsSync(true);
                }
                // Cleared so the next token's existence check and onDetailsToggled do not see this
                // file.
                filename = null; // keine Datei mehr

                outer.onTokenAdded(id);
                if (TaskManager.isThreadCanceled()) break;
            }

            if (out.size() < 1) {
                // kein token fertig
                return;
            }
            // From here on tryFinish returns true, and onDetailsToggled deletes a leftover file
            // only if tokens remain unprocessed.
            hasSynced = true;
            outer.clearState();

            try {
                if (outer.context != null) {
                    setTitleOverride(outer.context.getString(R.string.urt_later));
                }
            } catch (Exception e) {
                // nothing to do
            }

            // After a cancel the rest runs only if retry is allowed, and then without syncing
            // master replicas; a failing replica sync is logged and the files are processed
            // anyway.
            boolean canRetry = outer.shouldRetry();
            // welche listen-namen gefunden?
            ArrayList<String> names = new ArrayList<>();

            if (TaskManager.isThreadCanceled()) {
                if (!canRetry) return;
            } else {
                try {
                    new ParoleActivity.MasterSync().syncAllReplicas();
                } catch (Exception e2) {
                    Log.e("UseReplToken", "syncMaster", e2);
                }
            }

            // Each file is opened as a store and turned into a vault whose untagged list tags go
            // into names. It is merged when retry is allowed and, unless cancelled, registered and
            // synced. Errors are logged per file so one bad file does not stop the rest, and a
            // loaded message is unloaded in finally.
            for (File aOut : (ArrayList<File>) out) {
                ParoleMessage refs = null;
                try {
                    StoreBase tfis = StoreBase.open(aOut.getAbsolutePath());
                    refs = new ParoleMessage(tfis);
                    SyncVault b;
                    b = ParoleMessage.entityFromMessage(refs);
                    outer.collectTokenNames(b, names);
                    if (canRetry) {
                        new ReplTokenFetch.Merge(this, b).run();
                    }
                    if (!TaskManager.isThreadCanceled()) {
                        FileItem fk= outer.tokenStore.addFor(b);
                        if (fk != null) {
                            fk.setLastSize(System.currentTimeMillis());
                        }
                        b.sync();
                        if (fk != null) {
                            fk.setLabelAndResetSize(null);
                            fk.setSelected(b.hasPendingFlag());
                        }
                    }
                } catch (Exception e) {
                    Log.e("UseReplToken", "sync " + aOut.getName(), e);
                } finally {
                    if (refs != null) refs.unloadAll();
                }
            }
        }
    }

    /**
     * Saves the registry and deletes the temporary file if no file was synced or not every token
     * was processed, then forwards z to onResult.
     */
    @Override
    protected void onDetailsToggled(boolean z) {
        outer.tokenStore.saveToPrefsNow();
        if (!hasSynced || processedCount < tokenList.size()) {
            if (filename != null) new File(filename).delete();
        }
        outer.onResult(z);
    }

    /**
     * Finishing is allowed only once a file has been synced.
     */
    @Override
    protected boolean tryFinish(TaskManager.Job job) {
        return hasSynced;
    }

    /**
     * The task may not run in the background.
     */
    @Override
    protected boolean isBackgroundAllowed() {
        return false;
    }
}
