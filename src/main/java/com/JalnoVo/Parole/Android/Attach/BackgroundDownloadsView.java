/*
 * Builds a panel that lists attachment downloads in rows inside hd_container. The rows come from
 * two sources: AttachmentLoader jobs reported by TaskManager, and attachments in the current
 * SyncVault status map. The constructor gathers these targets, finishes jobs and disposes
 * attachments that need no row, and wires panel-wide cancel, pause and resume buttons that loop
 * over every DownloadRow. refreshState polls every row each 100 ms while any row is active. When
 * no row is active after a cancel, it dispatches on the static registry, and the DownloadObserver
 * handler then dismisses the DownloadsDialog; stopping that dialog cancels each row's task.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.app.Dialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.func.AttachCallback;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.threads.TaskManager;
import app.ui.poster.ReportItemView;
import app.ui.poster.ReportTask;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.AttachmentLink;
import com.JalnoVo.Parole.AttachmentSession;
import com.JalnoVo.Parole.Attachment;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class BackgroundDownloadsView {

    /**
     * Static dispatcher shared by every panel and dialog. The panel dispatches on it with rootView
     * and null data, and DownloadObserver creates a ClickHandler of this list for the dialog's
     * main layout.
     */
    public static final ClickHandlerList<Object> registry = new ClickHandlerList<>();
    public final ViewGroup rootView;
    private ViewGroup listContainer;
    private BarButton cancelButton;
    private BarButton pauseButton;
    private BarButton resumeButton;
    private View cancelingView;
    /**
     * Each DownloadRow constructor appends itself here. The list stays empty when the constructor
     * found no targets, so cancelAll then does nothing.
     */
    private ArrayList<DownloadRow> downloadRows;
    /**
     * Set by the panel cancel button. Once true, further cancel clicks are ignored, and
     * refreshState dispatches the close event instead of hiding the cancel button when no row is
     * active.
     */
    private boolean cancelRequested = false;

    public static class DownloadsDialog extends Dialog {
        private ViewGroup mainLayout;
        private BackgroundDownloadsView downloadsPanel;

        public DownloadsDialog(DialogManager manager) {
            super(manager.getThemedContext());
            setContentView(R.layout.hintergrund_downloads);
            mainLayout = findViewById(R.id.hd_main);
            downloadsPanel = new BackgroundDownloadsView(mainLayout, getLayoutInflater());
            setTitle(R.string.bericht_title_background);
            // The observer is bound to mainLayout, the same view the panel receives as rootView
            // and passes when it dispatches.
            observeDownloads();
        }

        private void observeDownloads() {
            new DownloadObserver(this, Objects.requireNonNull(registry), mainLayout);
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Leaving the dialog runs cancelTask on every row, which marks each row canceled and
            // may finish its job.
            downloadsPanel.cancelAll();
        }
    }

    /** Closes the dialog once the registry reports that no download runs any more. */
    private static class DownloadObserver {
        DownloadObserver(final Dialog dialog, ClickHandlerList<Object> list, View view) {
            // The handler dismisses the dialog for any dispatched data, including the null the
            // panel sends.
            list.new ClickHandler(view) {
                @Override
                public boolean onClick(Object data) {
                    dialog.dismiss();
                    return true;
                }
            };
        }
    }

    /**
     * Collects targets from running loader jobs first and from vault attachments second. Vault
     * attachments are matched by identity so one that already has a job is not listed twice. When
     * nothing is found, the button bar is hidden and the constructor returns before the button
     * fields are set or polling starts.
     */
    public BackgroundDownloadsView(ViewGroup parent, LayoutInflater inflater) {
        this.downloadRows = new ArrayList<>();
        rootView = parent;
        ArrayList<DownloadTarget> downloads = new ArrayList<>();
        TaskManager.Job[] runningDownloads = TaskManager.getActiveJobs();
        if (runningDownloads != null) {
            for (int i = 0; i < runningDownloads.length; i++) {
                TaskManager.Job hdl = runningDownloads[i];
                if (hdl != null && hdl.getData() instanceof AttachmentLoader) {
                    // A loader job with no failures and no alive parts has nothing left to show,
                    // so it is finished here rather than listed. For example, countAlive 0 without
                    // failures is finished, while countAlive 0 with a failure is listed so its
                    // error can be seen.
                    if (!hdl.hasFailures() && hdl.countAlive() < 1) {
                        hdl.finish();
                    } else {
                        downloads.add(new DownloadTarget(hdl));
                    }
                }
            }
        }
        BaumHandler baum = BaumHandler.instance;

        SyncVault doc = baum == null ? null : baum.document;
        ArrayList<Attachment> unlinked = new ArrayList<>();
        // The vault's status entries are scanned only when it reports pending operations.
        if (doc != null && doc.hasPendingOps()) {
            Iterator<Attachment> i = doc.getStatusRef().keys().iterator();
            while (i.hasNext()) {
                Attachment a = i.next();
                // state 10: content already available
                if (a.getState() == 10) {
                    // Available attachments are only collected during the iteration and removed
                    // from the status map after it ends.
                    unlinked.add(a);
                } else if (a.getInfo() != null) {
                    boolean b = false;
                    // Identity comparison against the attachments taken from job results keeps an
                    // attachment whose loader is already listed from getting a second row.
                    for (DownloadTarget dt : downloads) {
                        b |= dt.attachment == a;
                    }
                    if (!b) {
                        downloads.add(new DownloadTarget(a));
                    }
                }
            }
        }
        // doc is non-null here, because unlinked is filled only inside the doc != null branch.
        // These attachments are removed from the status map and disposed, so they get no row.
        for (Attachment a : unlinked) {
            doc.getStatusRef().keys().remove(a);
            a.dispose();
        }
        parent.getContext();
        if (downloads.size() < 1) {
            rootView.findViewById(R.id.hd_buttons).setVisibility(View.GONE);
            return;
        }
        listContainer = rootView.findViewById(R.id.hd_container);
        cancelButton = rootView.findViewById(R.id.hd_cancel);
        pauseButton = rootView.findViewById(R.id.hd_pause);
        resumeButton = rootView.findViewById(R.id.hd_resume);
        cancelingView = rootView.findViewById(R.id.hd_canceling);
        cancelingView.setVisibility(View.GONE);
        rootView.findViewById(R.id.hd_none).setVisibility(View.GONE);
        // Each DownloadRow constructor inflates its own view into listContainer and appends itself
        // to downloadRows.
        for (DownloadTarget job : downloads) {
            DownloadRow row = new DownloadRow(inflater, job);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelRequested) {
                    return;
                }
                // Every row is cancelled first and then asked whether a job still runs. If none
                // does, the close event is dispatched at once. Otherwise the canceling view is
                // shown, and refreshState dispatches once no row is active.
                boolean isActive = false;
                for (DownloadRow row : downloadRows) {
                    row.cancelDownload();
                    isActive |= row.hasRunningDownload();
                }
                cancelRequested = true;
                if (!isActive) {
                    registry.dispatch(rootView, null);
                } else {
                    cancelingView.setVisibility(View.VISIBLE);
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DownloadRow row : downloadRows) {
                    row.pauseDownload();
                }
            }
        });
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DownloadRow row : downloadRows) {
                    row.resumeDownload();
                }
            }
        });
        // Starts the polling loop, which reposts itself through refreshTask while any row reports
        // isActive.
        refreshState();
    }

    /**
     * Kept as one field so every postDelayed call reposts the same Runnable.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };

    /**
     * ORs isActive over all rows after refreshing each one. For example, with one row still
     * running, the cancel button shows and the next pass runs in 100 ms. With no row active and
     * cancelRequested set, the close event is dispatched. Otherwise the cancel button is hidden
     * and polling stops.
     */
    private void refreshState() {
        boolean hasActive = false;
        for (DownloadRow r : downloadRows) {
            r.refreshContent();
            hasActive |= r.isActive();
        }
        if (hasActive) {
            cancelButton.setVisibility(View.VISIBLE);
            rootView.postDelayed(refreshTask, 100L);
        } else if (cancelRequested) {
            registry.dispatch(rootView, null);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void cancelAll() {
        for (DownloadRow r : downloadRows) {
            r.cancelTask();
        }
    }

    /**
     * Pairs a loader job with its attachment, either of which may be null. A row switches from job
     * to attachment when updateStatus clears download after the job ends, and back again when
     * startDownload's loader sets download.
     */
    private class DownloadTarget {
        public TaskManager.Job download;
        public Attachment attachment;

        public DownloadTarget(TaskManager.Job hdl) {
            download = hdl;
            // getTask casts the job data, which the panel constructor checked to be an
            // AttachmentLoader. A result that is not valid is dropped, so the row shows only the
            // job.
            attachment = getTask().getResult();
            if (attachment != null && !attachment.isValid()) {
                attachment = null;
            }
        }

        public DownloadTarget(Attachment a) {
            attachment = a;
        }

        public AttachmentLoader getTask() {
            return (AttachmentLoader) download.getData();
        }
    }

    private class DownloadRow {
        private LayoutInflater inflater;
        private View rowView;
        private TextView titleView;
        private TextView infoView;
        private TextView statusView;
        private TextView errorView;
        private BarButton pauseButton;
        private BarButton cancelButton;
        private ViewGroup contentContainer;
        private ReportItemView reportView;
        public final DownloadTarget target;
        /**
         * Report views keyed by job span, so repeated refreshes update one view per span instead
         * of adding new views.
         */
        private HashMap<TaskManager.Span, ReportItemView> loaders;
        /**
         * Set by cancelTask; it makes isActive false for a row that has an attachment but no job.
         */
        private boolean canceled;

        public DownloadRow(LayoutInflater i, DownloadTarget dt) {
            super();
            target = dt;
            inflater = i;
            rowView = i.inflate(R.layout.hintergrund_download, listContainer, false);
            listContainer.addView(rowView);
            titleView = rowView.findViewById(R.id.hd_title);
            infoView = rowView.findViewById(R.id.hd_addInfo);
            statusView = rowView.findViewById(R.id.hd_status);
            errorView = rowView.findViewById(R.id.hd_error);
            pauseButton = rowView.findViewById(R.id.hd_pause);
            cancelButton = rowView.findViewById(R.id.hd_cancel);
            contentContainer = rowView.findViewById(R.id.hd_berichte);
            this.loaders = new HashMap<>();
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a job whose countFinishedAlive is above zero, this calls
                    // isSourceCancelled on the loader. For a job without that, it hides the row.
                    // With no job but an attachment, it starts a new download.
                    final DownloadTarget dt = target;
                    if (dt.download != null) {
                        TaskManager.Job hdl = dt.download;
                        if (hdl.countFinishedAlive() > 0) {
                            target.getTask().isSourceCancelled();
                        } else {
                            rowView.setVisibility(View.GONE);
                        }
                    } else if (dt.attachment != null) {
                        startDownload();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A job is finished. An attachment-only row is marked canceled and loses its
                    // buttons. updateStatus then changes text only when a job remains.
                    DownloadTarget dt = target;
                    if (dt.download != null) {
                        dt.download.finish();
                    } else if (dt.attachment != null) {
                        resetRow();
                    }
                    updateStatus();
                }
            });
            // A row shows its job when it has one and falls back to the attachment otherwise.
            if (!bindDownload(dt.download)) {
                bindTask(dt.attachment);
            }
            // The row joins downloadRows only after its views are bound.
            downloadRows.add(this);
        }

        private void resetRow() {
            // state 9: canceled
            target.attachment.setState((byte) 9);
            cancelButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            showStatus(target.attachment);
        }

        /**
         * Returns early for rows without a job. Once no part of the job is alive, the loader's
         * result becomes the attachment when none is set. If there is one, download is cleared, so
         * the next refreshContent rebinds the row through bindTask.
         */
        private void updateStatus() {
            if (target.download == null) {
                return;
            }
            boolean alive = target.download.countAlive() > 0;
            boolean failed = target.download.hasFailures();
            if (!alive) {
                if (target.attachment == null) {
                    target.attachment = target.getTask().getResult();
                }
                if (target.attachment != null) {
                    target.download = null;
                }
            }
            if (alive) {
                statusView.setText(R.string.hd_status_running);
            } else {
                statusView.setText(failed ? R.string.hd_status_aborted :
                        R.string.hd_status_completed);
                cancelButton.setVisibility(View.GONE);
                // Level 2 is set only here, after the job has ended; setPauseIcon uses levels 0
                // and 1.
                pauseButton.setImageLevel(2);
            }
        }

        /**
         * Returns without starting anything when no DialogManager is reachable from the row's
         * context, the session is not ready, or it has no URL.
         */
        private void startDownload() {
            DialogManager mgr = DialogManager.fromContext(rowView.getContext());
            if (mgr == null) {
                return;
            }
            AttachmentSession session = new AttachmentSession(this.target.attachment);
            if (!session.isReady()) {
                return;
            }
            final AttachmentLink link = session.getLink();
            final String url = session.getUrl();
            if (url == null) {
                return;
            }
            setPauseIcon(false);
            cancelButton.setVisibility(View.VISIBLE);
            // The instance initializer stores the existing attachment as the starting result by
            // calling super, which bypasses the override. Later results go through the override
            // and are also written to target.attachment.
            new AttachmentLoader(mgr, R.string.task_attachDownload) {
                {
                    super.setResult(target.attachment);
                }

                @Override
                protected void setResult(Attachment attachment) {
                    super.setResult(attachment);
                    target.attachment = attachment;
                }

                @Override
                protected ObjectDomain getConfig() {
                    return session.getDomain();
                }

                @Override
                protected AttachmentSession getExtraOptions() {
                    return session;
                }

                @Override
                protected Knoten getActiveSession() {
                    return session.getNode();
                }

                @Override
                protected void doWork() throws Exception {
                    // Pointing the row at this job makes refreshContent switch the row from
                    // attachment display to job display on its next pass.
                    target.download = getJob();
                    Uri uri = Uri.parse(url);
                    if (link != null) {
                        setUserAgent(link.userAgent);
                        setBaseUrl(link.baseUrl);
                        setCredentials(link.credentials);
                    }
                    loadUri(uri, null);
                }
            }.startHeadless();
            // Refreshes the whole panel so the polling loop starts again if it had stopped.
            refreshState();
        }

        /**
         * True only while a job exists and its countFinishedAlive is above zero. The panel cancel
         * button uses this to decide between closing at once and waiting.
         */
        public boolean hasRunningDownload() {
            return target.download != null &&
                    target.download.countFinishedAlive() > 0;
        }

        public void pauseDownload() {
            if (target.download != null) {
                target.getTask().isSourceCancelled();
            }
        }

        /**
         * Restarts only when there is an attachment and either no job or a job with no alive
         * parts.
         */
        public void resumeDownload() {
            if (target.attachment != null &&
                    (target.download == null || target.download.countAlive() < 1)) {
                startDownload();
            }
        }

        /**
         * Image level 0 shows the pause state and level 1 the other state.
         */
        private void setPauseIcon(boolean pause) {
            int ndx = pause ? 0 : 1;
            pauseButton.setImageLevel(ndx);
        }

        /**
         * Returns false only for a null attachment. It builds one standalone span whose total is
         * the info size and whose progress is the stored stream length. For example, size 1000
         * with 400 stored bytes shows 400 of 1000, and state 10 forces 1000 of 1000.
         */
        private boolean bindTask(Attachment attachment) {
            if (attachment == null) {
                return false;
            }
            titleView.setText(R.string.task_attachDownload);
            setPauseIcon(target.attachment.isResumable());
            String info = attachment.getFileName();
            infoView.setText(info);
            showStatus(attachment);
            final AttachmentInfo attInfo = attachment.getInfo();
            if (attInfo == null) {
                return true;
            }
            TaskManager.Span span = new TaskManager.Span();
            TaskManager.Span.SpanData dataSnap = span.new SpanData();
            dataSnap.total = attInfo.getSize();
            dataSnap.kind = 1;
            LazyStream stream = attachment.getStream();
            if (stream != null) {
                dataSnap.progress = stream.getLength();
            }
            switch (attachment.getState()) {
                // paused or aborted: can be resumed
                case 2:
                case 4:
                    setPauseIcon(true);
                    pauseButton.setVisibility(View.VISIBLE);
                    break;
                // completed
                case 10:
                    dataSnap.progress = dataSnap.total;
                    pauseButton.setVisibility(View.GONE);
                    showErrorText("");
                    break;
                // canceled
                case 9:
                    pauseButton.setVisibility(View.GONE);
                    break;
            }
            reportView = new ReportItemView(inflater, contentContainer, span);
            dataSnap.publish();
            reportView.update();
            return true;
        }

        /**
         * Marks the row canceled. It then finishes the job when countFinishedAlive is below one,
         * or when the attachment is cancelable and a job exists.
         */
        public void cancelTask() {
            canceled = true;
            if (target.download != null &&
                    target.download.countFinishedAlive() < 1) {
                target.download.finish();
            }
            Attachment a = target.attachment;
            if (a != null && a.isCancelable() && target.download != null) {
                target.download.finish();
            }
        }

        /**
         * Job rows stay active while countFinishedAlive is above zero. Attachment-only rows stay
         * active until cancelTask sets canceled. Rows with neither a job nor an attachment are
         * inactive.
         */
        public boolean isActive() {
            DownloadTarget dt = target;
            if (dt.download != null) {
                return dt.download.countFinishedAlive() > 0;
            }
            if (dt.attachment != null) {
                return !canceled;
            }
            return false;
        }

        /** A state without a status text shows none. */
        private void showStatus(Attachment attachment) {
            int textId = statusTextFor(attachment);
            if (textId != 0)
                statusView.setText(textId);
            else
                statusView.setText("");
        }

        /**
         * Returns 0 for null or for any state without a text, and showStatus turns 0 into an empty
         * status.
         */
        private int statusTextFor(Attachment attachment) {
            if (attachment==null) return 0;
            switch (attachment.getState()) {
                case 9:
                    return R.string.hd_status_canceled;
                case 4:
                    return R.string.hd_status_aborted;
                case 2:
                    return R.string.hd_status_paused;
                case 10:
                    return R.string.hd_status_completed;
            }
            return 0;
        }

        /**
         * Returns false only for a null job. It creates one report view per active span and
         * records it in loaders, so refreshContent updates it rather than adding a duplicate. A
         * nonzero priority is passed to setText as a string resource id.
         */
        private boolean bindDownload(TaskManager.Job hdl) {
            if (hdl == null) {
                return false;
            }
            for (TaskManager.Span span : hdl.getActiveSpans()) {
                ReportItemView rivw = new ReportItemView(inflater, contentContainer, span);
                loaders.put(span, rivw);
            }
            if (hdl.priority != 0) {
                titleView.setText(hdl.priority);
            }
            if (StringUtils.isEmpty(hdl.name)) {
                infoView.setVisibility(View.GONE);
            } else {
                infoView.setText(hdl.name);
            }
            showError(hdl.getLastError());
            setPauseIcon(false);
            return true;
        }

        private void showError(Throwable err) {
            if (err == null) {
                errorView.setVisibility(View.GONE);
                return;
            }
            errorView.setVisibility(View.VISIBLE);
            String msg = ReportTask.describeError(err);
            errorView.setText(msg);
        }

        private void showErrorText(String msg) {
            if (StringUtils.isEmpty(msg)) {
                errorView.setVisibility(View.GONE);
                return;
            }
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(msg);
        }

        /**
         * Returns true for every non-null event, so the loop in refreshContent keeps polling until
         * pollFatalEvent returns null. Event types other than 3 and 12 leave the error view
         * unchanged.
         */
        private boolean showFailure(TaskManager.Event ev) {
            if (ev == null) {
                return false;
            }
            switch (ev.type) {
                // failed
                case 3:
                    errorView.setVisibility(View.VISIBLE);
                    if (ev.error != null) {
                        String msg = ReportTask.describeError(ev.error);
                        errorView.setText(msg);
                    } else {
                        errorView.setText(R.string.bericht_msg_error);
                    }
                    break;
                // died
                case 12:
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.bericht_msg_died);
                    break;
            }
            return true;
        }

        /**
         * An attachment-only row is rebuilt once when it has no standalone report view. For a job
         * row, any leftover standalone view from bindTask is removed and the job is rebound. Then
         * all fatal events are drained into the error view, each drained span's view is created on
         * first sight and updated, and the status is recomputed.
         */
        public void refreshContent() {
            if (target.download == null) {
                if (reportView == null && target.attachment != null) {
                    loaders.clear();
                    contentContainer.removeAllViews();
                    bindTask(target.attachment);
                }
                return;
            }
            if (reportView != null) {
                contentContainer.removeView(reportView.getView());
                reportView = null;
                bindDownload(target.download);
            }
            while (showFailure(target.download.pollFatalEvent())) {
            }
            for (TaskManager.Span rprt : target.download.drainSpans()) {
                ReportItemView rivw = loaders.get(rprt);
                if (rivw == null) {
                    rivw = new ReportItemView(inflater, contentContainer, rprt);
                    loaders.put(rprt, rivw);
                }
                rivw.update();
            }
            updateStatus();
        }

        /**
         * Used by the panel cancel button. A job is finished and its status updated. An
         * attachment-only download is aborted and the attachment dropped, after which the row no
         * longer counts as active.
         */
        public void cancelDownload() {
            if (target.download != null) {
                target.download.finish();
                updateStatus();
            } else if (target.attachment != null) {
                target.attachment.abort();
                target.attachment = null;
            }
        }
    }

    /**
     * DialogTask builds the dialog through createDialog; the callback, when given, runs in
     * onFinished.
     */
    public static void showDialog(final DialogManager manager, final AttachCallback callback) {
        new DialogTask<DownloadsDialog>(manager) {
            @Override
            public DownloadsDialog createDialog() {
                return new DownloadsDialog(this.manager);
            }

            @Override
            public void onFinished(DownloadsDialog dialog) {
                if (callback != null) callback.run();
            }
        }.show();
    }

    /**
     * True when any loader job has an alive part, or, with count_failures set, when any loader job
     * has failures. False when TaskManager returns no job array.
     */
    public static boolean hasActiveDownloads(boolean count_failures) {
        TaskManager.Job[] runningDownloads = TaskManager.getActiveJobs();
        if (runningDownloads == null) {
            return false;
        }
        for (int i = 0; i < runningDownloads.length; i++) {
            TaskManager.Job hdl = runningDownloads[i];
            if (hdl != null && hdl.getData() instanceof AttachmentLoader) {
                if (hdl.countAlive() > 0) {
                    return true;
                }
                if (count_failures && hdl.hasFailures()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showDialog(DialogManager dm) {
        showDialog(dm,null);
    }
}
