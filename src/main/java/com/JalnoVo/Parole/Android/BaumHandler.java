package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.hydrate.BlockFileStore;
import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import app.threads.Signal;
import util.core.AppLog;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MessagingBridge;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.PasswordToken;
import com.JalnoVo.Parole.SyncRequest;
import com.JalnoVo.Parole.SyncStatus;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.Android.Tools.SelectionList;
import com.JalnoVo.Parole.Android.Unlock.AutoSyncToggle;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Parole.files.share.AppConfig;

/**
 * Handler of the open vault file: which file is open, its SyncVault, its lock and the state the
 * screens derive from it, and the background sync of that file. One instance per process.
 */
public class BaumHandler
{
    public static final BaumHandler instance = new BaumHandler();

    /** Path of the open file; currentFile, filePath, masterPath and dataPath name the same path. */
    public String currentPath;
    public String currentFile;
    public String filePath;
    public String masterPath;
    public String dataPath;

    /** The open vault; vault and stackVault name the same one. */
    public SyncVault document;
    public SyncVault vault;
    public SyncVault stackVault;
    /** A vault created elsewhere (with filePath) that openCurrent takes over. */
    public SyncVault master;

    /** Path and error of the last file that could not be opened. */
    public String failedPath;
    public Exception error;
    public boolean errorShown;
    public int updatePrompts;
    public boolean noFile;
    public boolean needsMigration;
    public boolean fileUnwritable;
    public boolean loadDone;
    public boolean isNew;
    public boolean readOnly;

    /** A file that was asked for but not opened yet, shown among the recent files. */
    public String pendingPath;
    /** A file to open at the next reload instead of the current one. */
    public String reloadPath;
    public boolean pendingReload;
    public String lastExportPath;

    public final OpenInfo openInfo = new OpenInfo();

    public SyncRequest masterLogin;
    public boolean masterPasswordTried;
    public Ledger cachedSession;
    public Ledger device;
    public SyncRequest unlockToken;

    public ParolePluginManager pluginManager;
    /** The plugin manager, asked for the network and trust features. */
    public ParolePluginManager networkStatus;
    /** AppConfig holds only static members; nothing creates an instance. */
    public AppConfig config;
    public AutoSyncToggle watchSync;
    public final SyncIndicator syncIndicator = new SyncIndicator();

    /** The stack of nodes put aside; registry and globalStack name the same list. */
    public final SelectionList attachCache = new SelectionList();
    public final SelectionList registry = attachCache;
    public final SelectionList globalStack = attachCache;
    public final AtomicBoolean stackLocked = new AtomicBoolean();

    /** State of the open file, refreshed by refreshState. */
    public boolean enabled;
    public boolean allowEdit;
    public boolean editable;
    public boolean mailEnabled;
    public boolean settingsEnabled;
    public boolean rolesEnabled;
    /** The open file is published on the server, so it syncs. */
    public boolean syncOnExit;

    public boolean externalActive;
    public boolean exiting;
    public boolean menuReady;
    public boolean pendingRedirect;
    public boolean started;
    public boolean mainStarted;
    public boolean syncPaused;

    private Context context;
    private ParoleActivity activity;
    private boolean initialized;
    private int holds;
    private int uses;
    private boolean synced;
    private LoadRequest request;
    private final ActiveFiles activeFiles = new ActiveFiles();
    private final ScheduledTask.TaskScheduler scheduler = new ScheduledTask.TaskScheduler();
    private ParoleActivity.SyncLoop syncLoop;

    public static class OpenInfo
    {
        /** The file was created by the open screen. */
        public boolean created;
    }

    /** What openCurrent or reload opens next. */
    private static class LoadRequest
    {
        final String path;
        final String password;
        final int timeout;
        final boolean remember;
        final boolean reopen;

        LoadRequest(String path, String password, int timeout, boolean remember, boolean reopen)
        {
            this.path = path;
            this.password = password;
            this.timeout = timeout;
            this.remember = remember;
            this.reopen = reopen;
        }
    }

    /** Kind of lock of the open file: 0 none open, 1 without password, 2 with password. */
    public class Account
    {
        public int getMode()
        {
            SyncVault doc = document;
            if (doc == null)
                return 0;
            return doc.hasPassword() ? 2 : 1;
        }
    }

    /** Files opened in this process that have not been synced since. */
    public static class ActiveFiles
    {
        private final LinkedHashSet<String> paths = new LinkedHashSet<>();

        synchronized void add(String path)
        {
            if (path != null)
                paths.add(path);
        }

        public synchronized boolean needsSync(SyncVault vault)
        {
            String path = ObjectDomain.getPath(vault);
            return (path != null) && paths.contains(path);
        }

        public synchronized void markSynced(SyncVault vault)
        {
            paths.remove(ObjectDomain.getPath(vault));
        }

        public synchronized int size()
        {
            return paths.size();
        }
    }

    /**
     * State of the sync shown by the sync menu icon: level 0 idle, 1 running, 2 last sync done,
     * 3 last sync failed, 4 changes wait for a sync.
     */
    public class SyncIndicator
    {
        private boolean running;
        private int result;
        private View view;
        private DialogActivity menuOwner;
        private int shown = -1;

        /** Shows the level on view; a menu owner gets its menu refreshed on each change. */
        public void bind(View view, DialogActivity menuOwner)
        {
            this.view = view;
            this.menuOwner = menuOwner;
            showLevel();
        }

        public void start()
        {
            running = true;
            update();
        }

        public void finish(boolean ok)
        {
            running = false;
            result = ok ? 2 : 3;
            update();
        }

        public int getLevel()
        {
            if (running || isSyncing())
                return 1;
            SyncVault doc = document;
            if ((doc != null) && doc.hasUnsyncedChanges())
                return 4;
            return result;
        }

        private void showLevel()
        {
            View v = view;
            shown = getLevel();
            if (v instanceof android.widget.ImageView)
                ((android.widget.ImageView) v).setImageLevel(shown);
            else if ((v != null) && (v.getBackground() != null))
                v.getBackground().setLevel(shown);
            if (v != null)
                v.invalidate();
        }

        /** Updates from any thread. */
        public void refresh()
        {
            ParoleActivity.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    update();
                }
            });
        }

        /** Shows the level on the bound view when it changed since it was shown; call on the UI thread. */
        public void update()
        {
            if (getLevel() == shown)
                return;
            showLevel();
            DialogActivity owner = menuOwner;
            if (owner != null)
                owner.refreshMenuLater();
        }
    }

    private BaumHandler()
    {
    }

    /** Sets the router of the server's push commands; a "sync" command starts a sync. */
    public static void setCommandRouter(MessagingBridge router)
    {
        if (router != null)
            router.route("sync", new MessagingBridge.Command()
            {
                @Override
                public void run(Context context, String argument)
                {
                    instance.requestSync(context);
                }
            });
    }

    // ---- life cycle ----------------------------------------------------------------------

    public void initialize(Context context)
    {
        if ((context != null) && (this.context == null))
            this.context = context.getApplicationContext();
        init();
    }

    /** Takes a hold for the start screen, which release gives back. */
    public void initialize()
    {
        init();
        hold();
    }

    /** Once per process (again after shutdown): plugins, settings, watch toggle. */
    public void init()
    {
        if (initialized)
            return;
        Context c = getContext();
        if (c == null)
            return;
        initialized = true;
        ParoleSettings.instance.attach(c);
        ParoleSettings.instance.load();
        if (pluginManager == null)
            pluginManager = new ParolePluginManager(c);
        networkStatus = pluginManager;
        ParoleSettings.instance.pluginManager = pluginManager;
        config = new AppConfig(c);
        if (watchSync == null)
            watchSync = new AutoSyncToggle(c);
        exiting = false;
    }

    /** Stops the sync, saves and closes the open file; init runs again at the next initialize. */
    public void shutdown()
    {
        stopSync(false);
        close(true);
        initialized = false;
    }

    public void hold()
    {
        holds++;
    }

    /** Gives back a hold; the last one saves the open file, and closes it when the app exits. */
    public void release()
    {
        if (holds > 0)
            holds--;
        if (holds > 0)
            return;
        if (exiting)
            close(true);
        else
            commit();
    }

    public void addUse()
    {
        uses++;
    }

    public void releaseUse()
    {
        if (uses > 0)
            uses--;
    }

    public boolean isInUse()
    {
        return uses > 0;
    }

    public Context getContext()
    {
        if (context != null)
            return context;
        ParoleActivity a = activity;
        return (a == null) ? null : a.getApplicationContext();
    }

    public ParoleActivity getActivity()
    {
        return activity;
    }

    public void setResumed(ParoleActivity resumed)
    {
        activity = resumed;
    }

    public void attach(ParoleActivity created)
    {
        if ((created != null) && (context == null))
            context = created.getApplicationContext();
        if (created instanceof ActivityMain)
            mainStarted = true;
    }

    /**
     * A finishing screen saves the file; once the app is exiting and nothing is left to send, the
     * file is closed too.
     */
    public void detach(ParoleActivity gone, boolean finishing, boolean nothingPending)
    {
        if (activity == gone)
            activity = null;
        if (!finishing)
            return;
        if (gone instanceof ActivityMain)
            mainStarted = false;
        if (exiting && nothingPending && (holds == 0))
            close(true);
        else
            commit();
    }

    public void onPause()
    {
        commit();
    }

    public void onResume()
    {
        exiting = false;
        refreshState();
    }

    public boolean isExiting()
    {
        return exiting;
    }

    public String getStateText()
    {
        return "path=" + currentPath + " open=" + (document != null) + " locked=" + isLocked()
                + " failed=" + failedPath + " holds=" + holds + " uses=" + uses + " exiting=" + exiting;
    }

    public ScheduledTask.TaskScheduler getScheduler()
    {
        return scheduler;
    }

    public ActiveFiles getActiveFiles()
    {
        return activeFiles;
    }

    // ---- opening -------------------------------------------------------------------------

    /** Opens a file now: the password unlocks it, remember makes it the file of the next start. */
    public void open(String path, String password, int timeout, boolean remember, boolean reopen)
    {
        setLoadState(path, password, timeout, remember, reopen);
        reload();
    }

    /** Names the file that openCurrent or reload opens next. */
    public void setLoadState(String path, String password, int timeout, boolean remember, boolean reopen)
    {
        request = new LoadRequest(path, password, timeout, remember, reopen);
        pendingPath = path;
    }

    public void openFile(String path, String password, int timeout, boolean remember, boolean reopen)
    {
        setLoadState(path, password, timeout, remember, reopen);
    }

    public void openPath(String path, String password, int timeout, boolean remember, boolean reopen)
    {
        setLoadState(path, password, timeout, remember, reopen);
    }

    /** Opens what was asked for, or the file of the last run when nothing is open. */
    public void openCurrent()
    {
        init();
        if ((master != null) && (master != document))
        {
            adopt(master, filePath);
            return;
        }
        if ((request != null) || pendingReload)
        {
            reload();
            return;
        }
        if ((document == null) && (failedPath == null))
        {
            String last = ParoleSettings.instance.file.getValue();
            if (!StringUtils.isEmpty(last))
                load(new LoadRequest(last, null, 0, false, false));
            else
                noFile = true;
        }
    }

    /** Opens the requested file, the reload path, or the current file again. */
    public void reload()
    {
        LoadRequest next = request;
        request = null;
        if (next == null)
        {
            String path = (reloadPath != null) ? reloadPath : currentPath;
            reloadPath = null;
            if (path == null)
                path = ParoleSettings.instance.file.getValue();
            if (StringUtils.isEmpty(path))
                return;
            next = new LoadRequest(path, null, 0, false, true);
        }
        pendingReload = false;
        load(next);
    }

    /** The file on disk was changed by another writer: the open copy is dropped unsaved. */
    public void invalidate()
    {
        String path = currentPath;
        close(false);
        reloadPath = path;
        pendingReload = true;
    }

    private void load(LoadRequest next)
    {
        if (next.path == null)
            return;
        if (!next.reopen && (document != null) && next.path.equals(currentPath))
        {
            unlock(next.password, next.timeout);
            pendingPath = null;
            return;
        }
        close(true);
        File file = new File(next.path);
        noFile = !file.exists();
        SyncVault opened;
        StoreBase store = null;
        try
        {
            store = BlockFileStore.openFile(next.path);
            opened = ParoleMessage.entityFromMessage(new ParoleMessage(store));
        }
        catch (Exception E)
        {
            AppLog.warn("parole", E);
            if (store != null)
            {
                try
                {
                    store.close(true);
                }
                catch (Exception closeError)
                {
                    AppLog.warn("parole", closeError);
                }
            }
            failedPath = next.path;
            error = E;
            errorShown = false;
            loadDone = true;
            refreshState();
            return;
        }
        needsMigration = opened.getDomain().needsMigration();
        adopt(opened, next.path);
        isNew = !file.exists() || (file.length() == 0);
        unlock(next.password, next.timeout);
        if (next.remember)
        {
            ParoleSettings.instance.file.setValue(next.path);
            ParoleSettings.instance.save();
            Context c = getContext();
            if (c != null)
                FileRegistry.getInstance(c).addPath(true, next.path);
        }
        openInfo.created = false;
    }

    /** Makes an opened vault the current one. */
    private void adopt(SyncVault opened, String path)
    {
        if ((document != null) && (document != opened))
            close(true);
        document = opened;
        vault = opened;
        stackVault = opened;
        master = opened;
        ParoleActivity.currentMaster = opened;
        SuggestionProvider.searchConfig = opened;
        setPath(path != null ? path : ObjectDomain.getPath(opened));
        File file = (currentPath == null) ? null : new File(currentPath);
        fileUnwritable = (file != null) && file.exists() && !file.canWrite();
        failedPath = null;
        error = null;
        noFile = false;
        pendingPath = null;
        loadDone = true;
        readOnly = fileUnwritable || !opened.isWritable();
        activeFiles.add(currentPath);
        refreshState();
    }

    private void setPath(String path)
    {
        currentPath = path;
        currentFile = path;
        filePath = path;
        masterPath = path;
        dataPath = path;
    }

    /** Unlocks the open file for timeout ms (0: the open time of the settings, as the unlock screens use). */
    private void unlock(String password, int timeout)
    {
        SyncVault doc = document;
        if ((doc == null) || StringUtils.isEmpty(password) || doc.isUnlocked())
            return;
        if (doc.unlockWithPassword(password, (timeout > 0) ? timeout : (int) (ParoleSettings.instance.paroleTime.getValue() * 1000)) != null)
            masterPasswordTried = false;
        refreshState();
    }

    /** Saves (when asked) and closes the open file. */
    private void close(boolean save)
    {
        SyncVault doc = document;
        if (doc == null)
            return;
        stopSync(false);
        scheduler.cancelRunning();
        try
        {
            if (save && doc.isWritable())
                doc.getDomain().unloadAll();
            else
                doc.getDomain().getStore().close(true);
        }
        catch (Exception E)
        {
            AppLog.warn("parole", E);
        }
        document = null;
        vault = null;
        stackVault = null;
        master = null;
        SuggestionProvider.searchConfig = null;
        if (ParoleActivity.currentMaster == doc)
            ParoleActivity.currentMaster = null;
        setPath(null);
        refreshState();
    }

    /** Writes the open file's changes. */
    public void commit()
    {
        ParoleSettings.instance.save();
        SyncVault doc = document;
        if ((doc == null) || readOnly || !doc.isWritable())
            return;
        try
        {
            doc.getDomain().flush();
        }
        catch (Exception E)
        {
            AppLog.warn("parole", E);
        }
    }

    public void saveDocument()
    {
        commit();
    }

    public void notifyChanged()
    {
        SyncVault doc = document;
        if (doc != null)
            doc.notifyChanged();
        refreshState();
    }

    /** Derives the screens' flags from the open file. */
    public void refreshState()
    {
        SyncVault doc = document;
        enabled = (doc != null) && (!doc.hasPassword() || doc.isUnlocked());
        editable = enabled && !readOnly && doc.isWritable();
        allowEdit = editable;
        settingsEnabled = editable;
        rolesEnabled = editable && (doc.operations != null) && doc.operations.hasCredential();
        mailEnabled = enabled && (doc.operations != null);
        syncOnExit = (doc != null) && (doc.operations != null) && doc.operations.isPublished();
    }

    // ---- the open file -------------------------------------------------------------------

    public boolean isOpen()
    {
        return document != null;
    }

    /** The open file is the master file. */
    public boolean isCurrentFileOpen()
    {
        return isMasterFile();
    }

    /** The open file is unlocked (or has no password), so it may be shown and changed. */
    public boolean isUnlocked()
    {
        SyncVault doc = document;
        return (doc != null) && (!doc.hasPassword() || doc.isUnlocked());
    }

    public boolean isLocked()
    {
        SyncVault doc = document;
        return (doc != null) && doc.hasPassword() && !doc.isUnlocked();
    }

    /** The open file is the master file (or no other file is set as master). */
    public boolean isMasterFile()
    {
        String masterFile = ParoleSettings.instance.masterFile.getValue();
        if (StringUtils.isEmpty(masterFile))
            return currentPath != null;
        return StringUtils.equal(masterFile, currentPath);
    }

    /** A file opened by its own password becomes the master file when there is none yet. */
    public void setMasterFlag(boolean isMaster)
    {
        if (isMaster)
        {
            if (StringUtils.isEmpty(ParoleSettings.instance.masterFile.getValue()))
                ParoleSettings.instance.masterFile.setValue(currentPath);
        }
        else if (isMasterFile())
            ParoleSettings.instance.masterFile.setValue(null);
        ParoleSettings.instance.save();
    }

    /** No master file other than the open one hands its code to this file. */
    public boolean isCodeDisabled()
    {
        return isMasterFile() || (masterLogin == null);
    }

    /** No master file other than the open one keeps recovery tokens. */
    public boolean isRecoverDisabled()
    {
        return isMasterFile() || StringUtils.isEmpty(ParoleSettings.instance.masterFile.getValue());
    }

    /** The master's login, kept while it holds (null once it failed or was never kept). */
    public SyncRequest getLogin()
    {
        return masterLogin;
    }

    public SyncStatus getKey()
    {
        SyncVault doc = document;
        return (doc == null) ? null : doc.getSyncStatus();
    }

    public Account getAccount()
    {
        return new Account();
    }

    public Ledger getLedger()
    {
        SyncVault doc = document;
        if ((doc == null) || (doc.operations == null))
            return null;
        return doc.operations.getLedger();
    }

    public FileItem getFileRecord()
    {
        Context c = getContext();
        if ((c == null) || (currentPath == null))
            return null;
        return FileRegistry.getInstance(c).findByPath(currentPath);
    }

    public FileItem getCurrentFileEntry()
    {
        return getFileRecord();
    }

    /** Until when (elapsed realtime, ms) the open file stays unlocked; 0 when it is not unlocked. */
    public long getDocumentSize()
    {
        SyncVault doc = document;
        SyncStatus unlock = (doc == null) ? null : doc.getSyncStatus();
        if ((unlock == null) || !unlock.isActive())
            return 0L;
        long left = unlock.getRemainingMillis();
        return (left == Long.MAX_VALUE) ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + left;
    }

    /** The open file lies outside the app's own folder, so it needs the storage permission. */
    public boolean usesExternalStorage()
    {
        Context c = getContext();
        String path = currentPath;
        if ((c == null) || (path == null))
            return false;
        return !path.startsWith(c.getFilesDir().getAbsolutePath());
    }

    /** The app's licence: the unlock plugin is installed and registered. */
    public boolean isLicensed()
    {
        ParolePluginManager manager = pluginManager;
        return (manager != null) && manager.hasTrialPlugin();
    }

    /** The saved login was refused, so the watch may no longer unlock the file. */
    public boolean isAutoUnlockRevoked()
    {
        SyncVault doc = document;
        if ((doc == null) || !doc.hasPassword())
            return false;
        return masterPasswordTried && (masterLogin == null);
    }

    /** Locks the open file now and tells the lock widget, as the lock check does; true when it was unlocked. */
    public boolean detachWatch()
    {
        SyncVault doc = document;
        if ((doc == null) || !doc.isUnlocked() || !(doc.getToken() instanceof PasswordToken))
            return false;
        commit();
        ((PasswordToken) doc.getToken()).lock();
        doc.notifyStateChanged();
        refreshState();
        syncIndicator.refresh();
        LockWidgetProvider.refresh(getContext());
        return true;
    }

    /** Unlocks the open file with its saved password (the watch or the lock widget asks). */
    public boolean releaseWatch(Context context)
    {
        initialize(context);
        openCurrent();
        SyncVault doc = document;
        if (doc == null)
            return false;
        if (doc.isUnlocked())
            return true;
        if (!ParoleSettings.instance.paroleSavedUse.getValue().booleanValue())
            return false;
        String password = PasswordStore.getPassword(doc);
        if ((password == null) || (doc.unlockWithPassword(password, (int) (ParoleSettings.instance.paroleTime.getValue() * 1000)) == null))
            return false;
        refreshState();
        return true;
    }

    public void onAttachPending()
    {
        syncIndicator.finish(false);
    }

    public void onSyncServerDone()
    {
        refreshState();
        syncIndicator.refresh();
    }

    public void onRated()
    {
        ParoleSettings.instance.rateAppStatus.setValue(1);
        ParoleSettings.instance.rateAppStatusChanged.setValue(System.currentTimeMillis());
        ParoleSettings.instance.save();
    }

    public void setSynced(boolean done)
    {
        synced = done;
        if (done && (document != null))
            activeFiles.markSynced(document);
        syncIndicator.refresh();
    }

    // ---- background sync -----------------------------------------------------------------

    /**
     * Starts the background sync loop of the open file (opening the last file first); a forced
     * start syncs at once. False when no published file is open.
     */
    public boolean startSync(Context context, boolean force, boolean forceAll)
    {
        initialize(context);
        openCurrent();
        refreshState();
        SyncVault doc = document;
        if ((doc == null) || !isUnlocked() || !syncOnExit)
            return false;
        if (forceAll)
            activeFiles.add(currentPath);
        ParoleActivity.SyncLoop loop = syncLoop;
        if ((loop == null) || loop.isDone())
        {
            loop = new ParoleActivity.SyncLoop();
            syncLoop = loop;
            loop.attach();
        }
        if (force)
            loop.syncNow();
        syncIndicator.refresh();
        return true;
    }

    /** A sync asked for by the user (widget, push message): starts it now. */
    public boolean requestSync(Context context)
    {
        return startSync(context, true, false);
    }

    /** Ends the sync loop; with wait, the signal that is set once it has stopped (null if none ran). */
    public Signal stopSync(boolean wait)
    {
        ParoleActivity.SyncLoop loop = syncLoop;
        syncLoop = null;
        if (loop == null)
            return null;
        Signal done = loop.cancel();
        syncIndicator.refresh();
        return wait ? done : null;
    }

    /** The running sync loop; with run false it is stopped. */
    public ParoleActivity.SyncLoop getSyncHandle(boolean run)
    {
        ParoleActivity.SyncLoop loop = syncLoop;
        if (!run)
            stopSync(false);
        else if ((loop == null) || loop.isDone())
        {
            Context c = getContext();
            startSync(c, false, false);
            loop = syncLoop;
        }
        return loop;
    }

    public boolean isSyncing()
    {
        ParoleActivity.SyncLoop loop = syncLoop;
        return (loop != null) && !loop.isDone();
    }

    public boolean isSyncRunning()
    {
        return isSyncing();
    }

    public boolean isInSync()
    {
        return isSyncing();
    }
}
