/*
 * Draws a row of equal-width vertical bars, `ebene` of them, with the first `selectedEbene` bars
 * in the selected color and the rest in the normal color. Bar width and gap come from style
 * attributes and set the measured width, while the height comes from the layout. Colors are
 * `ColorStateList`s resolved against the current drawable state. They are copied into two paints
 * lazily, only at draw time and only after the state or a color list has changed.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class EbeneIndikator extends View
    {
    // Instance Data

    private int               ebene         = 3,
                              selectedEbene = 1,
                              viewHeight;
    /**
     * Index 0 holds the normal color and index 1 the selected color; `paints` uses the same
     * indexing.
     */
    private ColorStateList[]  colorStates   = new ColorStateList[2];
    /**
     * Index 0 is the bar width and index 1 the gap, both in pixels, defaulting to 2 and 1 when the
     * style omits them.
     */
    private int[]             dimensions    = new int[2];
    private Paint[]           paints        = new Paint[2];
    private boolean           colorsDirty;
    /**
     * One rectangle is reused for every bar: `top` stays 0, `bottom` is set to the view height on
     * size change, and `left`/`right` are moved per bar.
     */
    private Rect              bounds;

    // Constructor

    public EbeneIndikator(Context context)
        {
        this(context, null, 0);
        }

    public EbeneIndikator(Context context, AttributeSet attrs)
        {
        this(context, attrs, 0);
        }

    public EbeneIndikator(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        // Without a context no attributes are read, so both dimensions stay 0 and the fallback
        // color lists below are used.
        if (context != null)
            {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.EbeneIndikator, AttrIds.ebeneIndikatorStyle, defStyle);

            colorStates[0] = a.getColorStateList(StyleableAttributes.EbeneIndikator_ebeneNormalColor);
            colorStates[1] = a.getColorStateList(StyleableAttributes.EbeneIndikator_ebeneSelectedColor);
            dimensions[0] = a.getDimensionPixelSize(StyleableAttributes.EbeneIndikator_ebeneLineWith, 2);
            dimensions[1] = a.getDimensionPixelSize(StyleableAttributes.EbeneIndikator_ebeneGapWidth, 1);
            a.recycle();
            } // if

        paints[0] = new Paint(0); // normal
        paints[1] = new Paint(0); // selected
        // Forces the first draw to copy the state colors into the paints.
        colorsDirty = true;
        if (colorStates[0] == null)
            colorStates[0] = new ColorStateList(new int[0][0], new int[] { Color.GRAY });
        if (colorStates[1] == null)
            colorStates[1] = new ColorStateList(new int[0][0], new int[] { 0xFFFFA81E });
        paints[0].setStyle(Paint.Style.FILL);
        paints[1].setStyle(Paint.Style.FILL);
        bounds = new Rect();
        }

    // Methods

    private void updatePaints()
        {
        int[] state;

        // Skips the state lookup when neither the drawable state nor a color list has changed
        // since the last draw.
        if (! colorsDirty)
            return;
        colorsDirty = false;
        state       = super.getDrawableState();
        paints[0].setColor(colorStates[0].getColorForState(state, Color.GRAY));
        paints[1].setColor(colorStates[1].getColorForState(state, 0xFFFFA81E));
        } // updatePaints

    public int getEbene()
        {
        return ebene;
        }

    public ColorStateList getNormalColor()
        {
        return colorStates[0];
        }

    public ColorStateList getSelectedColor()
        {
        return colorStates[1];
        }

    public int getSelectedEbene()
        {
        return selectedEbene;
        }

    @Override protected int[] onCreateDrawableState(int extraSpace)
        {
        // The drawable state is rebuilt here, for example on press or enable, so the paints must
        // pick up new state colors on the next draw.
        colorsDirty = true;
        return super.onCreateDrawableState(extraSpace);
        }

    @Override protected void onDraw(Canvas canvas)
        {
        Paint paint;
        int   i;

        updatePaints();
        // A count of zero or less draws nothing, matching the zero width from `onMeasure`.
        if (ebene < 1) return;

        bounds.left  = bounds.right = 0;
        for (i = 0; i < ebene; i++)
            {
            // With 3 bars, `selectedEbene` 1, width 2 and gap 1, bar 0 spans 0–2 and is selected,
            // bar 1 spans 3–5 and bar 2 spans 6–8.
            paint = paints[i < selectedEbene ? 1 : 0];
            bounds.right = bounds.left + dimensions[0];
            canvas.drawRect(bounds, paint);
            bounds.left = bounds.right + dimensions[1];
            } // for
        } // onDraw

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        int width, height;

        // Width counts one gap fewer than bars: 3 bars of 2 px with 1 px gaps gives 3·2 + 2·1 = 8.
        if (ebene > 0)
            width = (ebene * dimensions[0]) + ((ebene - 1) * dimensions[1]);
        else
            width = 0;

        // The size here is read from the height spec.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else
            height = 1;

        // `resolveSize` keeps the wanted size unless the spec is exact or smaller at most.
        width  = resolveSize(width,  widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
        } // onMeasure

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight    = h;
        // Bars fill the whole view height from top 0 down to this bottom.
        bounds.bottom = viewHeight;
        }

    public void setEbene(int value)
        {
        if (ebene == value)
            return;

        ebene = value;
        // The bar count changes the measured width, so a new layout is requested rather than only
        // a redraw.
        requestLayout();
        } // setEbene

    public void setNormalColor(ColorStateList value)
        {
        if ((value == null) || (colorStates[0] == value))
            return;

        colorStates[0] = value;
        colorsDirty    = true;
        invalidate();
        } // setNormalColor

    public void setSelectedColor(ColorStateList value)
        {
        if ((value == null) || (colorStates[1] == value))
            return;

        colorStates[1] = value;
        colorsDirty    = true;
        invalidate();
        } // setSelectedColor

    public void setSelectedEbene(int value)
        {
        if (selectedEbene == value)
            return;

        selectedEbene = value;
        // The selection count only changes which paint each bar uses, so a redraw is enough.
        invalidate();
        } // setSelectedEbene

    } // EbeneIndikator
