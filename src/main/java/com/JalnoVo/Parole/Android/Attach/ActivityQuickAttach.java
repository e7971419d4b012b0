/*
 * Receives content shared or viewed from other apps (one or more streams, text, or an http/https
 * link), lets the user choose which registered file to open as master, and attaches the content to
 * a node of that master. onCreate reads the intent into items, drops empty ones, shows the content
 * summary and file buttons, then either offers browse/text buttons for a single link or text item
 * or arms an automatic attach that onResume runs once. Each action (attachAll, attachAsText,
 * openInBrowser) first opens the chosen file and checks that its sync lock is usable. If not,
 * requestUnlock stores a code in pendingUnlockAction, which continuePendingAction replays when the
 * screen resumes after the unlock activity. A shared text or viewed URI that parses as a valid QR
 * token is instead handed to the QR scan activity, and this screen closes.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.CheckButton;
import com.JalnoVo.Android.Widget.CheckButtonGroup;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.Android.File.ActivityQR;
import com.JalnoVo.Parole.Android.File.ActivityScanQR;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleHintergrundService;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Parole.chooser.file.request.ShareRequest;
import com.JalnoVo.Video.R;
import app.hydrate.ObjectDomain;
import app.ui.poster.ReportTask;
import app.threads.TaskManager;
import util.core.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class ActivityQuickAttach extends ParoleActivity {
    /**
     * Components
     */
    private TextView contentTypeView, contentView;
    /**
     * browseButton stays visible only for a single web-link item and textButton only for a single
     * text item; attachButton is hidden when such a single item has no uri.
     */
    private BarButton browseButton, textButton, attachButton;
    private ViewGroup fileButtonPanel;
    /**
     * Every FileButton inflates its CheckButton into fileButtonPanel and registers it with
     * fileGroup, so checking one button in the group selects that file.
     */
    private CheckButtonGroup fileGroup;
    /**
     * The checked target button is stored as quickAttachTarget (1 selected, 2 mail, 0 neither);
     * mailButton is enabled only while currentFile reports isLocked.
     */
    private CheckButton selectedButton, mailButton;
    /**
     * Mirrors the quickAttach setting; saveSettings writes its state back, and while checked,
     * opening the attach task's details keeps the screen open.
     */
    private CompoundButton quickCheck;
    /**
     * All content for this action
     */
    private ArrayList <AttachItem> items = new ArrayList <> ();
    /**
     * The file chooser buttons
     */
    private ArrayList<FileButton> fileButtons = new ArrayList <FileButton> ();

    /**
     * The "more files" button, can be null
     */
    private FileButton moreButton;


    /**
     * Type and subject of the incoming intent
     */
    private String mimeType, subject;
    /**
     * The current selection
     */
    private FileItem currentFile;
    /**
     * Set when an automatic attach may run on resume
     */
    private boolean autoAttachPending;
    /**
     * Action to continue after unlocking, 0 for none
     */
    private int pendingUnlockAction;
    /**
     * Whether a master file was open when the screen started
     */
    private boolean hasActiveMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasActiveMaster = currentMaster != null;

        setContentView (R.layout.activity_quickattach);
        contentTypeView = (TextView) findViewById (R.id.aqa_contentType);
        contentView = (TextView) findViewById (R.id.aqa_content);
        attachButton = (BarButton) findViewById (R.id.aqa_btnAttach);
        browseButton = (BarButton) findViewById (R.id.aqa_btnBrowse);
        textButton = (BarButton) findViewById (R.id.aqa_btnText);
        fileButtonPanel = (ViewGroup) findViewById (R.id.aqa_fileButtonPanel);
        fileGroup = (CheckButtonGroup) findViewById (R.id.aqa_fileGroup);
        selectedButton = (CheckButton) findViewById (R.id.aqa_targetSelected);
        mailButton = (CheckButton) findViewById (R.id.aqa_targetMail);
        quickCheck = (CompoundButton) findViewById (R.id.aqa_chkQuick);

        setTitle (R.string.aqa_title);

        // Needs the views found above; restores the checkbox and target buttons from settings
        // before the intent is read, and wires the three action buttons.
        this.setupButtons ();

        // readSharedItems fills items and mimeType from the intent and returns false when the
        // intent cannot be used or was handed to the QR scanner. Either way the activity closes at
        // once.
        try {
            if (!this.readSharedItems ()) {
                finish ();
                return;
            }
        }
        catch (Exception ignore) {
            // Any exception while reading the extras, for example from the Uri cast of a
            // SEND_MULTIPLE list entry, also closes the screen.
            finish ();
            return;
        }

        // Prepare for display

        // Remove items without content
        for (int i = 0; i < items.size (); i++) {
            // An AttachItem built from blank text or an unsupported URI has neither field.
            // Decrementing i after a removal keeps the next element from being skipped: for
            // [empty, empty, x], i goes 0 → -1 → 0, and the second entry is checked too.
            if (!items.get (i).hasContent ()) {
                items.remove (i);
                i--;
            }
        }

        if (items.size () < 1) {
            Toast.makeText (this, R.string.aqa_msgNothing, Toast.LENGTH_LONG).show ();
            finish ();
            return;
        }

        boolean justLinks = false, onlyText = false;
        if (items.size () > 0) {
            // loadFileChoices makes its first candidate currentFile and finishes the activity
            // itself when no registry file qualifies.
            this.showContentInfo ();
            this.loadFileChoices ();

            if (items.size () < 2) {
                AttachItem item = items.get (0);
                justLinks = item.isWebLink ();
                onlyText = item.isTextOnly ();
                if (justLinks || onlyText) {
                    browseButton.setVisibility (justLinks ? View.VISIBLE : View.GONE);
                    textButton.setVisibility (onlyText ? View.VISIBLE : View.GONE);
                    // A single text item gets an attach button only when extractUri found a URI in
                    // it.
                    attachButton.setVisibility (item.uri == null ? View.GONE : View.VISIBLE);
                    return;
                }
            }

            // More than one item, or a single item that is neither a web link nor text
            MediaType type = this.detectMediaType ();
            attachButton.setImageResource (AnhangThumb.getQuickIcon (type));
            // Consumed once by onResume; it is set only for several items or a single item that is
            // neither a link nor text.
            autoAttachPending = true;
        }

        // Reached only when autoAttachPending was set, so the link and text buttons are hidden for
        // every multi-item share.
        browseButton.setVisibility (View.GONE);
        textButton.setVisibility (View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume ();
        // onCreate may already have called finish; no action should start then.
        if (isFinishing ())
            return;
        // An intent carrying the "show" extra turns off all automatic work here, including the
        // continuation of an action that waited for unlocking.
        if (this.getIntent ().hasExtra ("show"))
            return;
        // Continue an action that waited for unlocking
        if (this.continuePendingAction ())
            return;
        if (!autoAttachPending)
            return;
        // Cleared before the setting is checked, so the automatic attach is tried at most once per
        // activity instance, even if it fails or the screen resumes again.
        autoAttachPending = false;
        if (!ParoleSettings.instance.quickAttach.getValue())
            return;
        // Only a single item is attached automatically: an item with a uri goes through the
        // loader, anything else as text.
        if (items.size () != 1)
            return;

        if (items.get (0).uri != null)
            this.attachAll ();
        else
            this.attachAsText ();
    }

    @Override
    protected void onStop() {
        // The service is started only when the screen is really closing, not when the file chooser
        // or unlock screen merely covers it.
        if (isFinishing ())
            ParoleHintergrundService.startBackgroundService (this);
        super.onStop ();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 1216 is the request code the "more" FileButton uses to open the file chooser; result
        // codes 2 and 3 both carry a chosen path in the ActivityResultData.
        if (requestCode == 1216) {
            // After selecting a file
            if (resultCode == 2 || resultCode == 3) {
                ActivityResultData arg = new ActivityResultData ();
                arg.readFrom (data);
                this.selectPath (arg.path.get ());
            }
        }
        // Runs for every request code, so the base activity still sees its own results.
        super.onActivityResult (requestCode, resultCode, data);
    }




    @Override
    protected boolean isDialogAllowed() {
        return false;
    }

    @Override
    protected void openNavi() {
    }

    @Override
    protected boolean usesB38Lock() {
        // Returns false; unlocking for this screen is asked for explicitly by requestUnlock when
        // an action needs it.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed ();
    }

    /**
     * Returns false so loadFileChoices can return its result directly when no file selection row
     * is shown.
     */
    private boolean hideSelectFile() {
        View label = findViewById (R.id.aqa_selectFile);
        if (label != null)
            label.setVisibility (View.GONE);
        return false;
    }

    /**
     * Mode 1 checks the selected-element button and 2 the mail button; any other value leaves both
     * unchecked, matching what getTargetMode writes back.
     */
    private void setupButtons() {
        quickCheck.setChecked (ParoleSettings.instance.quickAttach.getValue());
        int targetMode = ParoleSettings.instance.quickAttachTarget.getValue();
        if (targetMode == 1)
            selectedButton.setChecked (true);
        else if (targetMode == 2)
            mailButton.setChecked (true);

        // Set the button handlers
        textButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes only when attachAsText reports success; it stays open when an
                // unlock was requested or no file or target was found.
                if (attachAsText ())
                    finish ();
            }
        });
        browseButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser ();
            }
        });
        attachButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachAll ();
            }
        });
    }

    /**
     * Returns true only when items were read from ACTION_SEND, ACTION_SEND_MULTIPLE or an
     * http/https ACTION_VIEW; mimeType is taken from the intent type before any branch.
     */
    private boolean readSharedItems() {
        Intent intent = getIntent ();
        String action = intent.getAction ();
        mimeType = intent.getType ();

        if (Intent.ACTION_SEND.equals (action)) {
            // A stream extra wins over text; the text of the same intent is then ignored.
            if (intent.hasExtra (Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra (Intent.EXTRA_STREAM);
                items.add (new AttachItem (uri));
            }
            else if (intent.hasExtra (Intent.EXTRA_TEXT)) {
                String inData = intent.getStringExtra (Intent.EXTRA_TEXT);
                // The text item is added before the QR check, but a valid token still returns
                // false and the activity closes after starting the scanner.
                items.add (new AttachItem (inData));
                ActivityQR.ParsedToken qrData = new ActivityQR.ParsedToken (Uri.parse (inData));
                if (qrData.isValid ()) {
                    startCall (ActivityScanQR.class, null, Uri.parse (inData));
                    return false;
                }
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals (action)) {
            if (intent.hasExtra (Intent.EXTRA_STREAM)) {
                ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra (Intent.EXTRA_STREAM);
                ListIterator<Parcelable> li = uriList.listIterator ();
                while (li.hasNext ()) {
                    Uri uri = (Uri) li.next ();
                    items.add (new AttachItem (uri));
                }
            }
            else if (intent.hasExtra (Intent.EXTRA_TEXT)) {
                // Several texts arrive as a string array list; each becomes its own item.
                ArrayList<String> inDataArray = intent.getStringArrayListExtra (Intent.EXTRA_TEXT);
                ListIterator<String> li = inDataArray.listIterator ();
                while (li.hasNext ()) {
                    String txt = li.next ();
                    items.add (new AttachItem (txt));
                }
            }
        }
        else {
            if (Intent.ACTION_VIEW.equals (action)) {
                Uri uri = intent.getData ();
                if (uri == null)
                    return false;

                ActivityQR.ParsedToken qrData = new ActivityQR.ParsedToken (uri);
                if (qrData.isValid ()) {
                    startCall (ActivityScanQR.class, null, uri);
                    return false;
                }

                String scheme = uri.getScheme ();
                // A viewed URI that is not a QR token is accepted only with the exact scheme
                // "http" or "https".
                if (!StringUtils.equal ("http", scheme) && !StringUtils.equal ("https", scheme))
                    return false;

                items.add (new AttachItem (uri));
            }
            else
                return false;
        }

        if (intent.hasExtra (Intent.EXTRA_SUBJECT))
            try {
                // A failure while reading the subject leaves it null; attachAll then uses the
                // first item's text as the subject.
                subject = intent.getStringExtra (Intent.EXTRA_SUBJECT);
            }
            catch (Exception ignore) {
            }

        return true;
    }

    /**
     * True only when a master is open and its sync status lock exists and is active.
     */
    private boolean isUnlocked() {
        SyncVault master = currentMaster;
        if (master == null)
            return false;
        AutoLock lock = master.getSyncStatus ();
        return lock != null && lock.isActive ();
    }

    /**
     * Checks whether the current master can be used without unlocking
     */
    private boolean ensureTargetSync() {
        SyncVault master = currentMaster;
        if (master == null)
            return false;
        if (master.isRootAttached ())
            return true;
        if (!currentMaster.hasActiveSyncer ())
            return true;
        AutoLock lock = currentMaster.getSyncStatus ();
        if (lock != null && lock.isActive ())
            return true;
        AutoLock loaded = new ParoleActivity.MasterSync ().unlockCurrent ();
        return loaded != null && loaded.isActive ();
    }

    /**
     * Continues an action that waited for unlocking
     *
     * @return true if a pending action was handled
     */
    private boolean continuePendingAction() {
        // pendingUnlockAction is cleared before use, so a failed or repeated resume cannot run the same
        // action twice. Codes: 1 attach, 2 text, 3 browse.
        int action = pendingUnlockAction;
        if (action != 0) {
            pendingUnlockAction = 0;
            // If the unlock screen returned without unlocking, the screen closes instead of asking
            // again.
            if (!isUnlocked ()) {
                finish ();
                return true;
            }

            if (action == 1) {
                // attachAll repeats the file and sync checks, so it may ask for unlocking once
                // more.
                this.attachAll ();
                return true;
            }

            // Only the text action (code 2) needs a target here; for the browse action (code 3)
            // target stays null, doWork attaches nothing and onAutoDismiss opens the browser.
            final AttachTarget target = (action == 2) ? this.pickTarget () : null;
            // A text action without a usable target ends here and leaves the screen open.
            if (action == 2 && (target == null || target.target == null))
                return true;

            new ReportTask (menuHelper, R.string.task_createIdentiy) {
                @Override
                protected void	onDetailsToggled(boolean opened) {
                    finish ();
                }

                @Override
                protected void	doWork() {
                    // Items are attached as text only when the master yields a non-null RSA key
                    // pair.
                    if (currentMaster.getRsaKeyPair () != null && target != null)
                        attachItems (target);
                }

                @Override
                protected void	onAutoDismiss() {
                    super.onAutoDismiss ();
                    // action is read inside the anonymous task; code 3 continues into
                    // openInBrowser, every other code closes the screen.
                    if (action == 3)
                        openInBrowser ();
                    else
                        finish ();
                }
            }.start ();
            return true;
        }

        return false;
    }

    private boolean loadFileChoices() {
        // With a count below 1 no selection row is shown and no currentFile is chosen, so
        // ensureFileReady returns false for each action afterwards.
        final int maxFiles = getResources ().getInteger (R.integer.aqa_fileCount);
        if (maxFiles < 1)
            return hideSelectFile ();

        FileRegistry freg = FileRegistry.getInstance (this);
        // The registry finishes its sync before it is searched and iterated.
        freg.finishSync ();

        ArrayList<FileItem> candidates = new ArrayList <FileItem> ();

        // #1 Add the LAST used one
        FileItem subItem = freg.findByPath (ParoleSettings.instance.quickAttachFile.getValue());
        // addCandidate keeps only files with status 3 and skips duplicates, so the last used file
        // and the open master come first and are not repeated from the loop below.
        this.addCandidate (candidates, subItem);

        // #2 Add the CURRENT master file
        subItem = freg.findByPath (settings.masterPath);
        this.addCandidate (candidates, subItem);

        // Set when more files exist than fit
        boolean hasMore = false;

        Iterator <FileItem> registryItems = freg.iterator ();
        while (registryItems.hasNext ()) {
            FileItem fileItem = registryItems.next ();

            // Checked before the next entry is added: when the list is full and the registry has
            // another entry, a "more" button is needed, even if that entry would have been
            // rejected.
            if (candidates.size () >= maxFiles) {
                hasMore = true;
                break;
            }
            this.addCandidate (candidates, fileItem);
        }

        // Keeps the row at maxFiles buttons: with maxFiles 4, last used + master + 2 more fill the
        // list, the last is dropped and the "more" button makes 4. With 2 or fewer candidates
        // nothing is dropped, so maxFiles 2 gives 2 files plus "more".
        if (hasMore && candidates.size () > 2) {
            // Remove last to make room for the "more" button
            int nsub = candidates.size () - 1;
            candidates.remove (nsub);
        }

        if (candidates.size () < 1) {
            Toast.makeText (this, R.string.aqa_msgNothing, Toast.LENGTH_LONG).show ();
            finish ();
            return false;
        }

        // Select the FIRST entry
        this.setCurrentFile (candidates.get (0));

        // With a single candidate no buttons are shown and the "select file" label is hidden.
        if (candidates.size () < 2)
            return this.hideSelectFile ();

        (new FileButton (currentFile)).button.setChecked (true);
        for (int i = 1; i < candidates.size (); i++) {
            new FileButton (candidates.get (i));
        }

        // The placeholder starts without a file; selectPath later gives it the file picked in the
        // chooser.
        if (hasMore)
            moreButton = new FileButton (null);

        return true;
    }

    /**
     * Opens the selected file as the current master unless it is already open
     *
     * @return true if a master is open
     */
    private boolean ensureFileReady() {
        // Returns false when loadFileChoices chose no file.
        if (currentFile == null)
            return false;

        boolean currentReady = currentMaster != null;
        if (currentReady) {
            // No reopen when the chosen file is already the master.
            if (StringUtils.equal (settings.masterPath, currentFile.getPath ()))
                return true;
            // Switching away from an open master is refused while background downloads run; the
            // downloads dialog is shown instead.
            currentReady = !BackgroundDownloadsView.hasActiveDownloads (false);
            if (!currentReady) {
                BackgroundDownloadsView.showDialog (menuHelper);
                return false;
            }
        }

        // Success is judged only by whether currentMaster is set after opening and reloading the
        // settings.
        settings.openFile (currentFile.getPath (), null, 0, false, true);
        settings.reload ();
        return currentMaster != null;
    }

    private boolean attachAll() {
        if (items.size () < 1)
            return false;

        if (!this.ensureFileReady ())
            return false;
        // Code 1 makes continuePendingAction rerun attachAll after unlocking.
        if (!ensureTargetSync ())
            return requestUnlock (1);

        final AttachTarget target = pickTarget ();
        if (target == null || target.target == null)
            return false;
        // Used as the title of the sub element that getActiveSession creates when the target asks
        // for a copy.
        if (subject == null)
            subject = items.get (0).toString ();

        final AttachmentLoader attachLoader = new AttachmentLoader (menuHelper, R.string.task_attachQuick) {
            // cachedTarget makes getActiveSession create the copy element only once per run;
            // failed collects the items whose uri could not be loaded.
            private Knoten cachedTarget;
            private ArrayList <AttachItem> failed = new ArrayList <> ();

            @Override
            protected void onDetailsToggled(boolean opened) {
                super.onDetailsToggled (opened);
                // Opening the details closes the screen only while the quick checkbox is
                // unchecked; settings are saved first.
                if (!opened || ActivityQuickAttach.this.quickCheck.isChecked ())
                    return;

                ActivityQuickAttach.this.saveSettings ();
                ActivityQuickAttach.this.finish ();
            }

            @Override
            protected void onAutoDismiss() {
                super.onAutoDismiss ();

                ActivityQuickAttach.this.saveSettings ();
                // The screen closes only when every uri loaded; otherwise it stays open with a
                // toast about missing items.
                if (failed.size () < 1)
                    ActivityQuickAttach.this.finish ();
                else {
                    Toast.makeText (getContext (), R.string.aqa_msgMissing, Toast.LENGTH_LONG).show ();
                }
            }

            @Override
            protected void doWork() throws Exception {
                TaskManager.Span taskTimeSpan = new TaskManager.Span ();
                // For a master that is not root-attached but has a valid endpoint and an active
                // syncer, the RSA key pair is fetched before any item, under its own time limit
                // label.
                if (!currentMaster.isRootAttached () && currentMaster.hasValidEndpoint () && currentMaster.hasActiveSyncer ()) {
                    taskTimeSpan.setLimit (R.string.task_createIdentiy);
                    currentMaster.getRsaKeyPair ();
                }

                // One progress step per item: three items give a range of 3, advanced by 1 before
                // each item is handled.
                taskTimeSpan.startRun (items.size (), (byte) 0);
                ListIterator <AttachItem> li = items.listIterator ();
                while (li.hasNext ()) {
                    // Cancelling stops before the next item; items already handled stay attached.
                    if (TaskManager.isThreadCanceled ())
                        break;

                    AttachItem item = li.next ();

                    progressReporter.setLabel (item.toString ());
                    progressReporter.addProgress (1L);

                    if (item.uri != null) {
                        // Every uri is loaded with the single mimeType of the incoming intent.
                        if (!super.loadUri (item.uri, mimeType))
                            failed.add (item);
                    }
                    else if (item.text != null) {
                        // A text item without a uri becomes its own duplicated sub element of the
                        // target, titled with the text.
                        withSubject (target.target, item.text);
                    }
                }
            }

            @Override
            protected ObjectDomain getConfig() {
                return currentMaster == null ? null : currentMaster.getDomain ();
            }

            @Override
            protected Knoten getActiveSession() {
                if (this.cachedTarget != null)
                    return this.cachedTarget;

                // With copy set, content goes into a new sub element titled with subject;
                // otherwise straight into the target.
                if (target.copy) {
                    this.cachedTarget = ActivityQuickAttach.this.withSubject (target.target, subject);
                }
                else {
                    this.cachedTarget = target.target;
                }
                return this.cachedTarget;
            }
        };

        attachLoader.start ();
        return true;
    }

    private boolean openInBrowser() {
        if (items.size () < 1)
            return false;

        AttachItem item = items.get (0);
        // Only the first item is opened, and only when it is an http or https link.
        if (!item.isWebLink ())
            return false;
        if (!this.ensureFileReady ())
            return false;
        if (!ensureTargetSync ())
            return requestUnlock (3);

        final AttachTarget target = pickTarget ();
        if (target == null || target.target == null)
            return false;

        ActivityAttachBrowser.BrowserArgs brz = new ActivityAttachBrowser.BrowserArgs ();
        brz.quickText.set (item.toString ());
        brz.needB38.set (false);
        // createSub and useQuick both follow the target's copy flag; quickText carries the first
        // item's text or URI.
        brz.createSub.set (target.copy);
        brz.useQuick.set (target.copy);

        (new Navigator ()).attach (target.target, brz, item.uri);
        return true;
    }

    private boolean attachAsText() {
        if (items.size () < 1)
            return false;

        if (!this.ensureFileReady ())
            return false;

        if (!ensureTargetSync ())
            return requestUnlock (2);

        // pickTarget may return null; attachItems then returns false and the screen stays open.
        return attachItems (pickTarget ());
    }

    private void showContentInfo() {
        // While the app state is not ready, neither the type nor the summary is shown.
        if (!appState.isReady ()) {
            this.contentView.setVisibility (View.GONE);
            this.contentTypeView.setVisibility (View.GONE);
        }
        else {
            this.contentTypeView.setText (this.mimeType);

            if (items.size () > 0)
                this.contentView.setText (items.size () + " : " + items.get (0).toString ());

            this.contentView.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the summary hides both lines.
                    ActivityQuickAttach.this.contentView.setVisibility (View.GONE);
                    ActivityQuickAttach.this.contentTypeView.setVisibility (View.GONE);
                }
            });
        }

    }

    private MediaType detectMediaType() {
        // The intent's MIME type decides first; the items are inspected only when it maps to
        // Unknown.
        MediaType mediaType = AttachmentFiles.getTypeForMime (this.mimeType);
        if (mediaType != MediaType.Unknown)
            return mediaType;

        boolean sawFile = false, sawText = false;
        for (AttachItem item : items) {
            // Counted before the uri check, so pure text items also mark text.
            sawText |= item.isTextOnly ();
            // Only "file" URIs are inspected on disk; other schemes cannot give a type here.
            if (item.uri == null || !item.uri.getScheme ().equals ("file"))
                continue;

            File realFile = new File (item.uri.getEncodedSchemeSpecificPart ());
            mediaType = AttachmentFiles.typeOfFile (realFile);
            if (mediaType == MediaType.File) {
                sawFile = true;
                continue;
            }
            // The first file with a type other than File or Unknown decides at once; plain File
            // results are only remembered.
            if (mediaType != MediaType.Unknown)
                return mediaType;
        }

        // Fallback order: File if any file resolved to File, then Text if any item is text only,
        // else Unknown.
        if (sawFile)
            return MediaType.File;
        if (sawText)
            return MediaType.Text;

        return MediaType.Unknown;
    }

    private void selectPath(String path) {
        if (StringUtils.isBlank (path))
            return;
        // Chooser results are used only when a "more" button exists; without one the picked path
        // is ignored.
        if (moreButton == null)
            return;
        FileItem foundFile = FileRegistry.getInstance (this).findByPath (path);
        if (foundFile == null)
            return;

        for (FileButton fileButton : fileButtons) {
            // A path that already has a button just checks that button; its listener then makes
            // the file current.
            if (fileButton.file != null && fileButton.file.hasPath (path)) {
                fileButton.button.setChecked (true);
                return;
            }
        }

        // Otherwise the "more" button takes over the file, gets its normal text colors back and is
        // checked.
        moreButton.setFile (foundFile);
        this.setCurrentFile (foundFile);
    }

    @Override
    protected void onCallResult(CallResult forResult) {
        Class <?> finishedActivity = forResult.target;

        if (finishedActivity == ActivityQuickAttach.class) {
            // After this screen called itself, active downloads keep it open with the downloads
            // dialog; otherwise it closes.
            if (BackgroundDownloadsView.hasActiveDownloads (true))
                BackgroundDownloadsView.showDialog (menuHelper);
            else
                finish ();
        }
        else if (finishedActivity == ActivityB38Create.class) {
            // Still locked after the unlock screen closes the screen; if unlocked, onResume
            // continues the stored action. super is skipped for this result.
            if (!isUnlocked ())
                finish ();
            return;
        }
        super.onCallResult (forResult);
    }

    /**
     * Inverse of the mapping in setupButtons: 1 selected, 2 mail, 0 neither.
     */
    private int getTargetMode() {
        if (selectedButton.isChecked ())
            return 1;
        else if (mailButton.isChecked ())
            return 2;
        return 0;
    }

    private void saveSettings() {
        // The open master's path becomes the last used file, which loadFileChoices lists first
        // next time.
        ParoleSettings.instance.quickAttachFile.setValue(settings.masterPath);
        ParoleSettings.instance.quickAttach.setValue(quickCheck.isChecked ());
        ParoleSettings.instance.quickAttachTarget.setValue(this.getTargetMode ());
    }

    /**
     * Asks to unlock the master; the action is continued in onResume
     */
    private boolean requestUnlock(int action) {
        // The action is continued by continuePendingAction when this activity resumes. Returning
        // false keeps the calling action from counting as done.
        pendingUnlockAction = action;
        // The string resource is passed along as the unlock screen's info text.
        startCall (ActivityB38Create.class, Integer.valueOf (R.string.aqa_unlockInfo));
        return false;
    }

    private Knoten withSubject (Knoten mailParent, String dataToShare) {
        // Returns null for a missing parent or blank text, and also when duplicate gives null.
        if (mailParent == null || StringUtils.isBlank (dataToShare))
            return null;

        Knoten attachTarget = mailParent.duplicate ();
        if (attachTarget == null)
            return attachTarget;
        // A mail conversation gets a fixed shared title and the text in its tag at index 1: with
        // fewer than 2 tags one named tag is added, otherwise the second tag is renamed. Any other
        // node simply takes the text as its title.
        if (attachTarget instanceof MailConversation) {
            attachTarget.setTitle (getResources ().getString (R.string.aqa_mailSubjectShared));
            if (attachTarget.getTagList ().size () < 2)
                attachTarget.getTagList ().addNamed (getResources ().getString (R.string.aqa_mailSubjectShared), dataToShare);
            else
                attachTarget.getTagList ().get (1).setName (dataToShare);
        }
        else {
            attachTarget.setTitle (dataToShare);
        }
        // Saved before returning, so the caller only gets elements already stored.
        attachTarget.save ();

        return attachTarget;
    }

    private boolean attachItems(AttachTarget target) {
        if (target == null || target.target == null)
            return false;

        // mainAttach marks the first item with non-blank text; only that one may become the
        // target's title.
        boolean mainAttach = true;
        for (AttachItem item : items) {
            String subject = item.toString ();
            if (StringUtils.isBlank (subject))
                continue;

            // With copy each non-blank item becomes its own duplicated sub element.
            if (target.copy) {
                // Create a sub element for sharing
                withSubject (target.target, item.toString ());
            }
            else if (mainAttach) {
                // Without copy the first item fills an empty title, otherwise it is added as an
                // unnamed tag. For items "a", "b" and a target with no title: title "a", tag "b".
                if (StringUtils.isBlank (target.target.getTitle ()))
                    target.target.setTitle (subject);
                else
                    target.target.getTagList ().addNamed ("", subject);
            }
            else
                target.target.getTagList ().addNamed ("", subject);

            mainAttach = false;
        }

        // Settings are saved and true returned even when every item was blank and nothing was
        // attached.
        this.saveSettings ();
        return true;
    }

    /**
     * Tried in order: the mail slot (28) when the mail button is checked and mail is enabled; the
     * current element via targetFor when the selected button is checked; slot 14; a newly created
     * slot 14. Every target but the targetFor one gets copy set.
     */
    private AttachTarget pickTarget() {
        if (currentMaster == null)
            return null;
        Knoten target = null;
        if (mailButton.isChecked () && settings.mailEnabled)
            target = aliveOrNull (currentMaster.getResolvedSlot (28));
        if (target == null && selectedButton.isChecked ()) {
            target = aliveOrNull (currentMaster.getCurrent ());
            AttachTarget at = this.targetFor (target);
            if (at != null)
                return at;
            // targetFor refused the current element, so the search falls through to slot 14.
            target = null;
        }
        if (target == null)
            target = aliveOrNull (currentMaster.getSlot (14));
        if (target == null)
            target = new CardFactory (currentMaster).createSlot (14);

        return target == null ? null : new AttachTarget (target, true);
    }

    /** The node when it is still in use, else null */
    private static Knoten aliveOrNull(Knoten node) {
        return (node != null && node.isLive ()) ? node : null;
    }

    /**
     * Wraps the given element as a target and decides whether it gets a copy
     */
    private AttachTarget targetFor(Knoten forSlot) {
        // Local folders take the content directly, mail folders get a copy, other elements are
        // refused in mode 2 and taken directly otherwise.
        if (forSlot == null)
            return null;
        if (CardFactory.isLocalFolder (forSlot))
            return new AttachTarget (forSlot, false);

        if (CardFactory.isMailFolder (forSlot))
            return new AttachTarget (forSlot, true);

        if (ParoleSettings.instance.mode.getValue() == 2)
            return null;
        else
            return new AttachTarget (forSlot, false);
    }

    private void setCurrentFile(FileItem next) {
        // A null file keeps the previous selection and the mail button state.
        if (next == null)
            return;

        currentFile = next;
        mailButton.setEnabled (currentFile != null && currentFile.isLocked ());
    }

    private void addCandidate(ArrayList <FileItem> candidates, FileItem fileItem) {
        // Only files whose computed status is 3 are offered, each at most once.
        if (fileItem != null && fileItem.computeStatus () == 3 && !candidates.contains (fileItem))
            candidates.add (fileItem);
    }

    /**
     * Pairs a target node with copy: true means content goes into new sub elements made by
     * withSubject, false means into the node itself.
     */
    private class AttachTarget {
        public Knoten target;
        public boolean copy = true;

        public AttachTarget(Knoten target, boolean copy) {
            this.target = target;
            this.copy = copy;
        }
    }

    /**
     * At most text and uri are set; an item with neither is dropped in onCreate.
     */
    private class AttachItem {
        String text;
        Uri uri;

        public AttachItem(String text) {
            if (StringUtils.isBlank (text))
                return;
            // Text is trimmed and checked again, so whitespace-only text leaves the item empty.
            text = text.trim ();
            if (StringUtils.isBlank (text))
                return;
            this.text = text;
            // extractUri may find a URI inside the text, giving an item with both text and uri.
            this.uri = AttachmentLoader.extractUri (text);
        }

        public AttachItem(Uri uri) {
            // Unsupported URIs leave the item empty.
            if (!AttachmentLoader.isSupportedUri (uri))
                return;
            this.uri = uri;
        }

        public boolean hasContent() {
            return text != null || uri != null;
        }

        public boolean isWebLink() {
            if (uri == null)
                return false;
            String scheme = uri.getScheme ();
            return "http".equals (scheme) || "https".equals (scheme);
        }

        /**
         * Uses the outer intent mimeType: text with an extracted uri counts as text only when the
         * type is missing or starts with "text/".
         */
        public boolean isTextOnly() {
            if (text == null)
                return false;
            if (uri == null)
                return true;
            if (mimeType == null)
                return true;
            return mimeType.startsWith ("text/");
        }

        @Override
        public String toString() {
            // Text is preferred over the uri; "<null>" marks an empty item.
            if (this.text != null)
                return this.text;
            if (this.uri != null)
                return this.uri.toString ();
            return "<null>";
        }
    }

    /**
     * placeholder marks the "more" button, created without a file; it stays a placeholder after
     * setFile gives it one.
     */
    private class FileButton {
        private FileItem file;
        private boolean placeholder;
        private CheckButton button;
        private ColorStateList textColors;

        public FileButton(FileItem file) {
            // Registers itself in fileButtons before anything else, so selectPath can find every
            // button.
            ActivityQuickAttach.this.fileButtons.add (this);

            this.file = file;
            this.placeholder = file == null;

            button = (CheckButton) getLayoutInflater ().inflate (R.layout.activity_quickattach_filebutton, fileButtonPanel, false);
            fileButtonPanel.addView (button);

            button.setOnCheckedChangeListener (new CheckButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        getOuter ().setCurrentFile (FileButton.this.file);
                    }
                }
            });
            button.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on ordinary file buttons are left to the group's checking.
                    if (!FileButton.this.placeholder)
                        return;
                    // A "more" button that already holds a file is checked first; a further click
                    // opens the chooser.
                    if (FileButton.this.file != null && !FileButton.this.button.isChecked ()) {
                        FileButton.this.button.setChecked (true);
                        return;
                    }

                    // Show file selection
                    ShareRequest args = new ShareRequest ();
                    args.showFiles.set (true);
                    args.showFolders.set (false);

                    // 1216 ties the chooser's result to onActivityResult.
                    startRegistered (1216, args);
                }
            });

            fileGroup.attachButton (button);

            if (file != null) {
                button.setText (file.getName ());
            }
            else {
                // The "more" button does not check itself on click; its normal text colors are
                // kept for setFile to restore.
                button.setAutoCheck (false);
                textColors = button.getTextColors ();
                button.setTextColor (getResources ().getColorStateList (R.color.aqa_fileMoreTextColor));
            }
        }

        /**
         * A null file is ignored; otherwise the button shows the name and is checked, which makes
         * the file current through the listener.
         */
        public void setFile(FileItem file) {
            if (file == null)
                return;
            this.file = file;
            button.setText (file.getName ());
            if (textColors != null)
                button.setTextColor (textColors);
            button.setChecked (true);
        }

        final ActivityQuickAttach getOuter() {
            return ActivityQuickAttach.this;
        }
    }
}
