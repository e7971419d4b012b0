/*
 * Turns newline-separated token text, or a token list, into a trimmed list without blanks and
 * starts a ReplTokenSyncTask for it. That task calls back into the hooks here, which are empty in
 * this class. The class also holds the state the task shares: the file registry set in
 * fetchTokens, the tokenIds paths in arrival order, and the folder for token files.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Context;

import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Android.Sync.TrafficView;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Verarbeitet Repl-Tokens
 * - lädt die Dateien zu den Tokens im Hintergrund
 * - merkt sich die Pfade der geladenen Dateien
 * - trägt neue Dateien in die FileRegistry ein und markiert sie
 */
public class UseReplToken {

    Context context;
    FileRegistry tokenStore;
    private File folder;
    /**
     * Paths appended by the sync task in arrival order; firstToken reads index 0.
     */
    ArrayList<String> tokenIds = new ArrayList<>();
    private AppConfig repository;

    public UseReplToken(Context con) {
        this(con, null);
    }

    /**
     * An empty path leaves folder null, so tokenFilePath falls back to the configured directory.
     */
    public UseReplToken(Context con, String f) {
        this.context = con;
        if (StringUtils.isEmpty(f)) return;
        try {
            folder = new File(f);
        } catch (Exception e) {
        }
    }

    /**
     * Cuts the id at its first dot when that dot is not the first character, e.g. "ab12.x" becomes
     * "ab12". It then hashes the id with the folder path and appends the extension; the config and
     * the folder are created on first use.
     */
    final String tokenFilePath(String tid) {
        if (tid != null) {
            int i= tid.indexOf('.');
            if (i > 0) tid= tid.substring(0,i);
        }
        if (repository == null) repository= new AppConfig(context);
        if (folder == null) folder= repository.getDirectory();
        String fn= AppConfig.hashName(folder.getAbsolutePath(), tid);
        return new File(folder, fn + AppConfig.EXTENSION).getAbsolutePath();
    }

    /** Pfad der ersten erfolgreich geladenen Datei */
    public String firstToken() {
        return tokenIds.size() > 0 ? tokenIds.get(0) : null;
    }

    public void addTokenText(String repl) {
        parseTokens(repl, null);
    }

    /**
     * Splits on newline only, so a carriage return left by CRLF text stays until fetchTokens trims
     * it.
     */
    public void parseTokens(String repl, String vaultId) {
        if (StringUtils.isEmpty(repl)) return;
        String[] tids= repl.split("\n");
        if (tids == null) return;
        ArrayList<String> zz= new ArrayList<>();
        for (int i = 0; i < tids.length; i++) {
            zz.add(tids[i]);
        }
        fetchTokens(zz, vaultId);
    }

    /** Ergänzt ziel um die Untagged-tag_id's der übergebenen Datei. */
    void collectTokenNames(SyncVault baum, ArrayList<String> ziel) {
        // Each tag id is added only once, in the order it is first found.
        for (Iterator<VaultItem> it = baum.getLists().iterator(); it.hasNext();) {
            VaultItem l = it.next();
            if (!l.isUntagged()) continue;
            String tagId= l.getTag();
            if (!ziel.contains(tagId)) ziel.add(tagId);
        }
    }

    protected void onVaultChanged(SyncVault alt, SyncVault neu) {
    }

    protected void onTokenSynced(String tid) {
    }

    protected void onTokenFailed(String tid, String x) {
    }

    protected void onResult(boolean fehler) {
    }

    protected void onTokenAdded(String tid) {
    }

    void clearState() {
    }

    /**
     * Lädt die Dokumente zu den übergebenen Tokens im Hintergrund und trägt sie in die FileRegistry ein.
     */
    public void fetchTokens(List<String> tokens, String vaultId) {
        // Null or empty input, or input with only blank ids, starts nothing; a blank vault id
        // becomes null, which lets the task probe for a vault.
        if (tokens == null) return;
        if (tokens.size() < 1) return;
        if (vaultId != null) {
            vaultId= vaultId.trim();
            if (StringUtils.isEmpty(vaultId)) vaultId= null;
        }

        ArrayList<String> zz= new ArrayList<>();
        for (String id : tokens) {
            if (id == null) continue;
            id= id.trim();
            if (StringUtils.isEmpty(id)) continue;
            zz.add(id);
        }
        if (zz.size() < 1) return;

        // The registry is set before the task starts because the task's callbacks and dismissal
        // hooks use it.
        tokenStore = FileRegistry.getInstance(context);
        DialogManager dm = DialogManager.fromContext(context);
        ReportTask rt = new ReplTokenSyncTask(this, dm, R.string.task_repl_get, zz, vaultId);

        // The traffic view is attached before start.
        rt.addView(new TrafficView(context));

        rt.start();
    }

    /**
     * Returns false here, so the task neither merges files nor continues after a cancel.
     */
    protected boolean shouldRetry() {
        return false;
    }

    protected void onFinished() {
        throw null;
    }

    protected void onStart() {
    }
}
