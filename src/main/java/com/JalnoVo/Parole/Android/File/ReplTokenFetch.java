package com.JalnoVo.Parole.Android.File;

import app.index.SourceRegistry;
import util.core.FileNames;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Sync.SyncJob;
import com.JalnoVo.Parole.SyncVault;

/**
 * The steps of a ReplTokenSyncTask for one token: the probe of the master's server, the fetch of
 * the token's file and the merge of a fetched file with the master.
 */
final class ReplTokenFetch {

    private ReplTokenFetch() {
    }

    /**
     * Asks whether the token can be fetched for the open master: true when the master's server is
     * reachable; the fetch then names the master's vault.
     */
    static class Probe {
        private final ReplTokenSyncTask task;
        private final String server;
        private final String token;

        Probe(ReplTokenSyncTask task, String server, String token) {
            this.task = task;
            this.server = server;
            this.token = token;
        }

        boolean run() {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null || token == null || server == null) return false;
            if (SourceRegistry.find(server) == null) return false;
            task.vaultName = FileNames.format(master.getId(), false);
            return true;
        }
    }

    /** Fetches the token's file from the server into the token's file of the task's folder. */
    static class Fetch extends SyncJob {
        private final ReplTokenSyncTask task;

        Fetch(ReplTokenSyncTask task, String server, String token, String vaultName, String localName) {
            super(server, token, vaultName, localName);
            this.task = task;
        }

        @Override
        protected String mapName(String name) {
            task.filename = task.outer.tokenFilePath(name);
            return task.filename;
        }
    }

    /** Opens a fetched file with the password the master keeps for it. */
    static class Merge {
        private final SyncVault vault;

        Merge(ReplTokenSyncTask task, SyncVault vault) {
            this.vault = vault;
        }

        boolean run() {
            if (vault == null || vault.isUnlocked()) return vault != null;
            return new ParoleActivity.MasterSync().unlockFromMaster(vault) != null;
        }
    }
}
