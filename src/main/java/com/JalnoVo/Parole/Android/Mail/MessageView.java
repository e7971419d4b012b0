/*
 * Renders one list entry for a Knoten held through an ObjectDomain reference, using a mail layout
 * for MailConversation, a simpler sender layout for TagContainer, and hiding itself for anything
 * else. setKnoten and the list callbacks call refresh, which clears needsRebind and lets the
 * binders set it again when the vault lacks a valid endpoint, field filling fails, or the mailbox
 * is read-only. onMeasure then calls refresh(false) before measuring, so binding is retried on
 * later layout passes. Clicks go out through the static handler lists and Channels events, and the
 * content panel's overflow flag switches the details button label.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.lib.events.ChangeListener;
import app.hydrate.ObjectDomain;
import app.ui.LayoutUtils;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Tools.TextViewWrapper;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.ListItemAction;
import com.JalnoVo.Parole.Android.Attach.KnotenAttachedLineView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.Classic.ParoleToken;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class MessageView extends LinearLayout implements LazySelectable, ListItemAction {
    /**
     * Static, so every MessageView dispatches to the same registered handlers; send clicks pass
     * the bound MailConversation or null.
     */
    public static ClickHandlerList<MailConversation> mailClickHandlers = new ClickHandlerList<>();
    public static ClickHandlerList<Knoten> knotenSelectHandlers = new ClickHandlerList<>();

    //region Layout Objekte

    private View senderPanel;
    private View receiverPanel;
    private View messageContainer;
    private View headerPanel;
    private IdentityIcons senderIcons;
    private IdentityIcons receiverIcons;
    private TextView identitiesText;
    // Message View Date
    private TextTarget dateView;
    private BarButton sendButton;
    private KnotenAttachedLineView attachedLine;
    private TextView detailsButton;
    private MessagePanel contentPanel;

    /**
     * Package-private so MailClickHandler can resolve the same entry this view shows.
     */
    ObjectDomain.Ref<Knoten> knotenRef;
    /**
     * Set during binding when content could not be shown yet; read and cleared by refresh, and
     * checked in onMeasure to retry.
     */
    private boolean needsRebind;

    //endregion Layout Objekte

    private boolean sendLocked;

    public MessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null rather than failing when the entry is not a MailConversation, so send clicks
     * then dispatch null.
     */
    private MailConversation getKnotenMail() {
        final Knoten knoten = getKnoten();
        return knoten instanceof MailConversation ? (MailConversation) knoten : null;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    public Knoten getKnoten() {
        return ObjectDomain.resolve(knotenRef);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout editor preview stops here, so ids and listeners are only looked up on a
        // device.
        if (isInEditMode()) {
            return;
        }

        // Lets pressed or selected states of child views show on this view as well.
        setAddStatesFromChildren(true);
        senderPanel = findViewById(R.id.mv_panelSender);
        receiverPanel = findViewById(R.id.mv_panelReceiver);
        messageContainer = findViewById(R.id.mv_panelMessage);
        headerPanel = findViewById(R.id.mv_panelMessageHeader);
        receiverIcons = findViewById(R.id.mv_iconsReceiver);
        senderIcons = findViewById(R.id.mv_iconsSender);
        sendButton = findViewById(R.id.mv_btnSend);
        dateView = TextViewWrapper.wrapView(findViewById(R.id.mv_datum));
        identitiesText = findViewById(R.id.mv_identities);
        contentPanel = findViewById(R.id.mv_content);
        attachedLine = findViewById(R.id.mv_attached);
        detailsButton = findViewById(R.id.mv_details);
        detailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                Knoten k = getKnoten();
                Channels.onOpenKnoten.dispatch(MessageView.this, k);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                mailClickHandlers.dispatch(sendButton, getKnotenMail());
            }
        });

        contentPanel.setHasMoreChangedListener(new ChangeListener() {
            @Override
            public void onChanged() {
                detailsButton.setText(contentPanel.getHasMore() ? R.string.mv_more : R.string.mv_details);
            }
        });

        // Runs last, after all child views are found.
        bindHandlers();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Refreshing before super.onMeasure lets a pending rebind change the views that this same
        // pass measures.
        if (needsRebind) {
            refresh(false);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //region Liste

    @Override
    public void onTap() {
        knotenSelectHandlers.dispatch(this, getKnoten());
    }

    public void setKnoten(Knoten knoten) {
        // The same entry again is ignored, so repeated calls with it do not rebuild the content.
        if (ObjectDomain.refersTo(knoten, knotenRef)) {
            return;
        }

        knotenRef = ObjectDomain.refOf(knoten);

        // Passing true forces the content panel to be rebuilt and the attached line to take the
        // new entry.
        refresh(true);
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    @Override
    public void setForceUpdate(boolean erase) {
        // Only an erasing update refreshes, and refresh(false) rebuilds content only if a rebind
        // was pending.
        if (erase) {
            refresh(false);
        }
    }

    //endregion Liste

    //region Navigation

    private void bindHandlers() {
        // requireNonNull fails during inflation with a NullPointerException if either channel is
        // not set; each handler gets this view as its element.
        new MailClickHandler(this, Objects.requireNonNull(Channels.onNotice), this);
        new KnotenClickHandler(this, Objects.requireNonNull(Channels.onReceipt), this);
    }

    //endregion

    public MessageView(final Context context) {
        super(context);
    }

    //region Inhalte

    @Override
    public void refresh(boolean isEntryChange) {
        final Knoten e = getKnoten();
        boolean bound = false;
        // The previous pending flag is kept so the binders can rebuild content an earlier pass
        // could not show, while clearing needsRebind lets them report a fresh failure.
        boolean wasRebind = needsRebind;
        needsRebind = false;

        if (e instanceof MailConversation) {
            bound = bindMailKnoten((MailConversation) e, isEntryChange, wasRebind);
        } else if (e instanceof TagContainer) {
            bound = bindPlainKnoten((TagContainer) e, isEntryChange, wasRebind);
        } else {
            // unbekanntes Element
            this.setVisibility(View.GONE);
            // Unknown types leave attachedLine untouched and request no layout.
            return;
        }

        // A new entry replaces the attached line's Knoten; otherwise the line only refreshes the
        // current one.
        if (isEntryChange) {
            attachedLine.setKnoten(e);
        } else {
            attachedLine.refresh();
        }


        // A still-pending rebind also requests layout, which brings another onMeasure and so
        // another refresh(false).
        if (needsRebind || bound) {
            LayoutUtils.requestLayoutSafely(this);
        }
    }

    private boolean bindPlainKnoten(final TagContainer e, boolean isEntryChange, boolean wasRebind) {
        this.setVisibility(View.VISIBLE);
        final ThreadRowItem quelle = new ThreadRowItem(getContext(), e);
        SyncVault quellVault = e.getVault();
        // A missing vault, or one without a valid endpoint, marks the entry for rebinding; the
        // header is still filled below.
        if (quellVault == null || !quellVault.hasValidEndpoint()) {
            needsRebind = true;
        }

        // Sender Info
        receiverPanel.setVisibility(View.GONE);
        receiverIcons.setTo(null);
        senderPanel.setVisibility(View.VISIBLE);
        senderIcons.setSenderInfo(quellVault, new MailIdentity(quelle.getSender()));

        // Panel Inhalte
        messageContainer.getBackground().setLevel(1);
        // Unread entries get the unread header color, others the normal identities background.
        final int headerBackground = e.isUnread() ? R.color.mailBackgroundUnread : R.color.mv_identitiesBackground;
        headerPanel.setBackgroundResource(headerBackground);
        quelle.applyDate(dateView);
        identitiesText.setText(quelle.getRecipientSummary());

        // Content is rebuilt only for a new entry or a retry, and never while a rebind is pending:
        // a new entry with no vault returns false here and is filled on a later pass with
        // wasRebind true.
        boolean mustRefresh = isEntryChange || wasRebind;
        if (!mustRefresh || needsRebind) {
            return false;
        }

        contentPanel.removeAllViews();
        try {
            // addFieldView skips empty strings, so a missing title or artist adds no view.
            addFieldView(contentPanel, e.getTitle(), R.layout.message_view_label);
            addFieldView(contentPanel, e.getArtist(), R.layout.message_view_content);

        } catch (Exception exc) {
            // A failure keeps the partial content but marks a retry; the method still returns
            // true, so layout is requested.
            Log.e("MessageView", "felder", exc);
            needsRebind = true;
        }
        return true;
    }

    //region Mail
    private boolean bindMailKnoten(final MailConversation e, boolean isEntryChange, boolean wasRebind) {
        this.setVisibility(View.VISIBLE);
        final MailRowItem quelle = new MailRowItem(getContext(), e);
        // Reloads the row data before any of its lists or dates are read.
        quelle.reload();
        SyncVault quellVault = e.getVault();
        if (quellVault == null || !quellVault.hasValidEndpoint()) {
            needsRebind = true;
        }

        int colIdentities = R.color.mv_identitiesBackground;
        // tryAttachOwner is called on every bind in both branches; its result only picks the draft
        // color below.
        final boolean isMailSender = e.tryAttachOwner();
        final boolean isMailBox = e.isReadOnly();
        // Entries with a lead use the sender panel and background level 1; others use the receiver
        // panel and level 0, and show the send button only while sending is not locked and an
        // unsent message exists.
        if (e.hasLead()) {
            // Sender Info
            receiverPanel.setVisibility(View.GONE);
            receiverIcons.setTo(null);
            senderPanel.setVisibility(View.VISIBLE);
            senderIcons.setList(quelle.getBccList());

            // Panel Inhalte
            messageContainer.getBackground().setLevel(1);
            if (e.isUnread()) {
                colIdentities = R.color.mailBackgroundUnread;
            }
        } else {
            senderPanel.setVisibility(View.GONE);
            senderIcons.setTo(null);
            receiverPanel.setVisibility(View.VISIBLE);
            receiverIcons.setList(quelle.getBccList());

            // Panel Inhalte
            sendButton.setVisibility(!sendLocked && e.hasUnsentMessage() ? View.VISIBLE : View.GONE);
            messageContainer.getBackground().setLevel(0);
            // The draft color applies when this side owns the mail and it is not read-only.
            if (isMailSender && !isMailBox) {
                colIdentities = R.color.mailBackgroundDraft;
            }
        }
        headerPanel.setBackgroundResource(colIdentities);
        quelle.applyDate(dateView);
        identitiesText.setText(quelle.getToList().toText());

        TagList tags = e.getTagList();
        // mustRefresh is taken before read-only is folded in, so a read-only conversation still
        // fills its content now but keeps needsRebind set; every later measure pass then refreshes
        // it again with wasRebind true.
        boolean mustRefresh = (isEntryChange || wasRebind) && !needsRebind;
        needsRebind = needsRebind || isMailBox;
        if (!mustRefresh) {
            return false;
        }

        // fillFields returns true when the tags had no current text or an entry failed, which
        // schedules a retry.
        if (fillFields(tags, contentPanel, false)) {
            needsRebind = true;
        }

        return true;
    }

    /**
     * Listenansicht
     */
    @Override
    public void setListSelected(final boolean selected) {
        // May run before onFinishInflate or in edit mode, when messageContainer is still null.
        if (messageContainer != null) {
            messageContainer.setSelected(selected);
        }
    }

    /**
     * Erzeugt ein View-Element mit Text in einem Panel
     *
     * @param panel    Ziel
     * @param text     Text, der angezeigt werden soll
     * @param layoutId Ziel-Layout (Farbe, Schriftart) für das Element
     * @return das erzeugte Element, oder null bei leerem Text
     */
    private static TextView addFieldView(final ViewGroup panel, final String text, final int layoutId) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        // Inflating with attachToRoot false gives the view the panel's layout params without
        // adding it, so addView adds it exactly once.
        TextView t = (TextView) LayoutInflater.from(panel.getContext()).inflate(layoutId, panel, false);
        t.setText(text);
        panel.addView(t);
        return t;
    }

    /**
     * Füllt das Panel mit den Einträgen der Liste.
     *
     * @param mustAddLastLabel wenn true, wird der Wert des ersten Eintrags übersprungen
     * @return true, wenn die Anzeige später wiederholt werden muss
     */
    static boolean fillFields(final TagList tags, final ViewGroup panel, boolean mustAddLastLabel) {
        // A null panel is a no-op with no retry; otherwise old views are removed first, so the
        // checks below leave an empty panel.
        if (panel == null) {
            return false;
        } else {
            panel.removeAllViews();
        }
        // A null list means nothing to show and no retry; a list without current text asks the
        // caller to retry.
        if (tags == null) {
            return false;
        } else if (!tags.hasCurrent(false)) {
            // kein Text gefunden
            return true;
        }
        try {
            for (TagList.TagEntry ctx : tags) {
                // Null entries are skipped before mustAddLastLabel is reset, so the flag applies
                // to the first non-null entry, whose tag and label are then not shown.
                if (null == ctx) {
                    continue;
                }
                final String tag = mustAddLastLabel ? null : ctx.getNameOrNull();
                String label = null;
                if (!StringUtils.isEmpty(tag)) {
                    final CardField p = ctx.getTagOrNull();
                    if (p != null) {
                        label = p.getLabel();
                    }
                    // Labels appear only when there is more than one entry: two labelled entries
                    // give label, value, label, value, while a single entry shows its value alone.
                    if (label != null && tags.size() > 1) {
                        addFieldView(panel, label, R.layout.message_view_label);
                    }
                    // Fields for which hasFlag(1024) holds show a token's text instead of the raw
                    // tag, and tapping it performs the token; a missing or invalid token adds
                    // nothing.
                    if (p != null && p.hasFlag((short) 1024)) {
                        final ParoleToken token = ParoleToken.fromEntry(panel.getContext(), ctx);
                        if (token != null && token.isValid()) {
                            TextView resolved = addFieldView(panel, token.getText(), R.layout.message_view_content);
                            if (resolved != null) {
                                resolved.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        token.perform();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other fields show the tag text itself as content.
                        addFieldView(panel, tag, R.layout.message_view_content);
                    }
                }
                mustAddLastLabel = false;
            }
            return false;
        } catch (Exception exc) {
            // Views added before the failure stay in the panel; true makes the caller retry.
            Log.e("MessageView", "felder", exc);
            return true;
        }
    }

    //endregion Mail

    //endregion Inhalte
}
