/*
 * Empty spacer view whose height is set in code: it measures to raumHeight, capped by the parent's
 * size limit, and takes the width the parent offers, or zero when the width is unspecified.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Freiraum extends View
{
    private int raumHeight;

    public Freiraum(Context context)
    {
        this(context, null);
    }

    public Freiraum(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Freiraum(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getRaumHeight()
    {
        return raumHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = View.getDefaultSize(0, widthMeasureSpec);
        // Example: with raumHeight 200, an exact or at-most spec of 120 yields 120 and one of 500
        // yields 200, so even an exact spec never makes it taller than raumHeight.
        int h = View.getDefaultSize(raumHeight, heightMeasureSpec);
        setMeasuredDimension(w, Math.min(raumHeight, h));
    }

    public void setRaumHeight(int h)
    {
        if (raumHeight == h)
            return;

        // Negative heights clamp to 0, and only a changed value requests a new layout pass.
        raumHeight = Math.max(0, h);
        requestLayout();
    }
}
