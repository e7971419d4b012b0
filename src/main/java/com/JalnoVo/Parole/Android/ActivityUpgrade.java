/*
 * Collects the files and preferences of a previous installation into this package, along one of
 * two flows chosen in onCreate. When no other package started the activity, the market flow first
 * moves matching files and the preferences file directly out of the other package's directories,
 * then tries to start the same activity class in that package for a result, and only otherwise
 * shows the dialog with a market link. When a package with a matching signature started it, the
 * caller flow binds in onStart to that package's FileStoreService and, once connected, sends every
 * file in the files directory as Messenger messages, deleting each file after it is sent. Per-file
 * results and errors are counted and posted to the UI thread, and onFinished uses the counts to
 * decide the result and whether the dialog stays open.
 */
package com.JalnoVo.Parole.Android;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Parole.Android.service.FileStoreService;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity die eventuelle Upgrade-Files in einer vorherigen Installation einsammelt.
 */
public class ActivityUpgrade extends DialogActivity {

    /**
     * Number of files sent successfully; onFinished finishes at once when it is still zero, and
     * onFileDone uses it to tell the first entry in the list from later ones.
     */
    private int okCount;

    /**
     * Holds the icon and the "label version" text of one package: load fills them off the UI
     * thread, and apply then writes them into the two given views on the UI thread. A field that
     * could not be loaded stays null and apply leaves its view unchanged.
     */
    private class PackageInfoView {
        private final String packageName;
        private Drawable icon;
        private String label;
        private int iconViewId;
        private int labelViewId;

        public PackageInfoView(String packageName, int imgId, int labelId) {
            this.packageName = packageName;
            iconViewId = imgId;
            labelViewId = labelId;
        }

        void load() {
            // Any exception, for example when the package is not installed, is swallowed here, so
            // the fields not yet assigned simply stay null.
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                if (pi == null)
                    return;

                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                CharSequence txt = pm.getApplicationLabel(ai);
                if (txt != null) {
                    // The text is the application label, a space, then versionName, or the
                    // versionCode number when versionName is null; a null label leaves the text
                    // view untouched.
                    label = txt.toString() + " ";

                    if (pi.versionName != null)
                        label += pi.versionName;
                    else
                        label += String.valueOf(pi.versionCode);
                }

                icon = pm.getApplicationIcon(ai);
            }
            catch (Exception ignored) {

            }

        }

        void apply() {
            if (icon != null) {
                ImageView view = (ImageView) findViewById(iconViewId);
                if (view != null)
                    view.setImageDrawable(icon);
            }

            if (label != null) {
                TextView view = (TextView) findViewById(labelViewId);
                if (view != null)
                    view.setText(label);
            }
        }

    }

    /**
     * The constructor stores itself in the activity's progress field, and onResume calls start,
     * which loads both packages on a new thread and then queues finishRunnable on the header view.
     * header must already be set, so setupDialogViews has to run before this object is created.
     */
    private class ProgressAnimator {
        private PackageInfoView from;
        private PackageInfoView to;

        public ProgressAnimator(String fromPackage, String toPackage) {
            from = new PackageInfoView(fromPackage, R.id.ugd_icon_von, R.id.ugd_text_von);
            to = new PackageInfoView(toPackage, R.id.ugd_icon_bis, R.id.ugd_text_bis);
            // Registering itself is the constructor's only lasting effect; the setup methods
            // discard the new object.
            progress = this;
        }

        public void start() {
            (new Thread(animateRunnable)).start();
        }

        private Runnable animateRunnable = new Runnable() {
            @Override
            public void run() {
                from.load();
                to.load();

                // Anzeige im UI-Thread einreihen, bis das Posten gelingt
                while (true) {
                    // postDelayed returns false when the runnable could not be queued, so the loop
                    // retries every 300 ms until the display step is queued with its 100 ms delay.
                    if (header.postDelayed(finishRunnable, 100))
                        break;
                    try {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException ignored) {
                    }
                }
            }
        };

        /**
         * Nachfolge-Runnable fuer animateRunnable, welches die geladenen Daten anzeigt.
         */
        private Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                from.apply();
                to.apply();

                // Clearing the field makes later calls to onResume skip start, so the package data
                // is loaded and shown only once.
                progress = null;
            }
        };
    }

    /**
     * bind is called from onStart and unbind from onStop. Sending starts from onServiceConnected,
     * which runs on the main thread, so every status update it posts appears only after sendAll
     * has returned.
     */
    private class FileTransferClient {
        Messenger messenger = null;
        /**
         * Set and cleared by the connection callbacks and reset by unbind; checked between files
         * so that a lost service stops the transfer.
         */
        boolean connected;
        /**
         * Read by onStart right after bind to show the no-service status.
         */
        boolean bindFailed;
        /**
         * True only after bindService succeeded and until unbind, so unbindService is never called
         * without a binding.
         */
        private boolean bound;
        private String packageName;

        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                messenger = new Messenger(service);
                connected = true;

                postStatus(R.string.ugd_start);
                sendAll();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                messenger = null;
                connected = false;
            }
        };

        /**
         * Ctor
         *
         * @param packageName Package, das das FileStoreService anbietet
         */
        public FileTransferClient(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Sendet die einzelnen Upgrade-Files an das FileStoreService.
         *
         * @return true = gesendet, false = abgebrochen
         */
        private boolean sendAll() {
            // Files that were sent are deleted, so after a reconnect a new call only sends what is
            // still left.
            File dir = getFilesDir();
            if (dir == null)
                return postFinish();

            // Verfuegbaren Platz
            StatFs stat = new StatFs(dir.getAbsolutePath());
            // Free bytes are free blocks times block size, widened to long before the
            // multiplication; for example 100000 blocks of 4096 bytes give 409600000 bytes.
            long availableSize = (long) stat.getFreeBlocks() * stat.getBlockSize();

            File[] files = dir.listFiles();
            for (File f : files) {
                if (f == null)
                    continue;
                if (!f.isFile())
                    continue;
                if (!connected) {
                    // Verbindung zum Service verloren
                    return false;
                }

                // A file not smaller than the free space is reported and kept. Files up to 262144
                // bytes go in one message, larger ones in slices of that size.
                int fileSize = (int) f.length();
                if (fileSize >= availableSize) {
                    onFileError(R.string.ugd_fileErrorSize, f.getName());
                    continue;
                }

                // bis 256 KB in einem Mal, sonst in Slices
                if (fileSize <= 262144)
                    sendSmall(f);
                else
                    sendLarge(f);
            }

            // The boolean results of sendSmall and sendLarge are ignored, so one failed file does
            // not stop the others; failures reach onFinished only through errorCount.
            return postFinish();
        }

        /**
         * In Slices zu je 256 KB zerlegen und senden.
         *
         * @param f Datei
         */
        private boolean sendLarge(File f) {
            String name = f.getName();
            int count = (int) f.length();

            // Anzahl der Slices
            int cntSlices = count / 262144;
            // Rounds the slice count up: 600000 bytes give 600000 / 262144 = 2 with remainder
            // 75712, so 3 slices.
            if (count % 262144 > 0)
                cntSlices++;

            byte[] chunk = new byte[262144];

            int idx = 1;
            FileInputStream strm = null;
            try {
                strm = new FileInputStream(f);
                while (count > 0) {
                    int chunkSize = Math.min(count, 262144);
                    // Only the last slice can be shorter; it gets an array of exactly its size so
                    // the bundle carries no leftover bytes, for example 75712 bytes in the example
                    // above.
                    if (chunkSize < 262144)
                        chunk = new byte[chunkSize];

                    // Slice vollstaendig lesen
                    int red = strm.read(chunk, 0, chunkSize);
                    // A read that returns fewer bytes than the slice counts as an error: the file
                    // is reported and stays on disk.
                    if (red != chunkSize)
                        throw new IOException("Länge falsch");

                    Bundle bundle = new Bundle();
                    bundle.putByteArray("data", chunk);
                    bundle.putString("name", f.getName());

                    // Message code 3 carries the 1-based slice index in arg1 and the slice count
                    // in arg2, for example 2 of 3, so the receiver can tell which slice is the
                    // last.
                    Message msg = Message.obtain(null, 3, idx, cntSlices);
                    msg.setData(bundle);

                    messenger.send(msg);

                    count -= chunkSize;
                    idx++;
                }
            }
            catch (Exception ex) {
                // Slices already sent before the failure are not withdrawn; the file is kept for a
                // later attempt.
                onFileError(R.string.ugd_fileError, name);
                return false;
            }
            finally {
                try {
                    if (strm != null) // nach Senden schliessen
                        strm.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // The connection is checked only after all slices; the file is deleted only while the
            // service is still connected.
            if (!connected) {
                // Verbindung zum Service verloren, abbrechen
                return false;
            }

            // gesendete Datei loeschen
            f.delete();
            onFileDone(name);
            return true;
        }

        /**
         * Schicken in einem Mal
         */
        private boolean sendSmall(File f) {
            String name = f.getName();
            int count = (int) f.length();

            // The whole file is read into memory in one call; its length must match or the file is
            // reported and kept.
            byte[] data = new byte[count];

            FileInputStream strm = null;
            try {
                strm = new FileInputStream(f);
                int red = strm.read(data);
                if (red != count)
                    throw new IOException("Länge falsch");
            }
            catch (Exception ex) {
                onFileError(R.string.ugd_fileError, name);
                return false;
            }
            finally {
                try {
                    if (strm != null) // nach Senden schliessen
                        strm.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            bundle.putString("name", f.getName());

            // When the connection is gone the file is left on disk and nothing is sent.
            if (!connected) {
                // Verbindung zum Service verloren, abbrechen
                return false;
            }

            // Datei loeschen, die Daten liegen im Speicher
            f.delete();

            // The file is already deleted at this point, so the data exists only in memory; if the
            // send throws, writeFallback writes it back. The message uses the same format as a
            // single slice, 1 of 1.
            try {
                Message msg = Message.obtain(null, 3, 1, 1);
                msg.setData(bundle);

                messenger.send(msg);
            }
            catch (Exception ex) {
                // Send fehlgeschlagen, Datei wiederherstellen
                writeFallback(f, data);

                // Hard-Error
                onFileError(R.string.ugd_fileError, name);
                return false;
            }

            onFileDone(name);
            return true;
        }

        /**
         * Daten zurueck in die Datei schreiben, wenn das Senden gescheitert ist.
         *
         * @param f    Datei
         * @param data Daten
         */
        private void writeFallback(File f, byte[] data) {
            // Write errors are only printed; nothing is reported to the dialog.
            FileOutputStream strm = null;
            try {
                strm = new FileOutputStream(f);
                strm.write(data);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (strm != null)
                        strm.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Verbindungsaufbau
         */
        public void bind() {
            // The explicit component names FileStoreService in the calling package, so only that
            // package's service can be bound.
            Intent intent = new Intent(FileStoreService.STORE_ACTION);
            intent.setPackage(packageName);
            intent.setComponent(new ComponentName(packageName, FileStoreService.class.getName()));
            // When bindService returns false, bound stays false and unbind does nothing.
            bindFailed = !bindService(intent, connection, BIND_AUTO_CREATE);
            bound = !bindFailed;
        }

        public void unbind() {
            // unbindService is called whenever bindService succeeded, even if the service has not
            // connected yet.
            if (bound) {
                unbindService(connection);
                bound = false;
                // After unbinding, the next onStart binds again and a new onServiceConnected
                // starts sending the files that are left.
                connected = false;
            }
        }
    }

    /**
     * Laedt und zeigt Icons und Bezeichnungen der beteiligten Packages.
     */
    private ProgressAnimator progress;
    private TextView statusView;

    private View header;
    private ViewGroup marketPanel;
    private Button dismissButton;
    private FileTransferClient transferClient;
    private String callingPackage;
    private TextView errorView;
    private int errorCount;
    private TextView okMessageView;
    private TextView oksView;
    private ParoleLocator locator;
    private boolean fromOtherPackage;
    private boolean upgradeStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getCallingPackage is null unless the activity was started for a result, and then the
        // market flow is used.
        locator = new ParoleLocator(this);

        callingPackage = getCallingPackage();
        fromOtherPackage = (callingPackage != null) && !getPackageName().equals(callingPackage);

        if (!fromOtherPackage)
            setupMarketFlow();
        else
            setupCallerFlow();
    }

    /**
     * Einrichten fuer Upgrade-Files via Market
     */
    private void setupMarketFlow() {
        // Order matters: direct moving first, then handing over to the other package, and only
        // when both return false the dialog. moveFilesAndPrefs returns true whenever the other
        // package's files directory is found, and it has already finished the activity by then.
        if (moveFilesAndPrefs())
            return;

        if (launchUpgradeActivity())
            return;

        // onActivityResult closes the activity on a canceled result only while this is false.
        upgradeStarted = true;
        setupDialogViews();

        // The other package is shown as the source and this package as the target.
        new ProgressAnimator(locator.getParolePackageName(), getPackageName());

        marketPanel.setVisibility(View.VISIBLE);

        MarketLink link = (MarketLink) findViewById(R.id.ugd_market_link);
        link.setPackage(locator.getParolePackageName());
        link.setResultListener(new MarketLink.ResultListener() {
            @Override
            public void onLaunch() {
            }

            @Override
            public void onLaunchFailed() {
                // Only a failed market launch is reported, in the status view.
                showStatus(R.string.text_no_market_update, null);
            }

            @Override
            public void onIconUnavailable() {
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing marks the upgrade as done with settings freshly loaded from storage,
                // then closes.
                finishUpgrade(true);
            }
        });
    }

    /**
     * Einrichten fuer Upgrade via anderem Package, ueber das FileStoreService
     */
    private void setupCallerFlow() {
        // nur von zertifiziertem Package zulassen
        if (!checkSignature(callingPackage)) {
            // A caller without a matching signature also gets RESULT_OK, but no transfer happens.
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (!hasUpgradeFiles()) {
            // kein Update bzw. Restore noetig
            setResult(RESULT_OK);
            finish();
            return;
        }

        setupDialogViews();

        // In this flow this package is the source and the calling package is the target.
        new ProgressAnimator(getPackageName(), callingPackage);

        // Binding waits for onStart, which runs after onCreate.
        transferClient = new FileTransferClient(callingPackage);

        marketPanel.setVisibility(View.GONE);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // auch bei "Abbruch" OK zurueckgeben
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Must run before any status, error or success method, since these use the views found here;
     * all result views start hidden.
     */
    private void setupDialogViews() {
        setContentView(R.layout.upgrade_dialog);

        statusView = (TextView) findViewById(R.id.ugd_status);
        marketPanel = (ViewGroup) findViewById(R.id.ugd_market_panel);
        dismissButton = (Button) findViewById(R.id.ugd_dismiss);
        errorView = (TextView) findViewById(R.id.ugd_errors);
        okMessageView = (TextView) findViewById(R.id.ugd_okMeldung);
        oksView = (TextView) findViewById(R.id.ugd_oks);

        header = findViewById(R.id.ugd_header);

        statusView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        okMessageView.setVisibility(View.GONE);
        oksView.setVisibility(View.GONE);
    }

    /**
     * Files und SharedPrefs, die evlt noch in der alten App liegen ins lokale Package kopieren.
     * Hier werden nur die Files verarbeitet, die mit dem Filter aus AppConfig uebereinstimmen.
     *
     * @return true = verarbeitet, false = kein Verzeichnis der alten App vorhanden
     */
    private boolean moveFilesAndPrefs() {
        // Returns false only when the other package's files directory is not found; in every other
        // case finishUpgrade runs in the finally block and the activity finishes. Each file
        // matching AppConfig.FILTER is moved by renaming, and its old and new absolute paths are
        // stored at the same index so the stored file setting can be remapped.
        File dir = locator.getParoleFilesDir();
        boolean somethingDone = false;
        if (dir == null)
            return false;

        try {
            ArrayList<String> oldPaths = new ArrayList<String>();
            ArrayList<String> newPaths = new ArrayList<String>();
            File[] files = dir.listFiles(AppConfig.FILTER);
            if (files != null) {
                File desLoc = getFilesDir();

                for (File f : files) {
                    String name = f.getName();
                    File dest = new File(desLoc, name);

                    if (f.renameTo(dest)) {
                        oldPaths.add(f.getAbsolutePath());
                        newPaths.add(dest.getAbsolutePath());
                    }
                }
            }

            Application app = getApplication();
            File dataDir = new File(app.getApplicationInfo().dataDir);
            // The other package's preferences file is renamed into this app's shared_prefs
            // directory under the other package's name so getSharedPreferences can read it, and
            // afterwards it is renamed back.
            File prefsDir = new File(dataDir, "shared_prefs");
            String prefsName = locator.getParolePackageName();
            File destPrefs = new File(prefsDir, prefsName + ".xml");

            File srcPrefs = locator.getParolePrefsFile();
            // These early returns still run the finally block, which reloads the settings from
            // storage because somethingDone is still false.
            if (srcPrefs == null)
                return true;

            if (!srcPrefs.renameTo(destPrefs))
                return true;

            SharedPreferences pp = getSharedPreferences(prefsName, MODE_PRIVATE);

            if (pp == null)
                return true;

            // Loads the current settings to remember the old file value, then readFrom overlays
            // the values from the copied preferences.
            ParoleSettings.instance.load();

            String oldName = ParoleSettings.instance.file.getValue();

            ParoleSettings.instance.readFrom(pp);

            String newName = ParoleSettings.instance.file.getValue();

            if (newName != null && newName != oldName) {
                // kopierte datei neuem namen zuweisen

                int idx = oldPaths.indexOf(newName);
                // When the file setting names a path that was moved, it is replaced by the new
                // path at the same index, for example the old path under the other package's files
                // directory becomes the same name under getFilesDir.
                if (idx >= 0) {
                    ParoleSettings.instance.file.setValue(newPaths.get(idx));
                }
            }

            // With somethingDone set, finishUpgrade saves the merged settings held in memory
            // instead of reloading them.
            somethingDone = true;
            // Prefs-Datei an den alten Ort zurueck
            destPrefs.renameTo(srcPrefs);
        } catch (Exception ex) {
            Log.e("upgrade", "direct", ex);
        } finally {
            finishUpgrade(!somethingDone);
        }

        return true;
    }


    /**
     * Upgrade-Activity via explizitem Intent starten
     */
    private boolean launchUpgradeActivity() {
        // Returns false when the other package is not installed, when the intent asks to stay, or
        // when the activity is not found; the market flow then shows the dialog.
        if (!locator.isParoleInstalled())
            return false;

        // The boolean extra "bleiben" set to true skips the handover and shows the dialog.
        if (isStayRequested())
            return false;

        // Explicit component: the activity of this same class name in the other package, started
        // with request code 925.
        Intent intent = new Intent("jalnovo.intent.action.UPGRADE");
        intent.setComponent(new ComponentName(locator.getParolePackageName(),
                ActivityUpgrade.class.getName()));
        try {
            startActivityForResult(intent, 925);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }

    }

    /**
     * Rueckkehr aus der Upgrade-Activity des anderen Packages.
     *
     * @param requestCode Request-Code
     * @param resultCode  Ergebnis
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK marks the upgrade as done and finishes; a canceled result finishes only when
        // the dialog has not been set up; other codes are ignored.
        if (requestCode == 925) {
            if (resultCode == RESULT_OK)
                finishUpgrade(true);
            else if ((resultCode == RESULT_CANCELED) && !upgradeStarted) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the files directory exists and holds at least one entry matching
     * AppConfig.FILTER; any exception counts as no files.
     */
    private boolean hasUpgradeFiles() {
        try {
            File dir = getFilesDir();
            if (dir == null)
                return false;

            if (!dir.exists())
                return false;

            File[] files = dir.listFiles(AppConfig.FILTER);
            return files != null && files.length >= 1;
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isStayRequested() {
        Intent intent = getIntent();
        if (intent == null)
            return false;

        return intent.getBooleanExtra("bleiben", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the loading of the package data only while a ProgressAnimator is registered.
        if (progress != null)
            progress.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (transferClient == null)
            return;

        // Binding in each onStart and unbinding in each onStop lets the transfer resume when the
        // activity becomes visible again.
        transferClient.bind();
        if (transferClient.bindFailed)
            showStatus(R.string.ugd_no_service, null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (transferClient != null)
            transferClient.unbind();
    }

    private boolean errorShown = false;

    /**
     * The first error makes the view visible and replaces its text; each later error is appended
     * on a new line.
     */
    protected void appendError(String text) {
        if (!errorShown) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(text);
            errorShown = true;
        } else {
            String msg = errorView.getText().toString() + "\n" + text;
            errorView.setText(msg);
        }
    }

    /**
     * The file name follows the resource text directly, with no separator added.
     */
    private void showStatus(int msgResource, String fileName) {
        Resources res = getResources();
        String msg = res.getString(msgResource);

        if (fileName != null)
            msg += fileName;

        setStatusText(msg);
    }

    private void setStatusText(String text) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(text);
    }

    /**
     * @param packk Zu pruefen
     * @return true = OK, valid, false = kein Package oder Signatur falsch
     */
    private boolean checkSignature(String packk) {
        // Only SIGNATURE_MATCH between this package and the given one passes; a null package
        // fails.
        if (packk == null)
            return false;

        PackageManager pm = getPackageManager();
        return pm.checkSignatures(getPackageName(), packk) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Statustext aktualisieren
     *
     * @param msgResource Ressource der Nachricht
     * @param fileName    Dateiname (optional)
     */
    private void postStatusLater(final int msgResource, final String fileName) {
        // Posting through statusView lets any thread update the status text, which is then shown
        // on the UI thread.
        statusView.post(new Runnable() {
            @Override
            public void run() {
                showStatus(msgResource, fileName);
            }
        });
    }

    private void postStatus(final int msgResource) {
        postStatusLater(msgResource, null);
    }

    private void onFileDone(String name) {
        // hadOks is captured before the increment and before the post, so the first success
        // replaces the list text and later ones append to it.
        final boolean hadOks = okCount > 0;
        okCount++;

        Resources r = getResources();
        final String text = r.getString(R.string.ugd_fileOk) + name;

        final String fileName = name;
        statusView.post(new Runnable() {
            @Override
            public void run() {
                setStatusText(text);

                if (!hadOks) {
                    okMessageView.setVisibility(View.VISIBLE);
                    oksView.setVisibility(View.VISIBLE);
                    oksView.setText(fileName);
                } else {
                    String ltext = oksView.getText().toString();
                    ltext += "\n" + fileName;
                    oksView.setText(ltext);
                }
            }
        });

    }

    private void finishUpgrade(boolean isFresh) {
        // true reloads the settings from storage before marking them as upgraded; false keeps the
        // values in memory, such as those merged in moveFilesAndPrefs.
        if (isFresh)
            ParoleSettings.instance.load();

        ParoleSettings.instance.upgraded.setValue(true);
        ParoleSettings.instance.save();

        finish();
    }

    private void onFileError(int errRes, String fileName) {
        Resources r = getResources();
        final String text = r.getString(errRes) + fileName;
        // The count rises at once on the calling thread, before the posted display, so onFinished,
        // which is also posted, sees every error counted before it.
        errorCount++;

        statusView.post(new Runnable() {
            @Override
            public void run() {
                setStatusText(text);
                appendError(text);
            }
        });
    }

    private boolean postFinish() {
        statusView.post(new Runnable() {
            @Override
            public void run() {
                onFinished();
            }
        });
        return true;
    }

    private void onFinished() {
        // Any error leaves the dialog open without setting a result; with no errors and no files
        // sent it finishes with RESULT_OK; otherwise it sets RESULT_OK, hides the dismiss button
        // and keeps the list of sent files visible.
        showStatus(R.string.ugd_finished, null);

        if (errorCount > 0) {
            // ERROR
            return;
        }

        setResult(RESULT_OK);

        if (okCount < 1) {
            finish();
            return;
        }

        dismissButton.setVisibility(View.GONE);
    }
}
