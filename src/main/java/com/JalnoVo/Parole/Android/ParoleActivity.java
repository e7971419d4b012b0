package com.JalnoVo.Parole.Android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import lib.core.android.args.IntentArgs;
import app.dto.PluginInfo;
import app.ui.poster.ReportTask;
import app.hydrate.BaseStream;
import app.hydrate.BlockFileStore;
import app.hydrate.StoreBase;
import lib.core.data.FileInUseException;
import app.hydrate.HydratorException;
import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;
import app.hydrate.CorruptDataException;
import app.threads.Signal;
import app.threads.TaskManager;
import app.threads.SignalWaiter;
import app.index.SourceRegistry;
import lib.core.net.ServerReplicaException;
import util.core.AppLog;
import lib.core.util.ServerConfig;
import util.core.StringUtils;
import util.core.FileNames;

import com.JalnoVo.Android.Tools.ActivityWatch;
import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DisplayInfo;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.MenuItemView;
import com.JalnoVo.Android.Tools.MultiMap;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Attach.ActivityRecordAudio;
import com.JalnoVo.Parole.Android.Attach.ActivitySelectUrl;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Base;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.Unlock.WatchConnectedService;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.plugin.PluginDescriptor;
import com.JalnoVo.Parole.Android.plugin.SiblingApps;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Android.ads.AdManager;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCompleteSync;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.File.ActivityFileVerwaltung;
import com.JalnoVo.Parole.Android.File.ActivityKontoInfo;
import com.JalnoVo.Parole.Android.File.ActivityMailSettings;
import com.JalnoVo.Parole.Android.File.ActivityMasterRepliken;
import com.JalnoVo.Parole.Android.File.ActivityMigrateTo2;
import com.JalnoVo.Parole.Android.File.ActivityQR;
import com.JalnoVo.Parole.Android.File.ActivityRecoverReplik;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Parole.Android.File.ActivitySyncSettings;
import com.JalnoVo.Parole.Android.File.ActivityUseKontoToken;
import com.JalnoVo.Parole.Android.File.ActivityUseReplToken;
import com.JalnoVo.Parole.Android.Hilfe.ActivityHelp;
import com.JalnoVo.Parole.Android.Mail.ActivityMailLocal;
import com.JalnoVo.Parole.Android.Mail.ActivityMailMain;
import com.JalnoVo.Parole.Android.Mail.ActivityMailThread;
import com.JalnoVo.Parole.Android.Mail.ActivityMailUnread;
import com.JalnoVo.Parole.Android.Mail.ActivityMessages;
import com.JalnoVo.Parole.Android.Mail.ActivityPgpImportKey;
import com.JalnoVo.Parole.Android.Mail.ActivityReceivers;
import com.JalnoVo.Parole.Android.Mail.ActivityUseMailToken;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyList;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup3a;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.ConnectorHolder;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.SyncRequest;
import com.JalnoVo.Parole.SyncStatus;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.VersionException;
import com.JalnoVo.Parole.server.ServerMessages;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.store.config.FileArgs;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

public class ParoleActivity extends DialogActivity
{
    /**
     * Plugin manager, set in initApp from settings.pluginManager. Static helpers such as
     * isPremiumOrTrial and getServerName call it without a null check, so they need initApp to
     * have run in some screen first.
     */
    public static ParolePluginManager appState;
    protected static AppConfig appConfig;
    /**
     * Vault of the open file, shared by every screen and read off the UI thread by the sync jobs
     * (startInstantSync's doWork, SyncLoop, PendingSync). Null while no file is open, which is why
     * nearly every path tests it before use.
     */
    public static SyncVault currentMaster;
    /**
     * Created lazily by getNotifier. releaseSyncOnFinish clears its entries when a finishing
     * screen had syncOnExit set.
     */
    protected static WebServer syncRunner;
    /**
     * Action waiting for ActivityMain. DeferredAction's constructor stores it before finishing the
     * current screen, and resume() runs or drops it from the next onResume. DeferredAction.run,
     * onCreate (restart actions only) and onDestroy clear it.
     */
    protected static DeferredAction pendingAction;
    /**
     * The single QR scan in flight. onActivityResult offers every result to it before any other
     * routing, and onResume hands its outcome to the subclass and then clears it.
     */
    protected static ScanHandler pendingScanHandler;
    /**
     * Guards initApp, so the app-wide setup runs once per process no matter how many screens are
     * created.
     */
    private static boolean initialized;
    /**
     * Posts to the main looper. Its Handler is made only by attach in initApp, and until then post
     * and postDelayed drop their runnables without a word.
     */
    public static final UiHandler uiHandler = new UiHandler();
    public static BaumHandler settings = BaumHandler.instance;

    /**
     * Identifier der Sinnbilder auf der AppNavi für zuletzt benutzte Dateien
     */
    private static final int[] filePreviewIds = {
            R.id.an_btn_filePrev1, R.id.an_btn_filePrev2, R.id.an_btn_filePrev3,
            R.id.an_btn_filePrev4, R.id.an_btn_filePrev5, R.id.an_btn_filePrev6,
            R.id.an_btn_filePrev7, R.id.an_btn_filePrev8, R.id.an_btn_filePrev9,
            R.id.an_btn_filePrev10};
    /**
     * Call ID to CallResult for every screen started by startCall. The child finds its own entry
     * through the ParoleCallID extra, and onActivityResult removes the entry when the result comes
     * back. The field is static, so caller and callee see the same map.
     */
    private static SparseArray<CallResult> callRegistry = new SparseArray<>();
    /**
     * Fixed request codes from the static block. startCall redraws any random ID that is a key
     * here, so a call never takes a reserved code.
     */
    private static SparseArray<ActivityRegistration> activityRegistry = new SparseArray<>();
    private static Random random = new Random();
    /**
     * Holds at most one background send-and-receive job. A sync that leaves pendings schedules it,
     * startInstantSync takes it before syncing again, and onStop and onDestroy wait on it.
     */
    private static PendingHolder taskHolder = new PendingHolder();

    protected RateUsPrompt rateUsPrompt;
    /**
     * Request code to ResultHandlers. ResultHandler's constructor creates the map on first use,
     * and dispatchResultListeners reads it.
     */
    private MultiMap<ResultHandler<?>> resultListeners;
    /**
     * Added to the title by updateTitle as "title - knownName". Set only through setKnownName.
     */
    String knownName;
    /**
     * Created in onPostCreate or onResume, then stopped and set to null in onPause, so a watcher
     * exists only around a resumed period.
     */
    private B38Watcher B38watcher;
    private boolean openReadOnly;
    protected boolean scanPending;
    /**
     * Made in onPostCreate. While it reports active, shouldShowSyncBar hides the info bar. Touches
     * on registered views and bar changes reset it.
     */
    private ActivityWatch keepAliveCheck;
    private String subtitle;
    /**
     * The theme chosen in onCreate. onResume compares it with the current setting and restarts the
     * screen when they differ.
     */
    private boolean lightTheme;
    /**
     * Path of the open file recorded in onPause. onResume calls onFileChanged when the path has
     * changed since then.
     */
    private String previousMaster;
    /**
     * Set by MenuBinder.bindInstantSync. onMenuRebuilt hands this activity to the sync indicator
     * only when the flag is set.
     */
    protected boolean instantSyncMenu;
    private com.JalnoVo.Parole.Android.Hilfe.QuickInfoController helpBar;
    /**
     * With this set, a screen that finishes while the app is not exiting clears syncRunner's
     * entries (releaseSyncOnFinish).
     */
    boolean syncOnExit;
    /**
     * Keeps openChangeFile from starting the change-file screen twice in one resumed period.
     * onResume clears it.
     */
    private boolean promptShown;

    static
    {
        // Registers the fixed request codes. register throws an Error on a duplicate, so each code
        // is unique. Codes with a null class only reserve the number: 13112 is startExternal's
        // code, and 100 and 13312 are handled in onActivityResult. startRegistered throws
        // NullPointerException on them.
        register(0, null);
        register(100, null);
        register(13107, null);
        register(13109, null);
        register(13112, null);
        register(13312, null);
        register(13313, null);
        register(1203, ActivitySDCardMissing.class);
        register(1200, ActivityHelp.class);
        register(1201, ActivityPreferencesParole.class);
        register(1202, ActivityUpdateRequired.class);
        register(925, ActivityUpgrade.class);
        register(1211, ActivityFileSelect.class);
        register(1212, ActivityPasswordGenerator.class);
        register(1213, ActivityRecordAudio.class);
        register(1214, ActivitySelectUrl.class);
        register(1215, ActivityFileVerwaltung.class);
        register(1216, ActivityChangeFile.class);
        register(1217, ActivityUseReplToken.class);
        register(1218, ActivityCreateFile.class);
        register(1219, ActivityUseMailToken.class);
        register(1220, ActivityUseKontoToken.class);
        register(1221, ActivityPgpImportKey.class);

        // ReportTask turns task errors into text through ErrorMessages.format.
        ReportTask.errorFormatter = new ErrorMessages();

        // Card templates are parsed afresh from R.xml.templates each time get() is called. get()
        // returns null until ParoleSettings holds an application context.
        CardFactory.templates = new CardFactory.TemplateSource()
        {
            @Override
            public Cipher get()
            {
                Context target = ParoleSettings.instance.application;
                if (target == null)
                    return null;
                return Cipher.parse(target.getResources().getXml(R.xml.templates));
            }
        };
    }

    public ParoleActivity()
    {
        // Attaches at construction time, before onCreate attaches again and restores saved state.
        ParoleSettings.instance.attach(this);
    }

    private boolean isSecureWindowRequired()
    {
        // Returns true for ActivityMain, when no plugin manager exists yet, and on dev builds.
        // Otherwise it returns true only in debug mode with the screenshot setting on.
        if (isMainActivity())
            return true;

        ParolePluginManager manager = appState;
        if (manager == null)
            return true;
        if (manager.isDevBuild())
            return true;
        return appState.isDebugMode() && ParoleSettings.instance.screenshot.getValue().booleanValue();
    }

    private boolean isMainActivity()
    {
        // Matches the exact class, so a subclass of ActivityMain is not the main activity here.
        // DeferredAction uses this test to decide whether to run at once or go through
        // ActivityMain.
        return (getClass() == ActivityMain.class);
    }

    private void installDecorListener()
    {
        // Hooks the window's decor view into MailLink.current, so a mail link clicked in any view
        // of this window reaches startMail. Nothing is hooked while the window or its decor view
        // is missing.
        Window w = getWindow();
        View root = (w == null) ? null : w.getDecorView();
        if (root == null)
            return;

        new DecorListener(this, Objects.requireNonNull(MailLink.current), root);
    }

    /**
     * Prüft, ob eine Änderung am Master geprüft werden muss.
     *
     * @return true, wenn kein gültiger Schlüssel offen ist
     */
    private boolean checkPendingPrompt()
    {
        // Returns false after showing the exit dialog when the open vault holds a valid sync
        // status. With no vault or no valid status it returns true, and restartIfAllowed goes on
        // to restart.
        SyncVault master = currentMaster;
        if (master == null)
            return true;
        SyncStatus key = master.getSyncStatus();

        if ((key != null) && key.isValid())
        {
            new ExitDialogFragment().show(getFragmentManager(), null);
            return false;
        }
        return true;
    }

    private boolean hasOpenMaster()
    {
        // startInstantSync offers publishing instead of syncing when this is false.
        SyncVault master = currentMaster;
        return (master != null) && master.isOnServer();
    }

    private void releaseSyncOnFinish()
    {
        // Called from both onStop and onDestroy. It acts only on a finishing screen, outside app
        // exit, with syncOnExit set.
        if (isFinishing() && !settings.isExiting() && syncOnExit)
        {
            WebServer runner = syncRunner;
            if (runner != null)
                runner.clearEntries();
        }
    }

    private boolean openKontoInfoIfExpired()
    {
        // Used after a sync: when the account has run out, the account-info screen opens and true
        // tells the caller to show nothing else.
        if (!isTrialExpired())
            return false;
        startCall(ActivityKontoInfo.class, null);
        return true;
    }

    static void registerSyncMessages()
    {
        // Maps TaskManager progress codes 1 to 9 to the sync strings. Code 1 being present means
        // the table is filled, so later calls return at once.
        if (TaskManager.hasCode(1))
            return;
        TaskManager.putCode(1, R.string.sync_sync);
        TaskManager.putCode(2, R.string.sync_flush);
        TaskManager.putCode(3, R.string.sync_flushed);
        TaskManager.putCode(4, R.string.sync_prepare);
        TaskManager.putCode(5, R.string.sync_put);
        TaskManager.putCode(6, R.string.sync_contactServer);
        TaskManager.putCode(7, R.string.sync_send);
        TaskManager.putCode(8, R.string.sync_receive);
        TaskManager.putCode(9, R.string.sync_transfer);
    }

    // liefert den ersten Handler unterhalb der eigenen CrashHandler-Kette
    private static Thread.UncaughtExceptionHandler getBaseExceptionHandler()
    {
        // Walks down the parent links past every CrashHandler that onCreate installed, so
        // reportCrash reaches the handler beneath them and not the recovery path.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        while ((handler != null) && (handler instanceof CrashHandler))
            handler = ((CrashHandler) handler).parent;
        return handler;
    }

    public static ParoleActivity getActiveActivity()
    {
        // SyncLoop posts to whatever screen this returns and checks it for null and finishing
        // first.
        return settings.getActivity();
    }

    public static WebServer getSyncRunner()
    {
        return syncRunner;
    }

    public static String getServerName()
    {
        // The configured sync server name is replaced by the sync plugin's resource name when that
        // plugin is registered and gives a non-empty name. Example: server setting "s1" with a
        // registered plugin naming "p1" gives "p1"; with an empty plugin name it gives "s1".
        String name = ParoleSettings.instance.syncServer.getValue();
        if (!appState.isRegistered(appState.syncPlugin))
            return name;
        String pluginName = appState.syncPlugin.getResourceName();
        return !StringUtils.isEmpty(pluginName) ? pluginName : name;
    }

    public static boolean hasOpenMasterFile()
    {
        // The navi buttons enable on this test: a vault exists and reports itself open.
        BaseStream master = currentMaster;
        return (master != null) && ((SyncVault) master).isOpen();
    }

    protected static boolean ensureMasterOpen()
    {
        // One attempt to open the current file through settings, then the same test again. There
        // is no retry loop.
        if (hasOpenMasterFile())
            return true;
        settings.openCurrent();
        return hasOpenMasterFile();
    }

    private void initApp()
    {
        // App nur beim ersten Start initialisieren
        if (initialized)
            return;
        // Set before any setup step, so a step that throws later will not cause the setup to run
        // again.
        initialized = true;
        settings.init();

        // appState must be set before the sync plugin override below, and before onCreate calls
        // appState.attach right after initApp.
        appState = settings.pluginManager;

        // The server host comes from the setting at start. publish() sets it again before each
        // publish.
        ServerConfig.host = ParoleSettings.instance.syncServer.getValue();
        appConfig = settings.config;

        ParolePluginManager manager = appState;
        manager.setOverride(manager.syncPlugin, new PluginInfo.Listener()
        {
        });

        // New nodes get their default names from DefaultNameProvider, which reads the current
        // settings each time.
        SyncVault.setNamer(new DefaultNameProvider(getApplication()));

        appState.init();
        try
        {
            // Screen on/off events go to ScreenReceiver, registered on the application context so
            // it outlives this screen. A registration failure is swallowed and the app runs on
            // without these events.
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            com.JalnoVo.Parole.Android.Trust.ScreenReceiver receiver = new com.JalnoVo.Parole.Android.Trust.ScreenReceiver();
            getApplicationContext().registerReceiver(receiver, filter);
        }
        catch (Exception E)
        {
        }

        try
        {
            // Power events go to PowerReceiver: power connected or battery okay start a sync, and
            // battery low stops it. Failures are swallowed as above.
            IntentFilter filter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
            filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            filter.addAction("android.intent.action.BATTERY_LOW");
            filter.addAction("android.intent.action.BATTERY_OKAY");
            PowerReceiver receiver = new PowerReceiver();
            getApplicationContext().registerReceiver(receiver, filter);
        }
        catch (Exception E)
        {
        }

        // From here on uiHandler has the main looper; posts made earlier were dropped.
        uiHandler.attach(this);
        ConnectorHolder.connector = new com.JalnoVo.Parole.Android.Sync.SyncConnector();

        DisplayInfo.init(this);

        // Setup steps, sibling app lookup and the watch connection start once per process, after
        // the handler and the sync connector exist.
        SetupConfig.instance.runSteps(this);
        SiblingApps.setAppContext(this);
        SiblingApps.loadSiblingsAsync();

        WatchConnectedService.connect(this);
    }

    private boolean shouldShowSyncBar()
    {
        // The bar is hidden while the keep-alive watch is active. Otherwise it follows
        // isPremiumOrTrial.
        ActivityWatch watch = keepAliveCheck;
        if ((watch != null) && watch.isActive())
            return false;
        return isPremiumOrTrial();
    }

    private boolean isTrialExpired()
    {
        // No vault means not expired. A vault without an active list or account note counts as
        // expired. Otherwise expiry is reached when creditOf gives 0 or less, e.g. a due date one
        // hour past gives -3600000.
        SyncVault master = currentMaster;
        if (master == null)
            return false;
        VaultItem list = master.getActiveList();
        Note konto = (list == null) ? null : master.findNote(list);
        if (konto == null)
            return true;

        return creditOf(konto) <= 0L;
    }

    private boolean dismissSetupIfDone()
    {
        // Once the lock check has started the unlock screen (watcher ended), the content is hidden
        // and true tells onResume to stop there.
        if (!isB38Ended())
            return false;
        setContentVisible(false);
        return true;
    }

    private boolean handleAttachPending()
    {
        // While attachments are still downloading, the downloads dialog shows and true stops the
        // caller.
        if (!com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.hasActiveDownloads(false))
            return false;
        com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.showDialog(menuHelper);
        return true;
    }

    public static boolean isPremiumOrTrial()
    {
        // Checks run in order: the debug force and hide flags, the show setting, premium, free, no
        // open vault, then the trial. The first call with no trial end stores now + trialDays days
        // and returns false. With trialDays 14, for example, the end is now + 14 × 86400000 = now
        // + 1209600000 ms. After that the result is true only once that time has passed and there
        // is no licence.
        if (appState.isDebugMode())
        {
            if (ParoleSettings.instance.forceSyncBar.getValue().booleanValue())
                return true;

            if (ParoleSettings.instance.hideSyncBar.getValue().booleanValue())
                return false;
        }
        if (ParoleSettings.instance.showSyncBar.getValue().booleanValue())
            return true;

        if (appState.isPremium())
            return true;
        if (appState.isFree())
            return false;

        if (currentMaster == null)
            return false;

        long now = Timestamp.now().getMillis();
        long trialEnd = ParoleSettings.instance.trialEnd.getValue().longValue();
        if (trialEnd <= 0L)
        {
            ParoleSettings.instance.trialEnd.setValue(now + ParoleSettings.trialDays * 86400000L);
            return false;
        }
        if (trialEnd > now)
            return false;
        return !settings.isLicensed();
    }

    private void waitForPendingSync()
    {
        // Does nothing unless a background sync is running. stopSync(true) gives a signal, and a
        // dialog that cannot be cancelled waits on it.
        if (!BaumHandler.instance.isSyncing())
            return;

        final Signal signal = BaumHandler.instance.stopSync(true);
        if (signal == null)
            return;

        new DialogTask<WaitStopDialog>(menuHelper)
        {
            @Override
            public void onFinished(WaitStopDialog result)
            {
                // After the wait, the screen is paused and resumed once more on the UI thread, so
                // onResume repeats its file and lock checks with the sync stopped. This happens
                // only if this activity is still the current one, and a failure is only logged.
                ParoleActivity.uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (ParoleActivity.settings.getActivity() == ParoleActivity.this)
                            {
                                ParoleActivity.this.onPause();
                                ParoleActivity.this.onResume();
                            }
                        }
                        catch (Exception E)
                        {
                            AppLog.warn("parole", E);
                        }
                    }
                });
            }

            @Override
            public WaitStopDialog createDialog()
            {
                return new WaitStopDialog(signal);
            }
        }.show();
    }

    private void showUpdateRequired()
    {
        // Request 1202 is registered to ActivityUpdateRequired. The result returns through
        // onActivityResult's default path.
        Intent intent = new Intent();
        intent.setClass(this, ActivityUpdateRequired.class);
        startActivityForResult(intent, 1202);
    }

    private boolean ensureSetupRedirect()
    {
        // Migration, unlock, change-file and help screens may run on a file that needs migration,
        // so they get true. Any other screen starts ActivityMigrateTo2 and gets false, which stops
        // onResume.
        if (ActivityMigrateTo2.class.isAssignableFrom(getClass()))
            return true;

        if (ActivityB38Base.class.isAssignableFrom(getClass()))
            return true;

        if (ActivityChangeFile.class.isAssignableFrom(getClass()))
            return true;

        if (ActivityHelp.class.isAssignableFrom(getClass()))
            return true;

        startCall(ActivityMigrateTo2.class, null);
        return false;
    }

    static Signal takePendingTask()
    {
        // Hands over the pending job's signal and removes the job from the holder. Null when
        // nothing is pending.
        return taskHolder.take();
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public WebServer getNotifier()
    {
        // Made on first request with this activity as its context, then shared by every screen.
        if (syncRunner == null)
            syncRunner = new WebServer(this);
        return syncRunner;
    }

    protected void setupInfoBarListener()
    {
        // Ads get the first chance to supply the bar's listener. Otherwise a QuickInfoController
        // is used and kept in helpBar, so pause, resume and stop reach it.
        if (infoBar == null)
            return;

        InfoBar.OnSlotsChangedListener listener = AdManager.getInstance().createInfoBar(this);
        if (listener == null)
            listener = new com.JalnoVo.Parole.Android.Hilfe.QuickInfoController(this);
        infoBar.setOnSlotsChangedListener(listener);

        if (listener instanceof com.JalnoVo.Parole.Android.Hilfe.QuickInfoController)
            helpBar = (com.JalnoVo.Parole.Android.Hilfe.QuickInfoController) listener;
    }

    protected void requestRestart()
    {
        // A restart action only stores itself and finishes this screen. The next screen's onCreate
        // drops it, and resume() finishes any screen that resumes while it is still waiting.
        new DeferredAction(true)
        {
            @Override
            protected void execute(Navigator to)
            {
                to.close();
            }
        };
    }

    public final boolean startInstantSync()
    {
        // Progress codes must be mapped before the task reports progress.
        registerSyncMessages();
        if (currentMaster == null)
            return false;
        // Active downloads block a manual sync. Their dialog shows and the settings handler is
        // told.
        if (handleAttachPending())
        {
            settings.onAttachPending();
            return false;
        }
        // A file that is not on the server cannot sync, so the user is asked to publish it.
        if (!hasOpenMaster())
        {
            new PublishFlow().ask();
            return false;
        }
        if (!canSync())
            return false;

        // The wake lock is taken when doWork starts and released in onSuccess or onFailed.
        final com.JalnoVo.Parole.Android.Trust.TrustWakeLock wakeGuard = new com.JalnoVo.Parole.Android.Trust.TrustWakeLock(getActivityContext());
        settings.syncIndicator.start();
        // The file's registry entry is read on the UI thread. doWork then stamps it with the time,
        // clears its label and sets its selected state.
        final FileItem fileEntry = settings.getCurrentFileEntry();
        ReportTask task = new ReportTask(menuHelper, R.string.task_repl_sync)
        {
            // synced becomes true only when doWork runs to its end. result holds the vault's sync
            // state. outOfSync and inconsistent come from onError and make onFailed open the
            // recovery screen. replicas and masterError come from the master-file sync. started is
            // used for the history entry.
            private boolean synced;
            private SyncVault.SyncState result;
            private boolean outOfSync;
            private boolean inconsistent;
            Replication.Target[] replicas = null;
            Exception masterError = null;
            private final long started = System.currentTimeMillis();

            /** Started with its dialog: the dialog's end is the job's end. */
            @Override
            protected void onAutoDismiss()
            {
                onShown(ParoleActivity.this, false, false);
            }

            @Override
            protected void onDetailsToggled(boolean canceled)
            {
                onShown(ParoleActivity.this, !canceled, canceled);
            }

            /**
             * Called on the UI thread when the job ended: its error goes to onError first, then
             * onFailed or onSuccess runs.
             */
            @Override
            protected void onShown(Context context, boolean failed, boolean interrupted)
            {
                // The history entry is written first, with the job's last error as text (null when
                // there was none). The error is then classified, and only after that is success or
                // failure chosen.
                TaskManager.Job job = getJob();
                Throwable error = (job == null) ? null : job.getLastError();
                com.JalnoVo.Parole.Android.Sync.SyncHistory.record(context, ParoleActivity.settings.currentPath, started, ErrorMessages.getMessage(error));
                if (error != null)
                    onError(error);
                // A failure, an interruption or any error leads to onFailed. Only a clean end
                // leads to onSuccess.
                if (failed || interrupted || (error != null))
                    onFailed(interrupted);
                else
                    onSuccess();
            }

            private void onFailed(boolean interrupted)
            {
                wakeGuard.release();
                ParoleActivity.settings.syncIndicator.finish(false);
                // After an interruption the vault is flushed and compacted so the part already
                // done is kept. An IOException here is ignored.
                if (interrupted)
                {
                    try
                    {
                        ParoleActivity.currentMaster.getDomain().flush();
                        System.gc();
                        ParoleActivity.currentMaster.compact();
                    }
                    catch (IOException E)
                    {
                    }
                }
                ParoleActivity.this.onSynced(false);
                // Both flags can be set, which opens two recovery screens, one per message.
                if (outOfSync)
                {
                    ParoleActivity activity = ParoleActivity.this;
                    activity.startCall(ActivityRecoverReplik.class, activity.getResources().getString(R.string.err_outOfSync_client));
                }
                if (inconsistent)
                {
                    ParoleActivity activity = ParoleActivity.this;
                    activity.startCall(ActivityRecoverReplik.class, activity.getResources().getString(R.string.err_inconsistantData));
                }
            }

            private boolean onError(Throwable error)
            {
                // A VersionException whose code is 3 is logged but does not count as out of sync.
                // ErrorMessages gives that code its own blocked message. A HydratorException marks
                // the data as inconsistent, and any other error is only logged.
                if (error instanceof VersionException)
                {
                    AppLog.infoWithThrowable("parole", "OutOfSync", error);
                    if (((VersionException) error).code != 3)
                        outOfSync = true;
                }
                else if (error instanceof HydratorException)
                {
                    AppLog.infoWithThrowable("parole", "Inconsistant Data", error);
                    inconsistent = true;
                }
                else
                {
                    AppLog.errorWithThrowable("parole", "sync ", error);
                }
                return false;
            }

            private void onSuccess()
            {
                wakeGuard.release();
                ParoleActivity.settings.syncIndicator.finish(true);
                // The "synced" toast needs doWork to have reached its end. A master-file sync
                // failure adds its own toast, while the sync itself still counts as a success.
                if (synced)
                    Toast.makeText(ParoleActivity.this, R.string.repl_msg_synced, Toast.LENGTH_SHORT).show();
                if (masterError != null)
                    Toast.makeText(ParoleActivity.this, R.string.repl_msg_masterError, Toast.LENGTH_SHORT).show();
                ParoleActivity.settings.setSynced(true);
                ParoleActivity.this.onSynced(synced);
                // When the sync came back Some and the account has run out, the account screen
                // replaces the replica list.
                if ((result == SyncVault.SyncState.Some) && ParoleActivity.this.openKontoInfoIfExpired())
                    return;
                Replication.Target[] found = replicas;
                if ((found != null) && (found.length > 0))
                    ParoleActivity.this.startCall(ActivityMasterRepliken.class, found);
            }

            @Override
            protected void doWork() throws Exception
            {
                wakeGuard.acquire();
                // Any pending send job is taken over before the sync, and doWork waits for it
                // further down.
                SignalWaiter pending = ParoleActivity.taskHolder.take();
                ArrayList<String> names = new ArrayList<>();
                // Names of the active lists, so that the master file syncs only those lists.
                for (Iterator<VaultItem> iterator = ParoleActivity.currentMaster.getLists().iterator(); iterator.hasNext(); )
                {
                    VaultItem item = iterator.next();
                    if (item.isActive())
                        names.add(item.getName());
                }
                // When the open file is not the master file, the master's replicas sync first. A
                // failure there is kept for the toast and does not stop the sync of this file.
                if (!ParoleActivity.settings.isMasterFile())
                {
                    try
                    {
                        replicas = new MasterSync().syncReplicas(names);
                    }
                    catch (Exception E)
                    {
                        masterError = E;
                    }
                }
                if (pending != null)
                {
                    // The pending job is awaited in 100 ms slices, so a cancel is noticed within
                    // about 100 ms. A cancelled wait returns without syncing this file.
                    SyncVault.progress.setLimit(R.string.task_wait_pending);
                    boolean finished = false;
                    do
                    {
                        if (pending.await(100L))
                        {
                            finished = true;
                            break;
                        }
                    }
                    while (!TaskManager.isThreadCanceled());
                    if (!finished)
                        return;
                }
                if (fileEntry != null)
                    fileEntry.setTotalSize(System.currentTimeMillis());
                this.result = ParoleActivity.currentMaster.sync();
                if (fileEntry != null)
                {
                    SyncVault.SyncState state = this.result;
                    // A Synced or Pendings state clears the entry's label. The selected state
                    // mirrors the vault's pending flag.
                    if ((state == SyncVault.SyncState.Synced) || (state == SyncVault.SyncState.Pendings))
                        fileEntry.setLabel(null);
                    fileEntry.setSelected(ParoleActivity.currentMaster.hasPendingFlag());
                }
                SyncVault.progress.setLimit(R.string.task_repl_flush);
                // Flush and checkpoint write the synced state to the file before replicas are read
                // and synced is set.
                ParoleActivity.currentMaster.getDomain().flush();
                ParoleActivity.currentMaster.getDomain().checkpoint();
                if (ParoleActivity.settings.isMasterFile())
                    replicas = ParoleActivity.currentMaster.getLink(FileNames.NIL).getReplicas();
                synced = true;
                // Pendings left by the server, or local operations still queued, schedule a
                // background send-and-receive job, which replaces any earlier one.
                if ((this.result == SyncVault.SyncState.Pendings) || (ParoleActivity.currentMaster.operations.pendingCount() > 0))
                    ParoleActivity.taskHolder.schedule(ParoleActivity.currentMaster);
            }
        };
        // The traffic view is shown inside the task's progress dialog.
        task.addView(new com.JalnoVo.Parole.Android.Sync.TrafficView(this));
        task.start();
        return true;
    }

    protected void checkAutoUnlock()
    {
        // A revoked auto-unlock also turns off the use of saved passwords.
        if (BaumHandler.instance.isAutoUnlockRevoked())
            ParoleSettings.instance.paroleSavedUse.setValue(false);
    }

    public void performMenuAction()
    {
        onMenuAction();
    }

    protected void updateTitle()
    {
        // Uses the file's display name, or app_label when there is none. Example: file "Notes"
        // with knownName "Work" gives "Notes - Work".
        String title = AppConfig.getDisplayName(settings.currentPath);
        if (title == null)
            title = getResources().getString(R.string.app_label);

        setTitle((knownName != null) ? title + " - " + knownName : title);
    }

    /**
     * Öffnet die Hilfe zur aktuellen Seite
     */
    public void showHelp()
    {
        startCall(ActivityHelp.class, new ActivityHelp.HelpTarget(this, getSubtitle()));
    }

    protected boolean isB38Ended()
    {
        B38Watcher watcher = B38watcher;
        // True once the lock check has started the unlock screen. It stays true until onPause
        // drops the watcher.
        return (watcher != null) && watcher.ended;
    }

    protected boolean isDialogMode()
    {
        // A screen that refuses dialog mode never runs in it, whatever the setting says.
        return isDialogAllowed() && ParoleSettings.instance.dialogMode.getValue().booleanValue();
    }

    /**
     * Whether this screen may show in dialog mode and runs the lock check (usesB38Lock); the
     * unlock screens, the setup and file choice say no, so locking never starts them again.
     */
    protected boolean isDialogAllowed()
    {
        return true;
    }

    /** Called each time the content is shown on resume; fileReady tells whether a file is open. */
    protected void onContentShown(boolean fileReady)
    {
    }

    /** Background reports of this screen post their dialogs on the given list. */
    protected void attachList(View list)
    {
        ReportTask.attachView(list);
    }

    /** Shows or hides the help and info bar of the screen. */
    protected void notifyHelpVisibility(boolean visible)
    {
        // Showing goes through updateSyncBar, which can still keep the bar hidden. Hiding always
        // hides it.
        if (infoBar == null)
            return;
        if (visible)
            updateSyncBar();
        else
            infoBar.setVisible(false);
    }

    /** Touches on the view keep the info bar as it is for a while. */
    protected void registerTouchView(View view)
    {
        if (view == null)
            return;
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event)
            {
                // Each touch restarts the watch. Returning false lets the view still handle the
                // touch.
                ActivityWatch watch = keepAliveCheck;
                if (watch != null)
                    watch.reset();
                return false;
            }
        });
    }

    /** The sliding panels of a screen count as touch views. */
    protected void attachPanorama(View panorama)
    {
        registerTouchView(panorama);
    }

    /** Called when a screen that was restarted into finishes; the open file is saved. */
    protected void onAfterRestart()
    {
        settings.commit();
    }

    @Override
    protected void onMenuRebuilt()
    {
        // The indicator is bound to the icon of the instant-sync item, or to null when the menu
        // has none. It gets this activity only when bindInstantSync was called.
        super.onMenuRebuilt();
        MenuItemView entry = findItemById(R.id.menuItem_instantSync);
        settings.syncIndicator.bind((entry == null) ? null : entry.iconView, instantSyncMenu ? this : null);
    }

    @Override
    public boolean onNavigateUp()
    {
        // With exit-on-back off, a file with a password on a screen without its own lock check
        // asks for the lock screen, and back is always consumed. With it on, the main activity
        // shows the downloads dialog while downloads run and otherwise closes, which lets a due
        // rate prompt show first.
        checkAutoUnlock();

        if (!ParoleSettings.instance.exitOnBack.getValue().booleanValue())
        {
            SyncVault master = currentMaster;
            if ((master != null) && master.hasPassword() && !usesB38Lock())
            {
                ParoleSettings.instance.b38Requested.setValue(true);
                startCall(ActivityB38Create.class, null);
            }
            return true;
        }

        new DeferredAction()
        {
            @Override
            protected void execute(Navigator to)
            {
                if (com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.hasActiveDownloads(false))
                    com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.showDialog(ParoleActivity.this.menuHelper);
                else
                    to.close();
            }
        };
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The external screen's result has arrived, so settings no longer count it as active.
        if (requestCode == 13112)
            settings.externalActive = false;

        // A pending scan sees every result first. The integrator only recognises its own request
        // code: such a result is kept and consumed here, and any other result clears the pending
        // scan and routing goes on.
        ScanHandler scan = pendingScanHandler;
        if (scan != null)
        {
            if (scan.handleResult(requestCode, resultCode, data))
                return;
            pendingScanHandler = null;
        }

        // A result for a startCall call is filed into its CallResult and removed from the
        // registry. The sync-server case is handled, then the subclass hook runs, and super is not
        // called.
        CallResult result = callRegistry.get(requestCode);
        if (result != null)
        {
            callRegistry.remove(requestCode);

            result.resultCode = resultCode;
            result.data = data;
            handleSyncServerResult(result);

            onCallResult(result);
            return;
        }

        // Then any ResultHandler registered for the code. When one handles the result, the
        // fixed-code switch and super are skipped.
        if (dispatchResultListeners(requestCode, resultCode, data))
            return;

        switch (requestCode)
        {
            // The file manager (1215) and change-file (1216) screens: RESULT_OK opens the returned
            // file and remembers it, result code 2 opens it without remembering. Both reopen it.
            case 1215:
            case 1216:
                if (resultCode == RESULT_OK)
                    applyOpenResult(data, true, true);
                else if (resultCode == 2)
                    applyOpenResult(data, false, true);
                break;
            case 100:
                // For request 100, result code 2 reloads the settings. Any other code opens the
                // returned file, remembered and without reopen; applyOpenResult ignores a result
                // without a path.
                if (resultCode == 2)
                    settings.reload();
                else
                    applyOpenResult(data, true, false);
                break;
            case 1203:
                if (resultCode == RESULT_OK)
                {
                }
                else if (resultCode == RESULT_CANCELED)
                    finish();
                break;
            case 925:
                break;
            case 13312:
                appState.onPluginResult();
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Settings attach and restore their state before anything reads them below.
        ParoleSettings.instance.attach(this);
        ParoleSettings.instance.restoreState(savedInstanceState);

        DeferredAction action = pendingAction;
        // A restart action has done its work once a new screen is being created, so it is dropped.
        if ((action != null) && action.restart)
            pendingAction = null;

        if (!isSecureWindowRequired() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        lightTheme = ParoleSettings.instance.themeLight.getValue().booleanValue();
        // The theme must be set before super.onCreate builds the window and views. lightTheme
        // remembers the choice for onResume's comparison.
        setTheme(lightTheme ? R.style.ParoleTheme_Light : R.style.ParoleTheme);

        settings.attach(this);

        // The icon table builds itself when first used.
        IconCache.count();

        // Installs a CrashHandler on the current thread at each onCreate. Its constructor skips
        // earlier CrashHandlers, so the chain over the base handler stays one deep.
        new CrashHandler(getApplication());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The navigation holder must exist before super.onCreate.
        super.setNavi(new AppNaviHolder());
        super.onCreate(savedInstanceState);

        // initApp runs after super.onCreate, since it needs the application context. It returns at
        // once after the first screen.
        initApp();
        appState.attach((Context) this);
        appState.setActivity(this);

        com.JalnoVo.Parole.Android.Trust.TrustPluginConnection.initialize(this);
        installDecorListener();
    }

    @Override
    public CharSequence onCreateDescription()
    {
        return super.onCreateDescription();
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
    {
        // The recents thumbnail shows the app icon and not the screen's content. True tells the
        // system the canvas was drawn.
        getResources().getDrawable(R.drawable.paroleicon).draw(canvas);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        SignalWaiter pending;
        // When not exiting, the pending send job is taken from the holder and waited on after
        // super.onDestroy, which blocks this thread until its signal is set.
        if (taskHolder.hasPending() && !settings.isExiting())
            pending = taskHolder.take();
        else
            pending = null;
        super.onDestroy();

        if (pending != null)
            pending.await();
        settings.detach(this, isFinishing(), false);
        releaseSyncOnFinish();

        if (pendingAction != null)
            pendingAction = null;
    }

    @Override
    protected void onPause()
    {
        BaumHandler handler = settings;
        // The path is recorded before the handler pauses, so onResume can tell whether the file
        // changed.
        previousMaster = handler.currentPath;
        handler.onPause();
        ParoleSettings.instance.save();
        super.onPause();

        B38Watcher watcher = B38watcher;
        if (watcher != null)
        {
            // Stopping marks the watcher so posted ticks that are still queued do nothing.
            // onResume then builds a new one.
            watcher.stop();
            B38watcher = null;
        }
        BaumHandler.instance.setResumed((ParoleActivity) null);

        com.JalnoVo.Parole.Android.Hilfe.QuickInfoController bar = helpBar;
        if (bar != null)
            bar.onPause(isFinishing());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        B38watcher = new B38Watcher();

        // Screens with a lock check run it once now without rescheduling. onResume runs it again
        // with ticks.
        if (usesB38Lock())
            B38watcher.run(false);
        // A change of the keep-alive state shows or hides the sync bar.
        keepAliveCheck = new ActivityWatch(this)
        {
            @Override
            protected void onChanged(boolean active)
            {
                ParoleActivity.this.updateSyncBar();
            }
        };

        // Building the prompt counts a new day of use and may set a due time.
        rateUsPrompt = new RateUsPrompt();
    }

    @Override
    protected void onResume()
    {
        // Marks this screen as the resumed one before any check, and lets openChangeFile prompt
        // again.
        BaumHandler.instance.setResumed(this);
        promptShown = false;

        super.onResume();
        settings.onResume();
        // A screen that is already finishing skips all checks and only logs.
        if (isFinishing())
        {
            AppLog.info("parole", "onResume finishing " + settings.getStateText());
            return;
        }

        // A waiting action runs here if this is ActivityMain, and resume() returns false so the
        // checks go on. On any other screen resume() finishes it and returns true.
        DeferredAction action = pendingAction;
        if ((action != null) && action.resume(this))
            return;
        if (isFinishing())
            return;

        boolean light = ParoleSettings.instance.themeLight.getValue().booleanValue();
        // A theme change restarts the screen through the main activity, but only while no other
        // action is waiting.
        if ((lightTheme != light) && (pendingAction == null))
        {
            new DeferredAction()
            {
                @Override
                protected void execute(Navigator to)
                {
                    to.restart();
                }
            };
            return;
        }

        appState.attach((Context) this);

        // A running background sync is stopped and awaited before the file is touched.
        waitForPendingSync();

        // Screens that need a file, or that have one open, reopen the current file.
        if (needsFile() || (currentMaster != null))
            settings.openCurrent();
        // checkFileState may start migration, the update notice, complete sync or file choice, and
        // returns false to stop here.
        if (!checkFileState())
            return;

        // A new watcher is needed after onPause. An existing one may already have ended, which
        // hides the content and stops here.
        if (B38watcher == null)
            B38watcher = new B38Watcher();
        else if (dismissSetupIfDone())
            return;

        // This run reschedules itself through the decor view's ticks.
        if (usesB38Lock())
            B38watcher.run(true);

        // The check above may have started the unlock screen.
        if (dismissSetupIfDone())
            return;

        String previous = previousMaster;
        if ((previous != null) && !StringUtils.equal(previous, settings.currentPath))
        {
            // The subclass reacts to the new file and may finish itself.
            onFileChanged();
            if (isFinishing())
                return;
        }

        // Forces the next check to refresh the lock notification and widget even when the lock
        // state has not changed.
        B38watcher.forceUpdate = true;
        setContentVisible(true);
        onContentShown(currentMaster != null);
        updateTitle();

        updateSyncBar();
        refreshMenu();

        refreshMenu();

        // Every registered file refreshes its status for the navigation and file lists.
        for (FileItem item : FileRegistry.getInstance(this))
            item.refreshStatus();

        com.JalnoVo.Parole.Android.Hilfe.QuickInfoController bar = helpBar;
        if (bar != null)
            bar.onResume();

        ScanHandler scan = pendingScanHandler;
        if (scan != null)
        {
            // The scan's outcome is delivered once its screen has returned, then the pending
            // handler is cleared.
            scan.deliver();
            pendingScanHandler = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the key of a Knoten call argument under "knotenKey", so restoreKnoten can load it
        // again after the process is recreated.
        Knoten knoten = (Knoten) getCallArgument(Knoten.class);
        if (knoten != null)
            saveKnoten(knoten, outState);
        ParoleSettings.instance.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        appState.attach((Context) this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A finishing screen waits for the pending send job unless the app is exiting. The third
        // argument to detach is true when no send is left pending.
        if (isFinishing() && !settings.isExiting() && taskHolder.hasPending())
            taskHolder.take().await();
        settings.detach(this, isFinishing(), !taskHolder.hasPending());
        releaseSyncOnFinish();

        // The file registry is written at each stop.
        FileRegistry.saveNow();
        com.JalnoVo.Parole.Android.Hilfe.QuickInfoController bar = helpBar;
        if (bar != null)
            bar.onStop(isFinishing());
    }

    protected void openChangeFile()
    {
        // Running downloads take precedence: their dialog shows and no file change starts.
        if (com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.hasActiveDownloads(false))
        {
            com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.showDialog(menuHelper);
            return;
        }

        // The change-file screen itself, and a second prompt in the same resumed period, do
        // nothing.
        if (ActivityChangeFile.class.isAssignableFrom(getClass()))
            return;

        if (promptShown)
            return;

        promptShown = true;
        // Request 1216 is registered to ActivityChangeFile. Its result is applied in
        // onActivityResult with reopen.
        startRegistered(1216, createOpenRequest());
    }

    protected void lockIfNeeded()
    {
        // Needs B38watcher, so it may only run between onPostCreate or onResume and onPause. A
        // locked vault runs the check once, which starts the unlock screen.
        SyncVault master = currentMaster;
        if ((master != null) && !master.isUnlocked())
            B38watcher.run(false);
    }

    protected void updateSyncBar()
    {
        ViewGroup bar = this.infoBar;
        if (bar == null)
            return;

        // Only a change of visibility acts, and it also restarts the keep-alive watch.
        boolean shown = (bar.getVisibility() == View.VISIBLE);
        boolean setShown = shouldShowSyncBar();
        if (shown == setShown)
            return;

        this.infoBar.setVisible(setShown);
        ActivityWatch watch = keepAliveCheck;
        if (watch != null)
            watch.reset();
    }

    protected boolean checkFileState()
    {
        BaseStream master = currentMaster;
        if (master != null)
        {
            // An open vault that needs migration or has an old level must first go through
            // ActivityMigrateTo2.
            if (master.getDomain().needsMigration() || currentMaster.isOldLevel())
                return ensureSetupRedirect();
            // A pending flag sends screens that need a file and a complete sync to
            // ActivityCompleteSync.
            if (currentMaster.hasPendingFlag())
            {
                if (!needsFile())
                    return true;
                if (!needsCompleteSync())
                    return true;
                startCall(ActivityCompleteSync.class, null);
                return false;
            }
        }
        else
        {
            BaumHandler handler = settings;
            if (handler.needsMigration)
                return ensureSetupRedirect();
            if (handler.failedPath != null)
            {
                // With no vault and a failed open: the first CorruptDataException shows the update
                // screen once (updatePrompts 0 becomes 1, false). The next time it falls through,
                // sets errorShown and opens file choice. Screens without a file need keep going.
                if (!handler.errorShown && (handler.error instanceof CorruptDataException))
                {
                    int prompts = handler.updatePrompts;
                    if (prompts < 1)
                    {
                        handler.updatePrompts = prompts + 1;
                        showUpdateRequired();
                        return false;
                    }
                }
                if (!needsFile())
                    return true;
                settings.errorShown = true;
                openChangeFile();
                return false;
            }
            // No file at all on a lock-checked screen also opens file choice.
            if (handler.noFile && usesB38Lock())
            {
                openChangeFile();
                return false;
            }
        }
        return true;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The info bar exists only once the layout is set, so bar state and listener are set up
        // here.
        super.setContentView(layoutResID);
        updateSyncBar();
        setupInfoBarListener();
    }

    protected boolean restartIfAllowed()
    {
        // False while the exit dialog was shown, so the screen stays.
        if (!checkPendingPrompt())
            return false;

        requestRestart();
        return true;
    }

    protected CallResult getCallResult()
    {
        Intent intent = getIntent();
        if (intent == null)
            return null;

        // Present only for screens started by startCall. Null after the caller has received the
        // result and removed the entry.
        Bundle extras = intent.getExtras();
        if ((extras != null) && extras.containsKey("ParoleCallID"))
        {
            int callID = extras.getInt("ParoleCallID");
            return callRegistry.get(callID);
        }
        return null;
    }

    public SyncVault getMaster()
    {
        return currentMaster;
    }

    protected Object getCallArgument()
    {
        CallResult result = getCallResult();
        return (result == null) ? null : result.argument;
    }

    protected FileArgs.OpenRequest createOpenRequest()
    {
        // Describes the current state for the file screens: current and failed path, files and
        // external dirs, the no-file flag and read-only. An open vault adds its active list's
        // version, or 0 when it has no active list.
        FileArgs.OpenRequest request = new FileArgs.OpenRequest();
        request.path.set(settings.currentPath);
        request.filesDir.set(getFilesDir().getAbsolutePath());
        File file = AppConfig.getExternalDir();
        if (file != null)
            request.externalDir.set(file.getAbsolutePath());
        request.failedPath.set(settings.failedPath);
        request.noFile.set(Boolean.valueOf(settings.noFile));
        request.readOnly.set(Boolean.valueOf(openReadOnly));
        FileArgs.prepare(request);
        SyncVault master = currentMaster;
        if (master != null)
            request.revision.set(Long.valueOf((master.getActiveList() == null) ? 0L : master.getActiveList().getVersion()));
        return request;
    }

    private void handleSyncServerResult(CallResult result)
    {
        // For ActivitySyncServer calls, result code 2 opens the returned file without remembering
        // it. Any other code tells settings the sync-server screen is done.
        if (result.target == ActivitySyncServer.class)
        {
            if (result.resultCode == 2)
                applyOpenResult(result.data, false, true);
            else
                settings.onSyncServerDone();
        }
    }

    protected void setKnownName(String name)
    {
        // The title is only rebuilt when the name really changes.
        if (StringUtils.equal(knownName, name))
            return;
        knownName = name;
        updateTitle();
    }

    private static void register(int requestCode, Class<?> activityClass)
    {
        // A duplicate code throws an Error while the class initialises, which makes ParoleActivity
        // fail to load.
        if (activityRegistry.indexOfKey(requestCode) >= 0)
            throw new Error("requestCode " + requestCode);
        activityRegistry.put(requestCode, new ActivityRegistration(requestCode, activityClass));
    }

    protected void setDialogInForeground(boolean inForeground)
    {
        // Moves the rate prompt along with the dialog's foreground state.
        RateUsPrompt prompt = rateUsPrompt;
        if (prompt != null)
            prompt.setForeground(inForeground);
    }

    private boolean dispatchResultListeners(int requestCode, int resultCode, Intent intent)
    {
        MultiMap listeners = resultListeners;
        if (listeners == null)
            return false;
        boolean handled = false;
        // Each handler for the code whose expected result code matches runs; -2 matches any code.
        // An args object that reads as invalid ends dispatch with false, so onActivityResult goes
        // on to its switch.
        for (ResultHandler handler : (Iterable<ResultHandler>) listeners.valuesFor(requestCode))
        {
            int expected = handler.resultCode;
            if ((expected != -2) && (expected != resultCode))
                continue;
            IntentArgs args = handler.createArgs();
            args.readFrom(intent);
            if (!args.valid)
                return false;
            if (handler.dispatch(args, resultCode, intent))
                handled = true;
        }
        return handled;
    }

    private void setContentVisible(boolean visible)
    {
        View content = findViewById(android.R.id.content);
        // INVISIBLE keeps the layout's space, so the screen does not jump when the content is
        // shown again.
        if (content != null)
            content.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean handleSyncMessage(com.JalnoVo.Parole.Android.Sync.SyncRequest message)
    {
        return processSyncMessage(message);
    }

    protected void openMailThread(Knoten knoten)
    {
        startCall(getMailActivityClass(knoten), knoten);
    }

    public boolean showHelpPage(String target)
    {
        // An empty target opens help for this screen by its subtitle. Anything else names the
        // page.
        ActivityHelp.HelpTarget dest = StringUtils.isEmpty(target)
                ? new ActivityHelp.HelpTarget(this, getSubtitle())
                : new ActivityHelp.HelpTarget(target);
        startCall(ActivityHelp.class, dest);
        return true;
    }

    protected CallResult startCall(Class<?> activityClass, Object argument, IntentArgs args, Uri uri, int flags)
    {
        // Only ParoleActivity subclasses take part in the call registry. Anything else throws.
        if ((activityClass == null) || !ParoleActivity.class.isAssignableFrom(activityClass))
            throw new IllegalArgumentException();
        int callID;
        do
        {
            // Draws IDs 0 to 32766 until one is neither a fixed request code nor a call in flight.
            // Drawing 1215, for example, makes it draw again. The ID is both the intent extra and
            // the request code.
            callID = random.nextInt(32767);
        }
        while ((activityRegistry.indexOfKey(callID) >= 0) || (callRegistry.indexOfKey(callID) >= 0));
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        intent.putExtra("ParoleCallID", callID);
        intent.addFlags(flags);
        if (args != null)
            args.writeTo(intent);
        if (uri != null)
            intent.setData(uri);
        // Filed before the start, so the child's getCallResult finds its argument from its own
        // onCreate onwards.
        CallResult result = new CallResult(callID, activityClass, this, argument);
        callRegistry.put(callID, result);
        startActivityForResult(intent, callID);
        return result;
    }

    protected CallResult startCall(Class<?> activityClass, Object argument, IntentArgs args, Uri uri)
    {
        return startCall(activityClass, argument, args, uri, 0);
    }

    protected CallResult startCall(Class<?> activityClass, Object argument, IntentArgs args)
    {
        return startCall(activityClass, argument, args, null);
    }

    protected CallResult startCall(Class<?> activityClass, Object argument, Uri uri)
    {
        return startCall(activityClass, argument, null, uri);
    }

    public CallResult startCall(Class<?> activityClass, Object argument)
    {
        return startCall(activityClass, argument, null, null);
    }

    public static boolean startCall(Context context, Class<?> activityClass, Object argument)
    {
        return startCall(context, activityClass, argument, null, null);
    }

    public static boolean startCall(Context context, Class<?> activityClass, Object argument, IntentArgs args, Uri uri)
    {
        // Needs the activity itself; a wrapped context is not unwrapped here and throws.
        if (!(context instanceof ParoleActivity))
            throw new IllegalArgumentException("keine ParoleActivity");
        return ((ParoleActivity) context).startCall(activityClass, argument, args, uri) != null;
    }

    protected void startRegistered(int requestCode, IntentArgs args, Uri uri)
    {
        ActivityRegistration registration = activityRegistry.get(requestCode);
        // Codes reserved with a null class throw here.
        if ((registration == null) || (registration.activityClass == null))
            throw new NullPointerException();
        Intent intent = new Intent();
        intent.setData(uri);
        intent.setClass(this, registration.activityClass);
        if (args != null)
            args.writeTo(intent);
        startActivityForResult(intent, requestCode);
    }

    protected void startRegistered(int requestCode, IntentArgs args)
    {
        startRegistered(requestCode, args, null);
    }

    public static void startRegistered(Context context, int requestCode, IntentArgs args)
    {
        // Unwraps context wrappers. Nothing starts when no ParoleActivity is found.
        ParoleActivity activity = fromContext(context);
        if (activity != null)
            activity.startRegistered(requestCode, args);
    }

    protected boolean startExternal(Intent intent)
    {
        if (intent == null)
            return false;
        // 13112 is the external code: onActivityResult clears externalActive when it returns.
        startActivityForResult(intent, 13112);
        settings.externalActive = true;
        return true;
    }

    public static boolean startExternal(Context context, Intent intent)
    {
        if ((context != null) && (intent != null))
        {
            // Contexts that are not screens start the intent without a result.
            if (context instanceof ParoleActivity)
                return ((ParoleActivity) context).startExternal(intent);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    protected <T> T getCallArgument(Class<?> type)
    {
        CallResult result = getCallResult();
        if (result != null)
        {
            Object src = result.argument;
            if (src != null)
            {
                // Null for no call, no argument or an argument of another type. The cast itself is
                // unchecked.
                if (!type.isAssignableFrom(src.getClass()))
                    return null;
                try
                {
                    return (T) result.argument;
                }
                catch (Exception E)
                {
                    return null;
                }
            }
        }
        return null;
    }

    protected void applyOpenResult(Intent intent, boolean remember, boolean reopen)
    {
        FileArgs.OpenResult result = new FileArgs.OpenResult();
        result.readFrom(intent);
        String path = result.path.get();
        // A result without a path changes nothing.
        if (path == null)
            return;
        // Opens the file with the returned password and timeout. The file counter and hint flag
        // are then reset for the new file.
        settings.open(path, result.password.get(), result.timeout.get().intValue(), remember, reopen);
        settings.openInfo.created = result.created.get().booleanValue();
        ParoleSettings.instance.fileCounter.setValue(0);
        ParoleSettings.instance.fileHintShown.setValue(false);
    }

    protected void saveKnoten(Knoten knoten, Bundle outState)
    {
        new KnotenResolver().save(knoten, outState);
    }

    protected Knoten restoreKnoten(Bundle savedInstanceState)
    {
        // Lookup order: a Knoten passed as call argument, then an object reference argument that
        // resolves to a Knoten, then the key saved in the bundle.
        Knoten knoten = (Knoten) getCallArgument(Knoten.class);
        if (knoten != null)
            return knoten;
        ObjectDomain.Ref<?> key = (ObjectDomain.Ref<?>) getCallArgument(ObjectDomain.Ref.class);
        if (key != null)
        {
            BaseStream found = (BaseStream) key.get();
            if (found instanceof Knoten)
                return (Knoten) found;
        }
        KnotenResolver resolver = new KnotenResolver(savedInstanceState);
        if (!resolver.hasKey())
            return null;
        return resolver.resolve();
    }

    protected void setSubtitle(String text)
    {
        subtitle = text;
    }

    protected void finishCall(CallResult result)
    {
        if (result == null)
            return;

        // Hands the child's code to the caller. The result object goes into the caller's
        // CallResult, shared through the static registry, before this screen finishes. A null call
        // does nothing.
        setResult(result.resultCode);
        CallResult calling = getCallResult();
        if (calling != null)
            calling.result = result.result;

        finish();
    }

    public boolean openHelpUri(Uri uri)
    {
        // Only absolute URIs with the help scheme. substring(5) drops "help:", e.g. "help:sync"
        // gives the page "sync", and "help:" alone gives the current screen's page.
        if ((uri != null) && uri.isAbsolute())
        {
            if (!StringUtils.equal("help", uri.getScheme()))
                return false;
            return showHelpPage(uri.toString().substring(5));
        }
        return false;
    }

    public boolean openFile(final String fileName, final String password)
    {
        // False for an empty name or a missing file. True without action when it is already the
        // open file. Otherwise ActivityMain opens it with the password through a deferred action.
        if (StringUtils.isEmpty(fileName))
            return false;
        if (!new File(fileName).exists())
            return false;
        if (StringUtils.equal(settings.currentPath, fileName) && (currentMaster != null))
            return true;

        new DeferredAction()
        {
            @Override
            protected void execute(Navigator to)
            {
                to.openFileWithPassword(fileName, password);
            }
        };
        return true;
    }

    public boolean startMail(Knoten target, Address address, boolean newMail)
    {
        // Mail needs mail enabled, an open vault and a target from that vault.
        if (!settings.mailEnabled)
            return false;
        if (currentMaster == null)
            return false;
        if ((target != null) && (target.getVault() != currentMaster))
            return false;

        MailConversation conversation = null;
        Credential credential;
        if (target instanceof Credential)
            credential = (Credential) target;
        else
            credential = null;

        // A Credential target is the recipient itself. Any other target needs a valid address,
        // taken from the node's tag list when none is given.
        if (credential == null)
        {
            if ((address == null) && (target != null))
                address = target.getTagList().getIdentifier();
            if ((address == null) || !address.isValid())
                return false;
        }

        // newMail false only checks that a mail is possible.
        if (!newMail)
            return true;

        // Without a mail identity of its own, the simplified setup shows a hint; otherwise
        // identity creation starts and true is returned.
        if (!currentMaster.operations.hasCredential())
        {
            if (SetupConfig.instance.simplified)
                return new com.JalnoVo.Parole.Android.Hilfe.MailIdentityHint(getActivityContext()).show(address);

            new Navigator().createMailIdentity();
            return true;
        }

        if (credential == null)
        {
            Knoten owner = ((target != null) && !target.hasFlag(39)) ? null : target;
            // The address resolves to a credential of the profile. With none, no mail is started.
            credential = currentMaster.getProfile().resolve(address, false, true);
        }

        if (credential == null)
            return false;

        // A new conversation is made in the mail folder.
        Knoten folder = new CardFactory(currentMaster).getFolder(28);
        if (folder == null)
            return false;
        // The conversation is made in getFolder(28) with the credential as key, and then
        // ActivityMain opens it by id.
        conversation = new MailConversation(folder);

        conversation.addKey(credential);
        final UUID taskID = conversation.getId();

        new DeferredAction()
        {
            @Override
            protected void execute(Navigator to)
            {
                to.openConversation(taskID);
            }
        };
        return true;
    }

    public boolean startMail(MailLink.Target target, boolean newMail)
    {
        if (target == null)
            return false;
        return startMail(target.knoten, target.address, newMail);
    }

    protected final boolean processSyncMessage(com.JalnoVo.Parole.Android.Sync.SyncRequest message)
    {
        if (message != null)
        {
            SyncVault master = currentMaster;
            if (master != null)
            {
                // Only messages for the open vault, matched by uuid, are handled. The payload must
                // decrypt with that vault.
                if (!FileNames.sameUuid(master.getId(), message.uuid))
                    return false;
                byte[] response = message.decryptPayload(currentMaster);
                if (response == null)
                    return false;
                // The login prompt runs on the UI thread with the decrypted payload.
                runOnUiThread(new LoginPrompt(this, message, response));
                return true;
            }
        }
        return false;
    }

    protected Class<?> getMailActivityClass(Knoten knoten)
    {
        // The mail-as-messages setting picks the chat view; otherwise the thread view is used.
        return ParoleSettings.instance.mailAsMessages.getValue().booleanValue() ? ActivityMessages.class : ActivityMailThread.class;
    }

    public static boolean reportCrash(Throwable error)
    {
        if (error == null)
            return false;

        // Errors go to the handler below every CrashHandler, so a reported crash does not schedule
        // recovery. False when there is no such handler.
        Thread.UncaughtExceptionHandler handler = getBaseExceptionHandler();
        if (handler == null)
            return false;
        handler.uncaughtException(Thread.currentThread(), error);
        return true;
    }

    public static ParoleActivity fromContext(Context context)
    {
        // Unwraps ContextWrapper layers until a ParoleActivity is found. Any other non-wrapper
        // context gives null.
        while (context != null)
        {
            if (context instanceof ParoleActivity)
                return (ParoleActivity) context;
            if (!(context instanceof ContextWrapper))
                return null;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    protected boolean usesB38Lock()
    {
        // By default screens that allow dialog mode also run the lock check.
        return isDialogAllowed();
    }

    protected boolean needsFile()
    {
        // Screens returning false may run with no file or a failed file (checkFileState).
        return true;
    }

    protected boolean needsCompleteSync()
    {
        // Screens returning false skip ActivityCompleteSync on a file with the pending flag.
        return true;
    }

    protected void onB38Ended()
    {
    }

    protected void onFileChanged()
    {
    }

    protected void onMenuAction()
    {
    }

    protected boolean canSync()
    {
        // A false here ends startInstantSync before the task starts.
        return true;
    }

    void onNaviAction()
    {
    }

    protected void onNaviViewCreated(View view)
    {
    }

    /**
     * Called after a manual or background sync, with true when data changed or the manual sync
     * reached its end.
     */
    protected void onSynced(boolean synced)
    {
    }

    protected void onCallResult(CallResult result)
    {
    }

    protected void updateModality()
    {
    }

    public final Context getActivityContext()
    {
        return this;
    }

    public class ScanHandler
    {
        /**
         * result stays null when the scan was cancelled or gave no content, and deliver then calls
         * onCancelled.
         */
        private ActivityQR.ParsedToken result;
        private boolean previousScanPending;

        public ScanHandler()
        {
            // Registers as the pending scan and saves the screen's scanPending, which handleResult
            // puts back, before starting the ZXing scan for QR codes.
            ParoleActivity.pendingScanHandler = this;
            previousScanPending = ParoleActivity.this.scanPending;
            ParoleActivity.this.scanPending = true;
            new IntentIntegrator(ParoleActivity.this).initiateScan(java.util.Collections.singleton(IntentIntegrator.QR_CODE));
        }

        boolean handleResult(int requestCode, int resultCode, Intent data)
        {
            ParoleActivity.this.scanPending = previousScanPending;
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if ((scanResult != null) && (scanResult.getContents() != null))
                result = new ActivityQR.ParsedToken(scanResult.getContents());
            return scanResult != null;
        }

        void deliver()
        {
            ActivityQR.ParsedToken content = result;
            if (content != null)
                onScanned(content);
            else
                onCancelled();
        }

        protected void onCancelled()
        {
        }

        protected void onScanned(ActivityQR.ParsedToken content)
        {
            throw null;
        }
    }

    protected class RateUsPrompt
    {
        private boolean inForeground = false;
        private boolean shown = false;
        private boolean finishAfter = false;
        private long dueTime = 0L;

        public RateUsPrompt()
        {
            // Status 2 or more means the user rated or declined, and no prompt is set up.
            int ratingDone = ParoleSettings.instance.rateAppStatus.getValue().intValue();
            if (ratingDone >= 2)
                return;

            Timestamp now = Timestamp.now();
            int day = now.toDayNumber();
            int counter = ParoleSettings.instance.dayUsedCount.getValue().intValue();
            // Counts distinct days of use: only a day number above the last stored one increases
            // the counter.
            if (day > ParoleSettings.instance.lastUsed.getValue().intValue())
            {
                ParoleSettings.instance.lastUsed.setValue(day);
                PreferenceStore.IntEntry days = ParoleSettings.instance.dayUsedCount;
                counter++;
                days.setValue(counter);
            }

            // The first prompt needs rateUsFirstDays days of use, later prompts rateUsNextDays.
            if (counter < ((ratingDone == 0) ? ParoleSettings.rateUsFirstDays : ParoleSettings.rateUsNextDays))
                return;

            dueTime = ParoleSettings.instance.askRateUsAt.getValue().longValue();
            // The due time is stored. When none was stored it is 30000 ms (30 s) from now, so
            // reopening the app keeps the same moment.
            if (dueTime <= 0L)
            {
                dueTime = now.getMillis() + 30000L;
                ParoleSettings.instance.askRateUsAt.setValue(dueTime);
            }
        }

        public boolean show()
        {
            if (ParoleActivity.this.isFinishing())
                return false;

            // The stored due time is cleared before the dialog. Its end resets the day counter and
            // stores the button's result as the new status.
            shown = true;
            ParoleSettings.instance.askRateUsAt.setValue(0L);
            return new DialogTask<RateUsDialog>(ParoleActivity.this.menuHelper)
            {
                @Override
                public void onFinished(RateUsDialog result)
                {
                    RateUsPrompt.this.dueTime = 0L;
                    ParoleSettings.instance.dayUsedCount.setValue(0);
                    ParoleSettings.instance.rateAppStatus.setValue(result.result);
                    // With finishAfter, set by Navigator.close, the screen finishes once the
                    // dialog ends.
                    if (RateUsPrompt.this.finishAfter)
                        ParoleActivity.this.finish();
                }

                @Override
                public RateUsDialog createDialog()
                {
                    return new RateUsDialog();
                }
            }.show();
        }

        public boolean showIfDue()
        {
            return showIfDue(false);
        }

        public boolean showIfDue(boolean finishParole)
        {
            // Nothing when already shown or in the background, with no due time, or when the time
            // is still ahead.
            if (shown)
                return false;

            long due = dueTime;
            if (due <= 0L)
                return false;

            if (due > Timestamp.now().getMillis())
                return false;

            this.finishAfter = finishParole;
            return show();
        }

        public void setForeground(boolean dialogInForeground)
        {
            if (ParoleActivity.this.isFinishing())
                dialogInForeground = false;
            if (inForeground == dialogInForeground)
                return;

            inForeground = dialogInForeground;
            boolean wasShown = shown;
            boolean foreground = inForeground;
            // Going to the background sets shown, so showIfDue refuses. Coming back clears it and,
            // with a due time, posts showIfDue after the time left. Example: due in 20 s gives a
            // 20000 ms delay, already due gives 1 ms. If shown was set before and the time is
            // still ahead, nothing is posted.
            shown = !foreground;
            if (foreground && (dueTime > 0L))
            {
                long delay = 1L;
                long now = Timestamp.now().getMillis();
                long due = dueTime;
                if (due > now)
                {
                    if (wasShown)
                        return;
                    delay = due - now;
                }
                Runnable later = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RateUsPrompt.this.showIfDue();
                    }
                };
                ParoleActivity.uiHandler.postDelayed(later, delay);
            }
        }

        private class RateUsDialog extends Dialog
        {
            /**
             * A dialog dismissed without a button counts as "later" (1). "Now" and "no" store 2,
             * which ends the prompts.
             */
            public int result = 1;

            public RateUsDialog()
            {
                super(ParoleActivity.this.menuHelper.getThemedContext());
                setContentView(R.layout.dialog_rate_us);
                String appName = ParoleActivity.this.getApplicationInfo().loadLabel(ParoleActivity.this.getPackageManager()).toString();
                setTitle(ParoleActivity.this.getResources().getString(R.string.dru_title, appName));

                View now = findViewById(R.id.dru_now);
                View later = findViewById(R.id.dru_later);
                View no = findViewById(R.id.dru_no);

                now.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        RateUsDialog dialog = RateUsDialog.this;
                        dialog.result = 2;
                        dialog.dismiss();
                        // "Now" also marks the app as rated in settings and opens the store page
                        // of this package.
                        MarketLink market = new MarketLink(ParoleActivity.this);
                        market.useOwnPackage();
                        ParoleActivity.settings.onRated();
                        market.launchMarket();
                    }
                });
                later.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        RateUsDialog dialog = RateUsDialog.this;
                        dialog.result = 1;
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        RateUsDialog dialog = RateUsDialog.this;
                        dialog.result = 2;
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    public class MissingPluginPrompt
    {
        private int pluginId;

        public MissingPluginPrompt(int xId)
        {
            // The plugin id is resolved to a PluginDescriptor when the dialog is built.
            pluginId = xId;
        }

        public void show()
        {
            new DialogTask<MissingPluginDialog>(ParoleActivity.this.menuHelper)
            {
                @Override
                public void onFinished(MissingPluginDialog result)
                {
                    MissingPluginPrompt.this.onClosed();
                }

                @Override
                public MissingPluginDialog createDialog()
                {
                    MissingPluginPrompt prompt = MissingPluginPrompt.this;
                    return prompt.new MissingPluginDialog(prompt.pluginId);
                }
            }.show();
        }

        public String getPackageName()
        {
            return new PluginDescriptor(ParoleActivity.this.getActivityContext(), pluginId).packageName;
        }

        protected void onClosed()
        {
        }

        private class MissingPluginDialog extends Dialog
        {
            private MarketLink marketLink;
            private View noMarketView;
            private TextView infoView;

            public MissingPluginDialog(int xId)
            {
                super(ParoleActivity.this.menuHelper.getThemedContext());
                setContentView(R.layout.dialog_missing_plugin);
                setTitle(R.string.dmp_title);

                marketLink = (MarketLink) findViewById(R.id.dmp_btnInstall);
                noMarketView = findViewById(R.id.dmp_no_market);
                infoView = (TextView) findViewById(R.id.dmp_info);
                // The install link starts on the fixed trust plugin package. load replaces it with
                // the descriptor's package, and a descriptor without a package dismisses the
                // dialog.
                marketLink.setPackage("com.JalnoVo.Parole.Plugin.Trust");

                marketLink.setResultListener(new MarketLink.ResultListener()
                {
                    @Override
                    public void onLaunchFailed()
                    {
                        // When the store cannot be launched, the button is replaced by the
                        // no-market text.
                        MissingPluginDialog.this.marketLink.setVisibility(View.GONE);
                        MissingPluginDialog.this.noMarketView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLaunch()
                    {
                    }

                    @Override
                    public void onIconUnavailable()
                    {
                    }
                });
                infoView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MissingPluginDialog.this.marketLink.launchMarket();
                    }
                });

                if (!load(xId))
                    dismiss();
            }

            private boolean load(int xId)
            {
                PluginDescriptor description = new PluginDescriptor(getContext(), xId);
                if (StringUtils.isEmpty(description.packageName))
                    return false;

                infoView.setText(description.title);
                marketLink.setImageDrawable(description.icon);
                marketLink.setPackage(description.packageName);
                return true;
            }
        }
    }

    public static class UiHandler
    {
        private Handler handler;

        private UiHandler()
        {
        }

        private void attach(ParoleActivity activity)
        {
            // Bound once to the first attached activity's main looper; later attach calls change
            // nothing.
            if ((handler == null) && (activity != null))
                handler = new Handler(activity.getMainLooper());
        }

        public void post(Runnable r)
        {
            Handler h = handler;
            if ((h != null) && (r != null))
                h.post(r);
        }

        public void postDelayed(Runnable r, long delayMillis)
        {
            Handler h = handler;
            if ((h != null) && (r != null))
                h.postDelayed(r, delayMillis);
        }
    }

    public static class SyncLoop extends com.JalnoVo.Parole.Android.Tools.ScheduledTask
    {
        /**
         * nextSync is a SystemClock.elapsedRealtime time. Starting at 0 means the first round
         * starts a sync at once.
         */
        private long nextSync;
        private SyncTask task;
        private Object lock = new Object();

        public SyncLoop()
        {
            super(ExecutionMode.BackgroundLoop);
        }

        private boolean needsSync()
        {
            // A cancelled thread or a running sync task means no sync is needed. Then, in order:
            // unsynced changes in the host vault, the active-files list, and a server status
            // query. A failing query counts as not needed.
            boolean cancelled = TaskManager.isThreadCanceled();
            boolean needed = false;
            if (cancelled)
                return false;

            com.JalnoVo.Parole.Android.Tools.ScheduledTask running = task;
            if ((running != null) && !running.isDone())
                return false;

            if (host.hasUnsyncedChanges())
                return true;

            if (BaumHandler.instance.getActiveFiles().needsSync(host))
                return true;

            try
            {
                SyncVault.SyncResult status = host.queryStatus(true);
                if (!status.hasServerPendings && !status.mustFetch && !status.hasLocalChanges)
                    return needed;
                needed = true;
            }
            catch (Exception E)
            {
            }
            return needed;
        }

        private void startSync()
        {
            if (TaskManager.isThreadCanceled())
                return;
            com.JalnoVo.Parole.Android.Tools.ScheduledTask running = task;
            // A task still running only pushes the next attempt 30 s out.
            if ((running != null) && !running.isDone())
            {
                nextSync = SystemClock.elapsedRealtime() + 30000L;
                return;
            }

            task = new SyncTask();
            task.attach();
            // Each start also sets the next forced sync 30000 ms later. Example: started at t, the
            // next one starts at t + 30000 unless needsSync asks earlier.
            nextSync = SystemClock.elapsedRealtime() + 30000L;
        }

        @Override
        protected void onCancel()
        {
            super.onCancel();
            // The running child task is cancelled under the same lock that SyncTask's cleanup
            // uses.
            synchronized (lock)
            {
                if (task != null)
                    task.cancel();
            }
        }

        @Override
        protected void doWork()
        {
            if (TaskManager.isThreadCanceled())
                return;

            // Each round starts a sync when the forced time has come or when needsSync finds work,
            // then waits up to 1000 ms for its next turn.
            if (nextSync <= SystemClock.elapsedRealtime())
                startSync();
            else if (needsSync())
                startSync();
            if (TaskManager.isThreadCanceled())
                return;
            waitForTurn(1000);
        }

        protected void syncNow()
        {
            // Sets the forced time to now and resets the interrupt so the next round starts a
            // sync.
            nextSync = SystemClock.elapsedRealtime();
            resetInterrupt();
        }

        private void postSyncing(final boolean visible)
        {
            ParoleActivity.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SyncLoop.this.onSyncing(visible);
                }
            });
        }

        protected void onTaskDone(SyncTask state)
        {
            // A result other than No counts as changed. The current screen, if any and not
            // finishing, gets onSynced and the account check.
            boolean changed = state.result != SyncVault.SyncState.No;
            Exception error = state.error;
            final boolean visible = changed;
            ParoleActivity.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ParoleActivity activity = ParoleActivity.settings.getActivity();
                    if (activity == null)
                        return;
                    if (activity.isFinishing())
                        return;
                    activity.onSynced(visible);
                    activity.openKontoInfoIfExpired();
                }
            });
        }

        protected void onSyncing(boolean visible)
        {
        }

        private class SyncTask extends com.JalnoVo.Parole.Android.Tools.ScheduledTask
        {
            public Exception error;
            public SyncVault.SyncState result = SyncVault.SyncState.No;
            /**
             * The wake lock is created with the settings' context when the task object is made,
             * taken in doWork and released in onCleanup.
             */
            private com.JalnoVo.Parole.Android.Trust.TrustWakeLock wakeGuard = new com.JalnoVo.Parole.Android.Trust.TrustWakeLock(ParoleActivity.settings.getContext());

            public SyncTask()
            {
                super(ExecutionMode.BackgroundIdle);
            }

            @Override
            protected void onCleanup()
            {
                wakeGuard.release();
                synchronized (SyncLoop.this.lock)
                {
                    // Only the task the loop still points to clears the pointer and reports. A
                    // replaced task returns here after releasing its lock.
                    if (SyncLoop.this.task != this)
                        return;
                    SyncLoop.this.task = null;
                }
                SyncLoop.this.onTaskDone(this);
                SyncLoop.this.postSyncing(false);
                SyncVault.SyncState state = result;
                // Synced and ServerError both mark the host as synced in the active-files list.
                if ((state == SyncVault.SyncState.Synced) || (state == SyncVault.SyncState.ServerError))
                    BaumHandler.instance.getActiveFiles().markSynced(host);
                com.JalnoVo.Parole.Android.Sync.SyncHistory.record(BaumHandler.instance.getContext(), ObjectDomain.getPath(host), started, ErrorMessages.getMessage(error));
            }

            private long started;

            @Override
            protected void doWork()
            {
                started = System.currentTimeMillis();
                wakeGuard.acquire();
                SyncLoop.this.postSyncing(true);
                // The file's registry entry, found by the host's path, is stamped with the time
                // before the sync.
                FileItem entry = FileRegistry.getInstance(BaumHandler.instance.getContext()).findByPath(ObjectDomain.getPath(host));
                if (entry != null)
                    entry.setTotalSize(System.currentTimeMillis());
                try
                {
                    result = host.sync();
                }
                catch (Exception E)
                {
                    // A failing sync keeps the exception for onCleanup's history entry and skips
                    // mail.
                    error = E;
                    return;
                }
                // error is still null here, so getMessage gives null and the entry's label is
                // cleared.
                if (entry != null)
                    entry.setLabel(ErrorMessages.getMessage(error));
                SyncLoop.this.postSyncing(false);

                if (TaskManager.isThreadCanceled())
                    return;
                // Mail comes in after the sync. Only a result of Pendings goes on to send mail and
                // sync once more, and a failure of that second sync is ignored.
                receiveMail(host);
                if (TaskManager.isThreadCanceled())
                    return;

                if (result != SyncVault.SyncState.Pendings)
                    return;

                sendMail(host);
                if (TaskManager.isThreadCanceled())
                    return;

                try
                {
                    result = host.sync();
                }
                catch (Exception E)
                {
                }
            }
        }
    }

    private class AppNaviHolder extends DialogActivity.Navi
    {
        private View naviView;
        private AppNavi appNavi;
        private AppNaviDialog dialog;

        private AppNaviHolder()
        {
            super();
        }

        private View getNaviView()
        {
            // The view is inflated once and cached. A failure to build AppNavi leaves naviView
            // null, so the next call tries again.
            View view = naviView;
            if (view != null)
                return view;

            Window w = ParoleActivity.this.getWindow();
            if (w == null)
                return null;
            View root = w.getDecorView();
            if (!(root instanceof ViewGroup))
                return null;

            View inflated = inflateNavi((ViewGroup) root);
            if (inflated == null)
                return null;

            try
            {
                // invalidate false makes this navi defer its deferred buttons until the dialog
                // closes. Each click first dismisses the dialog.
                appNavi = new AppNavi(false, inflated)
                {
                    @Override
                    protected void beforeClick(NaviButton button)
                    {
                        AppNaviHolder.this.dismissDialog();
                    }
                };
                naviView = inflated;
            }
            catch (OutOfMemoryError E)
            {
                AppLog.errorWithThrowable("parole", "set appNavi", E);
                System.gc();
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "set appNavi", E);
            }
            return naviView;
        }

        public void refresh()
        {
            AppNavi navi = appNavi;
            // The first refresh builds the view; later ones refresh the buttons.
            if (navi == null)
                getNaviView();
            else
                navi.refresh();
        }

        protected void dismissDialog()
        {
            DialogActivity.NaviDialog dlg = dialog;
            if (dlg != null)
                dlg.dismiss();
        }

        @Override
        protected DialogActivity.NaviDialog createDialog()
        {
            return new AppNaviDialog();
        }

        private View inflateNavi(ViewGroup root)
        {
            try
            {
                // An OutOfMemoryError triggers a gc and one more inflate. A second failure, or any
                // other exception, gives null.
                return ParoleActivity.this.getLayoutInflater().inflate(R.layout.appnavi, root, false);
            }
            catch (OutOfMemoryError E)
            {
                AppLog.errorWithThrowable("parole", "load appNavi", E);
                System.gc();
                try
                {
                    return ParoleActivity.this.getLayoutInflater().inflate(R.layout.appnavi, root, false);
                }
                catch (Exception E2)
                {
                    AppLog.errorWithThrowable("parole", "load 2 appNavi", E2);
                    return null;
                }
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "load appNavi", E);
                return null;
            }
        }

        private class AppNaviDialog extends DialogActivity.NaviDialog
        {
            public AppNaviDialog()
            {
                super();
                // the buttons' fragments left with the last dialog (FragmentDialog.dismiss): a new navi
                AppNaviHolder.this.naviView = null;
                View view = AppNaviHolder.this.getNaviView();
                if (view == null)
                    return;
                setContentAndClear(view, true);
                AppNaviHolder.this.dialog = this;
            }

            @Override
            protected void onStop()
            {
                super.onStop();
                // The deferred button's action runs once the dialog has stopped, then the dialog
                // reference is cleared.
                if (AppNaviHolder.this.appNavi != null)
                    AppNaviHolder.this.appNavi.runPending();
                AppNaviHolder.this.dialog = null;
            }
        }
    }

    protected class AppNavi
    {
        private boolean deferClicks;
        private boolean closed;
        /**
         * Button, dessen Aktion nach dem Schließen der AppNavi ausgeführt wird
         */
        private NaviButton pendingButton;
        private View mailPanel;
        private View mailPanelEnd;
        private ArrayList<FileItem> recentFiles = new ArrayList<>();
        /**
         * Alle vorhandenen Buttons
         */
        private ArrayList<NaviButton> buttons = new ArrayList<>();
        private View root;
        /** The screen the navi belongs to. */
        public final ParoleActivity activity = ParoleActivity.this;

        /**
         * A navi kept in the screen (invalidate) is refreshed in place; one in the navi dialog
         * defers the clicks of deferred buttons until the dialog has closed.
         */
        public AppNavi(boolean invalidate, View view)
        {
            // A navi in a dialog (invalidate false) defers clicks and keeps no button list, so
            // refresh does nothing for it.
            root = view;
            deferClicks = !invalidate;
            init();
        }

        /** Ends the navi: no more refreshes. */
        protected void close()
        {
            closed = true;
        }

        private void updateMailPanel()
        {
            int visibility;
            // The mail panel and its end line show only for an open vault with its own mail
            // identity.
            if (ParoleActivity.hasOpenMasterFile() && ParoleActivity.currentMaster.operations.hasCredential())
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            View panel = mailPanel;
            if (panel != null)
                panel.setVisibility(visibility);
            View panelEnd = this.mailPanelEnd;
            if (panelEnd != null)
                panelEnd.setVisibility(visibility);
        }

        private void loadRecentFiles()
        {
            // Fills from registry index 1 onwards, so the registry's first entry is left out. It
            // takes at most min(setting, 9) entries, skipping status 2 and owned entries. Example:
            // setting 4 with 6 registry entries, all eligible, takes indexes 1 to 4.
            int spots = ParoleSettings.instance.appNaviFiles.getValue().intValue();
            int length = ParoleActivity.filePreviewIds.length;
            int i = 1;
            int max = Math.min(spots, length - 1);
            recentFiles.clear();
            FileRegistry registry = FileRegistry.getInstance(ParoleActivity.this);
            int itemCount = registry.size();
            for (; (i < itemCount) && (recentFiles.size() < max); i++)
            {
                FileItem entry = registry.get(i);
                if ((entry != null) && (entry.getStatus() != 2) && (entry.getOwner() == null))
                    recentFiles.add(entry);
            }
            // The pending path is cleared if its file is already listed. Otherwise it is appended
            // as a new item, which can make one entry more than max.
            String pending = ParoleActivity.settings.pendingPath;
            if (pending != null)
            {
                FileItem entry = registry.findByPath(pending);
                if ((entry != null) && recentFiles.contains(entry))
                    ParoleActivity.settings.pendingPath = null;
                else
                    recentFiles.add(new FileItem(false, ParoleActivity.settings.pendingPath));
            }
        }

        protected void addTourButton(int id)
        {
            new TourMenuItem(this, id);
        }

        public View findView(int id)
        {
            View view = root;
            if (view != null)
                return view.findViewById(id);
            return ParoleActivity.this.findViewById(id);
        }

        void runPending()
        {
            // The stored button runs once. closed is set first, so later refreshes do nothing.
            NaviButton button = this.pendingButton;
            if (button == null)
                return;
            this.pendingButton = null;
            closed = true;
            button.perform();
        }

        public void refresh()
        {
            // Closed navis and navis with no kept buttons (dialog navis) are not refreshed.
            if (closed)
                return;
            if (buttons.size() < 1)
                return;

            loadRecentFiles();
            for (NaviButton button : buttons)
                button.update();
            updateMailPanel();
        }

        protected void addAdminButton(int id)
        {
            new AdminButton(id);
        }

        protected void init()
        {
            // Buttons are built from fragments by id. A fragment missing from the layout just
            // leaves that button out.
            mailPanel = findView(R.id.an_mailPanel);
            mailPanelEnd = findView(R.id.an_mailPanel_endstrich);
            addEasyButton(R.id.an_btn_easy);
            addAdminButton(R.id.an_btn_admin);
            addMailBoxButton(R.id.an_btn_mailBox);
            addMailButton(R.id.an_btn_mail);
            addPublishButton(R.id.an_btn_putToServer);
            addTourButton(R.id.an_btn_tour);
            new MailUnreadButton(R.id.an_btn_mailUnread);
            new MailLocalButton(R.id.an_btn_mailLocal);
            new AddressBookButton(R.id.an_btn_adressbuch);
            new ChangeFileButton(R.id.an_btn_changeFile);
            new FileSettingsButton(R.id.an_btn_fileSettings);
            new SyncSettingsButton(R.id.an_btn_syncSettings);
            new StateMenuItem(this, R.id.an_btn_syncLog);
            new MailSettingsButton(R.id.an_btn_mailSettings);
            new GuardedMenuItem(this, R.id.an_btn_browse);
            new AttachMenuItem(this, R.id.an_btn_downloads);
            new PreferencesButton(R.id.an_btn_preferences);
            new HelpButton(R.id.an_btn_help);
            new AboutButton(R.id.an_btn_about);
            new ContactHelpMenuItem(this, R.id.an_btn_kontakt);
            new InstallTrustButton(R.id.an_btn_installTrust);
            new FinishMenuItem(this, R.id.an_btn_lockAndExit);

            View logo = findView(R.id.an_logo);
            // The logo starts the tour screen when the setup names one.
            if (logo != null)
            {
                logo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Class<?> tour = SetupConfig.instance.tourActivity;
                        if (tour != null)
                            ParoleActivity.this.startActivity(new Intent(ParoleActivity.this, tour));
                    }
                });
            }

            loadRecentFiles();
            // One button per preview id, with its position as index. Only positions that
            // recentFiles holds are shown.
            for (int i = 0; i < ParoleActivity.filePreviewIds.length; i++)
                new AppNaviFileButton(ParoleActivity.filePreviewIds[i], i);

            updateMailPanel();
        }

        protected void addEasyButton(int id)
        {
            new EasyButton(id);
        }

        protected void addMailButton(int id)
        {
            new MailButton(id);
        }

        protected void addMailBoxButton(int id)
        {
            new MailBoxButton(id);
        }

        protected void addPublishButton(int id)
        {
            new PublishButton(id);
        }

        private void openFile(FileItem entry)
        {
            if (entry == null)
                return;

            // Opening a listed file drops the pending path before ActivityMain opens it.
            ParoleActivity.settings.pendingPath = null;
            ParoleActivity.this.openFile(entry.getPath(), null);
        }

        protected void afterClick(NaviButton button)
        {
        }

        protected void beforeClick(NaviButton button)
        {
        }

        protected class AppNaviFileButton extends NaviButton
        {
            public AppNaviFileButton(int id, int index)
            {
                super(id, index);
            }

            @Override
            protected void perform()
            {
                AppNavi navi = AppNavi.this;
                navi.openFile(navi.recentFiles.get(index));
            }

            @Override
            protected boolean isShown()
            {
                // Showing also sets the file icon and the name as header, so visibility and label
                // are updated together.
                int position = index;
                if ((position >= 0) && (position < AppNavi.this.recentFiles.size()))
                {
                    FileItem entry = AppNavi.this.recentFiles.get(index);
                    button.getIcon().setImageResource(R.drawable.an_file);
                    button.setHeaderText(entry.getName());
                    return true;
                }
                return false;
            }
        }

        protected class NaviButton
        {
            protected boolean deferred;
            protected int index;
            protected LineButton button;
            /** The navi of the button, set before the constructor asks isShown and canPerform. */
            protected final AppNavi navi = AppNavi.this;

            protected NaviButton(int id, int position)
            {
                index = position;
                // Without a fragment for the id nothing is registered or wired.
                button = (LineButton) ParoleActivity.this.getFragmentManager().findFragmentById(id);
                if (button == null)
                    return;
                // Only a navi that does not defer keeps its buttons for refresh.
                if (!AppNavi.this.deferClicks)
                    AppNavi.this.buttons.add(this);

                View view = button.getRootView();
                // A hidden button in a deferring navi stays hidden with no listener, since that
                // navi is never refreshed.
                if (!isShown())
                {
                    button.getView().setVisibility(View.GONE);
                    if (AppNavi.this.deferClicks)
                        return;
                }
                view.setEnabled(isEnabledSafe());
                showSelected();
                button.setClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NaviButton self = NaviButton.this;
                        AppNavi.this.beforeClick(self);
                        // In a deferring navi a deferred button waits for runPending after the
                        // dialog closes. Every other click acts at once, between beforeClick and
                        // afterClick.
                        if (AppNavi.this.deferClicks && self.deferred)
                            AppNavi.this.pendingButton = self;
                        else
                            self.perform();
                        AppNavi.this.afterClick(self);
                    }
                });
            }

            public NaviButton(int id)
            {
                this(id, -1);
            }

            public boolean isEnabledSafe()
            {
                try
                {
                    // A check that throws disables the button.
                    return canPerform();
                }
                catch (Exception E)
                {
                    return false;
                }
            }

            public void update()
            {
                LineButton line = button;
                if (line == null)
                    return;
                View view = line.getRootView();
                View panel = button.getView();
                if ((view != null) && (panel != null))
                {
                    // Shown buttons recheck enabled and selected state. Hidden ones are also
                    // disabled.
                    if (isShown())
                    {
                        panel.setVisibility(View.VISIBLE);
                        view.setEnabled(isEnabledSafe());
                        showSelected();
                    }
                    else
                    {
                        panel.setVisibility(View.GONE);
                        view.setEnabled(false);
                    }
                }
            }

            protected void perform()
            {
            }

            protected boolean canPerform()
            {
                return true;
            }

            protected boolean isShown()
            {
                return true;
            }

            /** A selected button shows its icon checked. */
            protected boolean isSelected()
            {
                return false;
            }

            private void showSelected()
            {
                if (button.getIcon() == null)
                    return;
                try
                {
                    // A failing isSelected shows the icon unchecked.
                    button.getIcon().setChecked(isSelected());
                }
                catch (Exception E)
                {
                    button.getIcon().setChecked(false);
                }
            }
        }

        protected class EasyButton extends NaviButton
        {
            public EasyButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showEasyList();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile();
            }
        }

        /** The full tree of the file. */
        protected class AdminButton extends NaviButton
        {
            public AdminButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showClassic();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile();
            }
        }

        protected class MailBoxButton extends NaviButton
        {
            public MailBoxButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showMailMain();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.currentMaster.operations.hasCredential();
            }
        }

        /** Mail for a file without a mail identity: creating the identity. */
        protected class MailButton extends NaviButton
        {
            public MailButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().createMailIdentity();
            }

            @Override
            protected boolean isShown()
            {
                // Shown while no vault is open or the open vault has no mail identity, the case
                // where creating one is offered.
                return (ParoleActivity.currentMaster == null) || !ParoleActivity.currentMaster.operations.hasCredential();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.settings.enabled;
            }
        }

        protected class PublishButton extends NaviButton
        {
            public PublishButton(int id)
            {
                super(id);
                // its progress dialog starts once the navigation has closed, which removes the
                // fragments added while it was open
                deferred = true;
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new PublishFlow().start();
            }

            @Override
            protected boolean isShown()
            {
                // Hidden when settings sync on exit.
                return !ParoleActivity.settings.syncOnExit;
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile();
            }
        }

        protected class MailUnreadButton extends NaviButton
        {
            public MailUnreadButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showMailUnread();
            }

            @Override
            protected boolean canPerform()
            {
                // Enabled only while the mail folder has an unread child.
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.hasUnreadMail(ParoleActivity.currentMaster);
            }
        }

        protected class MailLocalButton extends NaviButton
        {
            public MailLocalButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showMailLocal();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.hasLocalMail(ParoleActivity.currentMaster);
            }
        }

        protected class AddressBookButton extends NaviButton
        {
            public AddressBookButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showReceivers();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.currentMaster.operations.hasCredential();
            }
        }

        protected class ChangeFileButton extends NaviButton
        {
            public ChangeFileButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.openChangeFile();
            }
        }

        protected class FileSettingsButton extends NaviButton
        {
            public FileSettingsButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showFileManager();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.currentMaster != null;
            }
        }

        protected class SyncSettingsButton extends NaviButton
        {
            public SyncSettingsButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showSyncSettings();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.currentMaster != null;
            }
        }

        protected class MailSettingsButton extends NaviButton
        {
            public MailSettingsButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.new Navigator().showMailSettings();
            }

            @Override
            protected boolean canPerform()
            {
                return ParoleActivity.hasOpenMasterFile() && ParoleActivity.currentMaster.operations.hasCredential();
            }
        }

        protected class PreferencesButton extends NaviButton
        {
            public PreferencesButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.startRegistered(1201, (IntentArgs) null);
            }
        }

        protected class HelpButton extends NaviButton
        {
            public HelpButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.showHelp();
            }
        }

        protected class AboutButton extends NaviButton
        {
            public AboutButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.startActivity(new Intent(ParoleActivity.this, com.JalnoVo.Parole.Android.Preferences.AboutActivity.class));
            }
        }

        /** Offered while the trust plugin is not installed. */
        protected class InstallTrustButton extends NaviButton
        {
            public InstallTrustButton(int id)
            {
                super(id);
            }

            @Override
            protected void perform()
            {
                ParoleActivity.this.startActivity(new Intent(ParoleActivity.this, com.JalnoVo.Parole.Android.Trust.ActivityInstallTrustPlugin.class));
            }

            @Override
            protected boolean isShown()
            {
                // Shown until the export plugin is registered.
                return !ParoleActivity.appState.isRegistered(ParoleActivity.appState.exportPlugin);
            }
        }
    }

    public abstract class DeferredAction
    {
        private ParoleActivity activity;
        private boolean restart;

        public DeferredAction()
        {
            this(false);
        }

        /**
         * pendingAction is cleared before execute, so an execute that creates a new DeferredAction
         * can queue a fresh action without it being wiped afterwards.
         */
        private void run(ParoleActivity target)
        {
            ParoleActivity.pendingAction = null;
            activity = target;
            // The Navigator is bound to the target screen, not to the one that created the action.
            // activity is cleared after execute.
            execute(activity.new Navigator());
            activity = null;
        }

        protected DeferredAction(boolean restartApp)
        {
            restart = restartApp;
            // Restart: store and finish. On ActivityMain: run now. Elsewhere: store, start
            // ActivityMain unless the app is exiting, and finish this screen, so ActivityMain's
            // onResume runs the action.
            if (restart)
            {
                ParoleActivity.pendingAction = this;
                ParoleActivity.this.finish();
            }
            else if (ParoleActivity.this.isMainActivity())
            {
                run(ParoleActivity.this);
            }
            else
            {
                ParoleActivity.pendingAction = this;
                if (!ParoleActivity.settings.exiting)
                    ParoleActivity.this.startActivity(new Intent(ParoleActivity.this, ActivityMain.class));
                ParoleActivity.this.finish();
            }
        }

        public boolean resume(ParoleActivity target)
        {
            // On ActivityMain a normal action runs and false lets onResume go on. Otherwise the
            // resumed screen finishes and true stops its onResume.
            if (!restart && (target != null) && target.isMainActivity())
            {
                run(target);
                return false;
            }
            if (target != null)
            {
                try
                {
                    target.finish();
                }
                catch (Exception E)
                {
                }
            }
            return true;
        }

        protected abstract void execute(Navigator to);
    }

    public class Navigator
    {
        private boolean shouldShowStart()
        {
            // False when preparing the file fails. True with the always-show setting. Otherwise
            // true only when showStart opened nothing.
            if (!prepare())
                return false;
            if (ParoleSettings.instance.alwaysShowStart.getValue().booleanValue())
                return true;
            return !showStart();
        }

        private int getNaviMode()
        {
            SyncVault master = ParoleActivity.currentMaster;
            int mode = 0;
            // 0 without a vault, 4 when the mode setting is 4, and otherwise the sort key saved
            // for this file by setNaviMode, or 0 for an unlisted file.
            if (master == null)
                return 0;
            if (ParoleSettings.instance.mode.getValue().intValue() == 4)
                return 4;
            FileItem info = FileRegistry.getInstance(ParoleActivity.this).findByPath(ParoleActivity.settings.currentPath);
            return (info != null) ? info.getSortKey() : mode;
        }

        private void showStartOrMenu()
        {
            if (showStart())
                return;
            ParoleActivity.this.refreshMenu();
        }

        public boolean prepare()
        {
            // Files on external storage need it mounted (else request 1203, the SD card screen)
            // and, from Android 6, write permission, asked for with request code 1.
            if (ParoleActivity.settings.usesExternalStorage() && !android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
            {
                ParoleActivity.this.startRegistered(1203, (IntentArgs) null);
                return false;
            }
            if (ParoleActivity.settings.usesExternalStorage() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (ParoleActivity.this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED))
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                return false;
            }
            // The file is opened and checked. A pending flag leads to ActivityCompleteSync and
            // false.
            ParoleActivity.settings.openCurrent();
            if (!ParoleActivity.this.checkFileState())
                return false;
            if (ParoleActivity.currentMaster == null)
                return false;
            ParoleActivity.this.updateTitle();
            if (!ParoleActivity.currentMaster.hasPendingFlag())
                return true;
            ParoleActivity.this.startCall(ActivityCompleteSync.class, null);
            return false;
        }

        public void showSetup()
        {
            com.JalnoVo.Parole.Android.Tools.SetupNotice.clear(ParoleActivity.this.getActivityContext());
            SetupConfig setup = SetupConfig.instance;
            // A skip activity in the setup is started. Otherwise the setup's result handler gets
            // this Navigator.
            Class startClass = setup.skipActivity;
            if (startClass != null)
            {
                ParoleActivity.this.startCall(startClass, null);
            }
            else
            {
                var callback = setup.resultHandler;
                if (callback != null)
                    callback.accept(this);
            }
        }

        public void close()
        {
            RateUsPrompt prompt = ParoleActivity.this.rateUsPrompt;
            // A due rate prompt shows first and finishes the screen when done. Otherwise the
            // screen finishes now.
            if ((prompt == null) || !prompt.showIfDue(true))
                getActivity().finish();
        }

        public void restart()
        {
            Intent intent = new Intent();
            intent.setClass(ParoleActivity.this, ActivityMain.class);
            // ActivityMain is started after this screen finishes, so the theme is reapplied in a
            // new screen.
            ParoleActivity.this.finish();
            ParoleActivity.this.startActivity(intent);
        }

        public boolean showReceivers()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            if (!master.operations.hasCredential())
                return false;
            ParoleActivity.this.startCall(ActivityReceivers.class, null);
            return true;
        }

        public void browse()
        {
            if (!ParoleActivity.hasOpenMasterFile())
                return;
            attach(ParoleActivity.currentMaster.getCurrent(), null, null);
        }

        public boolean showClassic()
        {
            // Mode 1 is saved for the file, so the next start opens this view.
            setNaviMode(1);
            ParoleActivity.this.startCall(ActivityClassic.class, null);
            return true;
        }

        public boolean createMailIdentity()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            if (master.operations.hasCredential())
                return false;
            ParoleActivity.this.startCall(ActivityCreateMailIdentity.class, null);
            return true;
        }

        public boolean showEasyList()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            // Slot 1 of the vault must resolve to a node; otherwise nothing opens.
            Knoten knoten = master.getResolvedSlot(1);
            if (knoten == null)
                return false;
            setNaviMode(2);
            ParoleActivity.this.startCall(ActivityEasyList.class, knoten);
            return true;
        }

        public boolean showFileManager()
        {
            // With task errors on record the file manager opens through ActivityMain; otherwise
            // directly on this screen.
            if (TaskManager.hasErrors())
            {
                new DeferredAction()
                {
                    @Override
                    protected void execute(Navigator to)
                    {
                        ParoleActivity.this.startRegistered(1215, (IntentArgs) null);
                    }
                };
            }
            else
            {
                ParoleActivity.this.startRegistered(1215, (IntentArgs) null);
            }
            return true;
        }

        public boolean showMailMain()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if ((master != null) && master.operations.hasCredential())
            {
                Knoten knoten = new CardFactory(ParoleActivity.currentMaster).getFolder(28);
                if (knoten == null)
                    return false;
                // Running downloads show their dialog and keep the mailbox closed.
                if (com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.hasActiveDownloads(false))
                {
                    com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView.showDialog(ParoleActivity.this.menuHelper);
                    return false;
                }
                setNaviMode(3);
                ParoleActivity.this.startCall(ActivityMailMain.class, knoten);
                return true;
            }
            return false;
        }

        public boolean showMailLocal()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            Knoten knoten = new CardFactory(master).getFolder(28);
            if (knoten == null)
                return false;
            if (!hasLocalMail(ParoleActivity.currentMaster))
                return false;
            setNaviMode(3);
            ParoleActivity.this.startCall(ActivityMailLocal.class, knoten);
            return true;
        }

        public boolean showMailSettings()
        {
            if (ParoleActivity.hasOpenMasterFile() && ParoleActivity.currentMaster.operations.hasCredential())
            {
                ParoleActivity.this.startCall(ActivityMailSettings.class, null);
                return true;
            }
            return false;
        }

        public boolean showMailUnread()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            Knoten knoten = new CardFactory(master).getFolder(28);
            if (knoten == null)
                return false;
            if (!hasUnreadMail(ParoleActivity.currentMaster))
                return false;
            setNaviMode(3);
            ParoleActivity.this.startCall(ActivityMailUnread.class, knoten);
            return true;
        }

        public boolean showStart()
        {
            int setupState = ActivitySetup.nextSetupStep();
            // Setup steps 1 and 2 go to ActivitySetup3a. Step 3 allows the easy list as fallback.
            // Step 4 records the app version and shows the privacy page.
            if ((setupState == 1) || (setupState == 2))
            {
                ParoleActivity.this.startCall(ActivitySetup3a.class, null);
                return true;
            }

            boolean done = false;
            boolean easyFallback;
            if (setupState == 3)
            {
                easyFallback = true;
            }
            else if (setupState == 4)
            {
                ActivitySetup.recordAppVersion(ParoleActivity.this.getActivityContext());
                ParoleActivity activity = ParoleActivity.this;
                activity.showHelpPage(activity.getResources().getString(R.string.pa_privacyPolicyChangedPage));
                return true;
            }
            else
            {
                easyFallback = false;
            }

            switch (getNaviMode())
            {
                // Modes 1 and 2 open their views. Mode 3 opens unread mail first only when the
                // mode setting is 4 and there is unread mail, otherwise the mailbox. Mode 4 needs
                // an identity and opens unread mail for unread or new mail, falling back to the
                // mailbox.
                case 1:
                    done = showClassic();
                    break;
                case 2:
                    done = showEasyList();
                    break;
                case 3:
                    if (ParoleActivity.currentMaster != null)
                    {
                        if ((ParoleSettings.instance.mode.getValue().intValue() == 4) && hasUnreadMail(ParoleActivity.currentMaster))
                            done = showMailUnread();
                        if (!done)
                            done = showMailMain();
                    }
                    break;
                case 4:
                    SyncVault master = ParoleActivity.currentMaster;
                    if ((master != null) && master.operations.hasCredential())
                    {
                        if (hasUnreadMail(ParoleActivity.currentMaster) || hasNewMail(ParoleActivity.currentMaster))
                            done = showMailUnread();
                        if (!done)
                            done = showMailMain();
                    }
                    break;
                default:
                    break;
            }
            ParoleSettings.instance.naviInitialized.setValue(true);
            // naviInitialized is set whatever opened. The easy list is tried only when nothing
            // opened and step 3 allowed it.
            return (!done && easyFallback) ? showEasyList() : done;
        }

        public boolean showSyncSettings()
        {
            ParoleActivity.this.startCall(ActivitySyncSettings.class, null);
            return true;
        }

        public void showRestart()
        {
            Class restartClass = SetupConfig.instance.firstActivity;
            if (restartClass == null)
                return;
            Intent intent = new Intent(getActivity(), restartClass);
            getActivity().startActivity(intent);
        }

        public ParoleActivity getActivity()
        {
            return ParoleActivity.this;
        }

        private void setNaviMode(int mode)
        {
            FileRegistry registry = FileRegistry.getInstance(ParoleActivity.this);
            FileItem entry = registry.findByPath(ParoleActivity.settings.currentPath);
            // Saved at once, but only when the mode changes.
            if ((entry != null) && (entry.getSortKey() != mode))
            {
                entry.setSortKey(mode);
                registry.saveToPrefsNow();
            }
        }

        private boolean showMail(boolean unread)
        {
            return unread ? showMailUnread() : showMailMain();
        }

        public boolean openUri(Uri uri)
        {
            // Anything that is not an existing file URI opens the mailbox. The open file opens
            // unread mail. Another file is opened, with mail mode 3 and a fresh navi start.
            if (uri == null)
                return showMail(false);
            if (!uri.isAbsolute())
                return showMail(false);
            if (!uri.getScheme().equals("file"))
                return showMail(false);

            String path = uri.getPath();
            if (!new File(path).exists())
                return showMail(false);

            if ((ParoleActivity.currentMaster != null) && path.equals(ParoleActivity.settings.currentPath))
                return showMailUnread();

            ParoleActivity.settings.open(path, null, 0, false, true);
            ParoleSettings.instance.mode.setValue(3);
            ParoleSettings.instance.naviInitialized.setValue(false);
            return true;
        }

        private void startAttachBrowser(Knoten attachTo, ActivityAttachBrowser.BrowserArgs params, Uri content)
        {
            ParoleActivity.this.startCall(ActivityAttachBrowser.class, attachTo, params, content, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        public boolean openConversation(UUID id)
        {
            SyncVault master = ParoleActivity.currentMaster;
            if ((master != null) && master.operations.hasCredential())
            {
                // The nil id, or an id that is neither a MailConversation nor a TagContainer,
                // opens the mailbox.
                if (FileNames.isNil(id))
                    return showMailMain();

                BaseStream item = ParoleActivity.currentMaster.getDomain().findByUuid(id);
                Knoten conversation = null;
                if (item instanceof MailConversation)
                    conversation = (MailConversation) item;
                else if (item instanceof TagContainer)
                    conversation = (Knoten) item;

                if (conversation == null)
                    return showMailMain();

                setNaviMode(3);
                ParoleActivity.this.openMailThread(conversation);
                return true;
            }
            return false;
        }

        public boolean openFile(String fileName)
        {
            // When the name is not the current file, prepare opens the current one; still another
            // name shows the start view. A match runs PublishFlow, whose end shows the start view
            // or menu.
            if (!StringUtils.equal(fileName, ParoleActivity.settings.currentPath))
            {
                prepare();
                if (!StringUtils.equal(fileName, ParoleActivity.settings.currentPath))
                    return showStart();
            }

            new PublishFlow()
            {
                @Override
                protected void onCancelled()
                {
                    Navigator.this.showStartOrMenu();
                }

                @Override
                protected void onPublished()
                {
                    Navigator.this.showStartOrMenu();
                }
            }.start();
            return true;
        }

        public void attach(Knoten attachTo, ActivityAttachBrowser.BrowserArgs params, Uri content)
        {
            // A null target opens the browser with an empty target and fresh arguments.
            if (params == null)
                params = new ActivityAttachBrowser.BrowserArgs();

            if (attachTo == null)
            {
                startAttachBrowser(attachTo, params, content);
                return;
            }

            // In navi mode 1 any node is attached; otherwise only conversations, shared
            // credentials, mail intros, headers and flag-28 nodes, and everything else opens the
            // browser without a target. A read-only target gets a new sub node (createSub); one
            // that takes no attachment gets the url back (deliverUrl).
            int mode = ParoleSettings.instance.mode.getValue().intValue();
            Knoten target = null;
            if (mode == 1)
            {
                params.createSub.set(Boolean.valueOf(!isShared(attachTo)));
                target = attachTo;
            }
            else if (attachTo instanceof MailConversation)
            {
                params.createSub.set(Boolean.valueOf(!isShared(attachTo)));
                target = attachTo;
            }
            else if (attachTo instanceof Credential)
            {
                if (isShared(attachTo))
                {
                    params.deliverUrl.set(Boolean.valueOf(true));
                    params.createSub.set(Boolean.valueOf(false));
                    target = attachTo;
                }
            }
            else if (CardFactory.isMailIntro(attachTo))
            {
                params.createSub.set(Boolean.valueOf(true));
                target = attachTo;
            }
            else if (CardFactory.isMailHeader(attachTo))
            {
                params.createSub.set(Boolean.valueOf(false));
                target = attachTo;
            }
            else if (attachTo.hasFlag(28))
            {
                params.createSub.set(Boolean.valueOf(true));
                target = attachTo;
            }
            startAttachBrowser(target, params, content);
        }

        /** Locks the open file now; the lock check then asks for the password. */
        public void lock()
        {
            // The watch is detached, then the check finds the vault locked and starts the unlock
            // screen.
            ParoleActivity.settings.detachWatch();
            getActivity().lockIfNeeded();
        }

        /** Asks for the password of the open file. */
        public void unlock()
        {
            getActivity().startCall(ActivityB38Create.class, null);
        }

        public void openFileWithPassword(String fileName, String password)
        {
            // Timeout 0, not remembered, reopened. The subclass hook runs only when the start view
            // opens nothing.
            ParoleActivity.settings.open(fileName, password, 0, false, true);
            if (shouldShowStart())
                getActivity().onFileChanged();
        }
    }

    private class WaitStopDialog extends Dialog
    {
        private Signal signal;

        public WaitStopDialog(Signal stopped)
        {
            super(ParoleActivity.this.menuHelper.getThemedContext());
            setContentView(R.layout.dialog_wait_stop_syncing);
            setTitle(R.string.wss_title);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            this.signal = stopped;
            // A plain thread waits on the signal and then dismisses the dialog, which cannot be
            // cancelled before that.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    WaitStopDialog.this.signal.await();
                    WaitStopDialog.this.dismiss();
                }
            }).start();
        }
    }

    public abstract class ResultHandler<D extends IntentArgs>
    {
        public final int requestCode;
        public final int resultCode;

        public ResultHandler(int request, int result)
        {
            // Registers itself on construction under its request code. A result code of -2 (the
            // one-argument constructor) matches any result.
            requestCode = request;
            resultCode = result;
            register();
        }

        private void register()
        {
            if (ParoleActivity.this.resultListeners == null)
                ParoleActivity.this.resultListeners = new MultiMap<>();
            ParoleActivity.this.resultListeners.add(requestCode, this);
        }

        private boolean dispatch(IntentArgs args, int result, Intent intent)
        {
            // Passes the args built by createArgs to handle, with an unchecked cast.
            return handle((D) args);
        }

        public ResultHandler(int request)
        {
            this(request, -2);
        }

        protected abstract D createArgs();

        protected abstract boolean handle(D args);
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        private final Application app;
        private Thread.UncaughtExceptionHandler parent;

        public CrashHandler(Application application)
        {
            app = application;
            if (app == null)
                return;

            Thread thread = Thread.currentThread();
            // parent becomes the first handler below any CrashHandlers, so chaining stays one deep
            // across screens.
            parent = thread.getUncaughtExceptionHandler();
            while (true)
            {
                Thread.UncaughtExceptionHandler handler = parent;
                if (!(handler instanceof CrashHandler))
                    break;
                parent = ((CrashHandler) handler).parent;
            }
            thread.setUncaughtExceptionHandler(this);
        }

        // startet die Fehlerseite verzögert und beendet den Prozess
        private void scheduleRecovery(Throwable closestCause)
        {
            Intent errorPage = new Intent(app, ActivityErrorRecovery.class);
            AppLog.errorWithThrowable("parole", "recover", closestCause);
            errorPage.putExtra("recover", closestCause);
            // An alarm 2000 ms from now opens ActivityErrorRecovery with the cause as extra, then
            // System.exit(2) ends the process.
            PendingIntent pi = PendingIntent.getActivity(app, 0, errorPage, 0);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 2000L, pi);
            System.exit(2);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            AppLog.infoWithThrowable("parole", "uncaught", ex);
            // The log listener is switched on so the failure is recorded.
            AppLog.LogListener sink = AppLog.listener;
            if (sink != null)
                sink.setEnabled(true);

            // A HydratorException or OutOfMemoryError anywhere in the cause chain leads to
            // recovery. In debug mode with recover-all set, any error does. Everything else goes
            // to the parent handler.
            Throwable closestCause = findRecoverableCause(ex);
            if (closestCause != null)
            {
                scheduleRecovery(closestCause);
                return;
            }

            ParolePluginManager manager = ParoleActivity.appState;
            if ((manager != null) && manager.isDebugMode() && ParoleSettings.instance.recoverAllErrors.getValue().booleanValue())
            {
                scheduleRecovery(ex);
                return;
            }

            Thread.UncaughtExceptionHandler handler = parent;
            if (handler != null)
                handler.uncaughtException(thread, ex);
        }

        private Throwable findRecoverableCause(Throwable starting)
        {
            if (starting == null)
                return null;
            if (starting instanceof HydratorException)
                return starting;
            if (starting instanceof OutOfMemoryError)
                return starting;
            // Follows getCause until a match or the end. Example: a RuntimeException wrapping a
            // HydratorException returns the inner one.
            return findRecoverableCause(starting.getCause());
        }
    }

    protected class KnotenResolver
    {
        private int key;

        public KnotenResolver()
        {
        }

        public void save(Knoten knoten, Bundle savedInstanceState)
        {
            if ((knoten != null) && (savedInstanceState != null))
                savedInstanceState.putInt("knotenKey", knoten.getKey());
        }

        public boolean hasKey()
        {
            // A key of 0 (missing from the bundle) means nothing to restore.
            return key > 0;
        }

        public KnotenResolver(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
                key = savedInstanceState.getInt("knotenKey", 0);
        }

        public Knoten resolve()
        {
            if (!hasKey())
                return null;
            // Opens the current file if needed. A key that does not load as a Knoten, or a load
            // failure (logged), gives null.
            if (ParoleActivity.currentMaster == null)
                ParoleActivity.settings.openCurrent();
            BaseStream master = ParoleActivity.currentMaster;
            if (master == null)
                return null;

            try
            {
                BaseStream found = master.getDomain().loadAs(key);
                if (found instanceof Knoten)
                    return (Knoten) found;
            }
            catch (Throwable E)
            {
                AppLog.errorWithThrowable("parole", "knoten", E);
            }
            return null;
        }
    }

    public class MenuBinder
    {
        public MenuBinder bindFile()
        {
            // bindFile and bindFileManager both listen on menuItem_file: one opens file choice,
            // the other the file manager while a file is open.
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_file, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    ParoleActivity.this.openChangeFile();
                    return true;
                }
            });
            return this;
        }

        public MenuBinder bindFileManager()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_file, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    if (ParoleActivity.currentMaster == null)
                        ParoleActivity.this.openChangeFile();
                    else
                        ParoleActivity.this.startRegistered(1215, (IntentArgs) null);
                    return true;
                }
            });
            return this;
        }

        public MenuBinder bindHelp()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_help, new MenuItemController()
            {
                {
                    // Help is always enabled.
                    hideWhenDisabled = true;
                }

                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    ParoleActivity.this.showHelp();
                    return true;
                }

                @Override
                public boolean isItemEnabled(MenuItem item)
                {
                    return true;
                }
            });
            return this;
        }

        public MenuBinder bindInstantSync()
        {
            ParoleActivity activity = ParoleActivity.this;
            activity.instantSyncMenu = true;
            activity.menuHelper.addMenuListener(R.id.menuItem_instantSync, new MenuItemController()
            {
                {
                    // A simplified setup disables the sync item and hides it. The item's level
                    // follows the sync indicator.
                    hideWhenDisabled = SetupConfig.instance.simplified;
                }

                @Override
                public boolean isItemEnabled(MenuItem item)
                {
                    return !SetupConfig.instance.simplified;
                }

                @Override
                protected int getLevel()
                {
                    return ParoleActivity.settings.syncIndicator.getLevel();
                }

                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    ParoleActivity.this.startInstantSync();
                    return true;
                }
            });
            return this;
        }

        public MenuBinder bindSettings()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_settings, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    ParoleActivity.this.startRegistered(1201, (IntentArgs) null);
                    return true;
                }
            });
            return this;
        }

        /** The standard items, as far as the screen's menu holds them. */
        public MenuBinder bind()
        {
            return bindFile().bindHelp().bindInstantSync().bindSettings();
        }

        /** The home screen's file item. */
        public MenuBinder bindHome()
        {
            return bindFileManager();
        }

        /** The navigation item opens the screen's navigation. */
        public MenuBinder bindNavigation()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_navigate, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    ParoleActivity.this.openNavi();
                    return true;
                }
            });
            return this;
        }

        /** The actions on the open file: sync now and the settings. */
        public MenuBinder bindActions()
        {
            return bindInstantSync().bindSettings();
        }

        public MenuBinder bindSearch()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    return ParoleActivity.this.onSearchRequested();
                }
            });
            return this;
        }

        /** Locks the open file now; the lock check then shows the unlock screen. */
        public MenuBinder bindLock()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_lock, new MenuItemController()
            {
                @Override
                public boolean isItemEnabled(MenuItem item)
                {
                    return (ParoleActivity.currentMaster != null) && ParoleActivity.currentMaster.isUnlocked();
                }

                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    // Locks only when detaching the watch succeeded.
                    if (ParoleActivity.settings.detachWatch())
                        ParoleActivity.this.lockIfNeeded();
                    return true;
                }
            });
            return this;
        }

        /** Leaves the app, as back does on the main screen. */
        public MenuBinder bindExit()
        {
            ParoleActivity.this.menuHelper.addMenuListener(R.id.menuItem_exit, new MenuItemController()
            {
                @Override
                public boolean onItemSelected(MenuItem item)
                {
                    new Navigator().close();
                    return true;
                }
            });
            return this;
        }
    }

    public static class ErrorMessages implements ReportTask.ErrorFormatter
    {
        public static int getMessageId(Throwable error)
        {
            if (error == null)
                return 0;
            Class errType = error.getClass();
            // Classes are compared exactly, so a subclass of these exceptions gets the generic
            // text. VersionException code 3 gives blocked, 1 gives server, any other client.
            if (errType == OutOfMemoryError.class)
                return R.string.err_outOfMemory;

            if (errType == CorruptDataException.class)
                return R.string.err_unsupportedVersion;

            if (errType == VersionException.class)
            {
                byte mode = ((VersionException) error).code;
                if (mode == 3)
                    return R.string.err_outOfSync_blocked;
                if (mode == 1)
                    return R.string.err_outOfSync_server;
                return R.string.err_outOfSync_client;
            }

            if (errType == FileInUseException.class)
                return R.string.err_fileInUse;

            if (errType == UnknownHostException.class)
                return R.string.err_contactServer;

            if (errType == ServerReplicaException.class)
                return R.string.err_serverReplik;

            if (errType == HydratorException.class)
                return R.string.err_inconsistantData;

            return 0;
        }

        public static String getMessage(Throwable error)
        {
            if (error == null)
                return null;
            int messageId = getMessageId(error);
            // An id with an application gives the localized text. Otherwise the class and message,
            // e.g. an IOException "disk full" gives "class java.io.IOException : disk full".
            if (messageId > 0)
            {
                Application app = ParoleSettings.instance.application;
                if (app != null)
                    return app.getResources().getString(messageId);
            }

            String msg = error.getClass().toString();
            String localized = error.getLocalizedMessage();
            return !StringUtils.isEmpty(localized) ? msg + " : " + localized : msg;
        }

        @Override
        public String format(Throwable error)
        {
            return getMessage(error);
        }
    }

    public static class ActivityRegistration
    {
        public final Class<?> activityClass;

        ActivityRegistration(int requestCode, Class<?> registeredClass)
        {
            activityClass = registeredClass;
            if (registeredClass == null)
                return;
            // A non-null class that is not an Activity throws an Error while the class loads.
            if (!Activity.class.isAssignableFrom(registeredClass))
                throw new Error("Activity Class");
        }
    }

    public static class CallResult
    {
        public Object result;
        public Intent data;
        public int resultCode;
        public final Class<?> target;
        public final Object argument;

        public CallResult(int callID, Class<?> call, ParoleActivity caller, Object param)
        {
            // target routes sync-server results. result is filled by the callee's finishCall, and
            // data and resultCode by onActivityResult.
            target = call;
            if (caller != null)
                caller.getClass();
            argument = param;
        }
    }

    /**
     * The notification that tells until when the open file stays unlocked; it goes away once the
     * file is locked or stays open without a limit.
     */
    static class LockTimer
    {
        private static final int ID = 38;
        private static final String CHANNEL = "lock";

        static void update(Context context, long expiry)
        {
            if (context == null)
                return;
            androidx.core.app.NotificationManagerCompat manager = androidx.core.app.NotificationManagerCompat.from(context);
            try
            {
                // A past expiry or Long.MAX_VALUE removes the notification. Otherwise the channel
                // is created and an ongoing notification shows the time in the device's format.
                if ((expiry <= System.currentTimeMillis()) || (expiry == Long.MAX_VALUE))
                {
                    manager.cancel(ID);
                    return;
                }
                String until = android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date(expiry));
                manager.createNotificationChannel(new androidx.core.app.NotificationChannelCompat.Builder(CHANNEL,
                        androidx.core.app.NotificationManagerCompat.IMPORTANCE_LOW).setName(context.getString(R.string.lt_title)).build());
                android.app.Notification notification = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.paroleicon)
                        .setContentTitle(context.getString(R.string.lt_title))
                        .setContentText(context.getString(R.string.lt_until, until))
                        .setOngoing(true)
                        .build();
                manager.notify(ID, notification);
            }
            catch (SecurityException E)
            {
                // A SecurityException from the notification manager is logged and the lock state
                // is not shown.
                AppLog.warn("parole", E);
            }
        }
    }

    /** The channel of mail links: a view that shows a mail link dispatches its target here. */
    public static class MailLink
    {
        public static final ClickHandlerList<Target> current = new ClickHandlerList<>();

        /** Who a new mail goes to: a node of the file and its address. */
        public static class Target
        {
            public final Knoten knoten;
            public final Address address;

            public Target(Knoten knoten, Address address)
            {
                this.knoten = knoten;
                this.address = address;
            }
        }
    }

    /** Takes the mail links dispatched from the views of a screen's window: each starts a mail. */
    private static class DecorListener extends ClickHandlerList<MailLink.Target>.ClickHandler
    {
        private final ParoleActivity activity;

        DecorListener(ParoleActivity activity, ClickHandlerList<MailLink.Target> links, View root)
        {
            // Registers the window's root view with the mail-link list.
            links.super(root);
            this.activity = activity;
        }

        @Override
        public boolean onClick(MailLink.Target target)
        {
            // Each link starts a new mail for its node and address.
            return activity.startMail(target, true);
        }
    }

    /** Charging starts a sync of the open file; a low battery stops it. */
    public static class PowerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Power connected and battery okay start a sync, battery low stops it. Other actions
            // are ignored.
            String action = (intent == null) ? null : intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_BATTERY_OKAY.equals(action))
                BaumHandler.instance.startSync(context, false, false);
            else if (Intent.ACTION_BATTERY_LOW.equals(action))
                BaumHandler.instance.stopSync(false);
        }
    }

    /** Closes a store that was opened for a file, without writing its vault. */
    static void releaseStore(StoreBase store)
    {
        if (store == null)
            return;
        try
        {
            // close(true) is used for stores of files opened only for a lookup; a failure is
            // logged.
            store.close(true);
        }
        catch (IOException E)
        {
            AppLog.warn("parole", E);
        }
    }

    // Hilfsklasse zum Öffnen einer anderen Datei
    public static class MasterOpener
    {
        public final String path;
        public final boolean requireUnlock;

        public MasterOpener(String fileName, boolean unlock)
        {
            // The path is made absolute so it compares with settings.currentPath.
            path = new File(fileName).getAbsolutePath();
            requireUnlock = unlock;
        }

        private SyncVault openMaster()
        {
            if (StringUtils.isEmpty(path))
                return null;

            StoreBase file = null;
            try
            {
                File target = new File(path);
                // Only existing writable files open. With requireUnlock a locked vault is unlocked
                // with the password stored in the master file for one day (86400000 ms); failure
                // unloads it and gives null.
                if (target.exists() && target.canWrite())
                {
                    file = BlockFileStore.openFile(path);
                    if (file == null)
                        return null;
                    SyncVault master = ParoleMessage.entityFromMessage(new ParoleMessage(file));
                    if (requireUnlock && master.hasPassword())
                    {
                        String password = new MasterSync().getPasswordFor(master);
                        if ((password != null) && (master.unlockWithPassword(password, 86400000) != null))
                            return master;
                        master.getDomain().unloadAll();
                        return null;
                    }
                    return master;
                }
                return null;
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "open master", E);
                // Any failure releases the store and gives null.
                releaseStore(file);
                return null;
            }
        }

        public boolean create()
        {
            boolean ready = false;
            ObjectDomain domain = null;
            try
            {
                // Creates only a file that does not exist yet. Its domain is unloaded after
                // onOpened, and the result of onOpened is returned.
                if (new File(path).exists())
                    return false;
                StoreBase file = BlockFileStore.openFile(path);
                if (file == null)
                    return false;
                domain = new ParoleMessage(file);
                ready = onOpened((SyncVault) domain.getRoot());
            }
            catch (IOException E)
            {
                AppLog.errorWithThrowable("parole", "create", E);
            }
            finally
            {
                if (domain != null)
                {
                    try
                    {
                        domain.unloadAll();
                    }
                    catch (IOException E)
                    {
                        AppLog.errorWithThrowable("parole", "close anderer " + path, E);
                    }
                }
            }
            return ready;
        }

        public boolean run()
        {
            // The open file is used without closing it; a locked one with requireUnlock gives
            // false. Any other file is opened, handed over and unloaded afterwards.
            if ((ParoleActivity.currentMaster != null) && StringUtils.equal(ParoleActivity.settings.currentPath, path))
            {
                if (requireUnlock && !ParoleActivity.currentMaster.isUnlocked())
                    return false;
                return onOpened(ParoleActivity.currentMaster);
            }
            SyncVault master = openMaster();
            if (master == null)
                return false;
            try
            {
                return onOpened(master);
            }
            finally
            {
                try
                {
                    master.getDomain().unloadAll();
                }
                catch (IOException E)
                {
                    AppLog.errorWithThrowable("parole", "close anderer " + path, E);
                }
            }
        }

        protected boolean onOpened(SyncVault master)
        {
            throw null;
        }
    }

    // Hilfsklasse für den Zugriff auf die Master-Datei
    public static class MasterSync
    {
        private Replication.Target[] replicas;
        private boolean masterAvailable;

        private void closeMaster(SyncVault master)
        {
            // Unloads the master. If that fails the store is closed outright and a second failure
            // is ignored.
            if (master == null)
                return;
            try
            {
                master.getDomain().unloadAll();
            }
            catch (IOException E)
            {
                AppLog.errorWithThrowable("parole", "close master", E);
                try
                {
                    master.getDomain().getStore().close(true);
                }
                catch (Exception E2)
                {
                }
            }
        }

        private SyncVault openMaster()
        {
            // Null when the open file is itself the master, or no master file is set. Callers
            // reuse currentMaster in that case.
            if (ParoleActivity.settings.isMasterFile())
                return null;
            String masterPath = ParoleSettings.instance.masterFile.getValue();
            if (StringUtils.isEmpty(masterPath))
                return null;

            StoreBase file = null;
            try
            {
                File target = new File(masterPath);
                if (target.exists() && target.canWrite())
                {
                    file = BlockFileStore.openFile(masterPath);
                    if (file == null)
                        return null;
                    ObjectDomain domain = new ParoleMessage(file);
                    // Dirty data is saved before use; a failure there is ignored.
                    if (domain.needsFlush())
                    {
                        try
                        {
                            domain.saveDirty(null);
                        }
                        catch (Exception E)
                        {
                        }
                    }
                    SyncVault master = ParoleMessage.entityFromMessage(domain);
                    // The login kept in settings is tried first. The stored password is tried only
                    // while masterPasswordTried is false, and becomes the kept login. The flag
                    // stays true once a try gave no login. The vault is returned even when it is
                    // locked.
                    if (ParoleActivity.settings.masterLogin != null)
                    {
                        master.unlockWith(ParoleActivity.settings.masterLogin);
                        if (master.isUnlocked())
                            return master;
                    }
                    if (!ParoleActivity.settings.masterPasswordTried)
                    {
                        String password = PasswordStore.getPassword(master);
                        if (password != null)
                        {
                            master.unlockWithPassword(password, 86400000);
                            ParoleActivity.settings.masterLogin = master.getSyncRequest();
                        }
                        ParoleActivity.settings.masterPasswordTried = ParoleActivity.settings.masterLogin == null;
                    }
                    return master;
                }
                return null;
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "open master", E);
                releaseStore(file);
                return null;
            }
        }

        public Replication.Target[] syncReplicas(ArrayList<String> only) throws VersionException, CodedException, IOException
        {
            SyncVault master = openMaster();
            if (master == null)
                return null;
            try
            {
                // syncAllReplicas passes null as the list. The master is unloaded afterwards in
                // any case.
                master.syncListed(only);
                replicas = master.getLink(FileNames.NIL).getReplicas();
                return replicas;
            }
            finally
            {
                try
                {
                    master.getDomain().unloadAll();
                }
                catch (IOException E)
                {
                    AppLog.errorWithThrowable("parole", "close master", E);
                }
            }
        }

        public SyncStatus unlockFromMaster(SyncVault vault)
        {
            if (vault == null)
                return null;
            if (!vault.hasPassword())
                return null;

            SyncRequest login = ParoleActivity.settings.getLogin();
            boolean temporary = (ParoleActivity.currentMaster != null) && ParoleActivity.settings.isMasterFile();
            SyncVault master;
            // When the open file is the master it is used and not closed. Otherwise the master
            // file is opened and closed at the end.
            if (temporary)
                master = ParoleActivity.currentMaster;
            else
                master = openMaster();
            if (master == null)
                return null;

            try
            {
                // Order: a status the master already has, then the kept login (a failing login
                // resets it), then auto-unlock with the saved password. The master itself returns
                // its key; another vault unlocks through the master's link.
                SyncStatus key = master.getSyncStatus();
                if ((key == null) && (login != null))
                {
                    key = master.unlockWith(login);
                    if (key == null)
                        reset();
                }
                if (key == null)
                    key = autoUnlock(master, true);
                if (key == null)
                    return null;
                if (master == vault)
                    return key;
                return unlockWith(master, vault);
            }
            finally
            {
                if (!temporary)
                    closeMaster(master);
            }
        }

        public void reset()
        {
            // Forgets the master login and cached replicas.
            ParoleActivity.settings.masterLogin = null;
            replicas = null;
        }

        public void rememberLogin()
        {
            // Only when the open file is the master, its current login is kept.
            if (!ParoleActivity.settings.isMasterFile())
                return;
            ParoleActivity.settings.masterLogin = ParoleActivity.currentMaster.getSyncRequest();
        }

        public SyncStatus unlockCurrent()
        {
            return unlockFromMaster(ParoleActivity.currentMaster);
        }

        public Replication.Target[] getReplicas()
        {
            return replicas;
        }

        public String getCurrentPassword()
        {
            return getPasswordFor(ParoleActivity.currentMaster);
        }

        /**
         * Hands a new recovery token of the open file to the master file, whose recovery screens
         * list it when the file breaks. False when the open file is the master, or the master is
         * missing, locked or holds the token already.
         */
        public boolean addRecoverToken(String token)
        {
            if (StringUtils.isEmpty(token) || ParoleActivity.settings.isMasterFile())
                return false;
            SyncVault master = openMaster();
            if (master == null)
                return false;
            try
            {
                return master.isUnlocked()
                        && master.getRecordStore().addRecord(RecordStore.RECOVER_TOKEN, token, Timestamp.MAX, Integer.MAX_VALUE);
            }
            finally
            {
                closeMaster(master);
            }
        }

        public boolean isMasterUnlocked()
        {
            // The open master answers directly. Otherwise the master file is opened, asked and
            // closed.
            if (ParoleActivity.settings.isMasterFile())
            {
                SyncVault current = ParoleActivity.currentMaster;
                if (current != null)
                    return current.isUnlocked();
            }
            SyncVault master = openMaster();
            if (master == null)
                return false;
            try
            {
                return master.isUnlocked();
            }
            finally
            {
                closeMaster(master);
            }
        }

        public Replication.Target[] syncAllReplicas() throws VersionException, CodedException, IOException
        {
            return syncReplicas((ArrayList) null);
        }

        /**
         * @return true, wenn die Datei die eingestellte Master-Datei ist
         */
        public static boolean isMasterOf(SyncVault vault)
        {
            if (vault == null)
                return false;
            String path = ObjectDomain.getPath(vault);
            if (StringUtils.isEmpty(path))
                return false;
            return StringUtils.equal(path, ParoleSettings.instance.masterFile.getValue());
        }

        public String getPasswordFor(SyncVault vault)
        {
            if (vault == null)
                return null;
            // With the open file as master, the stored password is read only while it is unlocked.
            // Otherwise a kept login must unlock the master file (failure resets it), and the link
            // password for the vault is read.
            if (ParoleActivity.settings.isMasterFile())
            {
                SyncVault current = ParoleActivity.currentMaster;
                if (current != null)
                {
                    if (!current.isUnlocked())
                        return null;
                    return getStoredPassword(ParoleActivity.currentMaster, vault);
                }
            }
            SyncRequest login = ParoleActivity.settings.getLogin();
            if ((login != null) && (vault != null))
            {
                if (!vault.hasPassword())
                    return null;
                SyncVault master = openMaster();
                if (master == null)
                    return null;
                try
                {
                    if (master.unlockWith(login) == null)
                    {
                        reset();
                        return null;
                    }
                    return getStoredPassword(master, vault);
                }
                finally
                {
                    closeMaster(master);
                }
            }
            return null;
        }

        public boolean runWithMaster()
        {
            boolean temporary = (ParoleActivity.currentMaster != null) && ParoleActivity.settings.isMasterFile();
            SyncVault master;
            if (temporary)
                master = ParoleActivity.currentMaster;
            else
                master = openMaster();
            // onMaster runs with the master, reused or opened and closed. masterAvailable records
            // whether there was one.
            masterAvailable = master != null;
            if (!masterAvailable)
                return false;
            try
            {
                return onMaster(master);
            }
            finally
            {
                if (!temporary)
                    closeMaster(master);
            }
        }

        protected SyncStatus unlockWith(SyncVault master, SyncVault target)
        {
            if ((master != null) && (target != null))
            {
                if (!master.isUnlocked())
                    return null;
                SyncStatus masterKey = master.getSyncStatus();
                SyncVault.Link link = master.getLink(target.getId());
                // The link's password is tried first, with the master key's timeout as ttl;
                // success also stores the link's head. Then each stored password is tried in turn,
                // and the first that works becomes the link's password.
                String password = link.getPassword();
                if (password != null)
                {
                    SyncStatus key = target.unlockWithPassword(password, (int) masterKey.getTimeout());
                    if (key != null)
                    {
                        updateHead(link, target);
                        return key;
                    }
                }
                String[] passwords = link.getPasswords();
                if (passwords == null)
                    return null;
                for (int i = 0; i < passwords.length; i++)
                {
                    SyncStatus key = target.unlockWithPassword(passwords[i], (int) masterKey.getTimeout());
                    if (key != null)
                    {
                        link.setPassword(passwords[i]);
                        return key;
                    }
                }
            }
            return null;
        }

        protected String getStoredPassword(SyncVault master, SyncVault target)
        {
            if ((master != null) && (target != null))
                return master.getLink(target.getId()).getPassword();
            return null;
        }

        public boolean storePassword(String password)
        {
            return storePassword(ParoleActivity.currentMaster, password);
        }

        public boolean hasMasterFile()
        {
            String masterPath = ParoleSettings.instance.masterFile.getValue();
            boolean empty = StringUtils.isEmpty(masterPath);
            boolean found = false;
            if (empty)
                return false;
            File target = new File(masterPath);
            // True only for an existing readable file at the configured path.
            return (target.exists() && target.canRead()) ? true : found;
        }

        public SyncStatus unlock(SyncVault visitor, String masterPassword, int ttl)
        {
            SyncVault master = null;
            if (visitor == null)
                return null;
            if (!visitor.hasPassword())
                return null;

            // The master is not used when the visitor is the master itself. The kept login, then
            // the given or saved password, unlock it. Without success through the master, the
            // visitor is unlocked with the given password or its own saved one.
            boolean temporary = (ParoleActivity.currentMaster != null) && ParoleActivity.settings.isMasterFile();
            if (temporary)
                master = ParoleActivity.currentMaster;
            else if (!isMasterOf(visitor))
                master = openMaster();

            if (master != null)
            {
                boolean unlocked = master.isUnlocked();
                SyncRequest login = ParoleActivity.settings.masterLogin;
                if ((login != null) && !unlocked)
                    unlocked = master.unlockWith(login) != null;
                if (!unlocked)
                    unlocked = master.unlockWithPassword((masterPassword != null) ? masterPassword : PasswordStore.getPassword(master), ttl) != null;
                if (unlocked)
                {
                    SyncStatus key = unlockWith(master, visitor);
                    if (key != null)
                    {
                        if (!temporary)
                            closeMaster(master);
                        return key;
                    }
                }
                if (!temporary)
                {
                    try
                    {
                        master.getDomain().unloadAll();
                    }
                    catch (IOException E)
                    {
                        AppLog.errorWithThrowable("parole", "close master", E);
                    }
                }
            }
            return visitor.unlockWithPassword((masterPassword == null) ? PasswordStore.getPassword(visitor) : masterPassword, ttl);
        }

        private SyncStatus autoUnlock(SyncVault vault, boolean remember)
        {
            if (vault == null)
                return null;
            if (!ParoleSettings.instance.paroleSavedUse.getValue().booleanValue())
                return null;
            String password = PasswordStore.getPassword(vault);
            if (password == null)
                return null;
            // A saved password unlocks for 86400000 ms, one day. With remember, the login is kept
            // in settings.
            SyncStatus key = vault.unlockWithPassword(password, 86400000);
            if ((key != null) && remember)
                ParoleActivity.settings.masterLogin = vault.getSyncRequest();
            return key;
        }

        public SyncStatus autoUnlockCurrent()
        {
            SyncVault current = ParoleActivity.currentMaster;
            if (current == null)
                return null;
            if (!current.hasPassword())
                return null;
            // Without a saved password the master-file route is tried.
            SyncStatus key = autoUnlock(ParoleActivity.currentMaster, ParoleActivity.settings.isMasterFile());
            return (key == null) ? unlockCurrent() : key;
        }

        protected Replication.Target[] loadReplicas(SyncVault master)
        {
            if (master == null)
                return null;
            replicas = master.getLink(FileNames.NIL).getReplicas();
            return replicas;
        }

        public SyncStatus unlockMaster(String password, int ttl, boolean remember)
        {
            boolean temporary = (ParoleActivity.currentMaster != null) && ParoleActivity.settings.isMasterFile();
            SyncVault master;
            if (temporary)
                master = ParoleActivity.currentMaster;
            else
                master = openMaster();
            if (master == null)
                return null;

            SyncStatus key;
            try
            {
                // A wrong password gives null and leaves the kept login as it was. Success keeps
                // the login and replicas, and stores the password when asked.
                key = master.unlockWithPassword(password, ttl);
                if (key == null)
                    return null;
                ParoleActivity.settings.masterLogin = master.getSyncRequest();
                replicas = master.getLink(FileNames.NIL).getReplicas();
                if (remember)
                    PasswordStore.storePassword(master, password);
            }
            finally
            {
                if (!temporary)
                    closeMaster(master);
            }
            return key;
        }

        private void updateHead(SyncVault.Link link, SyncVault vault)
        {
            // The head is only set once per link, from the vault's primary record. Failures are
            // ignored.
            if (link.hasHead())
                return;
            RecordStore.StoredRecord head = vault.getRecordStore().getPrimary();
            if (head == null)
                return;
            try
            {
                link.setHead(vault.getId(), head.getName());
            }
            catch (Exception E)
            {
            }
        }

        public boolean storePassword(SyncVault visitor, String fileName)
        {
            if (visitor == null)
                return false;

            SyncVault current = ParoleActivity.currentMaster;
            SyncVault master;
            // The string passed as fileName is stored as the link's password for visitor. When the
            // open file is the master and not the visitor, it is used; otherwise the master file
            // is opened and unloaded at the end.
            if ((visitor != current) && (current != null) && ParoleActivity.settings.isMasterFile())
                master = ParoleActivity.currentMaster;
            else
                master = openMaster();
            if (master == null)
                return false;

            try
            {
                SyncVault.Link link = master.getLink(visitor.getId());
                if (!link.setPassword(fileName))
                    return false;
                updateHead(link, visitor);
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "save to master", E);
                return false;
            }
            finally
            {
                try
                {
                    if (!ParoleActivity.settings.isMasterFile())
                        master.getDomain().unloadAll();
                }
                catch (IOException E)
                {
                    AppLog.errorWithThrowable("parole", "close master", E);
                }
            }
            return true;
        }

        public boolean changeMasterPassword(String oldPassword, int mode, String newPassword)
        {
            SyncVault master = openMaster();
            if (master == null)
                return false;
            try
            {
                SyncRequest login = ParoleActivity.settings.getLogin();
                // The old password must unlock the master; failure resets the kept login. After
                // the change, a kept login with a positive timeout is renewed with the new
                // password, and one with none is dropped.
                if (master.unlockWithPassword(oldPassword, 1000) == null)
                {
                    reset();
                    return false;
                }
                if (!master.setTypedPassword(mode, newPassword))
                    return false;
                if (login != null)
                {
                    long timeout = login.status.getTimeout();
                    if (timeout > 0L)
                    {
                        master.unlockWithPassword(newPassword, (int) timeout);
                        ParoleActivity.settings.masterLogin = master.getSyncRequest();
                    }
                    else
                    {
                        ParoleActivity.settings.masterLogin = null;
                    }
                }
            }
            finally
            {
                closeMaster(master);
            }
            return true;
        }

        public boolean saveFilePassword(String password)
        {
            if (ParoleActivity.currentMaster == null)
                return false;
            SyncVault master = openMaster();
            if (master == null)
                return false;
            try
            {
                // Stores the password in the master's link for the open file under the file's
                // display name.
                return master.getLink(ParoleActivity.currentMaster.getId()).storeNamedPassword(AppConfig.getDisplayName(ParoleActivity.settings.currentPath), password);
            }
            catch (Exception E)
            {
                AppLog.errorWithThrowable("parole", "save to master", E);
                return false;
            }
            finally
            {
                closeMaster(master);
            }
        }

        protected boolean onMaster(SyncVault master)
        {
            return false;
        }
    }

    protected static class PendingHolder
    {
        private PendingSync pending;
        private Object lock;

        protected PendingHolder()
        {
            // lock guards pending. At most one PendingSync exists, and schedule finishes an
            // earlier one before replacing it.
            new Signal(false);
            lock = new Object();
        }

        public Signal take()
        {
            synchronized (lock)
            {
                Signal signal;
                if (pending != null)
                {
                    // Taking finishes the job's entry and hands out the signal, which the job's
                    // thread sets when its send and receive end.
                    signal = pending.signal;
                    pending.task.finish();
                    pending = null;
                }
                else
                {
                    signal = null;
                }
                return signal;
            }
        }

        public void schedule(SyncVault master)
        {
            if (master == null)
                return;
            synchronized (lock)
            {
                if (pending != null)
                {
                    pending.task.finish();
                    pending = null;
                }
                pending = new PendingSync(master);
            }
        }

        public boolean hasPending()
        {
            synchronized (lock)
            {
                return pending != null;
            }
        }

        private void remove(PendingSync sync)
        {
            synchronized (lock)
            {
                // Only the job still held removes itself. A replaced job leaves the new one alone.
                if (pending == sync)
                    pending = null;
            }
        }

        private class PendingSync
        {
            public final SyncVault master;
            public final TaskManager.Job task;
            public final Signal signal;

            public PendingSync(SyncVault vault)
            {
                master = vault;
                task = new TaskManager.Job(this, R.string.task_sendPending);
                task.setListener(new TaskManager.JobListener()
                {
                    @Override
                    public void onJobDone(TaskManager.Job worker)
                    {
                        // A finished job is ended by its own listener.
                        worker.finish();
                    }
                });
                signal = new Signal(false);
                task.startThread("pendingTrigger", new TaskManager.Action()
                {
                    @Override
                    public void run()
                    {
                        // Sends first and receives only when not cancelled. It then refreshes the
                        // indicator, sets the signal and leaves the holder.
                        sendMail(PendingSync.this.master);
                        if (!TaskManager.isThreadCanceled())
                            receiveMail(PendingSync.this.master);
                        ParoleActivity.settings.syncIndicator.refresh();
                        PendingSync.this.signal.set();
                        PendingHolder.this.remove(PendingSync.this);
                    }
                });
            }
        }
    }

    public class PublishFlow
    {
        private MessageHandler.Ticket token;
        private boolean masterChecked;
        private boolean grantedByMaster;
        private boolean withIdentity;

        private void showTokenDialog()
        {
            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return;
            // A locked vault starts the unlock screen and the token dialog shows as well.
            if (!master.isUnlocked())
                ParoleActivity.this.startCall(ActivityB38Create.class, null);

            new DialogTask<PublishDialog>(ParoleActivity.this.menuHelper)
            {
                @Override
                public PublishDialog createDialog()
                {
                    return new PublishDialog();
                }

                @Override
                public void onFinished(PublishDialog result)
                {
                }
            }.show();
        }

        private boolean findToken()
        {
            // A vault that already has a list for the server is not offered publishing.
            if (ParoleActivity.currentMaster == null)
                return false;
            final String name = ParoleActivity.getServerName();
            if (ParoleActivity.currentMaster.findListByName(name) != null)
                return false;
            token = getPresetToken();
            if (token != null)
                return true;

            if (!ParoleActivity.settings.isMasterFile())
            {
                // When the open file is not the master, the master may grant publishing. That
                // needs its list for the server, an account note with credit left and flag 4.
                masterChecked = new MasterSync()
                {
                    @Override
                    protected boolean onMaster(SyncVault master)
                    {
                        VaultItem item = master.findListByName(name);
                        if (item == null)
                            return false;
                        Note note = master.findNote(item);
                        if (note == null)
                            return false;
                        if (creditOf(note) <= 0L)
                            return false;
                        if (!note.hasFlag(4))
                            return false;
                        PublishFlow.this.grantedByMaster = true;
                        return true;
                    }
                }.runWithMaster();
                if (token != null)
                    return true;
                if (grantedByMaster)
                    return true;
            }
            if (masterChecked)
                return false;
            // Without a preset or master grant, the offer setting allows a ticket built from
            // 32769.
            if (!ParoleSettings.instance.offerPublish.getValue().booleanValue())
                return false;
            ParoleActivity.appState.isDebugMode();
            token = new MessageHandler.Ticket(32769);
            return true;
        }

        private boolean isPublished()
        {
            SyncVault master = ParoleActivity.currentMaster;
            boolean published = false;
            if (master == null)
                return false;
            String name = ParoleActivity.getServerName();
            // Published means the vault has a list named after the server.
            return (ParoleActivity.currentMaster.findListByName(name) != null) ? true : published;
        }

        private boolean publish()
        {
            if (ParoleActivity.currentMaster == null)
                return false;
            final String name = ParoleActivity.getServerName();
            if (ParoleActivity.currentMaster.findListByName(name) != null)
                return false;
            // Needs a token or a master grant, a password on the vault and a known connection for
            // the server. Each failure shows its toast or returns false.
            if ((token == null) && !grantedByMaster)
                return false;
            if (!ParoleActivity.currentMaster.hasPassword())
            {
                Toast.makeText(ParoleActivity.this, R.string.repl_msg_noCrypter, Toast.LENGTH_LONG).show();
                return false;
            }
            final SourceRegistry.Source connection = SourceRegistry.find(name);
            if (connection == null)
            {
                Toast.makeText(ParoleActivity.this, R.string.repl_msg_noConnection, Toast.LENGTH_LONG).show();
                return false;
            }
            ServerConfig.host = ParoleSettings.instance.syncServer.getValue();
            // A new read token is saved to the master only when the master's login is kept and the
            // open file is not the master.
            final boolean storeInMaster = !ParoleActivity.settings.isMasterFile() && (ParoleActivity.settings.masterLogin != null);

            ReportTask task = new ReportTask(ParoleActivity.this.menuHelper, R.string.task_repl_put)
            {
                private boolean published;

                /** Started with its dialog: the dialog's end is the job's end. */
                @Override
                protected void onAutoDismiss()
                {
                    onShown(ParoleActivity.this, false, false);
                }

                @Override
                protected void onDetailsToggled(boolean canceled)
                {
                    onShown(ParoleActivity.this, !canceled, canceled);
                }

                /** Called on the UI thread when the job ended. */
                @Override
                protected void onShown(Context context, boolean failed, boolean interrupted)
                {
                    if (failed || interrupted)
                        onFailed(failed);
                    else
                        onSuccess();
                }

                // Marks the file's entry as pending, and as marked when shared, saving only when
                // something changed. Nothing happens unless publishing succeeded.
                private void markPublished(boolean shared)
                {
                    if (!published)
                        return;
                    ParoleActivity.settings.refreshState();
                    FileRegistry registry = FileRegistry.getInstance(ParoleActivity.this);
                    FileItem entry = registry.findByPath(ParoleActivity.settings.currentPath);
                    if (entry == null)
                        return;
                    boolean changed = false;
                    if (!entry.isPending())
                    {
                        entry.setPending(true);
                        changed = true;
                    }
                    if (shared)
                    {
                        entry.setMarked(true);
                        changed = true;
                    }
                    if (changed)
                        registry.saveToPrefsNow();
                }

                private void onFailed(boolean failed)
                {
                    // Without a publish, a missing token asks for one and a present token counts
                    // as cancelled. A failure after publishing still marks the entry.
                    if (!published)
                    {
                        if (PublishFlow.this.token == null)
                            PublishFlow.this.showTokenDialog();
                        else
                            PublishFlow.this.onCancelled();
                        return;
                    }
                    markPublished(true);
                }

                @Override
                protected String getBackgroundText()
                {
                    return ParoleActivity.this.getString(R.string.urt_later);
                }

                @Override
                protected void doWork() throws Exception
                {
                    SyncVault.progress.setLimit(R.string.fv_createLocalIdentity);
                    ParoleActivity.currentMaster.registerToken();
                    // With only a master grant, an account token is made from the master's list
                    // and note, with the vault unlocked through the master. Without a token
                    // nothing is published.
                    if (PublishFlow.this.token == null)
                    {
                        new MasterSync()
                        {
                            @Override
                            protected boolean onMaster(SyncVault master)
                            {
                                VaultItem item = master.findListByName(name);
                                if (item == null)
                                    return false;
                                if (ParoleActivity.currentMaster == null)
                                    return false;
                                Note note = master.findNote(item);
                                if (note == null)
                                    return false;
                                if (!ParoleActivity.currentMaster.isUnlocked() && (unlockWith(master, ParoleActivity.currentMaster) == null))
                                    return false;
                                String masterToken = new TokenCreator(item).createKonto(Timestamp.MAX, 1, (byte) 3, note, 0);
                                if (masterToken == null)
                                    return false;
                                if (!ParoleActivity.currentMaster.isUnlocked() && (unlockWith(master, ParoleActivity.currentMaster) == null))
                                    return false;
                                PublishFlow.this.token = new MessageHandler.Ticket(masterToken);
                                return true;
                            }
                        }.runWithMaster();
                        if (PublishFlow.this.token == null)
                            return;
                    }

                    com.JalnoVo.Parole.Android.Sync.SyncClient client = new com.JalnoVo.Parole.Android.Sync.SyncClient(name);
                    String backupFileName;
                    if (com.JalnoVo.Parole.Android.Sync.HttpSyncProvider.verbose = ParoleActivity.appState.isDebugMode())
                        backupFileName = new File(ParoleActivity.settings.currentPath).getName();
                    else
                        backupFileName = null;
                    ServerMessages.DeviceRegistration registration = client.registerDevice(ParoleActivity.currentMaster.getId(), backupFileName);
                    // When the server returns another device id and the vault has no active list
                    // yet, the vault takes that id and registers again.
                    if ((registration != null) && !FileNames.sameUuid(registration.deviceId, ParoleActivity.currentMaster.getId()) && (ParoleActivity.currentMaster.getActiveList() == null))
                    {
                        ParoleActivity.currentMaster.getDomain().setUuid(ParoleActivity.currentMaster.getKey(), registration.deviceId);
                        client.registerDevice(registration.deviceId, backupFileName);
                    }

                    try
                    {
                        published = DocumentSync.publish(ParoleActivity.currentMaster, connection, PublishFlow.this.token);
                    }
                    catch (CodedException cdEx)
                    {
                        // Code 2 drops the token, so the task's end asks for a new one. Other
                        // codes fail the task.
                        if (cdEx.code != 2)
                            throw cdEx;
                        PublishFlow.this.token = null;
                    }

                    if (!published)
                        return;
                    if (TaskManager.isThreadCanceled())
                        return;
                    try
                    {
                        setTitleOverride(ParoleActivity.this.getString(R.string.urt_later));
                    }
                    catch (Exception E)
                    {
                    }

                    // After publishing the vault is compacted, checkpointed and synced. Then a
                    // read token of type 2 is made, saved to the master when allowed, and followed
                    // by a final sync.
                    ParoleActivity.currentMaster.compact();
                    ParoleActivity.currentMaster.getDomain().checkpoint();
                    ParoleActivity.currentMaster.sync();
                    if (TaskManager.isThreadCanceled())
                        return;

                    VaultItem item = ParoleActivity.currentMaster.findListByName(name);
                    if (item == null)
                        return;
                    TokenCreator creator = new TokenCreator(item);
                    SyncVault.progress.setLimit(R.string.act_taskCreate);
                    String readToken = creator.createToken(Timestamp.MAX, Integer.MAX_VALUE, (byte) 2);
                    if ((readToken != null) && storeInMaster)
                        new MasterSync().saveFilePassword(readToken);
                    if (TaskManager.isThreadCanceled())
                        return;
                    if (readToken != null)
                        ParoleActivity.currentMaster.sync();
                }

                private void onSuccess()
                {
                    if (!published)
                    {
                        if (PublishFlow.this.token == null)
                            PublishFlow.this.showTokenDialog();
                        else
                            PublishFlow.this.onCancelled();
                        return;
                    }
                    // The offer is switched off after success, and the identity creation follows
                    // when withMailIdentity was asked.
                    ParoleSettings.instance.offerPublish.setValue(false);
                    Toast.makeText(ParoleActivity.this, R.string.fv_msg_published, Toast.LENGTH_LONG).show();
                    markPublished(false);
                    PublishFlow.this.onPublished();
                    if (PublishFlow.this.withIdentity)
                        PublishFlow.this.createMailIdentity();
                }

                @Override
                protected boolean canCancel()
                {
                    return false;
                }
            };
            task.addView(new com.JalnoVo.Parole.Android.Sync.TrafficView(ParoleActivity.this));
            task.start();
            return true;
        }

        public boolean start()
        {
            if (ParoleActivity.currentMaster == null)
                return false;
            if (isPublished())
                return true;
            // Already published counts as success. A locked vault starts the unlock screen, and no
            // usable token shows the token dialog.
            if (!ParoleActivity.currentMaster.isUnlocked())
            {
                ParoleActivity.this.startCall(ActivityB38Create.class, null);
                return false;
            }
            if (findToken())
                return publish();
            showTokenDialog();
            return false;
        }

        public PublishFlow withMailIdentity()
        {
            withIdentity = true;
            return this;
        }

        public boolean createMailIdentity()
        {
            return new Navigator().createMailIdentity();
        }

        public void ask()
        {
            // The simplified setup never asks to publish.
            if (SetupConfig.instance.simplified)
                return;
            new DialogTask<Dialog>(ParoleActivity.this.menuHelper)
            {
                @Override
                public Dialog createDialog()
                {
                    return createBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PublishFlow.this.start();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).setMessage(R.string.fv_msg_publishFile)
                            .setTitle(R.string.fv_title_publishFile).create();
                }

                @Override
                public void onFinished(Dialog result)
                {
                }
            }.show();
        }

        protected MessageHandler.Ticket getPresetToken()
        {
            return null;
        }

        protected void onCancelled()
        {
        }

        protected void onPublished()
        {
        }

        private class PublishDialog extends Dialog
        {
            private Button okButton;
            private EditText tokenField;

            public PublishDialog()
            {
                super(ParoleActivity.this.menuHelper.getThemedContext());
                setContentView(R.layout.dialog_finanziere_put);
                setTitle(R.string.dfp_title);

                okButton = (Button) findViewById(R.id.dfp_ok);
                Button cancel = (Button) findViewById(R.id.dfp_cancel);
                Button shop = (Button) findViewById(R.id.dfp_shop);
                tokenField = (EditText) findViewById(R.id.dfp_token);
                tokenField.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // OK is enabled only while the token field holds text. The click builds a
                        // ticket from the text and publishes.
                        PublishDialog.this.okButton.setEnabled(s.length() > 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PublishDialog.this.dismiss();
                        PublishFlow.this.onCancelled();
                    }
                });
                shop.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The shop opens as a call without closing the dialog.
                        ParoleActivity.this.startCall(ActivityShop.class, null);
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String text = PublishDialog.this.tokenField.getText().toString();
                        if (StringUtils.isEmpty(text))
                            return;
                        PublishFlow.this.token = new MessageHandler.Ticket(text);
                        PublishDialog.this.dismiss();
                        PublishFlow.this.publish();
                    }
                });
            }
        }
    }

    public class MailtoHandler
    {
        public boolean open(String mailtoURI)
        {
            return open(mailtoURI, null);
        }

        public boolean open(String mailtoURI, String subjectFallback)
        {
            if (StringUtils.isEmpty(mailtoURI))
                return false;
            if (!MailTo.isMailTo(mailtoURI))
                return false;

            MailTo mailto = MailTo.parse(mailtoURI);
            // Needs mail enabled and an open vault. Without an own identity, identity creation
            // starts and true is returned.
            if (!ParoleActivity.settings.mailEnabled)
                return false;

            SyncVault master = ParoleActivity.currentMaster;
            if (master == null)
                return false;
            if (!master.operations.hasCredential())
            {
                new Navigator().createMailIdentity();
                return true;
            }

            String toList = mailto.getTo();
            if (toList == null)
                return false;

            String[] receivers = toList.split(",");
            ArrayList<Credential> credentials = new ArrayList<>();
            int index = 0;
            MailConversation conversation;
            while (true)
            {
                int length = receivers.length;
                conversation = null;
                if (index >= length)
                    break;
                Address address = new Address(receivers[index]);
                if (address.isValid())
                {
                    Credential existing = ParoleActivity.currentMaster.getProfile().resolve(address, false, true);
                    if (existing != null)
                        credentials.add(existing);
                }
                index++;
            }

            if (credentials.size() < 1)
                return false;
            Knoten folder = new CardFactory(ParoleActivity.currentMaster).getFolder(28);
            if (folder == null)
                return false;
            conversation = new MailConversation(folder);

            for (Credential credential : credentials)
                conversation.addKey(credential);

            String subject = mailto.getSubject();
            // The URI's subject wins over the fallback. The body becomes an unnamed tag entry.
            if (!StringUtils.isEmpty(subject))
                subjectFallback = subject;
            if (!StringUtils.isEmpty(subjectFallback))
                conversation.setTitle(subjectFallback);

            String body = mailto.getBody();
            if (body != null)
                conversation.getTagList().addNamed("", body);
            UUID taskID = conversation.getId();
            new Navigator().openConversation(taskID);
            return true;
        }

        public boolean open(Uri uri, String subject)
        {
            return (uri != null) && open(uri.toString(), subject);
        }
    }

    public class TokenLauncher extends TokenHandler
    {
        private boolean withPassword = false;
        private String token;
        private byte type;
        private Timestamp expiry;

        public TokenLauncher(RecordStore.StoredRecord source)
        {
            super();
            // A null record leaves token empty, so send returns false.
            if (source == null)
                return;
            token = source.getName();
            type = source.getType();
            expiry = source.getOwner();
        }

        public boolean send()
        {
            if (StringUtils.isEmpty(token))
                return false;
            // The mail note is built from token, type and expiry unless one was set. Type 1 goes
            // through sendToken, with the password when includePassword was called; other types
            // use sendTypedToken.
            if (note == null)
                note = new com.JalnoVo.Parole.Android.Tools.TokenShareHelper(ParoleActivity.this).formatMailBody(token, type, expiry);
            byte mode = type;
            if (mode == 1)
                return sendToken(token, withPassword);
            return sendTypedToken(token, mode);
        }

        public TokenLauncher includePassword()
        {
            withPassword = true;
            return this;
        }

        public TokenLauncher(String text, byte mode, Timestamp deadline)
        {
            super();
            token = text;
            type = mode;
            expiry = deadline;
        }
    }

    public class TokenHandler
    {
        private String password;
        private String mailPath;
        private UUID conversationId;
        protected String note;

        private boolean prepareToken(final String token, boolean withPassword)
        {
            if (StringUtils.isEmpty(token))
                return false;
            if (ParoleActivity.currentMaster == null)
                return false;

            boolean isMaster = ParoleActivity.settings.isMasterFile();
            boolean hasIdentity = ParoleActivity.currentMaster.operations.hasCredential();
            // The master file is used without an own identity in a non-master file, or with one in
            // the master itself. Example: a non-master file with an identity writes the draft in
            // itself.
            final boolean useMaster = (!hasIdentity && !isMaster) || (isMaster && hasIdentity);
            password = null;
            if (withPassword)
                password = PasswordStore.getPassword(ParoleActivity.currentMaster);
            // A saved password is only fetched from the master when the file is not the master and
            // none is stored locally.
            final boolean fetchPassword = !isMaster && withPassword && (password == null);

            if ((fetchPassword || useMaster) && new MasterSync()
            {
                @Override
                protected boolean onMaster(SyncVault master)
                {
                    if (fetchPassword)
                        TokenHandler.this.password = getStoredPassword(master, ParoleActivity.currentMaster);
                    if (!useMaster)
                        return false;
                    MailConversation conversation = TokenHandler.this.createTokenMail(master, token);
                    return TokenHandler.this.isCreated(conversation);
                }
            }.runWithMaster())
            {
                return true;
            }

            if (hasIdentity && !isMaster)
                return isCreated(createTokenMail(ParoleActivity.currentMaster, token));

            // As a last resort, each writable, unarchived registered file is opened unlocked, and
            // the first that takes the draft wins.
            for (FileItem entry : FileRegistry.getInstance(ParoleActivity.this))
            {
                if (!entry.canReadWrite() || entry.isArchived() || !new MasterOpener(entry.getPath(), true)
                {
                    @Override
                    protected boolean onOpened(SyncVault master)
                    {
                        MailConversation conversation = TokenHandler.this.createTokenMail(master, token);
                        return TokenHandler.this.isCreated(conversation);
                    }
                }.run())
                {
                    continue;
                }
                return true;
            }
            return false;
        }

        private MailConversation createDraft(SyncVault master)
        {
            if (master == null)
                return null;
            if (!master.operations.hasCredential())
                return null;
            Knoten inbox = new CardFactory(master).getFolder(28);
            if (inbox == null)
                return null;

            Knoten first = inbox.getFirstChild();
            MailConversation conversation;
            // The inbox's first child is collapsed before a new draft is placed in front of
            // it; an empty inbox has none.
            if (first != null)
                first.setExpanded(false);
            conversation = new MailConversation(inbox);
            conversation.setOpen(true);
            mailPath = ObjectDomain.getPath(master);
            conversationId = conversation.getUuid();
            return conversation;
        }

        private MailConversation createTokenMail(SyncVault master, String token)
        {
            if (StringUtils.isEmpty(token))
                return null;
            MailConversation conversation = createDraft(master);
            if (conversation == null)
                return null;

            CardField field = new CardField();
            field.setType((short) 1024);
            // The token is encoded with the password in a field of type 1024. The password is
            // cleared once used.
            conversation.getTagList().addEntry(field, com.JalnoVo.Parole.Android.Classic.ParoleToken.encode(token, password));
            conversation.setTitle(com.JalnoVo.Parole.Android.Tools.TokenShareHelper.getTokenSummary(ParoleActivity.this.getActivityContext()));
            if (!StringUtils.isEmpty(note))
                conversation.getTagList().addNamed("", note);
            password = null;
            return conversation;
        }

        private boolean prepareText(final String text, final String label, final String subject)
        {
            SyncVault master = ParoleActivity.currentMaster;
            // The open vault with an identity takes the text draft. Otherwise the master, then the
            // registered files, are tried as for tokens.
            if (((master != null) && master.operations.hasCredential() ? 1 : 0) != 0)
                return isCreated(createTextMail(ParoleActivity.currentMaster, text, label, subject));

            if (!ParoleActivity.settings.isMasterFile() && new MasterSync()
            {
                @Override
                protected boolean onMaster(SyncVault vault)
                {
                    TokenHandler handler = TokenHandler.this;
                    return handler.isCreated(handler.createTextMail(vault, text, label, subject));
                }
            }.runWithMaster())
            {
                return true;
            }

            for (FileItem entry : FileRegistry.getInstance(ParoleActivity.this))
            {
                if (!entry.canReadWrite() || entry.isArchived() || !new MasterOpener(entry.getPath(), true)
                {
                    @Override
                    protected boolean onOpened(SyncVault vault)
                    {
                        TokenHandler handler = TokenHandler.this;
                        return handler.isCreated(handler.createTextMail(vault, text, label, subject));
                    }
                }.run())
                {
                    continue;
                }
                return true;
            }
            return false;
        }

        private MailConversation createTextMail(SyncVault master, String text, String label, String subject)
        {
            if (StringUtils.isEmpty(text))
                return null;
            MailConversation conversation = createDraft(master);
            if (conversation == null)
                return null;
            conversation.getTagList().addNamed(label, text);
            if (!StringUtils.isEmpty(subject))
                conversation.setTitle(subject);
            if (!StringUtils.isEmpty(note))
                conversation.getTagList().addNamed("", note);
            return conversation;
        }

        private boolean openDraft()
        {
            String path = mailPath;
            // No draft path means nothing to switch, and true.
            if (path == null)
                return true;

            if (!StringUtils.equal(path, ParoleActivity.settings.currentPath))
            {
                SyncVault master = ParoleActivity.currentMaster;
                SyncStatus key;
                if (master == null)
                    key = null;
                else
                    key = master.getSyncStatus();
                // A draft in another file opens it with the current key's timeout in seconds.
                // Example: 300000 ms gives 300, and no key gives 0.
                int timeout = (key == null) ? 0 : (int) (key.getTimeout() / 1000L);
                ParoleActivity.settings.open(mailPath, null, timeout, false, true);
            }

            // ActivityMain reopens the current file and shows the draft by its uuid.
            new DeferredAction()
            {
                @Override
                protected void execute(Navigator to)
                {
                    ParoleActivity.settings.openCurrent();
                    to.openConversation(TokenHandler.this.conversationId);
                }
            };
            return true;
        }

        public boolean sendText(String text, String label, String subject)
        {
            if (!prepareText(text, label, subject))
                return false;
            return openDraft();
        }

        public boolean sendLabeledText(String text, int labelId, String subject)
        {
            String label = null;
            try
            {
                // A missing label resource leaves the label null.
                label = ParoleActivity.this.getResources().getString(labelId);
            }
            catch (Exception E)
            {
            }
            return sendText(text, label, subject);
        }

        public boolean sendToken(String token, boolean withPassword)
        {
            if (!prepareToken(token, withPassword))
                return false;
            return openDraft();
        }

        public boolean sendTypedToken(String token, byte type)
        {
            String subject = null;
            int resId;
            // Types 1, 2 and 3 pick their subject strings; type 1 names the file when it has a
            // display name. Any other type gives false.
            if (type != 1)
            {
                if (type != 2)
                {
                    if (type != 3)
                        return false;
                    resId = R.string.amt_menu_token_konto;
                }
                else
                {
                    resId = R.string.amt_menu_token_mail;
                }
            }
            else
            {
                resId = R.string.amt_menu_token_repl;
                String masterName = AppConfig.getDisplayName(ParoleActivity.settings.currentPath);
                if (!StringUtils.isEmpty(masterName))
                {
                    try
                    {
                        subject = ParoleActivity.this.getResources().getString(R.string.tm_token_repl_for, masterName);
                    }
                    catch (Exception E)
                    {
                    }
                }
            }
            return sendLabeledText(token, R.string.act_mailLabel, (subject == null) ? ParoleActivity.this.getResources().getString(resId) : subject);
        }

        private boolean isCreated(MailConversation conversation)
        {
            return conversation != null;
        }
    }

    private class B38Watcher
    {
        private boolean forceUpdate;
        private boolean unlocked = true;
        private boolean running = false;
        private boolean stopped = false;
        boolean ended = false;
        private Runnable tick = new Runnable()
        {
            @Override
            public void run()
            {
                B38Watcher.this.run(true);
            }
        };
        /**
         * The decor view is taken when the watcher is made; ticks are posted on it.
         */
        private View decorView = ParoleActivity.this.getWindow().peekDecorView();

        public B38Watcher()
        {
        }

        private SyncStatus autoUnlock()
        {
            if (ParoleActivity.currentMaster == null)
                return null;
            if (!ParoleSettings.instance.paroleSavedUse.getValue().booleanValue())
                return null;
            String password = PasswordStore.getPassword(ParoleActivity.currentMaster);
            if (password != null)
                return ParoleActivity.currentMaster.unlockWithPassword(password, 86400000);
            return null;
        }

        void check(boolean onResume)
        {
            if (!stopped && !ended)
            {
                SyncVault master = ParoleActivity.currentMaster;
                SyncStatus key;
                boolean valid;
                // A vault without a password counts as unlocked.
                if ((master != null) && master.hasPassword())
                {
                    key = ParoleActivity.currentMaster.getSyncStatus();
                    valid = (key != null) && key.isValid();
                }
                else
                {
                    key = null;
                    valid = true;
                }
                // An invalid key is renewed in order: saved password, then the kept master login
                // for the master file, or MasterSync for other files. A file unlocked through the
                // master is marked as partial.
                if (!valid)
                {
                    key = autoUnlock();
                    if (key == null)
                    {
                        boolean isMaster = ParoleActivity.settings.isMasterFile();
                        if (isMaster)
                            key = ParoleActivity.currentMaster.unlockWith(ParoleActivity.settings.masterLogin);
                        else
                            key = new MasterSync().unlockCurrent();
                        if (key != null)
                        {
                            if (!isMaster)
                                markPartial();
                            valid = true;
                        }
                    }
                    else
                    {
                        valid = true;
                    }
                }
                boolean changed = unlocked != valid;
                unlocked = valid;
                // A change, or a forced update, refreshes the lock notification and widget. Expiry
                // 0 removes the notification.
                if (changed || forceUpdate)
                {
                    long expiry = (key == null) ? 0L : key.getExpiry();
                    LockTimer.update(ParoleActivity.this.getActivityContext(), expiry);
                    com.JalnoVo.Parole.Android.widgets.LockWidgetProvider.refresh(ParoleActivity.this.getActivityContext());
                    forceUpdate = false;
                }
                boolean isUnlocked = unlocked;
                // Locked: the hook runs (failures logged), the unlock screen starts and the
                // watcher ends, so later checks do nothing.
                if (!isUnlocked)
                {
                    try
                    {
                        ParoleActivity.this.onB38Ended();
                    }
                    catch (Throwable E)
                    {
                        AppLog.errorWithThrowable("parole", "b38ended", E);
                    }
                    ParoleActivity.this.startCall(ActivityB38Create.class, null);
                    ended = true;
                    return;
                }
                if (!onResume)
                    return;
                // On resume the next tick comes after min(250, max(timeout, 10)) ms. Example:
                // timeout 5000 gives 250, and timeout 0 gives 10.
                if (isUnlocked && (key != null))
                    schedule(Math.min(250L, Math.max(key.getTimeout(), 10L)));
                ParoleActivity.settings.syncIndicator.update();
            }
        }

        void run(boolean onResume)
        {
            // A call while another check is on the stack also posts a tick 10 ms later.
            if (running)
                schedule(10L);
            running = true;
            try
            {
                check(onResume);
            }
            finally
            {
                running = false;
            }
        }

        private void schedule(long delay)
        {
            decorView.postDelayed(tick, delay);
        }

        public void stop()
        {
            stopped = true;
        }

        private void markPartial()
        {
            FileRegistry registry = FileRegistry.getInstance(ParoleActivity.this);
            if (registry == null)
                return;
            FileItem entry = registry.findByPath(ObjectDomain.getPath(ParoleActivity.currentMaster));
            if (entry != null)
            {
                // Kind 2 marks the file's entry, saved at once.
                entry.setKind((byte) 2);
                registry.saveToPrefsNow();
            }
        }
    }

    /**
     * The credit of an account note: the time left until its due date, 0 or less once it is past
     * or when the note has none.
     */
    static long creditOf(Note konto)
    {
        // Example: a due date two hours from now gives 7200000. A past date gives a negative
        // value.
        Timestamp due = (konto == null) ? null : konto.getDueDate();
        if (Timestamp.isNullOrZero(due))
            return 0L;
        return due.getMillis() - Timestamp.now().getMillis();
    }

    /** A node that others see too: a conversation with recipients, or a card shared with others. */
    static boolean isShared(Knoten node)
    {
        // A conversation counts with at least one recipient, a credential with any share. Other
        // nodes do not.
        if (node instanceof MailConversation)
            return ((MailConversation) node).collectRecipients().length > 0;
        if (node instanceof Credential)
            return !((Credential) node).getShares().isEmpty();
        return false;
    }

    /** The mail folder of a vault (slot 28), made when it has none; null without a vault. */
    private static Knoten mailFolder(SyncVault vault)
    {
        return new CardFactory(vault).getFolder(28);
    }

    /**
     * True when any child of the folder is unread.
     */
    static boolean hasUnreadMail(SyncVault vault)
    {
        Knoten folder = mailFolder(vault);
        if (folder == null)
            return false;
        for (Knoten item : folder.getChildren())
            if ((item != null) && item.isUnread())
                return true;
        return false;
    }

    /**
     * As hasUnreadMail, but for children marked new.
     */
    static boolean hasNewMail(SyncVault vault)
    {
        Knoten folder = mailFolder(vault);
        if (folder == null)
            return false;
        for (Knoten item : folder.getChildren())
            if ((item != null) && item.isNew())
                return true;
        return false;
    }

    /** Mail that the Local list shows: the open threads of the mail root (slot 21) and the other thread group. */
    static boolean hasLocalMail(SyncVault vault)
    {
        return (vault != null) && vault.operations.hasMailWork();
    }

    /** Mail goes out as records of the vault: its pending changes are pushed to the server. */
    static void sendMail(SyncVault vault)
    {
        // Sending is a push of the vault's pending changes; a null vault is skipped.
        if (vault != null)
            vault.pushChanges();
    }

    /** Mail comes in with a sync of the vault; a failure leaves it for the next round. */
    static void receiveMail(SyncVault vault)
    {
        // A failing background sync is logged and not passed on.
        if (vault == null)
            return;
        try
        {
            vault.syncInBackground();
        }
        catch (Exception E)
        {
            AppLog.warn("parole", E);
        }
    }

    private static class DefaultNameProvider implements SyncVault.Namer
    {
        private final Application app;

        public DefaultNameProvider(Application application)
        {
            app = application;
        }

        @Override
        public String nameOf(SyncVault master)
        {
            String prefix;
            // Numbered names use the set text, or neuerKnoten when none, plus the next number,
            // e.g. "Note 7". With the setting off, names are empty.
            if (ParoleSettings.instance.neuerKnotenNummer.getValue().booleanValue())
            {
                String text = ParoleSettings.instance.neuerKnotenText.getValue();
                prefix = ((text == null) ? app.getString(R.string.neuerKnoten) : text) + " " + master.nextSequence();
            }
            else
            {
                prefix = "";
            }
            return prefix;
        }
    }
}
