/*
 * Grid cell that shows either a node or one slot of a cipher option, as an icon and a header text.
 * setKnoten keeps only a reference to the node, which getKnoten resolves again, and draws the
 * node's icon and title. setStatus instead draws the slot picked by a StatusInfo. Both fall back
 * to the default icon when no icon can be set. The child views are looked up in onFinishInflate,
 * so the layout is inflated before either setter is used.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Video.R;

public class KnotenInGridView extends RelativeLayout {

    private TextView headerView;
    private ImageFitView iconView;
    private ObjectDomain.Ref<Knoten> knotRef;
    private StatusInfo status;

    public KnotenInGridView(Context context) {
        this(context, null);
    }

    public KnotenInGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The icon is set even for a null node, using the default when binding fails; the header
     * changes only for a non-null node.
     */
    private void refresh(final Knoten knot) {
        if (!IconCache.bind(knot, this.iconView)) {
            IconCache.setDefaultIcon(this.iconView);
        }
        if (knot == null)
            return;

        if (this.headerView != null) {
            this.headerView.setText(knot.getTitle());
        }
    }

    public View getIcon() {
        return this.iconView;
    }

    public Knoten getKnoten() {
        return ObjectDomain.resolve(this.knotRef);
    }

    public StatusInfo getStatus() {
        return status;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.iconView = (ImageFitView) findViewById(R.id.kigv_icon);
        this.headerView = (TextView) findViewById(R.id.kigv_header);
    }

    public void setKnoten(Knoten knot) {
        this.knotRef = ObjectDomain.refOf(knot);
        this.refresh(knot);
    }

    /**
     * The status is stored even when it cannot be shown; a missing section, slot list or slot
     * leaves the views unchanged.
     */
    public void setStatus(StatusInfo status) {
        this.status = status;
        if (status == null)
            return;
        if (status.section == null || status.section.slots == null)
            return;
        // A negative index selects slot 0 for the icon but the section title as header. For
        // example, index -1 with slots a and b shows a's icon under the section title.
        final int index = Math.max(status.index, 0);
        if (index >= status.section.slots.size())
            return;
        final Cipher.KnotenSlot slot = status.section.slots.get(index);
        if (slot == null)
            return;

        if (!IconCache.setIconById(slot.iconId, this.iconView)) {
            IconCache.setDefaultIcon(this.iconView);
        }
        final String header = status.index < 0 ? status.section.title : slot.label;
        if (this.headerView != null) {
            this.headerView.setText(header);
        }
    }

    public static class StatusInfo {
        public final Cipher.CipherOption section;
        public final int index;

        public StatusInfo(final Cipher.CipherOption section, final int index) {
            this.section = section;
            this.index = index;
        }

        /**
         * Returns the selected slot's icon id. It returns 0 when there is no section, fewer than
         * two slots, an index past the end or a null slot, and a negative index reads slot 0.
         */
        public int getValue() {
            if (this.section == null) {
                return 0;
            }
            if (this.section.slots == null || this.section.slots.size() < 2) {
                return 0;
            }
            if (this.index >= this.section.slots.size()) {
                return 0;
            }
            final Cipher.KnotenSlot slot = this.section.slots.get(Math.max(0, this.index));
            return slot == null ? 0 : slot.iconId;
        }
    }
}
