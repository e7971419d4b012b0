/*
 * Shows one Knoten, which may be a plain record, a MailConversation or a Credential, on a
 * fragment-based screen where the user can view, edit, save, delete, mail, forward, categorize or
 * stack it. onCreate picks the layout by node type, looks up the fragments, and wires the size
 * listener, the edit-mode listener, the menu controllers and the channel handlers. onResume then
 * calls updateScreen and refreshAll, which push currentKnoten into every fragment that is present.
 * Each menu item is a MenuItemController whose isItemEnabled reads currentKnoten and the edit mode
 * of knotenFelder, so refreshMenu has to run after either one changes. Results from child screens
 * come back through onCallResult, which tells some of them apart by numeric result codes set with
 * setResult.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import util.core.StringUtils;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.SizeListener;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.Attach.ActivityAttach;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Attach.AttachmentLoader;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.Classic.KnotenFelderView;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Parole.Android.File.ActivityCreateToken;
import com.JalnoVo.Parole.Android.File.ActivityQR;
import com.JalnoVo.Parole.Android.Html.HtmlMailComposer;
import com.JalnoVo.Parole.Android.Html.HtmlMailComposer.ComposeAction;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.Mail.ActivityFelderList;
import com.JalnoVo.Parole.Android.Mail.ActivityHtmlEMail;
import com.JalnoVo.Parole.Android.Mail.EMailIdentityInfoView;
import com.JalnoVo.Parole.Android.Mail.MailControl;
import com.JalnoVo.Parole.Android.Mail.MailIdentityExtraView;
import com.JalnoVo.Parole.Android.Mail.MailIdentityInfoView;
import com.JalnoVo.Parole.Android.Mail.MailIdentityTokenView;
import com.JalnoVo.Parole.Android.Mail.MailSettingsChecker;
import com.JalnoVo.Parole.Android.Mail.MailSummaryView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Video.R;

public class ActivityEasyKnoten extends ParoleActivity {
    /**
     * UI: Size listener.
     */
    private SizeListener sizeListener;
    /**
     * UI: State for dialog.
     */
    private DialogActivity.TitleBar dialogState;
    /**
     * Content area with field display.
     */
    KnotenFelderView knotenFelder;
    /**
     * UI: Mail summary.
     */
    private MailSummaryView mailSummary;
    /**
     * UI: Identity element.
     */
    private MailIdentityInfoView identityInfo;
    /**
     * UI: Identity element.
     */
    private MailIdentityTokenView identityToken;
    /**
     * UI: Identity element.
     */
    private MailIdentityExtraView identityExtra;
    /**
     * UI: Identity element.
     */
    private EMailIdentityInfoView emailInfo;
    /**
     * Current node in reader.
     */
    Knoten currentKnoten;
    /**
     * Special task handler.
     */
    private KnotenActionHelper pendingTask;
    /**
     * Send mail done successfully.
     */
    private boolean mailSent;
    /**
     * HTML display screen shown before.
     */
    private boolean htmlShown;
    /**
     * Root view.
     */
    private View rootView;
    /**
     * Start in edit mode.
     */
    protected boolean startEditing = false;

    /**
     * Create menu.
     */
    private void setupMenu() {
        // The menu resource is shown first, and every listener below is keyed by an item id from
        // it. Each controller sets hideWhenDisabled in an instance initializer block, which runs
        // while the anonymous object is being built, before addMenuListener receives it.
        showMenuItem(R.menu.easy_menu_knoten);
        MenuBinder mh = new MenuBinder();
        mh.bindSettings();
        mh.bindHelp();
        menuHelper.addMenuListener(R.id.menuItem_edit, new MenuItemController() {
            {
                // ---- Config:
                hideWhenDisabled = true;
            }

            // Enabled only for a valid node whose field view is editable and not already in edit
            // mode. Save, by contrast, requires edit mode, so edit and save are never enabled at
            // the same time.
            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Return:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!knotenFelder.isEditable()) {
                    return false;
                }
                return !knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // ---- Edit:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // setEditMode switches knotenFelder and, when that fragment exists, identityToken.
                // After that, the field view itself is asked to enter edit mode with
                // requestEditMode.
                setEditMode(true);
                knotenFelder.requestEditMode();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_save, new MenuItemController() {
            {
                // ---- Config:
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem mi) {
                // ---- Check:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!knotenFelder.isEditMode()) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Saving is refused while the first field is empty. A toast is shown and true is
                // returned, so the menu event counts as handled, but the screen stays open in edit
                // mode.
                if (knotenFelder.isEditMode() && knotenFelder.isFirstFieldEmpty()) {
                    Toast.makeText(ActivityEasyKnoten.this,
                                   R.string.easy_header_leer, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // ---- Close:
                setEditMode(false);
                // Only a node that is still new gets saveNew here; an existing node gets no
                // explicit save call on this path before finish.
                if (currentKnoten.isNew()) {
                    currentKnoten.saveNew();
                }
                // For a mail, the node is handed back through the call result together with code
                // 345. That is one of the codes onCallResult passes on with finishCall when a
                // child ActivityEasyKnoten or ActivityHtmlEMail screen returns it.
                if (currentKnoten instanceof MailConversation) {
                    final CallResult crec = getCallResult();
                    if (crec != null) {
                        crec.result = currentKnoten;
                        setResult(345);
                    }
                }
                finish();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_format, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Enabled when the field view says it can show HTML. On selection, the menu is
                // refreshed only if exitHtmlMode returns true, so every item is evaluated again
                // against the changed display.
                return knotenFelder.canShowHtml();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // ---- Check:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!knotenFelder.exitHtmlMode()) {
                    return false;
                }
                // ---- Update:
                refreshMenu();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!settings.mailEnabled) {
                    return false;
                }
                // The two add items split mails between them: menuItem_add is enabled for a
                // submitted conversation and menuItem_add2 for an unsubmitted one. Both require
                // mail to be enabled, and both call addMail when selected.
                if (currentKnoten instanceof MailConversation) {
                    final MailConversation mcThis;

                    mcThis = (MailConversation) currentKnoten;
                    return mcThis.isSubmitted();
                }
                return false;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null) {
                    // @todo: Handling errors.
                    return false;
                }
                addMail();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_mailReply, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // Reply and reply-all share canReply, so both items are enabled or disabled
                // together.
                return canReply();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                return compose(ComposeAction.Reply);
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_mailReplyAll, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                return canReply();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                return compose(ComposeAction.ReplyAll);
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_mailForward, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                return canForward();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                return forwardMail();
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_add2, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!settings.mailEnabled) {
                    return false;
                }
                if (currentKnoten instanceof MailConversation) {
                    final MailConversation mcThis;

                    mcThis = (MailConversation) currentKnoten;
                    return !mcThis.isSubmitted();
                }
                return false;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null) {
                    // @todo: Handling errors.
                    return false;
                }
                addMail();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_sendMail, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // hideWhenDisabled is set back to true on every check. It is cleared only once the
                // node turns out to be an unsubmitted conversation with messages, so false results
                // after that point come with hideWhenDisabled false, and every earlier false keeps
                // it true.
                hideWhenDisabled = true;
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!settings.mailEnabled) {
                    return false;
                }
                if (currentKnoten instanceof MailConversation) {
                    final MailConversation conversation = (MailConversation) currentKnoten;

                    if ((conversation.isSubmitted() || !conversation.hasAnyMessage())) {
                        return false;
                    }
                    hideWhenDisabled = false;
                    // In edit mode, only the first field is checked. Outside edit mode,
                    // collectRecipients must return at least one entry; for example, a
                    // conversation with an empty recipient array, viewed outside edit mode, keeps
                    // this item disabled.
                    if (knotenFelder.isEditMode()) {
                        // Before Commit:
                        if (knotenFelder.isFirstFieldEmpty()) {
                            return false;
                        }
                    } else {
                        if (conversation.collectRecipients().length == 0) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // sendMail checks again whether the conversation is submitted or has no message,
                // so a stale menu state cannot send twice.
                sendMail();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_sendMailUndo, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!settings.mailEnabled) {
                    return false;
                }
                if (currentKnoten instanceof MailConversation) {
                    return ((MailConversation) currentKnoten).hasFlaggedMessage();
                }
                return false;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // The enabled state is checked again because the cast below needs currentKnoten to
                // be a MailConversation, and isItemEnabled guarantees that.
                if (!isItemEnabled(item)) {
                    return false;
                }
                // When resolvePending returns false, the menu and the screen stay as they are. On
                // success, the menu is refreshed so the send and undo items are evaluated again,
                // and a toast confirms.
                if (!((MailConversation) currentKnoten).resolvePending()) {
                    // @todo: Handling errors.
                    return false;
                }
                refreshMenu();
                Toast.makeText(ActivityEasyKnoten.this,
                               R.string.am_unsend,
                               Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_editFields, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Field list editing is offered only for a FieldListNode that is editable and
                // currently in edit mode.
                if (!(currentKnoten instanceof FieldListNode)) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!knotenFelder.isEditable()) {
                    return false;
                }
                return knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!(currentKnoten instanceof FieldListNode)) {
                    return false;
                }
                // Opens ActivityFelderList with the current node as its call argument. Changes
                // show up through updateScreen in onResume when this screen comes back.
                ParoleActivity.startCall(ActivityEasyKnoten.this,
                                                        ActivityFelderList.class,
                                                        currentKnoten);
                return true;
            }
        });
        // ------ General Dropdown:
        menuHelper.addMenuListener(R.id.menuItem_paste, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!knotenFelder.isEditMode()) {
                    return false;
                }
                // The stack (the app's clipboard) must hold something to paste.
                return (currentKnoten != null
                        && !settings.globalStack.isEmpty());
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // The stack screen pastes its entries into the node it is opened for.
                startCall(ActivityGlobalStack.class, currentKnoten);
                // The field view is refreshed right after the call is started. updateScreen in
                // onResume sets the node on the field view again when this screen returns.
                knotenFelder.refresh();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_attach, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (currentKnoten == null) {
                    return false;
                }
                // Attaching is allowed only in edit mode. onItemSelected repeats the check before
                // it opens ActivityAttach, and onCallResult calls updateAfterAttach when that
                // screen returns.
                return knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (!isItemEnabled(item)) {
                    return false;
                }
                startCall(ActivityAttach.class, currentKnoten);
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_addField, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (currentKnoten == null) {
                    return false;
                }
                return knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // Adds a field to the field view only; the node itself is not saved here.
                knotenFelder.addField();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_delete, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Deletion is disabled for the owner's own Credential and for a submitted
                // conversation. Any other valid node may be deleted.
                if (currentKnoten instanceof Credential) {
                    return !((Credential) currentKnoten).isOwner();
                }
                if (currentKnoten instanceof MailConversation) {
                    return !((MailConversation) currentKnoten).isSubmitted();
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // A new node is deleted directly. An existing node is not deleted here: only
                // result code 346 is set before the screen finishes.
                if (currentKnoten.isNew()) {
                    // A new node is dropped directly:
                    currentKnoten.delete(false);
                } else {
                    setResult(346);
                }
                finish();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_pwdGenerator, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                return knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                final ActivityPasswordGenerator.GeneratorResult gres;

                // When getPasswordGeneratorInfo returns null, no generator screen is started, yet
                // the item still reports the event as handled.
                gres = knotenFelder.getPasswordGeneratorInfo();
                if (gres != null) {
                    // The request code 1212 must match the one given to EasyKnotenPasswordKeyTask in
                    // registerPasswordKeyTask, or the generated password is never applied.
                    startRegistered(1212, gres);
                }
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_share, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Don't allow when editing:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Sharing is offered only outside edit mode.
                return !knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null) {
                    // @todo: Handling errors.
                    return false;
                }
                knotenFelder.shareText();
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_token_mail, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!(currentKnoten instanceof Credential)) {
                    return false;
                }
                // Both token items apply only to the owner's Credential. The mail-token item
                // starts ActivityCreateToken with a byte argument of 2, and the perma item starts
                // ActivityCreateMailIdentity with no argument.
                return (((Credential) currentKnoten).isOwner());
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                startCall(ActivityCreateToken.class, new ActivityCreateToken.StartArgs((byte) 2));
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_token_perma, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!(currentKnoten instanceof Credential)) {
                    return false;
                }
                return (((Credential) currentKnoten).isOwner());
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                startCall(ActivityCreateMailIdentity.class, null);
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_showQRs, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if (!(currentKnoten instanceof Credential)) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // The QR helper gets the node id and the same byte 2 that the token item uses. Its
                // showTokenQr result becomes the menu result.
                final ActivityQR.UuidQrToken uqrThis = new ActivityQR.UuidQrToken(ActivityEasyKnoten.this,
                                                                                  currentKnoten.getId(),
                                                                                  (byte) 2);
                return uqrThis.showTokenQr();
            }
        });
        menuHelper.addMenuListener(R.id.menuItemKnoten_mail, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (SetupConfig.instance.mailDisabled) {
                    return false;
                }
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if ((currentKnoten instanceof MailConversation)) {
                    return false;
                }
                if (currentKnoten instanceof  MailConversation || currentKnoten instanceof TagContainer) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                if ((currentKnoten instanceof MailConversation)) {
                    return false;
                }
                final SyncVault vault;

                // Without a vault, nothing happens. If the vault has no credential, the user is
                // sent to create a mail identity instead of a mail. Otherwise, a new
                // MailConversation built on the current node opens in ActivityEasyKnotenEdit.
                vault = currentKnoten.getVault();
                if (vault == null) {
                    return false;
                }
                if (!vault.operations.hasCredential()) {
                    startCall(ActivityCreateMailIdentity.class, null);
                    return true;
                }
                final MailConversation mcThis;

                mcThis = new MailConversation(currentKnoten);
                if (mcThis == null) {
                    return false; // @todo: Handling error.
                }
                startCall(ActivityEasyKnotenEdit.class, mcThis);
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItemKnoten_record, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                // Only mails and tag containers can be categorized, and slot 1 of currentMaster
                // must be set. startCategorize repeats the validity and type checks but not the
                // slot check.
                if (!(currentKnoten instanceof MailConversation) && !(currentKnoten instanceof TagContainer)) {
                    return false;
                }
                if (currentMaster.getSlot(1) == null) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                return startCategorize();
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_undoFeldChanges, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                // ---- Only while editing:
                if (currentKnoten == null || !currentKnoten.isValid()) {
                    // @todo: Handling errors.
                    return false;
                }
                return knotenFelder.isEditMode();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                if (currentKnoten == null) {
                    // @todo: Handling errors.
                    return false;
                }
                // Reloads the fields by refreshing and then setting the same node again. No
                // setEditMode call is made here.
                knotenFelder.refresh();
                knotenFelder.setKnoten(currentKnoten); // Reload the fields:
                return true;
            }
        });
        menuHelper.addMenuListener(R.id.menuItem_showStack, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten instanceof Credential) {
                    return !settings.globalStack.isEmpty();
                }
                return !settings.globalStack.isEmpty();
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                startCall(ActivityGlobalStack.class, currentKnoten);
                return true;
            }
        });
        // ------ Stack:
        menuHelper.addMenuListener(R.id.menuItemKnoten_toStack, new MenuItemController() {
            {
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled(final MenuItem item) {
                if (currentKnoten == null) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onItemSelected(final MenuItem item) {
                // ---- Checks:
                if (currentKnoten == null) {
                    return false;
                }
                // Adds the node to the shared globalStack. The menu refresh then lets the paste
                // and show-stack items, which test for a non-empty stack, become enabled.
                settings.globalStack.addFile(currentKnoten);
                final String name;
                name = currentKnoten.getName();
                final String msg = getResources().getString(R.string.msg_toStack, name);
                Toast.makeText(ActivityEasyKnoten.this, msg, Toast.LENGTH_SHORT).show();
                refreshMenu();
                return true;
            }
        });
    }

    /**
     * Part of initalization.
     */
    private void registerChannelHandlers() {
        // ---- Register channel handlers:
        new EasyKnotenAttachmentTask(this, Channels.onAttachment, this);
        new EasyKnotenRefreshTask(this, Channels.onData, this);
        new EasyKnotenResetTask(this, Channels.onReset, this);
        new EasyKnotenCurrentKnotenTask(this, Channels.onRefresh, this);
        new EasyKnotenReceiptTask(this, Channels.onReceipt, this);
    }

    /**
     * Registers the handler for password generator results.
     */
    private void registerPasswordKeyTask() {
        new EasyKnotenPasswordKeyTask(this, 1212);
    }

    // ==============================================================================================
    // == Menu Helpers
    // ==============================================================================================
    // Helper for the reply items:
    private boolean canReply() {
        // Reply is offered only for a TagContainer, never for a MailConversation. compose repeats
        // that type check.
        if (currentKnoten == null || !currentKnoten.isValid()) {
            // @todo: Handling errors.
            return false;
        }
        if (!settings.mailEnabled) {
            return false;
        }
        return (currentKnoten instanceof TagContainer);
    }

    // Helper for the forward item:
    private boolean canForward() {
        // Forward also accepts a MailConversation that has messages. forwardMail then takes the
        // copy path for such a conversation instead of compose.
        if (currentKnoten == null || !currentKnoten.isValid()) {
            // @todo: Handling errors.
            return false;
        }
        if (!settings.mailEnabled) {
            return false;
        }
        if (currentKnoten instanceof TagContainer) {
            return true;
        }
        if (currentKnoten instanceof MailConversation) {
            return (((MailConversation) currentKnoten).hasMessages());
        }
        return false;
    }

    // ==============================================================================================
    // == Menu Support
    // ==============================================================================================

    /**
     * Compare current information with current master.
     */
    private boolean isVaultCurrent() {
        // The final test compares references: the node must belong to the same SyncVault object
        // that is open as currentMaster. When it fails, onResume restarts through a DeferredAction
        // instead of updating the screen.
        if (currentMaster == null || !currentMaster.isOpen()) {
            return false;
        }
        if (currentKnoten == null || !currentKnoten.isValid()) {
            return false;
        }
        // ---- Same store:
        return (currentKnoten.getVault() == currentMaster);
    }

    /**
     * Fires a change event after attaching.
     */
    private void updateAfterAttach() {
        if (currentKnoten == null) {
            return;
        }
        // Called when ActivityAttach returns. EVENT_EDITED is fired only when the node reports
        // state 0.
        if (currentKnoten.hasState(0)) {
            currentKnoten.fireEvent(Knoten.EVENT_EDITED);
        }
    }

    /**
     * Starts the action helper for the current mail or container.
     */
    private boolean startCategorize() {
        if (currentKnoten == null || !currentKnoten.isValid()) {
            // @todo: Handling errors.
            return false;
        }
        if (!(currentKnoten instanceof MailConversation) && !(currentKnoten instanceof TagContainer)) {
            return false;
        }
        // The helper is kept in pendingTask so that onResume can call commitPending once this
        // screen is active again, and then clear the field.
        pendingTask = new KnotenActionHelper(ActivityEasyKnoten.this, currentKnoten).chooseCategory();
        return true;
    }

    /**
     * Opens a new mail for the current node.
     */
    private void addMail() {
        final MailConversation mcThis;

        // When forKnoten returns null, the method ends without opening an editor or telling the
        // user.
        mcThis = MailConversation.forKnoten(currentKnoten, true);
        if (mcThis == null) {
            // @todo: Handling
            return;
        }
        startCall(ActivityEasyKnotenEdit.class, mcThis);
    }

    /**
     * Forwards the current mail.
     *
     * @return Success.
     */
    private boolean forwardMail() {
        // ---- Checks:
        if (currentKnoten == null) {
            return false;
        }
        if (currentKnoten instanceof TagContainer) {
            return compose(ComposeAction.Forward);
        }
        // ---- Duplicate forward:
        if (!(currentKnoten instanceof MailConversation)) {
            // @todo: Handling errors.
            return false;
        }
        final MailConversation mcThis;
        final Knoten knEMails;
        final Knoten knSource;

        knSource = currentKnoten;
        // ---- Find mail folder:
        knEMails = findMailFolder(knSource);
        if (knEMails == null) {
            // @todo: Handling errors.
            return false;
        }
        // The forward is a new MailConversation under that folder. It is timestamped with touchNow
        // and filled from the shown conversation, which is then passed to forward as the source.
        mcThis = new MailConversation(knEMails);
        mcThis.touchNow();
        // ---- Set content:
        mcThis.copyFrom((MailConversation) currentKnoten);
        // The copy is made editable before the composer adds the forward content.
        mcThis.setReadOnly(false);
        new HtmlMailComposer(this, mcThis).forward((MailConversation) currentKnoten);
        // ---- Forward:
        startCall(ActivityEasyKnotenEdit.class, mcThis);
        return true;
    }

    /**
     * Checks whether the screen may be closed; an empty new node is discarded.
     *
     * @return Success.
     */
    private boolean canClose() {
        // ---- Notify Widgets:
        if (identityToken != null) {
            // Pending token edits are applied before the close check, whatever its outcome.
            identityToken.applyChanges();
        }
        // ---- Close:
        if (currentKnoten == null
            || !currentKnoten.isValid()
            || !knotenFelder.isEditMode()
            || !knotenFelder.isFirstFieldEmpty()) {
            setResult(Activity.RESULT_OK);
            return true;
        }
        // ---- New KN?
        final boolean drop = (currentKnoten.isNew()
                              && currentKnoten.getChildren().size() < 1)
                && (knotenFelder.isFirstFieldEmpty()
                && currentKnoten.getAttachments().size() < 1);
        if (!drop) {
            Toast.makeText(this, R.string.easy_header_leer, Toast.LENGTH_SHORT).show();
            return false;
        }
        // ---- Discard a newly created:
        currentKnoten.delete(false);
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * Set fragments visible/gone.
     */
    private void updateLayout() {
        if (currentKnoten == null) {
            return;
        }
        final boolean critical;

        // A critical size hides the mail summary and the three identity fragments; emailInfo is
        // not among them. It also disables the title bar helper, unless titleBarWhenEdit is set.
        critical = sizeListener.isCritical();
        // ---- Update: Fragments
        final int vis;
        vis = (critical) ? View.GONE : View.VISIBLE;
        setFragmentVisibility(mailSummary, vis);
        setFragmentVisibility(identityInfo, vis);
        setFragmentVisibility(identityToken, vis);
        setFragmentVisibility(identityExtra, vis);
        // ---- Update: Dialog
        dialogState.setHelperEnabled(!critical || ParoleSettings.instance.titleBarWhenEdit.getValue().booleanValue());
        // ---- Correct: Size wasn't updated properly.
        if (rootView != null) {
            // Layout is requested now and again from a posted Runnable, so a second pass runs
            // after the queued work, including these visibility changes, has been processed.
            rootView.requestLayout();
            rootView.postInvalidate();
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    rootView.requestLayout();
                }
            });
        }
    }

    /**
     * Sends the current mail to all its identities.
     */
    private void sendMail() {
        if (!(currentKnoten instanceof MailConversation)) {
            return;
        }
        final MailConversation conversation = (MailConversation) currentKnoten;
        if ((conversation.isSubmitted() || !conversation.hasAnyMessage())) {
            return;
        }
        // Edit mode is left before the background task starts, so doWork reads the lead addresses
        // after the field view has stopped editing.
        knotenFelder.leaveEditMode();
        new ReportTask(menuHelper, R.string.mc_task_Send) {
            // Counts the identities for which MailControl.addReceiver returned true. doWork writes
            // it, and onAutoDismiss reads it.
            int sentCount;

            @Override
            protected void onAutoDismiss() {
                // Nothing changes when no identity succeeded. With at least one, the screen leaves
                // edit mode, stores result 348 for the caller, and runs MailSettingsChecker: a
                // failed check finishes the screen, and a passed one sets mailSent, so
                // onContentShown finishes it later.
                if (sentCount > 0) {
                    ActivityEasyKnoten.this.setEditMode(false);
                    ActivityEasyKnoten.this.updateScreen();
                    ActivityEasyKnoten.this.refreshMenu();
                    final CallResult crec = ActivityEasyKnoten.this.getCallResult();
                    if (crec != null) {
                        crec.result = ActivityEasyKnoten.this.currentKnoten;
                        ActivityEasyKnoten.this.setResult(348);
                    }
                    new MailSettingsChecker(getContext()) {
                        @Override
                        protected void onChecked(boolean ok) {
                            if (!ok) {
                                ActivityEasyKnoten.this.finish();
                            } else {
                                ActivityEasyKnoten.this.mailSent = true;
                            }
                        }
                    };
                }
            }

            @Override
            protected void doWork() {
                final Credential[] identities = conversation.getLeadAddresses();
                // The loop stops early if the task thread is canceled. With three lead addresses
                // and cancellation after the first, for example, at most one can be counted.
                for (int i = 0; i < identities.length && !TaskManager.isThreadCanceled(); i++) {
                    if (MailControl.addReceiver(conversation, identities[i], true)) {
                        sentCount++;
                    }
                }
            }
        }.start();
    }

    /**
     * Refreshes icon, title and identity views.
     *
     * @return Always true.
     */
    final boolean refreshAll() {
        // Always returns true, so EasyKnotenCurrentKnotenTask can use it as the second operand of
        // its && result.
        refreshTitleIcon();
        updateTitle();
        if (identityInfo != null) {
            identityInfo.refresh();
        }
        if (identityExtra != null) {
            identityExtra.refresh();
        }
        return true;
    }

    /**
     * Set title.
     */
    @Override
    protected void updateTitle() {
        // ---- Use name:
        if (currentKnoten == null) {
            return;
        }
        String title;

        title = this.currentKnoten.getName();
        // The owner's Credential is titled with the menu_me text when mailNameMe is set. A new
        // node with an empty name falls back to the conversation subject, and then to the new-mail
        // or new-record text.
        if (((currentKnoten instanceof Credential)
             && ((Credential) currentKnoten).isOwner())
            && ParoleSettings.instance.mailNameMe.getValue().booleanValue()) {
            title = getResources().getString(R.string.menu_me);
        }
        if (StringUtils.isEmpty(title)
            && currentKnoten.isNew()) {
            if (currentKnoten instanceof MailConversation) {
                // ---- Subject:
                final MailConversation mcThis;
                mcThis = (MailConversation) currentKnoten;
                title = findSubject(mcThis);
                if (StringUtils.isEmpty(title)) {
                    title = getResources().getString(R.string.aek_titleNewMail);
                }
            } else {
                title = getResources().getString(R.string.aek_titleNewRecord);
            }
        }
        setTitle(title);
    }

    /**
     * Walks from the conversation up through findParent and keeps the last non-empty name seen, so
     * the topmost named conversation wins. For example, a child named "Re: x" under a parent named
     * "x" yields "x". Returns null when no conversation in the chain has a name.
     */
    private String findSubject(final MailConversation mcThis) {
        String name;
        String tmp;

        name = null;
        MailConversation mcCur;
        mcCur = mcThis;
        while (mcCur != null) {
            tmp = mcCur.getName();
            if (!StringUtils.isEmpty(tmp)) {
                name = tmp;
            }
            mcCur = mcCur.findParent();
        }
        return name;
    }

    @Override
    public String getSubtitle() {
        // The type checks come before the edit-mode check, so a mail or credential never reports
        // "Edit".
        if (currentKnoten instanceof MailConversation) {
            return "Mail";
        }
        if (currentKnoten instanceof Credential) {
            return ((Credential) currentKnoten).isOwner() ? "Me" : "MailIdentity";
        }
        if (knotenFelder.isEditMode()) {
            return "Edit";
        }
        return "Display";
    }

    @Override
    protected void onSynced(boolean synced) {
        super.onSynced(synced);
        // ---- See, if there have been updates:
        knotenFelder.refresh();
        refreshTitleIcon();
    }

    /**
     * Updates all screen elements for the current node.
     */
    protected void updateScreen() {
        boolean isOK;
        isOK = true;
        // A node that no longer exists finishes the screen instead of being shown.
        if (currentKnoten == null || !currentKnoten.exists()) {
            // @todo: Handling errors.
            isOK = false;
        }
        // ---- Error handling:
        if (!isOK) {
            finish();
            return;
        }
        // ---- Update mail when present:
        if (currentKnoten instanceof MailConversation) {
            if (mailSummary != null) {
                mailSummary.setMail((MailConversation) currentKnoten);
            }
        }
        // Each identity fragment gets the credential only when the chosen layout contains it. With
        // the record or mail layout, these fragments are null and are skipped.
        if (currentKnoten instanceof Credential) {
            if (identityInfo != null) {
                identityInfo.setIdentity((Credential) currentKnoten);
            }
        }
        if (currentKnoten instanceof Credential) {
            if (identityToken != null) {
                identityToken.setIdentity((Credential) currentKnoten);
            }
        }
        if (currentKnoten instanceof Credential) {
            if (identityExtra != null) {
                identityExtra.setIdentity((Credential) currentKnoten);
            }
        }
        if (currentKnoten instanceof Credential) {
            if (emailInfo != null) {
                emailInfo.setIdentity((Credential) currentKnoten);
            }
        }
        // ---- Update shown data:
        knotenFelder.setKnoten(currentKnoten);
        currentKnoten.setRead(true);
        refreshMenu();
        updateLayout(); // Show Address Elements.
        refreshTitleIcon();
        updateTitle(); // Title.
    }

    public void refreshTitleIcon() {
        if (identityInfo != null) {
            identityInfo.refresh();
        }

        // A new IconController is asked for the icon view on every call, and without one the
        // method stops. Credentials get a fixed image chosen by the owner flag; other nodes go
        // through IconCache, with the default icon when binding fails.
        final ImageFitView icon = new IconController().getIconView();
        if (icon == null) {
            return;
        }
        if (currentKnoten instanceof Credential) {
            icon.setImageResource((((Credential) currentKnoten).isOwner())
                                  ? R.drawable.img_btn_me
                                  : R.drawable.img_private_changeable);
        } else {
            final boolean success;
            success = IconCache.bind(currentKnoten, icon);
            if (!success) {
                IconCache.setDefaultIcon(icon);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When canClose refuses, the back press is swallowed and the screen stays.
        if (!canClose()) {
            return;
        }
        // ---- Standard behavior:
        super.onBackPressed();
    }

    // ==============================================================================================
    // == Inheritance
    // ==============================================================================================
    @Override
    public void onCreate(final Bundle paramBundle) {
        super.onCreate(paramBundle);
        // ---- Provide data ...
        currentKnoten = restoreKnoten(paramBundle);
        if (currentKnoten == null)
            currentKnoten = (Knoten) getCallArgument(Knoten.class);
        if (currentKnoten == null || !currentKnoten.exists()) {
            // @todo: Handling errors.
            finish();
            return;
        }
        // ---- Choose Layout based on source:
        if (currentKnoten instanceof MailConversation) {
            setContentView(R.layout.easy_knoten_mail);
        } else if (currentKnoten instanceof Credential) {
            setContentView(R.layout.easy_knoten_mailidentity);
        } else {
            setContentView(R.layout.easy_knoten);
        }
        // ---- Lookup basics:
        rootView = findViewById(R.id.ek_root);
        // ---- Lookup fragments / widgets:
        final FragmentManager mgr = getFragmentManager();
        // findFragmentById returns null for fragments that the chosen layout lacks, so the mail
        // and identity views are null-checked wherever they are used. knotenFelder is used without
        // checks, so every layout must contain ek_knotenFelder.
        knotenFelder = (KnotenFelderView) mgr.findFragmentById(R.id.ek_knotenFelder);
        // mail:
        mailSummary = (MailSummaryView) mgr.findFragmentById(R.id.ek_mailSummary);
        // credential:
        identityInfo = (MailIdentityInfoView) mgr.findFragmentById(R.id.ek_mailIdentity);
        identityToken = (MailIdentityTokenView) mgr.findFragmentById(R.id.ek_mailIdentityToken);
        identityExtra = (MailIdentityExtraView) mgr.findFragmentById(R.id.ek_mailIdentityExtra);
        emailInfo = (EMailIdentityInfoView) mgr.findFragmentById(R.id.ek_emailInfo);
        // Activity:
        dialogState = getActiveTitleBar();
        // Every layout must also contain ek_size as a SizeListener view, because its listener
        // drives updateLayout.
        sizeListener = (SizeListener) findViewById(R.id.ek_size);
        sizeListener.setOnCriticalListener(new SizeListener.CriticalListener() {
            @Override
            public void onCriticalChanged(final boolean critical) {
                updateLayout();
            }
        });
        // ---- Edit:
        if (startEditing) {
            knotenFelder.requestEditMode();
            setEditMode(true);
        }
        // A submitted mail is switched out of edit mode even when startEditing asked for edit
        // mode.
        if ((currentKnoten instanceof MailConversation)
            && ((MailConversation) currentKnoten).isSubmitted()) {
            setEditMode(false);
        }
        knotenFelder.setModeListener(new KnotenFelderView.EditModeListener() {
            @Override
            public void onModeChanged(final boolean newMode) {
                // Only mail screens refresh the menu on mode changes, because the send item's
                // checks differ between edit and display mode.
                if (currentKnoten instanceof MailConversation) {
                    refreshMenu();
                }
            }
        });
        // ---- Toolbar:
        setupMenu();
        // ---- Register channel handlers:
        registerChannelHandlers();
        // ---- Password generator results:
        registerPasswordKeyTask();
        // ---- Touch event listener. Needs to go after setContentView().
        registerTouchView(knotenFelder.getView());
        // mail: Prepare HTML content.
        if (ActivityHtmlEMail.hasAttachmentPreview(currentKnoten)) {
            startCall(ActivityHtmlEMail.class, currentKnoten);
            htmlShown = true;
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ---- Cut references to knoten handling (closing the node commits its field edits):
        if (currentKnoten != null)
            currentKnoten.close();
        currentKnoten = null;
        // ---- Cut display:
        if (knotenFelder != null) {
            knotenFelder.setKnoten((Knoten) null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ---- Leaving forever?
        if (isFinishing()) {
            return;
        }
        // ---- Extra display otherwise:
        if (htmlShown) {
            htmlShown = false;
            return;
        }
        // ---- Handle e.g. start edit:
        if (currentKnoten == null) {
            currentKnoten = (Knoten) getCallArgument(Knoten.class);
        }
        // ---- Other lifecycle states are more critical:
        if (!isVaultCurrent()) {
            new DeferredAction() {
                @Override
                protected void execute(final Navigator parent) {
                    parent.restart();
                }
            };
            return;
        }
        // ---- Reflect prerequisites:
        updateScreen();
        refreshAll();
        // A categorize task started earlier is committed only here, after updateScreen, and then
        // dropped so it runs once.
        if (pendingTask != null) {
            pendingTask.commitPending();
            pendingTask = null;
        }
    }

    @Override
    protected boolean onTitleLongClick() {
        // ---- Mask Changes during Edit:
        if (!canClose()) {
            return false;
        }
        return super.onTitleLongClick();
    }

    /**
     * Enabled/disabled function for content. When not editing, all is disabled.
     *
     * @param newState True for edit, false for display.
     */
    private void setEditMode(final boolean newState) {
        // ---- Update Password Field, Headers, ...
        knotenFelder.setEditMode(newState);
        if (identityToken != null) {
            identityToken.setEditMode(newState);
        }
    }

    @Override
    protected void onCallResult(final CallResult crec) {
        // For an icon selection, the chosen node's icon is copied and EVENT_SAVED is fired. This
        // case returns without calling super.
        if (crec.argument instanceof ActivitySelectKnotenByIcon.SelectionState) {
            final ActivitySelectKnotenByIcon.SelectionState result = (ActivitySelectKnotenByIcon.SelectionState) crec.argument;
            final Knoten knChooser;

            knChooser = result.chosen;
            if (currentKnoten != null
                && knChooser != null) {
                currentKnoten.setIconFrom(knChooser);
                currentKnoten.fireEvent(Knoten.EVENT_SAVED);
                knotenFelder.refresh();
            }
            return;
        }
        // A browsed attachment URI is downloaded and also returns without calling super. Without
        // data, handling falls through to the checks below.
        if (crec.target == ActivityAttachBrowser.class && crec.resultCode == Activity.RESULT_OK) {
            if (crec.data != null) {
                downloadAttachment(crec.data.getData());
                return;
            }
        }
        if (crec.target == ActivityAttach.class) {
            // Mark done:
            updateAfterAttach();
        }
        // From a child edit screen, a mail or tag container screen closes on RESULT_OK unless the
        // argument was a Credential. It passes results 345 and 348 on through finishCall.
        if (ActivityEasyKnoten.class.isAssignableFrom(crec.target)) {
            if (currentKnoten instanceof MailConversation
                || currentKnoten instanceof TagContainer) {
                if (crec.resultCode == Activity.RESULT_OK
                    && !(crec.argument instanceof Credential)) {
                    finish();
                } else {
                    switch (crec.resultCode) {
                        case 345:
                        case 348:
                            finishCall(crec);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // From the HTML screen, codes 345, 346 and 348 are passed on, and 347 starts categorizing.
        if (ActivityHtmlEMail.class.isAssignableFrom(crec.target)) {
            switch (crec.resultCode) {
                case 345:
                case 346:
                case 348:
                    finishCall(crec);
                    break;
                case 347:
                    startCategorize();
                    break;
                default:
                    break;
            }
        }
        super.onCallResult(crec);
    }

    /**
     * Finds the folder for new mails.
     *
     * @param kn Element to start from.
     */
    private Knoten findMailFolder(final Knoten kn) {
        Knoten knBaseFolder;
        Knoten knTmp;

        if (kn == null) {
            return null;
        }
        final SyncVault rootThis;
        rootThis = kn.getVault();
        if (rootThis == null) {
            // @todo: Handling.
            return null;
        }
        // The vault's slot 31 is preferred when set. Otherwise the walk goes up past
        // MailConversation parents to the first non-mail ancestor, and the start node itself is
        // returned if the walk ends in null.
        knBaseFolder = rootThis.getSlot(31);
        if (knBaseFolder != null) {
            return knBaseFolder;
        }
        knTmp = kn;
        while (knTmp instanceof MailConversation) {
            knTmp = knTmp.getParent();
        }
        if (knTmp != null) {
            return knTmp;
        }
        return kn;
    }

    @Override
    protected void onContentShown(final boolean success) {
        // A missing node, or a mail already sent, closes the screen instead of showing content.
        // This is how a successful send ends the screen.
        if (currentKnoten == null
            || !currentKnoten.exists()
            || mailSent) {
            finish();
            return;
        }
        super.onContentShown(success);
        // Initialize data view:
        knotenFelder.refresh();
        updateTitle();
        refreshTitleIcon();
        refreshMenu();
    }

    /**
     * Sets the visibility of a fragment's view.
     *
     * @param frag           Fragment to switch visibility.
     * @param visibilityView Desired visibility.
     */
    private void setFragmentVisibility(final Fragment frag, final int visibilityView) {
        View vTmp;

        // A null fragment, or one without a view yet, is skipped.
        vTmp = (frag == null) ? null : frag.getView();
        if (vTmp != null) {
            vTmp.setVisibility(visibilityView);
        }
    }

    /**
     * Compose document.
     *
     * @return Success.
     */
    private boolean compose(final ComposeAction composeAction) {
        // ---- Checks:
        if (currentKnoten == null) {
            return false;
        }
        if (!(currentKnoten instanceof TagContainer)) {
            return false;
        }
        final MailConversation complete;
        // forKnoten gets the conversation for the tag container, HtmlMailComposer fills it for the
        // chosen reply or forward action, and the editor opens on it.
        complete = MailConversation.forKnoten(currentKnoten, true);
        if (complete == null) {
            // @todo: Handling error.
            return false;
        }
        if (complete instanceof MailConversation) {
            new HtmlMailComposer(this, complete).compose(composeAction);
        }
        startCall(ActivityEasyKnotenEdit.class, complete);
        return true;
    }

    /**
     * Download an uri.
     */
    private boolean downloadAttachment(final Uri uri) {
        // ---- Checks:
        if (uri == null
            || !uri.isAbsolute()
            || currentKnoten == null) {
            return false;
        }

        // The loader reads domain and session from currentKnoten each time it asks, so a node
        // cleared in onDestroy yields a null config. The field view is refreshed when the task is
        // dismissed.
        new AttachmentLoader(menuHelper, R.string.task_attachDownload) {
            @Override
            protected void onAutoDismiss() {
                super.onAutoDismiss();
                knotenFelder.refresh();
            }

            @Override
            protected void doWork() throws Exception {
                super.loadUri(uri, null);
            }

            @Override
            protected ObjectDomain getConfig() {
                if (currentKnoten == null) {
                    return null;
                }
                return currentKnoten.getDomain();
            }

            @Override
            protected Knoten getActiveSession() {
                return currentKnoten;
            }
        }.start();
        return true;
    }
}
