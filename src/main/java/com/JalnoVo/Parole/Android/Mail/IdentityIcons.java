/*
 * Shows the identities of an EntryList as one to four icons in a view with a square content area,
 * or as one placeholder or group icon when the list is empty or holds more than four entries.
 * setList and the set* helpers store the list and call updateIcons, which sizes the slot array
 * through setCount and gives each visible IconHolder a state. Each holder then shows a cached
 * icon, a generated avatar or a state drawable for its entry. onMeasure fixes the square side and
 * onLayout splits it into quadrants by slot count. Taps and long presses go to the registered
 * listeners first, then open, resolve, request or fetch the slot's identity.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.hydrate.ObjectDomain;

import app.ui.poster.ReportTask;
import com.JalnoVo.Android.Tools.AvatarDrawable;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * IdentityIcons display one or more identities (up to four icons).
 */
public class IdentityIcons extends ViewGroup {

    /**
     * Avatar builder created lazily on first use and shared by every slot; each use sets a name or
     * UUID on it and then builds a drawable.
     */
    private AvatarDrawable bitmapCache;
    /**
     * Gates updateIcons; set by the context-only constructor and by onFinishInflate, so views
     * inflated from XML stay empty until inflation completes.
     */
    private boolean inflated;
    /**
     * Null behaves like an empty list in updateIcons and in the click handlers.
     */
    private EntryList list;
    /**
     * Number of visible slots: 1 to 4 once updateIcons has run and 0 before, which makes onLayout
     * do nothing.
     */
    private int count;
    /**
     * Four entries are allocated on the first setCount; holders are created lazily and kept when
     * hidden, so their child views are reused.
     */
    private IconHolder[] iconSlots;
    private Rect padding = new Rect();
    /**
     * Consulted before the built-in handling; returning true suppresses it.
     */
    private IconActionListener clickListener, longClickListener;
    private MeasureSpecs measureSpec = new MeasureSpecs();

    // attributes
    private boolean overlapIcons;
    /**
     * Half the gap, in pixels, left between quadrants on both axes when three or four icons are
     * shown.
     */
    private int iconInset;

    /**
     * Receives the slot's state constant and that slot's identity, which is null unless the slot
     * is in credential state with an entry at its index.
     */
    public interface IconActionListener {
        /**
         * Called on operations with this icon state.
         * @param state the (clicked) icon state
         * @param selected the related selected identity
         * @return true if you have handled the click
         */
        public boolean onIconAction(int state, MailIdentity selected);
    }

    public IdentityIcons(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityIcons(Context context) {
        this(context, null);
        // Creating the view in code has no inflation step, so icons can be built as soon as a list
        // is set.
        this.inflated = true;
    }

    public IdentityIcons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In layout preview the attributes are not read, leaving both at their Java defaults of
        // false and 0.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    Styleables.IdentityIcons, R.attr.identityIconsStyle, defStyle);

            // Indexes 0 and 1 are positions in the Styleables.IdentityIcons array; overlapIcons
            // only affects the two-icon layout.
            this.overlapIcons = a.getBoolean(0, false);

            this.iconInset = a.getDimensionPixelSize(1, 0);

            a.recycle();
        }
    }

    /**
     * Set the count of identity icons - allocates icon slots.
     */
    private void setCount(int forceCount) {
        // Any request outside 1 to 4 is pulled into range, so 0 becomes 1 and 7 becomes 4.
        if (forceCount < 1) forceCount = 1;
        else
        if (forceCount > 4) forceCount = 4;

        // create icon slots if not present
        if (iconSlots == null) {
            iconSlots = new IconHolder[4];
        }

        // Constructing a holder adds its two child views to this group; existing holders are just
        // made visible again.
        for (int t1p = 0; t1p < forceCount; t1p++) {
            if (iconSlots[t1p] == null) {
                iconSlots[t1p] = new IconHolder(t1p);
            } else {
                iconSlots[t1p].setSlotVisible(true);
            }
        }

        // Slots beyond the count are set to GONE rather than removed, so they skip measure and
        // layout but keep their views.
        for (int t1p = forceCount; t1p < 4; t1p++) {
            if (iconSlots[t1p] != null) {
                iconSlots[t1p].setSlotVisible(false);
            }
        }

        // Layout is requested here only when the number of slots changes; state changes inside a
        // slot request their own layout in setState.
        if (count != forceCount) {
            count = forceCount;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Null until the first slot exists, which happens on the first updateIcons after inflation.
     */
    public ImageFitView getFirstIconView() {
        return (iconSlots == null || iconSlots[0] == null)
                ? null
                : iconSlots[0].iconView;
    }

    public EntryList getList() {
        return list;
    }

    /**
     * Gives a credential only when the list holds exactly one entry.
     */
    public Credential getOnly() {
        if (list == null || list.size() != 1)
            return null;
        else
            return list.getEntries().get(0).getEntry();
    }

    public MailIdentity getOnlyInfo() {
        if (list == null || list.size() != 1)
            return null;
        else
            return list.getEntries().get(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are dropped so only the holders' views remain; icons are then
        // built for any list set before inflation finished.
        removeAllViews();

        this.inflated = true;
        updateIcons();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing to place before updateIcons has created a slot.
        if (count < 1) return;
        updatePadding();

        int left = padding.left;
        int top = padding.top;
        // r - l and b - t turn parent coordinates into this view's own width and height, since
        // children are placed relative to this view.
        int right = r - l - padding.right;
        int bottom = b - t - padding.bottom;

        int hCenter = (left + right)/2;
        int vCenter = (top + bottom)/2;

        if (count == 1) {
            iconSlots[0].layoutIcons(left, top, right, bottom);
        } else
        if (count == 2) {
            // With overlap the first icon fills the area and the second covers its bottom-right
            // quarter, drawn on top because its views were added later; otherwise the two take the
            // top-left and bottom-right quarters.
            if (overlapIcons) {
                iconSlots[0].layoutIcons(left, top, right, bottom);
                iconSlots[1].layoutIcons(hCenter, vCenter, right, bottom);
            } else {
                iconSlots[0].layoutIcons(left, top, hCenter, vCenter);
                iconSlots[1].layoutIcons(hCenter, vCenter, right, bottom);
            }
        } else
        if (count == 3) {
            // With three icons the bottom-right quarter stays empty. Example: a 100-pixel-wide
            // content area with iconInset 2 gives hCenter 50, so slot 0 spans 0 to 48 and slot 1
            // spans 52 to 100.
            iconSlots[0].layoutIcons(left, top,
                    hCenter - iconInset, vCenter - iconInset);
            iconSlots[1].layoutIcons(hCenter + iconInset, top,
                    right, vCenter - iconInset);
            iconSlots[2].layoutIcons(left, vCenter + iconInset,
                    hCenter - iconInset, bottom);
        } else
        if (count == 4) {
            iconSlots[0].layoutIcons(left, top,
                    hCenter - iconInset, vCenter - iconInset);
            iconSlots[1].layoutIcons(hCenter + iconInset, top,
                    right, vCenter - iconInset);
            iconSlots[2].layoutIcons(left, vCenter + iconInset,
                    hCenter - iconInset, bottom);
            iconSlots[3].layoutIcons(hCenter + iconInset, vCenter + iconInset,
                    right, bottom);
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        updatePadding();
        measureSpec.setSpecs(wSpec, hSpec);

        // fb and hb are the content width and height after padding, or 0 when the spec carries no
        // size; padding larger than the spec also gives 0.
        int fb = 0;
        if (!measureSpec.widthSpec.isUnspecified()) {
            fb = Math.max(0, measureSpec.widthSpec.getSize() -
                    padding.left - padding.right);
        }
        int hb = 0;
        if (!measureSpec.heightSpec.isUnspecified()) {
            hb = Math.max(0, measureSpec.heightSpec.getSize() -
                    padding.top - padding.bottom);
        }

        // The side is the smaller available dimension, or the only one given. Example: width
        // EXACTLY 120, height AT_MOST 80, padding 10 all round gives fb 100, hb 60, side 60 and a
        // measured size of 80 by 80.
        int side;
        if (fb == 0 && hb == 0) {
            side = 0;
        } else if (fb > 0 && hb > 0) {
            side = Math.min(fb, hb);
        } else if (hb > 0) {
            side = hb;
        } else {
            side = (fb > 0) ? fb : 0;
        }

        // set the same maximum dimensions
        setMeasuredDimension(side + padding.left + padding.right,
                side + padding.top + padding.bottom);

        // Slots do not exist before the first updateIcons. Children receive the specs this view
        // got, not the computed side; their final bounds come from onLayout.
        if (iconSlots == null) return;
        for (int i = 0; i < count; i++) {
            if (iconSlots[i] != null)
                iconSlots[i].measureIcons(wSpec, hSpec);
        }
    }

    public void setList(EntryList list) {
        this.list = list;
        updateIcons();
    }

    public void setOnIconClickListener(IconActionListener listener) {
        this.clickListener = listener;
    }

    public void setOnIconLongClickListener(IconActionListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setTo(Credential ent) {
        // Without force, repeated calls with the same credential keep the current list.
        setIdentity(ent, false);
    }

    /**
     * Opens the identities activity with the whole list; a tap on a slot that has no identity of
     * its own, such as the group slot, ends up here.
     */
    private boolean openIdentityList() {
        if (this.list != null && this.list.size() >= 1) {
            ParoleActivity.startCall(this.getContext(),
                    ActivityIdentities.class, this.list);
            return true;
        }
        return false;
    }

    private void updatePadding() {
        padding.left = getPaddingLeft();
        padding.right = getPaddingRight();
        padding.top = getPaddingTop();
        padding.bottom = getPaddingBottom();
    }

    /**
     * Long-press action for a loaded identity: detaches its credential from the session and tells
     * the user with a toast; false when there is no credential.
     */
    private boolean reconnectIdentity(MailIdentity info) {
        if (info == null) return false;
        Credential rd = info.getEntry();
        if (rd == null) return false;

        rd.detachFromSession();
        Toast.makeText(this.getContext(), R.string.mc_requestedIdentityNoConn, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Set our icons to match same
     * @param ent the related Credential
     * @param force if true, rebuild the list even if it already shows ent
     */
    public void setIdentity(Credential ent, boolean force) {
        if (ent == null) return;
        // The comparison is by reference, so a different Credential instance rebuilds the list
        // even if it is equal.
        if (!force && list != null && list.size() == 1 &&
                list.getEntries().get(0).getEntry() == ent) {
            return;
        }

        // The new list uses the credential's own vault, and the entry is added without a UUID.
        EntryList entries = new EntryList(ent.getVault());
        entries.add(ent, (java.util.UUID) null);
        this.setList(entries);
    }

    private boolean requestIdentity(MailIdentity info) {
        if (info == null) return false;
        SyncVault vault = (this.list == null) ? null :
                this.list.getVault();
        if (vault == null) return false;

        // A channel receiver returning true handles the request itself; otherwise the identity is
        // queued for request in the list's vault and the user is told.
        if (Channels.requestIds.dispatch(this, info.getUuid())) {
            return true;
        }

        info.queueRequest(vault);
        Toast.makeText(this.getContext(), R.string.mc_requestedIdentity,
                Toast.LENGTH_SHORT).show();
        return true;
    }

    public void setMail(SyncVault vault, Address address) {
        // setup our identities
        EntryList entries = new EntryList(vault);
        entries.add(new MailIdentity(address));
        // Entries are resolved before setList, so icons are built from their resolved state;
        // setSenderInfo skips this and shows the sender as given.
        entries.resolveAll();
        this.setList(entries);
    }

    public void setSenderInfo(SyncVault vault, MailIdentity sender) {
        // setup our identities
        EntryList entries = new EntryList(vault);
        entries.add(sender);
        setList(entries);
    }

    /**
     * Setup or update the icons for this view.
     */
    public void updateIcons() {
        if (! inflated) return;

        // An empty list gives one ICON_NONE slot, 1 to 4 entries give one credential slot per
        // entry, and more than 4 give one ICON_GROUP slot.
        int size = (list == null) ? 0 : list.size();
        if (size < 1) {
            setCount(1);
            // iconSlots is non-null here because setCount allocates it.
            iconSlots[0].setState(IconHolder.ICON_NONE);
        } else
        if (size <= 4) {
            setCount(size);
            for (int t1p = 0; t1p < size; t1p++) {
                iconSlots[t1p].setState(IconHolder.ICON_CREDENTIAL);
            }
        } else {
            // more than 4 entries, show a group icon
            setCount(1);
            iconSlots[0].setState(IconHolder.ICON_GROUP);
        }
    }

    /**
     * Open an identity to display its credentials.
     * @param info Entry to open
     * @return true if the request was made, of false if not possible
     */
    protected boolean openIdentity(MailIdentity info) {
        if (info == null) return false;
        Credential rd = info.getEntry();
        if (rd == null) return false;

        // Opening is left to whatever listens on the receipt channel; this view only supplies the
        // credential.
        Channels.onReceipt.dispatch(this, rd);
        return true;
    }

    /**
     * Resolve the identity of a slot in the background and open it when found.
     * @param holder the icon slot
     * @return true if this call was made, or false otherwise
     */
    private boolean fetchIdentity(final IconHolder holder) {
        if (holder == null) return false;

        final MailIdentity item = holder.currentIdentity();
        if (item == null) return false;

        // An identity that already has a credential is not fetched again and gives false.
        if (item.getEntry() != null)
            return false;

        final SyncVault vault = (list == null) ? null :
                list.getVault();
        if (vault == null) return false;

        DialogManager dm = DialogManager.fromContext(getContext());
        if (dm == null) return false;

        // A session channel receiver returning true takes over the lookup, and no task is started.
        if (Channels.sessionIds.dispatch(this, item.getUuid())) {
            return true;
        }

        // The task runs under the dialog manager with the task string; doWork records whether
        // resolveEntry found a credential, and onAutoDismiss acts on that flag.
        new ReportTask(dm, R.string.aumt_task) {
            private boolean found;

            @Override
            protected void doWork() {
                found = item.resolveEntry(vault);
            }

            @Override
            protected void onAutoDismiss() {
                // On failure the user sees a not-found toast, the identity is queued for request
                // in the vault, and a second toast reports that request.
                if (!found) {
                    Toast.makeText(getContext(), R.string.aumt_notFound,
                            Toast.LENGTH_SHORT).show();

                    item.queueRequest(vault);
                    Toast.makeText(getContext(), R.string.mc_requestedIdentityNoConn, Toast.LENGTH_SHORT).show();
                }
                else {
                    // On success the slot is redrawn as a credential, which is then dispatched the
                    // same way openIdentity does.
                    holder.setState(IconHolder.ICON_CREDENTIAL);
                    Channels.onReceipt.dispatch(IdentityIcons.this, item.getEntry());
                }
            }
        }.start();

        return true;
    }

    /**
     * States without a drawable, including ICON_CREDENTIAL and the initial state 0, map to 0,
     * which showStateIcon turns into a cleared image.
     */
    private int iconForState(int state) {
        switch (state) {
            case IconHolder.ICON_ATTACH_DOWNLOAD:
                return R.drawable.img_attach_download1;
            case IconHolder.ICON_CREDENTIAL:
            default:
                return 0;// no icon (we have a credential displayed)
            case IconHolder.ICON_NONE:
                return R.drawable.img_btn_no_recipient;
            case IconHolder.ICON_GROUP:
                return R.drawable.img_mail_group;
            case IconHolder.ICON_UNKNOWN:
                return R.drawable.img_unknown_mail_id_t;
            case IconHolder.ICON_EMPTY:
                return R.drawable.transparent_thumb;
            case IconHolder.ICON_USER_ID:
                return R.drawable.img_at_v0;
        }
    }

    /**
     * One slot: an icon view plus a small overlay view in its top-left corner, both children of
     * this group; the slot's state decides which list entry, if any, it shows.
     */
    private class IconHolder {
        public static final int ICON_NONE = 3;
        public static final int ICON_ATTACH_DOWNLOAD = 4;
        /** shows the identity itself */
        public static final int ICON_CREDENTIAL = 1;
        /** more than 4 entries */
        public static final int ICON_GROUP = 2;
        public static final int ICON_UNKNOWN = 5;
        public static final int ICON_EMPTY = 6;

        public static final int ICON_USER_ID = 7;

        public final ImageFitView iconView, overlayView;
        /**
         * Position of the slot, and also the index of the list entry it shows in credential state.
         */
        public final int index;

        /**
         * Starts at 0, which matches no constant; iconForState treats it like ICON_CREDENTIAL, and
         * identityAt returns no identity for it.
         */
        private int state = 0;
        /**
         * overlayShown starts true, so the overlay is visible until the first setState; flagged
         * selects the overlay drawable's level.
         */
        private boolean visible = true, overlayShown = true, flagged;

        public IconHolder(int index) {
            super();
            this.index = index;

            iconView = new ImageFitView(getContext());
            // The overlay is added after the icon, so it is drawn on top of it.
            addView(iconView);

            overlayView = new ImageFitView(getContext());
            addView(overlayView);
            overlayView.setImageResource(R.drawable.identity_icon_overlay);

            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick();
                }
            });

            iconView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return handleLongPress();
                }
            });
        }

        private boolean handleLongPress() {
            MailIdentity info = currentIdentity();
            // A listener returning true stops the default handling; otherwise unloaded identities
            // are fetched and loaded ones reconnected.
            if (longClickListener != null && longClickListener.onIconAction(state, info)) {
                return true;
            }

            if (info == null) return false;
            if (info.isUnloaded()) {
                return fetchIdentity(this);
            } else {
                return reconnectIdentity(info);
            }
        }

        /**
         * @param state specific state (no overlay)
         */
        private void showStateIcon(int state) {
            int icon = iconForState(state);
            if (icon == 0) {
                // A zero resource clears the icon instead of loading a drawable.
                iconView.setImageBitmap(null);
            } else {
                iconView.setImageResource(icon);
            }
        }

        private void handleClick() {
            MailIdentity info = currentIdentity();
            if (clickListener != null && clickListener.onIconAction(state, info)) {
                return;
            }

            // No identity means a placeholder or group slot: an empty list dispatches onNotice,
            // and a non-empty one opens the full list.
            if (info == null) {
                if (list == null || list.size() < 1) {
                    Channels.onNotice.dispatch(IdentityIcons.this, null);
                } else {
                    openIdentityList();
                }
            } else if (info.isUnloaded()) {
                // An unresolved identity is first resolved by address against the list's vault and
                // opened on success; a resolved but unloaded one is requested instead.
                if (info.isUnresolved()) {
                    if (info.resolveAddress((list == null) ? null : list.getVault())) {
                        openIdentity(info);
                    }
                } else {
                    requestIdentity(info);
                }
            } else {
                openIdentity(info);
            }
        }

        public void measureIcons(int wSpec, int hSpec) {
            // Hidden slots are skipped so GONE views are not measured.
            if (!visible) return;

            iconView.measure(wSpec, hSpec);
            if (overlayShown) {
                overlayView.measure(wSpec, hSpec);
            }
        }

        /**
         * Show the identity of this slot.
         * @return true if it was shown, false if there is none.
         */
        private boolean resolveFirstIdentity() {
            if (list == null) return false;

            // identityAt is asked for ICON_CREDENTIAL, so the entry at this slot's index is
            // returned whatever the current state.
            if (applyIdentity(identityAt(IconHolder.ICON_CREDENTIAL))) {
                state = IconHolder.ICON_CREDENTIAL;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Set state (and current state if needed).
         * @param state the new state for this parameter
         */
        private void applyState(int state) {
            // checks
            if (state == IconHolder.ICON_CREDENTIAL) {
                // Credential state only sticks if the slot has an entry to show; otherwise the
                // slot falls back to state 0, which clears the image.
                if (resolveFirstIdentity()) {
                    return;
                } else {
                    state = 0;
                }
            }

            showStateIcon(state);
            this.state = state;
        }

        public void layoutIcons(int l, int t, int r, int b) {
            if (!visible) return;

            iconView.layout(l, t, r, b);

            if (!overlayShown) return;

            // The overlay covers the top-left 30 percent of the slot in each direction; for a
            // 48-pixel slot that is round(14.4) = 14 pixels.
            int ro = Math.round(0.3f * (r - l));
            int bo = Math.round(0.3f * (b - t));
            overlayView.layout(l, t, l + ro, t + bo);
        }

        public void setSlotVisible(boolean visible) {
            this.visible = visible;
            iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The overlay is visible only when both the slot and the overlay flag are on.
            overlayView.setVisibility((!visible || !overlayShown) ?
                    View.GONE : View.VISIBLE);
        }

        private MailIdentity identityAt(int forState) {
            // Only credential state maps to an entry, and only when the slot's index is within the
            // list.
            if (forState != IconHolder.ICON_CREDENTIAL || list == null ||
                    index >= list.size())

                return null;
            else
                return list.getEntries().get(index);
        }

        public MailIdentity currentIdentity() {
            return identityAt(state);
        }

        public void setState(int state) {
            // overlayShown is reset before applyState so the identity code decides it afresh; the
            // overlay's visibility, level and layout are refreshed only if the flag differs from
            // before and the slot is visible.
            boolean pse = overlayShown;
            overlayShown = false;
            applyState(state);

            if (overlayShown == pse || !visible) return;

            // if we've changed the overlay state, set visiblity
            //  and request new layout
            overlayView.setVisibility(overlayShown ?
                    View.VISIBLE : View.GONE);
            // Level 1 marks a flagged identity, level 0 an unflagged one.
            overlayView.getDrawable().setLevel(flagged ? 1 : 0);
            requestLayout();
            invalidate();
        }

        /**
         * Show (smart) an identity.
         * @param info the identity to show
         */
        private boolean applyIdentity(MailIdentity info) {
            // Any non-null identity is shown in some form, so every non-null input returns true.
            if (info == null) return false;

            // For unloaded identities, resolved ones show the unknown icon, and unresolved ones
            // get an avatar built from their address and are marked flagged.
            if (info.isUnloaded()) {
                if (!info.isUnresolved()) {
                    // nothing to build an avatar from
                    showStateIcon(ICON_UNKNOWN);
                } else {
                    if (bitmapCache == null) {
                        bitmapCache = new AvatarDrawable(64);
                    }
                    bitmapCache.setName(info.getAddress(),
                            AvatarDrawable.AvatarStyle.EmailDirekt);

                    iconView.setImageDrawable(bitmapCache.buildAvatar());
                    flagged = true;
                    overlayShown = false;
                }
                return true;
            } else {
                Credential rd = info.getEntry();

                if (rd != null) {
                    // flagged follows the credential's shared label; it is cleared again below on
                    // the icon id 94 path and when the user-id icon is shown.
                    flagged = rd.hasSharedLabel();

                    if (!rd.isOwner()) {
                        // A credential this user does not own and that has no home reference gets
                        // one from slot 38 of its vault before its icon is bound.
                        if (ObjectDomain.isEmptyRef(rd.getHomeRef()) && rd.getVault() != null)
                            rd.setHomeRef(rd.getVault().getSlotRef(38));
                    }

                    overlayShown = false;

                    // A credential with a level shows its parent's cached icon when that can be
                    // bound; otherwise its own cached icon is tried.
                    if (rd.hasLevel()) {
                        Knoten knoten = rd.getParent();
                        if (knoten != null && IconCache.bind(knoten, iconView)) {
                            return true;
                        }
                    }

                    // A flagged credential with icon id 94 is shown unflagged.
                    if (flagged && rd.getIconId() == 94) {
                        overlayShown = false;
                        flagged = false;
                    }

                    if (IconCache.bind(rd, iconView))
                        return true;
                }

                // When no cached icon binds, flagged identities show the user-id drawable and
                // others an avatar generated from their UUID.
                if (flagged) {
                    showStateIcon(ICON_USER_ID);
                    overlayShown = false;
                    flagged = false;
                } else {
                    if (bitmapCache == null) {
                        bitmapCache = new AvatarDrawable(64);
                    }
                    bitmapCache.setIdentity(info.getUuid());
                    iconView.setImageDrawable(bitmapCache.buildAvatar());
                }
            }

            return true;
        }
    }
}
