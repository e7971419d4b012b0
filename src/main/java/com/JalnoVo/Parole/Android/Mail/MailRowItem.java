package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.view.View;

import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;

import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import util.core.FileNames;
import util.core.StringUtils;

import java.util.UUID;

/**
 * row item, prepares the view for a single mail row item
 * in a collection. This fills the given view with mail data depending on the
 * mode set to thread or mail.
 */

public class MailRowItem extends MailLineBase {
    private final EntryList allRecipients;
    private final EntryList toRecipients;
    private final EntryList ccRecipients;
    public final MailConversation mail2;
    private MailIdentity secondaryIdentity;
    private MailIdentity ownIdentity;
    private Timestamp priority = Timestamp.ZERO;
    private Timestamp resultPriority = Timestamp.ZERO;
    private MailStatus state;

    public MailRowItem(Context context, MailConversation mail2) {
        super(context, mail2);
        this.mail2 = mail2;
        final SyncVault ac = mail2 == null ? null : mail2.getVault();
        this.toRecipients = new EntryList(ac);
        this.ccRecipients = new EntryList(ac);
        this.allRecipients = new EntryList(ac);
    }

    /**
     * lazy fetch identity from sender state
     */
    private Credential getIdentity() {
        return ObjectDomain.resolve(getSenderState());
    }

    /**
     * ensure to fetch sender state or null if not available
     */
    private ObjectDomain.Ref<Credential> getSenderState() {
        if (mail2 == null) {
            return null; // not available
        }
        SyncVault ac = mail2.getVault();
        if (ac == null) {
            return null;
        }
        return ac.operations.getCredentialRef();
    }

    /**
     * build internal status if needed
     */
    private void ensureStatus() {
        if (state == null) {
            state = new MailStatus();
        }
    }

    /**
     * reload all content from view or parole persistent state,
     * call this after any report changed
     */
    public void reload() {
        // reset content
        toRecipients.reset();
        ccRecipients.reset();
        allRecipients.reset();
        ownIdentity = null;
        secondaryIdentity = null;
        priority = Timestamp.ZERO;
        // do reload
        state = new MailStatus();
        if (mail2 == null) {
            return;
        }
        // add quick preview
        if (!state.isRead) {
            // Identities are obtained through ccRecipients so that every report shares the same
            // MailIdentity instances.
            ownIdentity = ccRecipients.obtain(getIdentity(), null);
        }
        // assign all reports
        ReportChannel[] reports = mail2.getMessageArray();
        if (reports != null && reports.length > 0) {
            for (int i = 0; i < reports.length; ++i) {
                loadIdentities(reports[i]);
            }
        }
        // sanitize ownIdentity, if it is the sender, we don't show both
        if (ownIdentity != null && secondaryIdentity == ownIdentity) {
            secondaryIdentity = null;
        }
        // reload all recipients
        toRecipients.addIdentity(ownIdentity);
        toRecipients.addIdentity(secondaryIdentity);
        // and set all remaining CCs
        ccRecipients.removeEntries(toRecipients);
        // tag all priority items
        if (ownIdentity != null) {
            // 4 and 3 sit above the report-level 2 and 1, and since setPriority only raises, they
            // win. These values select bold and italic in getStyledDisplayName.
            ownIdentity.setPriority(4);
        }
        if (secondaryIdentity != null) {
            secondaryIdentity.setPriority(3);
        }
        allRecipients.addEntries(toRecipients);
        allRecipients.addEntries(ccRecipients);
        // showSentDate selects which date is shown in the row.
        resultPriority = showSentDate ? mail2.getSentDate() : mail2.getReceivedDate();
    }

    public EntryList getToList() {
        return allRecipients;
    }

    public EntryList getCcList() {
        return ccRecipients;
    }

    public int getAccentColor() {
        if (context != null && mail2 != null && mail2.isUnread()) {
            return context.getResources().getColor(R.color.mailBackgroundUnread);
        }
        return 0;
    }

    public EntryList getBccList() {
        return toRecipients;
    }

    /**
     * mail was draft sent.
     */
    public boolean isDraftState() {
        ensureStatus();
        return state.isDraftSaved;
    }

    /**
     * mail already processed and marked read?
     */
    public boolean isRead() {
        ensureStatus();
        return state.isRead;
    }

    /**
     * waiting for reply in a external system?
     */
    public boolean isWaiting() {
        ensureStatus();
        // Waiting means a draft with no cc entries.
        return state.isDraft && ccRecipients.count() < 1;
    }

    /**
     * ensure to flag the whole mail as read
     */
    public void markRead() {
        ensureStatus();
        state.isFlagged = false;
    }

    /**
     * display value.
     * The output is the list of position sorted tags. Only category and roles
     * hide the tag from the list.<br>
     * The length of the text shown is cut down to 256 characters for performance.
     * This is a render method and does not actively contain a loader.
     */
    @Override
    public String getSubject() {
        if (mail2 == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int orgLength = 0;
        int addedCount = 0;
        for (TagList.TagEntry te: mail2.getTagList()) {
            try {
                // decode section and check against unwanted/excluded value
                CardField tag = te.getTagOrNull();
                // Flag 1024 and types 4, 6 and 7 are never shown.
                if (tag.hasFlag((short) 1024)
                    || tag.getType() == 4
                    || tag.getType() == 6
                    || tag.getType() == 7
                    ) {
                    continue; // exclude from view in this case
                }
                // test tag inclusion
                final boolean insert = tag.getType() == 5; // 5 - always show
                // Type 5 values are always added, even beyond 256 characters; other types stop
                // once that length is reached.
                if (!insert && orgLength >= 256) {
                    continue; /// too long already
                }
                // unfold value or name
                String val = te.getName();
                if (val == null) {
                    continue;
                }
                // remove NL
                val = val.replace('\n', ' ');
                // trim end-space
                val = val.trim();
                if (StringUtils.isBlank(val)) {
                    continue;
                }
                // have value and can add
                boolean prepend = addedCount > 0;
                ++addedCount;
                // insert the value according to rules
                if (insert & prepend) {
                    // insert all subject-tags in front of the main tags
                    result.insert(0, val + " - ");
                } else {
                    if (addedCount > 1) {
                        result.append(" - ");
                    }
                    result.append(val);
                }
                // orgLength tracks the built length, which is used both for the 256 check and for
                // the final cut.
                orgLength = result.length();
            } catch (Exception e) {
                // ignore
            }
        }
        // limit subject to 256 character
        if (orgLength < 1) {
            // A single space keeps the view from being empty.
            result.append(' '); // assign something to ensure the view is not empty
        } else if (orgLength > 256) {
            // too long, limit the string if needed
            result.delete(256, orgLength);
        }
        return result.toString();
    }

    @Override
    public void bindDate(TextTarget target) {
        bindDateText(target, resultPriority);
    }

    public boolean applyBackground(View backgroundView, boolean isParoleView) {
        if (backgroundView == null || mail2 == null) {
            return false;
        }
        backgroundView.setBackgroundResource(backgroundResource(isParoleView));
        return true;
    }

    public boolean applyImage(ImageFitView imageView, boolean isParoleView) {
        if (imageView == null || mail2 == null) {
            return false;
        }
        // set indicator with priority
        int imageResId = imageResource(isParoleView);
        if (imageResId == 0) {
            imageView.setImageDrawable(null); // clear placeholder
        } else {
            // set the image

            imageView.setImageResource(imageResId);
        }
        return true;
    }

    /**
     * compute the image-resource ID this mail has given its state
     */
    private int imageResource(boolean isParoleView) {
        ensureStatus();
        if (state.isDraft) {
            return R.drawable.img_mail_edit3;
        }
        if (state.isSent) {
            return state.isSending ?
                R.drawable.img_mail_sendyellow
                : R.drawable.img_mail_sendmixed;
        }
        // In the parole view, mail with recipients shows no image.
        if (isParoleView && state.hasRecipients) {
            return 0; // no placeholder
        }
        if (!state.isRead) {
            return R.drawable.img_btn_send;
        }
        return 0; // not set
    }

    /**
     * determine background by current state
     */
    private int backgroundResource(boolean isParoleView) {
        if (state == null) {
            state = new MailStatus();
        }
        if (mail2 == null) {
            return 0;
        }
        if (isParoleView) {
            return state.isFlagged ?
                R.drawable.easy_thread_zeile_background_unread
                : R.drawable.easy_thread_zeile_background;
        } else {
            return state.isFlagged ? R.drawable.easy_mail_zeile_background_unread
                : (state.isDraftSaved ? R.drawable.easy_mail_zeile_background_draft
                : (state.isRead ? R.drawable.easy_mail_zeile_background_incoming
                : R.drawable.easy_mail_zeile_background_outgoing));
        }
    }

    /**
     * helper to collect the outcome information and keep the latest
     * timestamp. Outcomes set to ZERO are ignored.
     */
    private void updateState(ReportChannel.Outcome outcome) {
        if (outcome == null) {
            return;
        }
        // The first outcome is taken even if it is zero. Later zero values are ignored, and
        // otherwise the later timestamp is kept.
        if (Timestamp.isNullOrZero(priority)) {
            priority = outcome.value;
        } else if (!Timestamp.isNullOrZero(outcome.value)) {
            if (outcome.value.isAfter(priority)) {
                priority = outcome.value;
            }
        }
    }

    /**
     * fetch identity for each entry and add it to the list<br>
     * this assigns all identifying information from this report.
     */
    private void loadIdentities(ReportChannel source) {
        if (source == null) {
            return; // no source given
        }
        // Refreshed before its entries and data are read.
        source.resolveLinks();
        // resolve data
        Credential identity = source.getAltEntry();
        Credential crypt = source.getMainEntry();
        // get uuid's as needed for identity binding
        UUID identityUuid = FileNames.NIL;
        UUID cryptUuid = FileNames.NIL;
        try {
            ReportChannel.Report data = source.getBestData();
            if (data != null) {
                identityUuid = data.getOwnerId();
                cryptUuid = data.getPeerId();
            }
        } catch (Exception e) {
            // ignore
        }
        MailIdentity myItem = ccRecipients.obtain(identity, identityUuid);
        MailIdentity cryptItem = ccRecipients.obtain(crypt, cryptUuid);
        // Only reports where both identities are obtained contribute priority, roles and state.
        if (myItem != null && cryptItem != null) {
            // Without flag 2 the crypt identity is marked as bcc.
            if (!source.hasFlagSet(2)) {
                cryptItem.markAsBcc();
            }
            myItem.setPriority(2);
            cryptItem.setPriority(1);
            // Roles are assigned only for incoming mail. The first match wins, because each role
            // is set only while still null.
            if (state.isRead) {
                if (secondaryIdentity == null &&
                    ObjectDomain.sameRef(getSenderState(), source.getMainLink())
                    ) {
                    secondaryIdentity = myItem;
                }
                if (ownIdentity == null && source.hasFlagSet(1)) {
                    ownIdentity = myItem;
                }
            }
            updateState(source.getState());
        }
    }

    /**
     * status flags of the mail
     */
    private class MailStatus {
        boolean isRead;
        boolean isFlagged;
        boolean isDraft;
        boolean hasRecipients;
        boolean isSent;
        boolean isSending;
        boolean isDraftSaved;

        /**
         * get-status from state of external object, fetch for current state changes
         */
        public MailStatus() {
            // Without a mail, every flag stays false.
            if (mail2 == null) {
                return;
            }
            isRead = mail2.isIncoming();
            // Flagged means incoming and unread. The draft, sent and sending states apply only to
            // mail that is not incoming.
            isFlagged = isRead && mail2.isUnread();
            isDraft = !isRead && !mail2.isSubmitted();
            hasRecipients = mail2.collectRecipients().length > 0;
            // translate all outgoing states
            isSent = !isRead && mail2.isOutgoing();
            isSending = !isRead && mail2.isPending();
            isDraftSaved = mail2.isSavedDraft();
        }
    }
}
