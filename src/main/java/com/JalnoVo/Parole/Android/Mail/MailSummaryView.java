/*
 * Shows a one-row summary of a mail conversation (date, recipient text, icon lists and a reference
 * row) with an expandable details area that sorts routing nodes into originator, sender, receiver
 * and other groups. setMail stores the conversation, and loadMail builds a MailRowItem from it,
 * fills the row, rebinds the details when they are expanded, and then calls updateFromSummary to
 * decide how the sender is shown. The sender display works as a state machine: applyMode sets
 * currentMode and the visible views, restoreMode remembers whether Read or Edit is the shown form,
 * and the sender button toggles between that form and Hidden. In draft state a spinner lets the
 * user pick a sender, which is passed to the mail through addText, except for the preset selection
 * made by the code. Clicks on the row and its buttons start other activities with the mail.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import util.core.FileNames;

import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Tools.TextViewWrapper;
import com.JalnoVo.Parole.AddressBook;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MailRouting;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Fragment showing the summary of a mail: date, identity, icons,
 * reference and sender.
 */
public class MailSummaryView
        extends Fragment {
    protected IdentityIcons senderIcons;
    protected IdentityIcons otherIcons;
    /**
     * Rebuilt on each loadMail.
     */
    protected MailRowItem summary;
    MailConversation mail;
    private TextTarget identBinder;
    private TextTarget dateBinder;
    private View rootView;
    private ArrayAdapter<String> senderAdapter;
    private View moreInfoView; // recipient details
    private View basisInfoView;
    private View senderButton;
    private View moreButton;
    private View versandButton;
    private TextView referenceText;
    private View referenceGroup;
    private View moveReferenceButton;
    private boolean detailsExpanded; // true while the details are shown
    /**
     * Reset by loadMail, so collapsed details are rebuilt the next time they are expanded.
     */
    private boolean detailsLoaded;
    private TextView readSenderText;
    private Spinner senderSpinner;
    /**
     * True while the code refills the spinner, so selection callbacks during that time are
     * ignored.
     */
    private boolean updatingSpinner;
    private int presetSelection = -1; // pre-selected index whose delayed callback is ignored
    private boolean showIcons; // show identity icons (other-list)
    private DisplayMode currentMode = DisplayMode.None;
    /**
     * Starts as None, so the sender toggle does nothing until updateFromSummary sets Read or Edit.
     */
    private DisplayMode restoreMode = currentMode;

    /**
     * Toggle the sender display.
     */
    private void toggleEditMode() {
        // From Hidden this shows restoreMode; from Read or Edit it hides the sender.
        setShown(!isEditingOrReading());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read again because the resource value can differ between configurations.
        showIcons = getResources().getBoolean(R.bool.at_show_icons);
        updateIconVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mail_summary_view, container, false);
        dateBinder = TextViewWrapper.wrapTextView(rootView.findViewById(R.id.msv_datum));
        identBinder = TextViewWrapper.wrapTextView(rootView.findViewById(R.id.msv_ident));
        senderIcons = rootView.findViewById(R.id.msv_iconsSender);
        otherIcons = rootView.findViewById(R.id.msv_iconsOther);
        moreInfoView = rootView.findViewById(R.id.msv_moreInfo);
        // Details start collapsed, matching detailsExpanded being false.
        moreInfoView.setVisibility(View.GONE);
        moreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParoleActivity.startCall(getActivity(),
                        ActivityMail.class, mail);
            }
        });
        moreButton = rootView.findViewById(R.id.msv_btnMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParoleActivity.startCall(getActivity(), ActivityMail.class, mail);
            }
        });
        // A long press on the more button expands or collapses the details, while a plain click
        // opens the mail screen.
        moreButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleDetails();
                return true;
            }
        });
        senderButton = rootView.findViewById(R.id.msv_btnSender);
        senderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        versandButton = rootView.findViewById(R.id.msv_btnVersand);
        versandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParoleActivity.startCall(getActivity(), ActivityMail.class, mail);
            }
        });
        // A tap on the row opens the receivers screen and a long press opens the mail screen; with
        // no mail the long press returns false, so the event is not consumed.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mail == null) {
                    return;
                }
                ParoleActivity.startCall(getActivity(), ActivityReceivers.class, mail);
            }
        });
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mail == null) {
                    return false;
                }
                ParoleActivity.startCall(getActivity(), ActivityMail.class, mail);
                return true;
            }
        });

        // reference info
        basisInfoView = rootView.findViewById(R.id.msv_basisInfo);
        referenceText = rootView.findViewById(R.id.msv_bezug);
        referenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mail == null) {
                    return;
                }
                MailConversation rm = mail.findParent();
                if (rm == null) {
                    return;
                }
                // Opens the parent conversation either as messages or as a thread, depending on
                // the mailAsMessages setting.
                ParoleActivity.startCall(rootView.getContext(), ParoleSettings.instance.mailAsMessages.getValue() ? ActivityMessages.class : ActivityMailThread.class, rm);
            }
        });
        referenceGroup = rootView.findViewById(R.id.msv_bezugGroup);
        moveReferenceButton = rootView.findViewById(R.id.msv_btnBezugMove);
        moveReferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mail == null) {
                    return;
                }
                MailConversation parent = mail.findParent();
                if (parent == null) {
                    return;
                }
                // The mail is moved under its parent and the reference row is refreshed to show
                // the new state.
                mail.moveTo(parent);
                updateReferenceRow();
            }
        });

        // change to readsender/editsender
        readSenderText = rootView.findViewById(R.id.msv_senderRead);
        senderSpinner = rootView.findViewById(R.id.msv_senderEdit);
        senderAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item);
        senderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        senderSpinner.setAdapter(senderAdapter);
        senderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The preset is consumed by the first callback after it is set: if the code
                // selected index 2, the callback for 2 is dropped and the preset returns to -1, so
                // a later pick of 2 by the user goes through.
                if (updatingSpinner) {
                    return;
                }
                // The pre-selection is reported after layout; it is not sent to the mail either.
                int preset = presetSelection;
                presetSelection = -1;
                if (i == preset) {
                    return;
                }
                if (mail == null) {
                    return;
                }
                if (i < 0) {
                    return;
                }
                // The chosen text is parsed into an Address, and only a valid address is passed to
                // the mail.
                Address as = new Address(senderAdapter.getItem(i));
                if (as.isValid()) {
                    mail.addText(as);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The flag is read before the first visibility update.
        showIcons = getResources().getBoolean(R.bool.at_show_icons);
        updateIconVisibility();
        registerListeners();
        return rootView;
    }

    /**
     * Attach event handlers for:
     * - sender click
     * - receivers click
     */
    private void registerListeners() {
        // The binders are created and not kept; requireNonNull throws NullPointerException when a
        // static channel list is null.
        new SenderBinder(this,
                Objects.requireNonNull(Channels.onPayment), rootView);
        new ReceiversBinder(this,
                Objects.requireNonNull(Channels.onNotice),
                rootView);
    }

    /**
     * True when edit or read mode is in effect.
     *
     * @return true in read/edit mode.
     */
    private boolean isEditingOrReading() {
        return DisplayMode.Edit == currentMode
                || DisplayMode.Read == currentMode;
    }

    /**
     * Update the reference row.
     */
    private void updateReferenceRow() {
        if (mail == null) {
            return;
        }
        // A primary mail shows no reference row.
        if (mail.isPrimary()) {
            referenceGroup.setVisibility(View.GONE);
            return;
        }
        referenceGroup.setVisibility(View.VISIBLE);

        // got a bezug?
        MailConversation bezug = mail.findParent();
        // When the parent is found, the reference label and the move button are shown; otherwise
        // the label tells a parent id that is set but not found apart from a mail without any
        // parent id.
        if (bezug != null) {
            referenceText.setText(R.string.mc_bezug);
            moveReferenceButton.setVisibility(View.VISIBLE);
        } else {
            if (!FileNames.isNil(mail.getParentUuid())) {
                referenceText.setText(R.string.mc_bezugWeg);
            } else {
                referenceText.setText(R.string.mc_bezugOhne);
            }
            moveReferenceButton.setVisibility(View.GONE);
        }
    }

    final void loadMail() {
        if (mail == null) {
            return;
        }

        // load mail: ident
        summary = new MailRowItem(this.getActivity(), mail);
        // The summary is reloaded before any of its values are read.
        summary.reload();
        // A waiting mail shows the new-mail text instead of its To list.
        if (summary.isWaiting()) {
            identBinder.setText(R.string.msv_newMail);
        } else {
            identBinder.setText(summary.getToList().toText());
        }
        summary.bindDate(dateBinder);
        summary.applyBackground(basisInfoView, false);
        // Sender icons come from the Bcc list and other icons from the Cc list.
        senderIcons.setList(summary.getBccList());
        otherIcons.setList(summary.getCcList());
        // Expanded details are rebound at once; collapsed ones are rebuilt on the next expand.
        detailsLoaded = false;
        if (detailsExpanded) {
            bindRecipients();
        }

        updateReferenceRow();
        updateIconVisibility();
        // Runs last because it reads the new summary.
        updateFromSummary(summary);
    }

    /**
     * Update visibility of icon-view based on flags.
     */
    protected void updateIconVisibility() {
        // Since && binds tighter than ||, the icons are visible when showIcons is set or when the
        // summary is waiting.
        boolean vis = showIcons
                || summary != null && summary.isWaiting();
        if (otherIcons != null) {
            otherIcons.setVisibility(vis ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refresh the recipient list.
     */
    protected void bindRecipients() {
        detailsLoaded = true;
        // The groups form a chain from origin to sender to receivers to other, and addAddress
        // skips nodes already held earlier in the chain, so the filling order decides each node's
        // role: origin first, then the own node's edges, then all remaining nodes.
        RecipientGroup rcOrigin = new RecipientGroup();
        RecipientGroup rcSender = new RecipientGroup(rcOrigin);
        RecipientGroup rcReceivers = new RecipientGroup(rcSender);
        RecipientGroup rcOther = new RecipientGroup(rcReceivers);

        // get routings
        MailRouting mr = new MailRouting(mail);
        Credential own = mail.getOwnAddress();
        // The own node is looked up by the id of the mail's own credential.
        MailRouting.RoutingNode orig = mr.findNode(own == null ? null : own.getId());

        // origin
        rcOrigin.addAddress(mr.getOrigin());

        // edges of the own node:
        for (MailRouting.RoutingEdge re : orig.getEdges()) {
            // An edge leaving the own node adds a receiver and an edge entering it adds a sender.
            if (re.from == orig) {
                rcReceivers.addAddress(re.to);
            } else if (re.to == orig) {
                rcSender.addAddress(re.from);
            }
        }

        // Others
        for (MailRouting.RoutingNode no : mr.getNodes()) {
            // Every node that is neither local nor the own node goes to others, unless an earlier
            // group already holds it.
            if (no.isLocal()) {
                continue;
            } else if (no == orig) {
                continue;
            }
            rcOther.addAddress(no);
        }
        // Without an originator, showSelf is set when tryAttachOwner succeeds, or else showOther
        // when the mail has a lead, so the group can still be shown.
        if (rcOrigin.count() < 1) {
            if (mail.tryAttachOwner()) {
                rcOrigin.showSelf = true;
            } else if (mail.hasLead()) {
                rcOrigin.showOther = true;
            }
        }
        bindRecipientGroup(rcOrigin, R.id.msv_infoOriginator, R.id.msv_identityOriginator);
        bindRecipientGroup(rcSender, R.id.msv_infoSender, R.id.msv_identitySender);
        bindRecipientGroup(rcReceivers, R.id.msv_infoReceiver, R.id.msv_identityReceiver);
        bindRecipientGroup(rcOther, R.id.msv_infoDritt, R.id.msv_identityDritt);
    }

    /**
     * Toggle detail list on/off.
     */
    protected void toggleDetails() {
        detailsExpanded = !detailsExpanded;
        // Recipients are bound lazily on the first expand after a load.
        if (detailsExpanded
                && !detailsLoaded) {
            bindRecipients();
        }
        moreInfoView.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
        // The checked state follows the expansion for views that are Checkable.
        if (moreInfoView instanceof Checkable) {
            ((Checkable) moreInfoView).setChecked(detailsExpanded);
        }
        if (moreButton instanceof Checkable) {
            ((Checkable) moreButton).setChecked(detailsExpanded);
        }
    }

    /**
     * Show or hide the sender in the remembered mode (read or edit).
     *
     * @param show true to show the sender.
     */
    private void setShown(boolean show) {
        // Does nothing when no sender form is remembered or when the sender is already in the
        // requested state.
        if (restoreMode == DisplayMode.None) {
            return;
        }
        if (show == isEditingOrReading()) {
            return;
        }
        applyMode(show ? restoreMode : DisplayMode.Hidden);
    }

    /**
     * Bind a recipient group to its label and identity text views.
     */
    private void bindRecipientGroup(
                                    RecipientGroup rg,
                                    int infoLabelId,
                                    int entryInfoId) {
        if (rg == null) {
            return;
        }
        // A group whose label view is missing is skipped; otherwise the label is passed as the
        // view whose visibility follows the group.
        View iu = rootView.findViewById(infoLabelId);
        if (iu == null) {
            return;
        }
        rg.bindTo(TextViewWrapper.wrapView(rootView.findViewById(entryInfoId)), iu);
    }

    public void setMail(MailConversation mail) {
        this.mail = mail;
        if (this.mail != null) {
            loadMail();
        }
    }

    /**
     * set display state: none|hidden|edit|read
     *
     * @param m display mode
     */
    private void applyMode(DisplayMode m) {
        // The sender button is hidden only in None, the read text shows only in Read, the spinner
        // only in Edit, and Hidden leaves just the button.
        senderButton.setVisibility(m == DisplayMode.None ? View.GONE : View.VISIBLE);
        readSenderText.setVisibility(m == DisplayMode.Read ? View.VISIBLE : View.GONE);
        senderSpinner.setVisibility(m == DisplayMode.Edit ? View.VISIBLE : View.GONE);
        currentMode = m;
        // None also clears restoreMode, so setShown does nothing until a later update sets a form;
        // the other modes keep restoreMode.
        if (m == DisplayMode.None) {
            this.restoreMode = m;
        }
    }

    /**
     * Show the sender as text or as a selection, depending on the state of the mail.
     */
    private void updateFromSummary(MailRowItem m) {
        if (m == null) {
            return;
        }
        MailConversation mailConversation = m.mail2;
        // A read mail, or one that is not outgoing, shows no sender.
        if (m.isRead()
                || mailConversation == null || !mailConversation.isOutgoing()) {
            applyMode(DisplayMode.None);
            return;
        }
        AddressBook.AddressLookup al = new AddressBook.AddressLookup(m.mail2.getVault());
        Address lead = m.mail2.getLeadEntry();

        // draft => edit mode
        if (m.isDraftState()) {
            // A draft with a single identity has nothing to choose and shows no sender.
            if (al.isSingle()) {
                // single identity, nothing to choose
                applyMode(DisplayMode.None);
                return;
            }
            // The spinner is remembered as the shown form but starts hidden, and it is refilled
            // under updatingSpinner so its callbacks are ignored.
            restoreMode = DisplayMode.Edit;
            applyMode(DisplayMode.Hidden);
            updatingSpinner = true;
            senderAdapter.clear();
            for (AddressBook a : al.identities) {
                senderAdapter.add(a.toString());
            }
            // A lead that is not among the identities falls back to the default index.
            int li = al.indexOf(lead);
            if (li < 0) {
                // unmatched, select the default identity
                li = al.getDefaultIndex();
            }
            senderSpinner.setSelection(li);
            // Set after setSelection, so the callback for this index is dropped and not sent to
            // the mail.
            presetSelection = li;
            updatingSpinner = false;
            return;
        }
        // An invalid lead is treated as no lead.
        if (lead != null
                && !lead.isValid()) {
            lead = null;
        }
        // With a single identity, a lead matching it is cleared and nothing is shown, so a sender
        // appears only when it differs; with several identities and no lead, the default
        // identity's address is used.
        if (al.isSingle()) {
            int li = al.indexOf(lead);
            if (li >= 0) {
                lead = null;
            }
        } else if (lead == null) {
            lead = al.getDefault().getAddress();
        }
        if (lead == null) {
            applyMode(DisplayMode.None);
            return;
        }
        readSenderText.setText(lead.toString());
        // The sender text is remembered as the shown form but starts hidden.
        restoreMode = DisplayMode.Read;
        applyMode(DisplayMode.Hidden);
    }

    public enum DisplayMode {
        None, Hidden, Read, Edit
    }

    /**
     * Helper class grouping routing nodes by their role:
     * - originator
     * - sender
     * - receiver
     * - others
     * A node already held by a parent group is not added again.
     */
    private class RecipientGroup {
        /**
         * Groups without a parent end the chain.
         */
        public final RecipientGroup parent;
        public boolean showSelf; // shows self if bind received no result
        public boolean showOther;
        private ArrayList<MailRouting.RoutingNode> addresses = new
                ArrayList<>();

        public RecipientGroup() {
            this.parent = null;
        }

        public RecipientGroup(RecipientGroup parent) {
            this.parent = parent;
        }

        /**
         * Check if the group or one of its parents contains the specific node.
         *
         * @param node node to look for.
         * @return true if found.
         */
        private boolean containsInChain(MailRouting.RoutingNode node) {
            // Walks up through the parents, so a node held by the origin group is never added to
            // the sender, receiver or other groups.
            if (addresses.contains(node)) {
                return true;
            } else
                return parent != null
                        && parent.containsInChain(node);
        }

        public int count() {
            return addresses.size();
        }

        private void setViewsVisible(boolean on, View... ua) {
            if (ua == null) {
                return;
            }
            int vis = on ? View.VISIBLE : View.GONE;
            for (int i = 0; i < ua.length; i++) {
                ua[i].setVisibility(vis);
            }
        }

        public void bindTo(TextTarget tx, View... ua0) {
            if (ua0 != null) {
                // An empty group without showSelf or showOther hides its label and value views.
                if (count() < 1 && !showSelf && !showOther) {
                    setViewsVisible(false, ua0);
                    return;
                } else {
                    setViewsVisible(true, ua0);
                }
            }

            // transfer to mailview
            if (tx == null) {
                // no binding, but visibility is changed (label, value)
                return;
            }
            // Nodes without a credential are skipped unless showOther is set.
            EntryList wm = new EntryList(mail.getVault());
            for (MailRouting.RoutingNode n : addresses) {
                Credential mi = n.getCredential();
                if (!showOther
                        && mi == null) {
                    continue;
                }
                wm.add(n.getCredential(), n.address);
            }
            // When nothing was added and showSelf is set, the mail's own credential is shown with
            // no UUID.
            if (wm.count() < 1 && showSelf) {
                Credential mi = mail.getOwnAddress();
                if (mi != null) {
                    wm.add(mi, (java.util.UUID) null);
                }
            }
            tx.setText(wm.toText());
        }

        public void addAddress(MailRouting.RoutingNode addr) {
            // Null nodes and nodes already held in the chain are ignored, so each node appears in
            // at most one group of a chain.
            if (addr == null) {
                return;
            } else if (containsInChain(addr)) {
                return; // address already part of a parent group
            }
            addresses.add(addr);
        }
    }


}
