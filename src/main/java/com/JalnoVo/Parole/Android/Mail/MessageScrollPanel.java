/*
 * Scroll container that reports whether its content is taller than its visible area. After each
 * layout it recomputes that flag and tells the one registered listener when it changes.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import common.lib.events.ChangeListener;

public class MessageScrollPanel extends ScrollView {
    public MessageScrollPanel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageScrollPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageScrollPanel(final Context context) {
        super(context);
    }

    /**
     * With no child there is nothing to scroll, so the result is false. Padding counts toward
     * content: a 500 px child with 8 px top and bottom padding in a 510 px panel gives 516 > 510,
     * true.
     */
    private boolean isContentTaller(final int panelHeight) {
        if (getChildCount() < 1) {
            return false;
        }
        final View c = getChildAt(0);

        return (c.getHeight() + getPaddingTop() + getPaddingBottom()) > panelHeight;
    }


    private boolean hasMore = false;

    private ChangeListener hasMoreListener;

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
        // Runs after super.onLayout so the child already has its final height.
        super.onLayout(changed, l, t, r, b);

        setHasMore(isContentTaller(b - t));
    }

    //region Ereignis-Listener

    public void setHasMoreChangedListener(ChangeListener listener) {
        hasMoreListener = listener;
    }

    //endregion
}
