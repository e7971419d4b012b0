/*
 * Keeps one process-wide list of video entries in Android SharedPreferences, with each entry's
 * playback position, favorite, cached and error state. getInstance(Context) creates the list once
 * and fills it from the "Videos" preferences, and save writes the present entries back under
 * indexed keys plus a count. Entries are added by path, file or uri, found by path, pruned and
 * ranked by flush, and reordered by storeOrder. As a status listener, refreshStatus opens each
 * entry not yet in the master file and collects the UUIDs of lists named after the status, then
 * opens the master to tag those lists, marks the entries and saves. VideoItem holds an entry's
 * display state and runs a headless AttachmentLoader download, recording its job and progress span
 * on the item.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import app.data.ArrayShadowList;
import app.threads.TaskManager;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.AttachmentLink;
import com.JalnoVo.Parole.AttachmentSession;
import com.JalnoVo.Parole.Attachment;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.Attach.AttachmentLoader;
import com.JalnoVo.Parole.Android.Attach.TempAttachment;
import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Unlock.StatusListener;
import com.JalnoVo.Parole.Android.Unlock.StatusRegistry;
import app.hydrate.ObjectDomain;
import app.hydrate.LazyStream;
import util.core.FileSizeFormatter;
import util.core.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class VideoList extends ArrayShadowList<VideoList.VideoItem> implements StatusListener {

    //////////////////////////////////////////////////////////////////////////////////
    // Statics
    private static Context appContext;
    /**
     * Created lazily by getInstance(Context), so getInstance() and saveIfLoaded see null until
     * then.
     */
    private static VideoList instance;

    /**
     * Returns the list without creating it, so the result can be null; use getInstance(Context)
     * when a list must exist.
     */
    public static VideoList getInstance() {
        return instance;
    }

    /**
     * Saves only a list that getInstance(Context) has already created and never creates one.
     */
    public static void saveIfLoaded() {
        if (instance == null)
            return;

        instance.save();
    }

    /**
     * Private so that the instance comes from getInstance(Context); each instance registers itself
     * with StatusRegistry, which is how refreshStatus gets called on it.
     */
    private VideoList() {
        StatusRegistry.register(this);
    }

    /**
     * The first call with a context stores that context's application context. Preferences are
     * read only when the instance is created, so later calls return the same list without
     * reloading it.
     */
    public static VideoList getInstance(Context context) {
        if (appContext == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null)
                appContext = applicationContext;
        }

        if (instance != null)
            return instance;

        instance = new VideoList();

        // Falls back to the given context when no application context was stored; if both are null
        // the list starts empty and is not loaded.
        Context context2 = appContext != null ? appContext : context;
        if (context2 != null)
            instance.loadFrom(context2);

        return instance;
    }

    /**
     * Linear search using StringUtils.equal. A null path, no match, or any exception thrown while
     * iterating all return null.
     */
    public VideoItem findByPath(String path) {
        if (path == null)
            return null;

        try {
            for (VideoItem item : this) {
                if (StringUtils.equal(path, item.path))
                    return item;
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    public VideoItem findByUri(ObjectDomain node) {
        return findByPath(ObjectDomain.getPath(node));
    }

    /**
     * Appends at the end unless the path is empty or already listed. A duplicate returns null, not
     * the existing entry, which is how loadFrom skips repeated stored paths.
     */
    public VideoItem addPath(String path) {
        if (StringUtils.isEmpty(path))
            return null;

        for (VideoItem item : this) {
            if (StringUtils.equal(item.path, path))
                return null;
        }

        VideoItem item = new VideoItem(path);
        add(item);
        return item;
    }

    /**
     * File entries go to the front without a duplicate check and keep a null path, so findByPath
     * cannot find them and saveTo skips them because they are not present.
     */
    public VideoItem addFile(File file) {
        if (file == null)
            return null;

        VideoItem item = new VideoItem(file);
        add(0, item);
        return item;
    }

    /**
     * Only the title is kept; the uri is checked for null and then dropped, and the new entry goes
     * to the front with a null path.
     */
    public VideoItem addUri(Uri uri, String title) {
        if (uri == null)
            return null;

        VideoItem item = new VideoItem(null, title);
        add(0, item);
        return item;
    }

    /**
     * Finds the entry through the path of the reference's domain; returns false for an empty
     * reference, an unknown path or a null attachmentInfo.
     */
    public boolean attachMedia(ObjectDomain.Ref<LazyStream> image, AttachmentInfo attachmentInfo) {
        if (ObjectDomain.isEmptyRef(image))
            return false;

        VideoItem item = findByUri(image.getDomain());
        if (item == null)
            return false;

        return item.attachMedia(attachmentInfo);
    }

    /**
     * Negative positions are rejected before the lookup, and an exception thrown inside
     * setPosition is reported as false.
     */
    public boolean setPosition(String path, int position) {
        if (path == null || position < 0)
            return false;

        VideoItem item = findByPath(path);
        if (item == null)
            return false;

        try {
            item.setPosition(position);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removable entries are collected in a separate list and removed afterwards, because removing
     * them inside the for-each would break the iteration; each one's file is deleted as it is
     * collected.
     */
    public void flush() {
        List<VideoItem> list = new ArrayList<VideoItem>();
        for (VideoItem item : this) {
            if (item.removable) {
                list.add(item);
                item.deleteFile();
            }
        }

        this.removeAll(list);

        this.sort(byRank);
    }

    /**
     * Example: an unplayed favorite (position -1) ranks 2 + 1 = 3, an unplayed non-favorite 2, a
     * played favorite 1, a played non-favorite 0, and null -1.
     */
    private static int sortRank(VideoItem item) {
        if (item == null)
            return -1;

        int rank = 0;
        if (item.position < 0)
            rank += 2;
        if (item.favorite)
            ++rank;
        return rank;
    }

    /**
     * A higher rank sorts first, so unplayed entries come before played ones and favorites lead
     * within each group; equal ranks compare as 0.
     */
    private static final Comparator<VideoItem> byRank = new Comparator<VideoItem>() {

        // return -1 if lhs is larger
        @Override
        public int compare(VideoItem lhs, VideoItem rhs) {
            int rank1 = sortRank(lhs);
            int rank2 = sortRank(rhs);
            if (rank1 == rank2)
                return 0;

            return (rank1 > rank2) ? -1 : 1;
        }
    };

    /**
     * Takes the order of the items in order (the list as the user arranged it) and saves it;
     * items that order lacks keep their place after the others.
     */
    public void storeOrder(List<VideoItem> order) {
        // Each item sorts by its index in a copy of order, and items missing from it take
        // Integer.MAX_VALUE. Example: order [B, A] applied to [A, B, C] gives B = 0, A = 1, C =
        // MAX, so the list becomes [B, A, C]. The save below runs even when order is null or is
        // this list.
        if (order != null && order != this) {
            final List<VideoItem> ranked = new ArrayList<VideoItem>(order);
            sort(new Comparator<VideoItem>() {
                @Override
                public int compare(VideoItem lhs, VideoItem rhs) {
                    int l = ranked.indexOf(lhs), r = ranked.indexOf(rhs);
                    if (l < 0) l = Integer.MAX_VALUE;
                    if (r < 0) r = Integer.MAX_VALUE;
                    return (l < r) ? -1 : (l == r ? 0 : 1);
                }
            });
        }
        save();
    }

    /**
     * Returns false without writing anything when no application context has been stored yet.
     */
    public boolean save() {
        if (appContext == null)
            return false;

        saveTo(appContext);
        return true;
    }

    /**
     * Directory.scanDirectories runs before any keys are read. A missing or negative "count" means
     * nothing was saved, and the list stays empty. Slot i is read from "path" + i, and since
     * addPath rejects empty or duplicate paths, such slots are skipped along with their other
     * keys.
     */
    private boolean loadFrom(Context context) {
        if (context == null)
            return false;

        Directory.scanDirectories(context);
        SharedPreferences sp = context.getSharedPreferences("Videos", Context.MODE_PRIVATE);

        int count = sp.getInt("count", -1);
        if (count < 0)
            return  false;

        for (int i = 0; i < count; ++i) {
            VideoItem item = addPath(sp.getString("path" + i, null));
            if (item == null)
                continue;

            try {
                // Each field has its own try block, so a key stored with another type, which makes
                // the SharedPreferences getter throw ClassCastException, leaves that field at its
                // default without stopping the load.
                item.position = sp.getInt("position" + i, 0);
            }
            catch (Throwable t) {
            }

            String message = sp.getString("error" + i, null);
            if (message != null)
                item.setErrorMessage(message);

            try {
                item.inMaster = sp.getBoolean("inMaster" + i, false);
            }
            catch (Throwable t) {
            }
            try {
                item.favorite = sp.getBoolean("favorite" + i, false);
            }
            catch (Throwable t) {
            }
            try {
                item.cached = sp.getBoolean("isCache" + i, false);
            }
            catch (Throwable t) {
            }

            // Loaded entries are marked present, so saveTo writes them again and refreshStatus
            // considers them.
            item.present = true;
        }

        return true;
    }

    /**
     * Indices are compacted: absent entries are skipped, and index grows only for entries that are
     * written. Example: [present, absent, present] writes slots 0 and 1 and a count of 2. Keys
     * beyond count left by an earlier, longer list stay stored, but loadFrom never reads past
     * count. commit writes synchronously.
     */
    private void saveTo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Videos", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        int index = 0;
        for (VideoItem item : this) {
            if (!item.present)
                continue;

            editor.putString("path" + index, item.path);
            editor.putString("error" + index, item.errorMessage);
            editor.putInt("position" + index, item.position);
            editor.putBoolean("inMaster" + index, item.inMaster);
            editor.putBoolean("favorite" + index, item.favorite);
            editor.putBoolean("isCache" + index, item.cached);

            ++index;
        }
        editor.putInt("count", index);
        editor.commit();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // StatusListener
    @Override
    public void refreshStatus(final String status) {
        // A null status or an empty list does nothing and does not save.
        if (status == null)
            return;

        if (size() < 1)
            return;

        final List<UUID> uuids = new ArrayList<UUID>();
        final List<VideoItem> items = new ArrayList<VideoItem>();

        // Each present entry not yet in the master is opened as its own vault. When it holds a
        // list named status, the list's UUID and the item are appended together, so uuids.get(i)
        // always belongs to items.get(i).
        for (final VideoItem item : this) {
            if (!item.present || item.inMaster)
                continue;

            new ParoleActivity.MasterOpener(item.path, false) {
                @Override
                protected boolean onOpened(SyncVault vault) {
                    if (vault == null)
                        return false;

                    // A vault without a list of that name adds nothing.
                    VaultItem list = vault.findListByName(status);
                    if (list == null)
                        return false;

                    uuids.add(list.getUuid());
                    items.add(item);
                    return true;
                }
            }.run();
        }

        // If no vault had a matching list, the master is not opened and nothing is saved.
        if (uuids.size() < 1)
            return;

        // The master is opened after every opener's run() has returned, so both lists are
        // complete before they are read.
        String masterPath = ParoleSettings.instance.masterFile.getValue();
        // Without a configured master file the collected matches are dropped and nothing is saved.
        if (StringUtils.isEmpty(masterPath))
            return;
        new ParoleActivity.MasterOpener(masterPath, false) {
            @Override
            protected boolean onOpened(SyncVault vault) {
                if (vault == null)
                    return false;

                // Each UUID found in the master gets status as its hint, and its item is marked,
                // so later refreshes skip that item.
                for (int i = 0; i < uuids.size(); ++i) {
                    VaultItem list = vault.findListById(uuids.get(i));
                    if (list != null) {
                        list.setHint(status);
                        VideoItem item = items.get(i);
                        item.markInMaster();
                    }
                }
                return true;
            }
        }.run();

        // The master run is over here, so the inMaster flags it set are saved with the list.
        save();

    }

    /**
     * An inner, non-static class, so remove and the download callbacks act on the VideoList that
     * created the item.
     */
    public class VideoItem {
        private String path;
        private File file;
        private String sizeText;
        private String displayName;
        private int duration;
        private int size;
        /**
         * -1 means never played: sortRank counts it as unplayed, and updateSizeText treats it like
         * 0.
         */
        private int position = -1;
        private boolean favorite;
        private boolean inMaster;
        private String errorMessage;
        private boolean cached;
        /**
         * When set, flush deletes the entry's file and removes the entry.
         */
        boolean removable;
        /**
         * True for entries loaded from preferences or given a non-null path through setPath. Only
         * present entries are saved, refreshed and given size text.
         */
        private boolean present;
        /**
         * Set by resume while the download job is still running, and cleared by startDownload.
         * doWork deletes the temp file and removes the entry on failure only when this is false.
         */
        private boolean pending;

        public void markInMaster() {
            inMaster = true;
        }

        public Bitmap thumbnail;
        /**
         * Progress span and job of the current download, set by doWork or attachTask and cleared
         * when the download ends.
         */
        TaskManager.Span task;
        TaskManager.Job loader;

        private AttachmentLoader downloadTask;

        private VideoItem(String path) {
            this.path = path;
        }

        /**
         * The path argument is ignored, so the entry has only a display name.
         */
        private VideoItem(String path, String title) {
            this.path = null;
            this.displayName = title;
        }

        /**
         * file must be non-null because its name is read at once; path stays null, so the entry is
         * never saved or found by path.
         */
        private VideoItem(File file) {
            this.file = file;
            displayName = file.getName();
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }

        public void setErrorMessage(String message) {
            this.errorMessage = message;
        }

        /**
         * This setter, like setPosition and setSize, rebuilds the size text only when the value
         * changes.
         */
        public void setDuration(int milliseconds) {
            if (duration == milliseconds)
                return;

            duration = milliseconds;
            updateSizeText();
        }

        public void setPosition(int milliseconds) {
            if (position == milliseconds)
                return;

            position = milliseconds;
            updateSizeText();
        }

        public void setSize(int bytes) {
            if (size == bytes)
                return;

            size = bytes;
            updateSizeText();
        }

        public void setPath(String path) {
            this.path = path;
            this.present = path != null;
        }

        public void setDisplayName(String name) {
            displayName = name;
        }

        public void setSizeText(String text) {
            sizeText = text;
        }

        /**
         * Example: position 65000 with duration 120000 gives both values, joined by " / " and
         * formatted with FileSizeFormatter.format(..., false). With only a duration, that duration
         * is shown; with neither, the byte size is shown; with all three zero the text becomes
         * null. Entries that are not present keep their old text.
         */
        private void updateSizeText() {
            if (!present)
                return;

            if (position > 0) {
                sizeText = FileSizeFormatter.format(position, false);
                if (duration > 0)
                    sizeText += " / " + FileSizeFormatter.format(duration, false);
            }
            else if (duration > 0)
                sizeText = FileSizeFormatter.format(duration, false);
            else if (size > 0)
                sizeText = FileSizeFormatter.format((long) size);
            else
                sizeText = null;
        }

        public int getPosition() {
            return position;
        }

        public String getPath() {
            return path;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getSizeText() {
            return sizeText;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public boolean isCached() {
            return cached;
        }

        /**
         * Returns the attached job's data only when it is an AttachmentLoader; with no job or
         * other data it returns null.
         */
        public AttachmentLoader getAttachment() {
            if (loader == null)
                return null;

            Object obj = loader.getData();
            return (obj instanceof AttachmentLoader) ? (AttachmentLoader)obj : null;
        }

        public File getFile() {
            return file;
        }

        /**
         * Removes the item from the enclosing VideoList; the file is left on disk.
         */
        public void remove() {
            VideoList.this.remove(this);
        }

        /**
         * Deletes by path, not by the file field, so entries created from a File delete nothing
         * here; the result of delete is ignored.
         */
        private void deleteFile() {
            if (path == null)
                return;

            File file = new File(path);
            file.delete();
        }

        /**
         * An entry that is not present is never reported as unsized, whatever its values.
         */
        public boolean isUnsized() {
            if (!present)
                return false;

            return duration <= 0 && position <= 0;
        }

        public boolean attachMedia(AttachmentInfo attachmentInfo) {
            if (attachmentInfo == null)
                return false;

            displayName = attachmentInfo.getName();
            return true;
        }

        /**
         * Works only after resume has set pending and found a loader. An invalid attachment is
         * treated as null, and pending is cleared before the restart; if the restart cannot begin,
         * the entry removes itself.
         */
        public boolean startDownload(final View view, final Runnable onDone) {
            if (!pending)
                return false;

            if (downloadTask == null)
                return false;

            Attachment attachment = downloadTask.getResult();
            if (attachment != null && !attachment.isValid())
                attachment = null;

            pending = false;
            if (!startDownloadTask(view, onDone, attachment)) {
                remove();
                return false;
            }
            return true;
        }

        public boolean isPending() {
            return pending;
        }

        /**
         * Picks up the AttachmentLoader of the attached job. A finished job returns true without
         * setting pending, and a running one sets pending so that startDownload can later restart
         * it.
         */
        public boolean resume() {
            downloadTask = getAttachment();
            if (downloadTask == null)
                return false;

            if (loader.isFinished())
                return true;

            pending = true;
            downloadTask.isSourceCancelled();
            return true;
        }

        public boolean isPresent() {
            return present;
        }

        /**
         * Returns false when the attachment, view, dialog manager, ready session or url is
         * missing; otherwise it builds the loader and starts it headless.
         */
        private boolean startDownloadTask(final View view, final Runnable onDone, final Attachment attachment) {
            if (attachment == null || view == null)
                return false;

            final DialogManager dialogManager = DialogManager.fromContext(view.getContext());
            if (dialogManager == null)
                return false;

            final AttachmentSession session = new AttachmentSession(attachment);
            if (!session.isReady())
                return false;

            final AttachmentLink link = session.getLink();
            final String url = session.getUrl();
            if (url == null)
                return false;

            // The instance initializer stores attachment as the first result, so getResult returns
            // it before the download produces one.
            downloadTask = new AttachmentLoader(dialogManager, com.JalnoVo.Video.R.string.task_attachDownload) {
                {

                    super.setResult(attachment);
                }

                @Override
                protected void setResult(Attachment result) {
                    super.setResult(result);
                }

                TempAttachment tempAttachment() {
                    return new TempAttachment(getActiveSession());
                }

                @Override
                protected void doWork() throws Exception {
                    // Records its job and span on the item, so getAttachment and resume can find
                    // it, and posts onDone before and after the load. In the finally block a
                    // success commits the temp attachment into this item; a failure deletes the
                    // temp file and removes the entry unless it is pending. task and loader are
                    // cleared either way. If loadUri throws, the exception leaves after the
                    // cleanup and the second onDone post is skipped.
                    boolean ok = false;
                    loader = getJob();
                    task = progressReporter;
                    if (onDone != null)
                        view.post(onDone);
                    Uri uri = Uri.parse(url);

                    if (link != null) {
                        setUserAgent(link.userAgent);
                        setBaseUrl(link.baseUrl);
                        setCredentials(link.credentials);
                    }

                    try
                    {
                        ok = loadUri(uri, null);
                    } finally {
                        if (ok) {
                            tempAttachment().commit(VideoItem.this);

                        } else {
                            if (!VideoItem.this.isPending()) {
                                tempAttachment().deleteTemp();
                                VideoItem.this.remove();
                            }
                        }

                        task = null;
                        loader = null;
                    }
                    if (onDone != null)
                        view.post(onDone);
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

            };

            downloadTask.startHeadless();
            return true;
        }

        /**
         * A null span clears both fields; otherwise the job comes from TaskManager.currentJob(),
         * not from the span.
         */
        public void attachTask(TaskManager.Span task) {
            if (task == null) {
                this.loader = null;
                this.task = null;
                return;
            }

            this.task = task;
            this.loader = TaskManager.currentJob();
        }

    }
}
