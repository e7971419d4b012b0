/*
 * Lays its non-GONE children out in one row of squares whose side is the height given by the
 * parent, and makes itself exactly as wide as those squares. maxInTitle is read from the layout
 * attributes with a default of 3. It is read again from the theme's Widget_TitleMenuBar style on
 * each configuration change, and is exposed through getters that measure and layout here do not
 * consult.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TitleMenuBar extends ViewGroup
    {
    private int maxInTitle;
    /**
     * -1 until the first measure pass, then the number of children that are not GONE.
     */
    private int visibleCount;

    public TitleMenuBar(Context context)
        { this(context, null); }

    public TitleMenuBar(Context context, AttributeSet attr)
        { this(context, attr, 0); }

    public TitleMenuBar(Context context, AttributeSet attr, int style)
        {
        super(context, attr, style);
        // read maxInTitle from the attributes
        TypedArray a =
            context.obtainStyledAttributes
                (attr, StyleableAttributes.TitleMenuBar,
                AttrIds.titleMenuBarStyle, style);
        maxInTitle = a.getInt(StyleableAttributes.TitleMenuBar_maxInTitle, 3);
        a.recycle();

        visibleCount = -1;
        }

    /**
     * method to grab max value from current theme
     */
    public int refreshMax(boolean initial)
        {
        // With initial false the cached value is returned unchanged; with true it is re-read from
        // the theme, ignoring the layout's own attributes.
        if (initial)
            {
            TypedArray ta = getContext().getTheme()
                .obtainStyledAttributes
                    (StyleIds.Widget_TitleMenuBar,
                    StyleableAttributes.TitleMenuBar);
            maxInTitle = ta.getInt(StyleableAttributes.TitleMenuBar_maxInTitle, 3);
            ta.recycle();
            }
        return maxInTitle;
        }

    public int getMax()
        { return maxInTitle; }

    @Override
    protected void onConfigurationChanged(Configuration config)
        {
        super.onConfigurationChanged(config);

        refreshMax(true);
        }

    @Override
    /**
     * lays visible children out left to right as squares of the bar's height
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
        int count = getChildCount();
        // The square's side is the bar's height: at 48 px the first three visible children get x
        // ranges 0 to 48, 48 to 96 and 96 to 144.
        int width = bottom - top;
        for (int ct = 0, riteSide = width, leftSide = 0;
            ct < count; ct++)
            {
            View child = getChildAt(ct);
            // GONE children take no slot, while INVISIBLE ones still do, matching the count made
            // in onMeasure.
            if (child.getVisibility() != View.GONE)
                {
                child.layout(leftSide, 0, riteSide, width);
                leftSide = riteSide;
                riteSide += width;
                }
            }
        }

    @Override
    /**
     * all visible children square and same size as the bar's height
     */
    protected void onMeasure(int widthSpec, int heightSpec)
        {
        int height = MeasureSpec.getSize(heightSpec);
        // Passing the exact height as both width and height forces each child to be square.
        int mheight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        int count = getChildCount();
        visibleCount = 0;
        for (int ct = 0; ct < count; ct++)
            {
            View child = getChildAt(ct);
            if (child.getVisibility() != View.GONE)
                {
                ++visibleCount;
                child.measure(mheight, mheight);
                }
            }

        // The width spec is ignored: four visible children at 48 px give a size of 192 by 48.
        super.setMeasuredDimension(visibleCount * height, height);
        }

    }
