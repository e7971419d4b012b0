/*
 * Lets the user choose who receives a mail conversation. A RecipientSession supplies the list of
 * contacts and identities, and a ReceiverAdapter shows them as ReceiverRow views in a
 * LazyListView. Tapping a row records a pending action (To, Bcc or Remove) in the session.
 * startSaveTask later applies all pending actions to the MailConversation in a background
 * ReportTask, creating the conversation first when none was passed in. onCreate builds the views,
 * menu, search box and picker before ensureSession creates the session, because the session's
 * callbacks use them. Results returned by other screens are parked in fields and consumed once in
 * onResume, and readOnly, fixed in onCreate, blocks most editing paths.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.threads.TaskManager;
import app.ui.poster.PendingPost;
import app.ui.poster.ReportTask;
import util.core.FileNames;
import app.hydrate.StringCodecs;
import java.util.UUID;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.File.ActivityQR;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Sync.TrafficView;
import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.RecipientSession;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import lib.core.android.args.IntentArgs;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ActivityReceivers extends ParoleActivity {

    private LazyListView listView;
    private ReceiverAdapter adapter;
    private LazyListView.Selector selector;
    /**
     * Holds the row size chosen by the user; onPause stores its base item size in ParoleSettings
     * and onResume restores it.
     */
    private LazyListView.ScalingUnitResizer zoomController;

    private SearchBox searchBox;
    private TextView emptyLabel;
    /**
     * Null when the screen was opened without a conversation; startSaveTask then creates one, and
     * refreshTitle and mayStayOpen treat null as "new conversation".
     */
    private MailConversation group;
    /**
     * Built once by ensureSession; it stays null if the address book folder cannot be found, which
     * is why most methods test it first.
     */
    private RecipientSession session;

    private View noForwardView;
    /**
     * Set once in onCreate: true only when a conversation exists and its lead is flagged
     * (leadNotFlagged returns false).
     */
    private boolean readOnly;

    /**
     * Registers one MenuItemController per menu id; controllers that set hideWhenDisabled are
     * hidden, not greyed out, whenever isItemEnabled returns false.
     */
    private void setupMenu() {
        super.showMenuItem(R.menu.activity_receivers);
        final MenuBinder menuBinder = new MenuBinder();
        menuBinder.bindFile();
        menuBinder.bindHelp();

        // Commit saves pending changes, or just closes when there is nothing to save; it is
        // offered only with mail enabled, editing allowed and the session not in group mode.
        menuHelper.addMenuListener(R.id.menuItem_commit, new MenuItemController() {

            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                if (!(settings.mailEnabled))
                    return false;
                if (readOnly)
                    return false;
                return !session.isGroupMode();
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                saveOrFinish();
                return true;
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController() {
            @Override
            public boolean isItemEnabled(MenuItem item) {
                return !readOnly;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                if (!readOnly)
                    searchBox.setActive(true);
                return true;
            }
        });

        // First tries to treat the search text as a list of recipients; only when that starts no
        // import does it open the token screen with request code 1219, whose result
        // onActivityResult parks in pendingToken.
        menuHelper.addMenuListener(R.id.menuItem_useMailToken, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                return !readOnly && settings.mailEnabled;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                if (readOnly)
                    return false;
                if (importSearchText())
                    return true;
                startRegistered(1219, (IntentArgs) null);
                return true;
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_scanQR, new MenuItemController() {

            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                if (readOnly)
                    return false;
                return settings.mailEnabled;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                // The handler is not kept; its onScanned callback hands the parsed token to
                // onQrScanned.
                new ScanHandler() {
                    @Override
                    protected void onScanned(ActivityQR.ParsedToken token) {
                        onQrScanned(token);
                    }
                };
                return true;
            }
        });

        // Finishes without running startSaveTask, so pending session targets are dropped; it is
        // shown only when editing an existing, writable conversation.
        menuHelper.addMenuListener(R.id.menuItem_undo, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                return group != null && !readOnly;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                finish();
                return true;
            }
        });

        // Opens the current vault's own credential in ActivityEasyKnoten; both null checks make
        // the item do nothing if the credential disappeared after the menu was built.
        menuHelper.addMenuListener(R.id.menuItem_me, new MenuItemController() {
            @Override
            public boolean isItemEnabled(android.view.MenuItem item) {
                return (currentMaster != null) && (currentMaster.operations.hasCredential());
            }

            @Override
            public boolean onItemSelected(android.view.MenuItem item) {
                if (currentMaster == null)
                    return false;

                Credential selected = currentMaster.operations.getCredential();
                if (selected == null)
                    return false;

                startCall(ActivityEasyKnoten.class, selected);
                return true;
            }
        });


        menuHelper.addMenuListener(R.id.menuItem_importContacts, new MenuItemController() {
            @Override
            public boolean isItemEnabled(MenuItem item) {
                return !readOnly;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                return importContacts();
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_importPgpKey, new MenuItemController() {
            @Override
            public boolean isItemEnabled(MenuItem item) {
                return !readOnly;
            }

            @Override
            public boolean onItemSelected(MenuItem item) {
                if (readOnly)
                    return false;
                startCall(ActivityPgpImportKey.class, null);
                return true;
            }
        });
    }

    /**
     * Returns true only when an import task was started, so callers fall back to their own action
     * on false: no session, a locked session, or empty search text.
     */
    private boolean importSearchText() {
        if (session == null)
            return false;
        if (session.isLocked())
            return false;
        String term = searchBox.getText();
        if (StringUtils.isEmpty(term))
            return false;

        // Leading and trailing blanks are removed so the length check in searchForRecipients
        // counts only real characters.
        return searchForRecipients(term.trim());
    }

    /**
     * Set by onActivityResult for request 1219, consumed and cleared in onResume.
     */
    private Credential pendingToken;
    /**
     * Package-visible so KnotenPicker can set it; onResume acts on it only if resultReceived is
     * also true.
     */
    Credential pendingKnoten;
    /**
     * Set when any activity returns result code 346; cleared in onResume together with the pending
     * fields.
     */
    private boolean resultReceived;

    private void registerPicker() {
        // KnotenPicker attaches itself to the Channels.onReceipt list through its superclass
        // constructor; requireNonNull makes onCreate fail at once if that list is absent.
        new KnotenPicker(this, Objects.requireNonNull(Channels.onReceipt), this);
    }

    /**
     * Checked in onResume: without a session the screen closes; for a new conversation it may
     * stay; an existing one must still be open and belong to the current vault, so switching
     * vaults closes the screen.
     */
    private boolean mayStayOpen() {
        if (session == null)
            return false;

        if (group == null)
            return true;

        return group.isOpen() && group.getVault() == currentMaster;
    }

    /**
     * When a save task starts, that task finishes the activity after its work, so finish must not
     * run here too.
     */
    private void saveOrFinish() {
        if (startSaveTask())
            return;

        finish();
    }

    /**
     * Returns true only when a background save was started; it returns false for read-only
     * screens, a missing session or no pending changes, and for a new conversation when mail is
     * disabled or forKnoten yields null.
     */
    private boolean startSaveTask() {
        if (readOnly)
            return false;
        if (session == null)
            return false;
        if (!session.hasChanges())
            return false;

        boolean creating = false;
        if (group == null) {
            if (!settings.mailEnabled)
                return false;

            group = MailConversation.forKnoten(currentMaster.getSlot(28), true);
            if (group == null)
                return false;

            creating = true;
        }

        // Copied into a final local so the anonymous task can read it after creating may have
        // changed.
        final boolean createdGroup = creating;

        new ReportTask(menuHelper, R.string.mc_task_AddReceivers) {

            // Both dismissal paths end here. For a newly created conversation it turns off the
            // add-receivers hint and returns the group to the caller through the call result
            // before closing.
            private void finishTask() {

                if (createdGroup) {
                    ParoleSettings.instance.addReceiversHint.setValue(false);
                    CallResult call = ActivityReceivers.this.getCallResult();
                    if (call != null)
                        call.result = group;
                }
                ActivityReceivers.this.finish();
            }

            @Override
            protected void onAutoDismiss() {
                finishTask();
            }

            @Override
            protected void onDetailsToggled(boolean requestExpand) {
                finishTask();
            }

            // Clears the session records and refreshes before reading the targets, so the loop
            // works on the current target map. Progress counts entries. A cancel stops the loop
            // part way, and entries already applied stay in the conversation.
            @Override
            protected void doWork() {
                session.getRecords().clear();
                session.refresh();
                HashMap<Knoten, RecipientSession.Action> targets = session.getTargets();
                int counter = 0;
                progressInfo.startRun(targets.size(), (byte) 0);

                for (Map.Entry<Knoten, RecipientSession.Action> entry : targets.entrySet()) {
                    if (TaskManager.isThreadCanceled())
                        break;
                    progressInfo.setProgress(counter++);
                    applyEntry(entry);
                }
            }

            // A Credential is used as is; any other knoten is turned into a new credential only
            // for To or Bcc, so a Remove on a non-credential entry finds no identity and is
            // skipped. To passes 0 and Bcc passes 2 to addMember.
            private void applyEntry(Map.Entry<Knoten, RecipientSession.Action> entry) {
                if (entry == null)
                    return;

                Knoten knoten = entry.getKey();
                if (knoten == null)
                    return;

                Credential identity = null;
                if (knoten instanceof Credential)
                    identity = (Credential) knoten;
                else if (entry.getValue() == RecipientSession.Action.To || entry.getValue() == RecipientSession.Action.Bcc)
                    identity = createCredential(knoten);

                if (identity == null)
                    return;

                switch (entry.getValue()) {
                    case To:
                        group.addMember(identity, 0);
                        break;
                    case Remove:
                        group.removeByKey(identity);
                        break;
                    case Bcc:
                        group.addMember(identity, 2);
                        break;
                    default:
                        break;
                }
            }

            // Builds a credential in the address book folder of the session vault from the
            // knoten's identifier address. It returns null when the address is invalid, the vault
            // or folder is missing, or the Credential constructor throws NoSuchAlgorithmException.
            private Credential createCredential(Knoten source) {
                if (session == null)
                    return null;
                if (source == null)
                    return null;

                Address sourceAddress = source.getTagList().getIdentifier();
                String address = sourceAddress == null ? null : sourceAddress.getAddress();
                Address checker = new Address(address);
                if (!checker.isValid())
                    return null;

                SyncVault vault = session.getVault();
                if (vault == null)
                    return null;

                CardFactory cardFactory = new CardFactory(vault);
                Knoten bookKnoten = cardFactory.getFolder(19);
                if (bookKnoten == null)
                    return null;

                Credential identity = null;
                try {
                    identity = new Credential(bookKnoten, address, true);
                } catch (NoSuchAlgorithmException ignored) {
                    return null;
                }

                identity.setHomeRef(vault.getSlotRef(38));

                // Content of the source, when present, is copied to the new credential and flag 2
                // is set; without content the flags stay as the constructor left them.
                StringCodecs<byte[]> pubKeyBytes = source.getContent();
                if (!StringCodecs.isEmpty(pubKeyBytes)) {
                    identity.setContent(pubKeyBytes);
                    identity.setFlags(2);
                }

                // A source from another vault cannot be the parent, so a local knoten with the
                // same address is looked up instead. With no match the title falls back to the
                // name parsed from the address.
                Knoten reference = source;
                if (reference.getVault() != vault)
                    reference = session.findByAddress(checker);

                if (reference != null) {
                    identity.setParent(reference);
                    identity.setSharedFlag(true);
                    identity.setTitle(reference.getTitle());
                } else
                    identity.setTitle(checker.getName());

                return identity;
            }
        }.start();

        return true;
    }

    /**
     * Creates the session once. It needs listView and adapter to exist already, because
     * onRefreshed touches listView and the adapter is fed from sourceList below. onSetup posts its
     * settings check through PendingPost on listView, so it runs later rather than inside setup.
     */
    private void ensureSession() {
        if (session != null)
            return;

        CardFactory cardFactory = new CardFactory(currentMaster);
        Knoten bookKnoten = cardFactory.getFolder(19);
        if (bookKnoten == null)
            return;

        Knoten state = currentMaster.getSlot(39);

        session = new RecipientSession(group, bookKnoten, state, false) {
            @Override
            protected void onDataChanged() {
                MailSettingsChecker checker = new MailSettingsChecker();
                checker.applyState(true);
            }

            @Override
            protected void onRefreshed() {
                super.onRefreshed();
                listView.stopAutoScroll();
                listView.postSettle();
            }

            @Override
            protected void onSetup() {
                new PendingPost(listView) {
                    @Override
                    public void onRun() {
                        MailSettingsChecker checker = new MailSettingsChecker();
                        checker.applyState(false);
                    }
                };

            }
        };

        // The contact sync's EntrySource is installed as the session listener before reload, so
        // the first load already includes its entries.
        ContactEmailSync sync = new ContactEmailSync(this, currentMaster);
        session.listener = sync.new EntrySource();
        adapter.setSource(session.sourceList);
        session.reload();
    }

    /**
     * Without the contacts permission a request with code 102 is sent and false returned;
     * onRequestPermissionsResult calls this again on grant. The task runs the sync in the
     * background, and both dismissal paths reload the session to show the imported entries.
     */
    private boolean importContacts() {
        if (readOnly)
            return false;
        if (!ensureContactsPermission(102))
            return false;

        final ContactEmailSync contactSync = new ContactEmailSync(this, currentMaster);

        ReportTask reportTask = new ReportTask(menuHelper, R.string.ar_taskImport) {
            @Override
            protected void onDetailsToggled(boolean requestExpand) {
                session.reload();
            }

            @Override
            protected void onAutoDismiss() {
                session.reload();
            }

            @Override
            protected void doWork() {
                contactSync.sync(true);
            }
        };
        TrafficView trafficView = new TrafficView(this);
        reportTask.addView(trafficView);
        reportTask.start();

        return true;
    }

    /**
     * In single mode the current knoten's title is shown; in group mode the conversation title, or
     * a fixed string when there is no conversation yet.
     */
    private void refreshTitle() {
        if (session == null)
            return;

        if (!session.isGroupMode())
            setTitle(session.getCurrent().getTitle());
        else if (group != null)
            setTitle(group.getTitle());
        else
            setTitle(R.string.an_btn_people);
    }

    /**
     * The instanceof test also rejects a null session, and key is assigned inside the same
     * condition; reached after permission request 103 is granted.
     */
    private void resetSelection() {
        Knoten key;
        if (!(session instanceof RecipientSession
                && (key = session.getSelected()) != null))
            return;

        session.removeKnoten(key);
        refreshTitle();
    }

    /**
     * Only request 1219 with RESULT_OK is read. The returned key text is parsed as a UUID and
     * looked up locally; a bad UUID or failed lookup is swallowed and leaves pendingToken
     * untouched. Result code 346 sets resultReceived whatever the request code was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1219:
                if (resultCode == Activity.RESULT_OK) {
                    ActivityUseMailToken.IdentityResult result = new ActivityUseMailToken.IdentityResult();
                    result.readFrom(data);
                    String keyId = result.keyField.get();
                    try {
                        this.pendingToken = currentMaster.operations.findLocalCredential(UUID.fromString(keyId));
                    } catch (Exception ignored) {
                    }
                }
        }

        if (resultCode == 346)
            resultReceived = true;
    }

    /**
     * At the top level back means save or finish. When the session can go back, the current knoten
     * is selected again and the title refreshed, and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (session == null) {
            super.onBackPressed();
            return;
        }
        Knoten current = session.getCurrent();
        if (!session.canGoBack()) {
            saveOrFinish();
        } else {
            selector.setValue(current);
            listView.stopAutoScroll();
            refreshTitle();
        }
    }

    /**
     * Order matters here: an invalid restored knoten (not a live conversation) closes the screen
     * before any view exists. The adapter and selector are built before ensureSession, and the
     * search box before setupMenu, because later steps use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!setGroupIfValid(restoreKnoten(savedInstanceState))) {
            finish();
            return;
        }
        setContentView(R.layout.activity_receivers);
        getNavi().setPanelVisible(false);
        IconController k = new IconController();
        k.setIconResource(R.drawable.img_btn_tick);

        listView = findViewById(R.id.el_knotenList);
        // The resizer's base item size is replaced in onResume by the stored setting; 100 is only
        // the value used until then.
        this.zoomController = Objects.requireNonNull(listView).new ScalingUnitResizer(10.0F, 90.0F, true) {
            @Override
            public void onItemSizeChanged(int value) {
            }
        };
        listView.setScrollPadding(new RectF(0, 0, 0, 0));
        listView.setUnitResizer(zoomController);
        zoomController.setBaseItemSize(100);

        noForwardView = findViewById(R.id.ar_no_forward);
        // Decided once; later changes to the conversation's lead do not update it while the screen
        // is open.
        readOnly = group != null && !group.leadNotFlagged();
        noForwardView.setVisibility(readOnly ? View.VISIBLE : View.GONE);

        emptyLabel = findViewById(R.id.el_leer);
        // While searching, a tap on the empty label ends the search; otherwise it opens the token
        // screen, unless the screen is read-only.
        emptyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchBox.isActive())
                    searchBox.setActive(false);
                else {
                    if (readOnly)
                        return;
                    startRegistered(1219, (IntentArgs) null);
                }
            }
        });

        adapter = new ReceiverAdapter();
        listView.setItems(adapter);

        // Accepts every item, so any row can become the selection.
        this.selector = Objects.requireNonNull(listView).new Selector() {
            @Override
            public boolean canSelect(Object item) {
                return true;
            }
        };
        listView.setSelector(this.selector);

        searchBox = new SearchBox();
        setupMenu();
        registerPicker();
        attachList(this.listView);
        ensureSession();
        // Activated last because setActive filters the session, which ensureSession has just
        // created.
        this.searchBox.setActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session != null)
            session.pause();
        // Stores the row size so onResume of this or a later instance restores it.
        ParoleSettings.instance.zeileSizeIdentity.setValue(this.zoomController.getBaseItemSize());
    }

    /**
     * Only the first grant result is checked. The permission cache is cleared so
     * hasContactsPermission sees the new grant, then the action that asked is retried: 102 imports
     * contacts, 103 removes the selection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (permissions == null || permissions.length < 1)
            return;

        if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;

        AppPermissions.clearPermissionCache();
        switch (requestCode) {
            case 102:
                importContacts();
                break;
            case 103:
                resetSelection();
                break;
        }
    }

    /**
     * First closes the screen if it may not stay open, then applies results parked while another
     * screen was in front. In single mode a returned token not under the current knoten is added
     * to the list before it is marked To and selected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mayStayOpen())
            finish();

        if (isFinishing())
            return;

        hideSIP(null);
        refreshTitle();
        this.zoomController.setBaseItemSize(ParoleSettings.instance.zeileSizeIdentity.getValue().intValue());

        if (pendingToken != null) {
            if (!session.isGroupMode())
                if (!pendingToken.isUnder(session.getCurrent()))
                    session.addAll(java.util.Collections.singletonList(pendingToken));
            session.setTarget(pendingToken, RecipientSession.Action.To);
            this.selector.setValue(pendingToken);
        }

        // The batch prompt needs both a knoten chosen through KnotenPicker and result code 346
        // from the screen it opened.
        if (pendingKnoten != null && resultReceived) {
            BatchActionPrompter prompter = new BatchActionPrompter(getActivityContext(), pendingKnoten);
            prompter.start();
        }

        // Cleared so each returned result is handled once, even if onResume runs again.
        pendingToken = null;
        pendingKnoten = null;
        resultReceived = false;
        session.attachVault(currentMaster);
    }

    private boolean searchForRecipients(String target) {
        if (target == null || target.length() < 5)
            return false;

        final ArrayList<Credential> confirmed = new ArrayList<>();
        IdentityImporter extractor = new IdentityImporter(this.menuHelper, target, currentMaster, confirmed) {
            @Override
            protected void onFailed() {
                if (!isStarted())
                    return;

                // Misses are joined for editing, e.g. two misses "x" and "y" become "x; y" in the
                // search box along with a not-found toast.
                String misses = joinFailures("; ");

                boolean changes = false;
                if (hasFailures()) {
                    searchBox.setText(misses);
                    Toast.makeText(ActivityReceivers.this.getActivityContext(), R.string.aumt_notFound, Toast.LENGTH_SHORT).show();
                }

                // Only identities without an existing action are marked To, and the session is
                // saved only if at least one was new.
                if (identities.size() > 0) {
                    for (Credential extracted : identities) {
                        if (session.getTarget(extracted) == null) {
                            session.setTarget(extracted, RecipientSession.Action.To);
                            changes = true;
                        }
                    }
                    session.addAll(identities);
                    if (changes)
                        session.save();
                }
            }
        };

        return extractor.start();
    }

    @Override
    protected void openNavi() {
        onBackPressed();
    }

    /**
     * Null is accepted and means a new conversation; a knoten that is not a MailConversation or is
     * no longer alive makes onCreate finish.
     */
    private boolean setGroupIfValid(Knoten group) {
        if (group == null)
            return true;

        if (!(group instanceof MailConversation))
            return false;
        if (!group.isAlive())
            return false;

        this.group = (MailConversation) group;
        return true;
    }

    /**
     * Returns true only when the permission is already held; otherwise the request is asynchronous
     * and the caller is retried from onRequestPermissionsResult with the same code.
     */
    private boolean ensureContactsPermission(int requestCode) {
        if (AppPermissions.hasContactsPermission())
            return true;

        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS}, requestCode);
        return false;
    }

    /**
     * Only valid tokens of version 2 are used; their token text goes through the same import path
     * as typed search text.
     */
    private boolean onQrScanned(ActivityQR.ParsedToken info) {
        if (info == null)
            return false;

        if (!info.isValid())
            return false;

        if (info.getVersion() != 2)
            return false;

        return searchForRecipients(info.getToken());
    }

    /**
     * Wraps the title bar's input field: typing while active filters the session, and Enter, DPAD
     * center or the IME search action submit the text.
     */
    private class SearchBox {

        private EditTextSIP editText;
        private boolean active;

        public SearchBox() {
            SipController sipController = new SipController();
            sipController.setActionVisible(true);
            editText = sipController.getInput();
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Unused
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Unused
                }

                @Override
                public void afterTextChanged(Editable s) {
                    syncTextToSession();
                }
            });
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down counts, so one press does not submit twice on down and up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            submitEntry();
                            return true;
                    }

                    return false;
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            submitEntry();
                            return true;
                        default:
                            return false;
                    }
                }
            });

        }

        /**
         * Skipped while inactive, so setText from other code does not filter the list then; focus
         * is requested again after each change.
         */
        private void syncTextToSession() {
            if (currentMaster == null)
                return;

            if (!active)
                return;

            session.setFilter(editText.getText().toString());
            editText.requestFocus();
        }

        /**
         * Typed recipients are imported first; otherwise the session's current search match is
         * marked To, saved and selected, unless it already has an action.
         */
        private void submitEntry() {
            editText.dismissSip(true);

            if (importSearchText())
                return;

            Knoten searchTarget = session == null ? null : session.getSearchTarget();
            if (searchTarget == null)
                return;

            if (session.getTarget(searchTarget) != null)
                return;

            session.setTarget(searchTarget, RecipientSession.Action.To);
            session.save();
            selector.setValue(searchTarget);
        }

        /**
         * Repeated calls with the same value do nothing. Turning search off clears the filter, and
         * the empty label switches between its no-match and empty-list texts.
         */
        public void setActive(boolean set) {
            if (active == set)
                return;

            active = set;
            getActiveTitleBar().setInputMode(active);

            if (active) {
                syncTextToSession();
            } else {
                session.setFilter((String) null);
            }
            emptyLabel.setText(active ? R.string.ar_noFound : R.string.ar_list_leer);

        }

        public boolean isActive() {
            return active;
        }

        public String getText() {
            return editText.getText().toString();
        }

        public void setText(String text) {
            editText.setText(StringUtils.nullToEmpty(text));
        }
    }

    /**
     * One list row. Status codes: 0 means no action, 1 Remove, 2 To, 3 Bcc, mapped from the
     * session's actions. 4 and 5 are set in bindKnoten for confirmed members and leave the row
     * fixed. savedStatus is the state at bind time, currentStatus the pending one, and both serve
     * as drawable levels.
     */
    private class ReceiverRow extends SelfScrollableContainer implements LazySelectable {

        IdentityIcons identityIcons;
        AutoSizeText nameText;
        AutoSizeText extraText;
        SelfScrollableContainer scrollContainer;
        private ImageFitView actualStatusView;
        private ImageFitView targetStatusView;
        private ImageFitView changeStatusView;
        private int currentStatus;
        private int savedStatus;
        private boolean isIdentity;
        private boolean isExternal;
        private Knoten knoten;
        private boolean isUnknownOutside;
        private boolean plainEntry;
        private String addressText;

        public ReceiverRow() {
            super(ActivityReceivers.this);
            getLayoutInflater().inflate(R.layout.easy_receiver_zeile, this);
            onFinishInflate();
        }

        /**
         * Gives null for no knoten, otherwise the name of tag index 1; any exception, such as a
         * missing tag, gives an empty string.
         */
        private String getSecondaryText() {
            try {
                if (knoten == null)
                    return null;
                else
                    return knoten.getTagList().get(1).getNameOrNull();
            } catch (Exception e) {
            }

            return "";
        }

        /**
         * Maps the session action to a status and redraws only when it differs from currentStatus.
         * Example: saved 2 with pending Bcc gives current 3, so the change icon and the
         * saved-state icon are shown and the target icon takes level 3.
         */
        private void updateStatusIcons() {
            if (savedStatus >= 4)
                return;
            RecipientSession.Action p = session.getTarget(knoten);
            int tempStatus = 0;

            if (p == RecipientSession.Action.Remove)
                tempStatus = 1;
            else if (p == RecipientSession.Action.To)
                tempStatus = 2;
            else if (p == RecipientSession.Action.Bcc)
                tempStatus = 3;

            // An entry that is not plain and was never a member cannot show Remove, so it shows as
            // no action.
            if (!plainEntry && savedStatus == 0 && tempStatus == 1)
                tempStatus = 0;

            if (currentStatus == tempStatus)
                return;
            currentStatus = tempStatus;

            boolean hasChange = (currentStatus != savedStatus);
            changeStatusView.setVisibility(hasChange ? View.VISIBLE : View.GONE);

            if (isUnknownOutside) {
                actualStatusView.setVisibility(View.GONE);
                changeStatusView.setVisibility(View.GONE);
                targetStatusView.setVisibility(View.GONE);
            } else if (plainEntry) {
                changeStatusView.setVisibility(savedStatus > 0 ? View.VISIBLE : View.GONE);
                targetStatusView.setVisibility(View.VISIBLE);
                targetStatusView.getDrawable().setLevel(currentStatus);
            } else if (currentStatus == 0) {
                actualStatusView.setVisibility(View.GONE);
                changeStatusView.setVisibility(View.GONE);
                targetStatusView.setVisibility(View.VISIBLE);
                targetStatusView.getDrawable().setLevel(savedStatus);
                targetStatusView.invalidate();
            } else {
                actualStatusView.setVisibility(savedStatus > 0 && hasChange ? View.VISIBLE : View.GONE);
                changeStatusView.setVisibility(hasChange ? View.VISIBLE : View.GONE);
                targetStatusView.setVisibility(View.VISIBLE);
                targetStatusView.getDrawable().setLevel(currentStatus);
                targetStatusView.invalidate();
            }

            requestLayout();
        }

        /**
         * Cycles the pending action on each tap, starting from the pending status or, if none, the
         * saved one. Example: a new contact (0) becomes To, To (2) becomes Bcc, Bcc (3) becomes
         * Remove only for plain entries or existing members, otherwise the action is cleared.
         * Statuses 4 and above are left alone.
         */
        protected void registerWithParents() {
            if (readOnly)
                return;

            int state = currentStatus > 0 ? currentStatus : savedStatus;
            RecipientSession.Action desired = null;
            switch (state) {
                case 0:
                    desired = RecipientSession.Action.To;
                    break;
                case 1:
                    if (!plainEntry && savedStatus != 2)
                        desired = RecipientSession.Action.To;
                    break;
                case 2:
                    desired = RecipientSession.Action.Bcc;
                    break;
                case 3:
                    if (plainEntry || savedStatus > 0)
                        desired = RecipientSession.Action.Remove;
                    break;
                default:
                    return;
            }

            session.setTarget(knoten, desired);
            updateStatusIcons();
        }

        public Knoten getKnoten() {
            return knoten;
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            scrollContainer = findViewById(R.id.eiz_scrolling);
            nameText = findViewById(R.id.eiz_name);
            extraText = findViewById(R.id.eiz_zusatz);
            identityIcons = findViewById(R.id.eiz_icon);
            // Icon taps change the action only for external rows; other rows ignore them.
            identityIcons.setOnIconClickListener(new IdentityIcons.IconActionListener() {
                @Override
                public boolean onIconAction(int iconIndex, MailIdentity identity) {
                    if (isExternal)
                        return toggle();
                    return false;
                }

                private boolean toggle() {
                    registerWithParents();
                    return true;
                }
            });
            actualStatusView = findViewById(R.id.eiz_statusIst);
            // Tapping the saved-state icon clears the pending action for this knoten.
            actualStatusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    session.setTarget(knoten, null);
                }

            });

            targetStatusView = findViewById(R.id.eiz_statusSoll);
            targetStatusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    registerWithParents();
                }

            });

            changeStatusView = findViewById(R.id.eiz_statusWechsel);
            // Credentials and external rows cycle their action. Other rows are removed from the
            // list, and when the session reports the knoten as removable this needs the contacts
            // permission, retried through request 103.
            scrollContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (knoten instanceof Credential) {
                        registerWithParents();
                        return;
                    } else if (isExternal) {
                        registerWithParents();
                        return;
                    }

                    if (!session.canRemove(knoten))
                        removeRecipient();
                    else if (ensureContactsPermission(103))
                        removeRecipient();
                }

            });
        }

        /**
         * Besides removing the knoten it clears the search text and scrolls to the end of the
         * list.
         */
        private void removeRecipient() {
            session.removeKnoten(knoten);
            listView.scrollToEnd();
            searchBox.setText("");
            refreshTitle();
        }

        public void setKnoten(Knoten k) {
            knoten = k;
            bindKnoten();
        }

        /**
         * Classifies the knoten and sets the saved status. An identity gets 4/5 for a non-empty
         * remote report, 2/3 for an empty one (the higher value when flag 2 is set), and 4/5 if it
         * is the lead address. Other knoten are external (other vault, with address),
         * unknown-outside (other vault, no address) or plain (this vault, no address).
         */
        private void bindKnoten() {
            if (knoten == null)
                return;

            currentStatus = 0;
            Knoten underForm = null;
            boolean sorted = true, is_own = false;
            SyncVault owner = (group == null) ? currentMaster
                    : group.getVault();
            EntryList sender = new EntryList(owner);
            isIdentity = knoten instanceof Credential;
            isExternal = false;
            this.addressText = null;
            this.plainEntry = false;
            this.isUnknownOutside = false;
            identityIcons.setVisibility(View.VISIBLE);

            if (isIdentity) {
                Credential identity = (Credential) knoten;
                sender.add(identity, (UUID) null);
                identityIcons.setList(sender);
                if (group != null) {
                    ReportChannel ele = group.reportFor(identity);
                    if (ele != null) {
                        if (!ele.isRemoteEmpty())
                            currentStatus = (ele.hasFlagSet(2)) ? 5 : 4;
                        else
                            currentStatus = (ele.hasFlagSet(2)) ? 3 : 2;
                    } else if (group.getLeadAddress() == identity) {
                        ele = group.getLead();
                        if (ele != null) {
                            currentStatus = (ele.hasFlagSet(2)) ? 5 : 4;
                            is_own = true;
                        }
                    }
                }


                underForm = identity.getParent();
                sorted = ((underForm != null) && (identity.getLevel() > 0));

                if (identity.hasSharedLabel())
                    addressText = identity.getSharedLabel();
            } else {
                boolean outOfVault = (knoten.getVault() != session.getVault());

                Address cardAddress = knoten.getTagList().getIdentifier();
                addressText = cardAddress == null ? null : cardAddress.getAddress();
                boolean validAddress = (addressText != null);

                isUnknownOutside = outOfVault && !validAddress;
                isExternal = outOfVault && validAddress;
                plainEntry = !(outOfVault || validAddress);
                if (validAddress)
                    sender.add(new MailIdentity(new Address(addressText)));

                identityIcons.setList(sender);
                if (!validAddress)
                    IconCache.bind(knoten, identityIcons.getFirstIconView());
            }

            // Snapshot of the bound state that later status comparisons are measured against.
            this.savedStatus = currentStatus;

            updateNames(underForm, sorted);

            if (savedStatus >= 4) {
                actualStatusView.setVisibility(View.GONE);
                changeStatusView.setVisibility(View.GONE);
                targetStatusView.setVisibility(View.VISIBLE);
                targetStatusView.getDrawable().setLevel(savedStatus);
            } else {
                targetStatusView.getDrawable().setLevel(savedStatus);
                if (plainEntry)
                    actualStatusView.setVisibility(View.GONE);
                else
                    actualStatusView.getDrawable().setLevel(savedStatus);
                // No real status is -1, so updateStatusIcons is forced to redraw.
                currentStatus = -1;
                updateStatusIcons();
            }
            scrollContainer.setBackgroundResource(is_own ? R.drawable.receiver_zeile_background_incoming : R.drawable.receiver_zeile_background_normal);
            // The background tells existing recipients (saved status above 0) from new ones.
            setBackgroundColor(getResources().getColor(savedStatus > 0 ? R.color.mailBackgroundColorReceiverExisting : R.color.mailBackgroundColorReceiverNew));
        }

        @Override
        public void setLazySelected(boolean set) {
            super.setLazySelected(set);
        }

        /**
         * Only a move refreshes the row; an identity's parent is read again because it may have
         * changed since binding.
         */
        @Override
        public void refresh(boolean move) {
            if (move && knoten != null) {
                Knoten local = null;
                boolean sorted = false;

                if (isIdentity) {
                    identityIcons.updateIcons();
                    Credential identity = (Credential) knoten;
                    local = identity.getParent();
                    sorted = ((local != null) && (identity.getLevel() > 0));
                }
                updateNames(local, sorted);
                updateStatusIcons();
            }
        }

        /**
         * Without a parent the title is the name and the extra line shows the address, a formatted
         * id, the secondary tag or nothing. With a parent and level above 0 the parent's title
         * becomes the name; otherwise the parent's title goes to the extra line. A shared label
         * always takes the extra line.
         */
        private void updateNames(Knoten local, boolean sorted) {
            if (local == null) {
                nameText.setText(knoten.getTitle());
                if (addressText != null)
                    extraText.setText(addressText);
                else if (this.isIdentity)
                    extraText.setText(FileNames.format(knoten.getId(), true));
                else if (isExternal)
                    extraText.setText(getSecondaryText());
                else
                    extraText.setText("");
            } else if (knoten instanceof Credential) {
                Credential identity = (Credential) knoten;

                if (identity.hasSharedLabel()) {
                    // This local shadows the field for the next two lines only.
                    Knoten knoten = sorted ? local : this.knoten;
                    nameText.setText(knoten.getTitle());
                    extraText.setText(identity.getSharedLabel());
                } else if (sorted) {
                    nameText.setText(local.getTitle());
                    extraText.setText(knoten.getTitle());
                } else {
                    extraText.setText(local.getTitle());
                    nameText.setText(knoten.getTitle());
                }
            }
        }

    } // end class ReceiverRow

    /**
     * All items use one layout, and recycled rows are rebound through setKnoten.
     */
    private class ReceiverAdapter extends LazyListAdapter<Knoten, ReceiverRow> {

        @Override
        protected Knoten getItem(ReceiverRow el) {
            return el.getKnoten();
        }

        @Override
        protected void bind(ReceiverRow touchSelectable, Knoten item) {
            touchSelectable.setKnoten(item);
        }

        @Override
        protected int getLayoutId(Knoten item) {
            return R.layout.easy_receiver_zeile;
        }

        @Override
        protected ReceiverRow createView(Knoten item) {
            return new ReceiverRow();
        }
    }
}
