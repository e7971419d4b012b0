package app.data;

import util.func.AttachCallback;

/**
 * Second hop of link(): runs in the destination domain and links the two lists.
 */
final class SyncTask implements AttachCallback {

    private final DomainSyncTask task;

    SyncTask(DomainSyncTask task) {
        this.task = task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        SyncLink.linkDomains(task.source, task.target, task.converter, task.reverseConverter);
    }
}
