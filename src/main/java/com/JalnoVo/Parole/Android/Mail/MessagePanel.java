/*
 * Lays out message contents and reports whether they need more height than the panel was given.
 * onMeasure records the content's natural height, onLayout compares it with the final height, and
 * setHasMore tells the single registered listener only when that result flips.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.JalnoVo.Android.Tools.MeasureSpecs;

import common.lib.events.ChangeListener;

/**
 * Enthält die Inhalte der Message und einen Resultatsanzeiger, ob sich alle Inhalte zeigen lassen.
 */
public class MessagePanel extends android.widget.LinearLayout {
    public MessagePanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private MeasureSpecs measureBounds = new MeasureSpecs();
    private int measuredHeight;
    private boolean hasMore = false;
    private ChangeListener hasMoreListener;

    /**
     * Skipping equal values means the listener hears only real changes, not every layout pass.
     */
    private void setHasMore(final boolean value) {
        if (hasMore == value) {
            return;
        }
        hasMore = value;
        final ChangeListener l = this.hasMoreListener;
        if (l != null) {
            l.onChanged();
        }
    }

    public boolean getHasMore() {
        return hasMore;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        setHasMore(measuredHeight > (b - t));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        measureBounds.setSpecs(widthMeasureSpec, heightMeasureSpec);
        // Measures once with an AT_MOST height of Integer.MAX_VALUE >> 1, which still fits the
        // size bits of a MeasureSpec, so measuredHeight becomes the height the children want.
        measureBounds.heightSpec.value = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, MeasureSpec.AT_MOST);
        super.onMeasure(measureBounds.widthSpec.value, measureBounds.heightSpec.value);
        measuredHeight = this.getMeasuredHeight();

        // The second pass with the original specs sets the size actually used; for example,
        // content of 600 px in a 400 px slot gives hasMore true in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //region Ereignis-Listener

    public void setHasMoreChangedListener(ChangeListener listener) {
        hasMoreListener = listener;
    }

    //endregion

    public MessagePanel(final Context context) {
        super(context);
    }
}
