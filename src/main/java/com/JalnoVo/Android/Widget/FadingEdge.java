package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * View that draws a fading edge at the top, right, bottom or left side.
 * The position of the edge can be changed dynamically afterwards.<br>
 * The color gradient runs from the opaque base color at the outer edge
 * to the fully transparent base color. The real alpha channel of the
 * color defined in XML is ignored.
 * <p>
 * If one of the parent views is a {@link Block}, that block defines
 * the full length of the fading edge.
 */

public class FadingEdge extends View
    {
    // Instance Data

    private RectF               fadeRect;
    private Paint               fadePaint;
    private Block               parentListener;
    /**
     * position is 0 top, 1 right, 2 bottom, 3 left; fadeSize is the current edge length in pixels.
     */
    private int                 position,
                                fadeSize,
                                startColor,
                                endColor;
    private boolean             colorsResolved,
                                parentResolved,
                                transparent;
    private ColorStateList      colorList;
    private float               sizeFactor;
    private LinearGradient      gradient;

    // Constructor

    /**
     * Constructor.
     * @param context    context in which view will appear
     */
    public FadingEdge(Context context)
        {
        this(context, null);
        }

    /**
     * Constructor with additional parameters.
     * @param context    context in which view will appear
     * @param attrs      XML attributes for this view
     */
    public FadingEdge(Context context, AttributeSet attrs)
        {
        this(context, attrs, AttrIds.fadingEdgeStyle);
        }

    /**
     * Constructor.
     * @param context    context in which view will appear
     * @param attrs      XML attributes for this view
     * @param defStyle   default style attribute
     */
    public FadingEdge(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        TypedArray  a;

        fadePaint   = new Paint();
        fadeRect    = new RectF();

        a           = context.obtainStyledAttributes(attrs, StyleableAttributes.FadingEdge, defStyle, 0);
        position    = a.getInt(StyleableAttributes.FadingEdge_fadingPosition, 1);
        colorList   = a.getColorStateList(StyleableAttributes.FadingEdge_fadingColor);
        transparent = a.getBoolean(StyleableAttributes.FadingEdge_fadingTransparent, false);
        sizeFactor  = a.getFloat(StyleableAttributes.FadingEdge_fadingSizeFactor, 1);
        a.recycle();
        // Negative factors from XML are clamped to 0, which gives an edge of zero size.
        sizeFactor = Math.max(0, sizeFactor);  // no negative edge length
        } // constructor

    // Methods

    private boolean resetGradient(boolean resolveAgain)
        {
        // A false argument leaves a gradient in place; null means it is built on the next draw
        // anyway.
        if ((gradient == null) || (!resolveAgain))
            return false;

        gradient = null;
        return true;
        } // resetGradient

    /**
     * Keeps only the RGB part, so the gradient end is fully transparent.
     */
    private static int stripAlpha(int color)
        { return color & 0x00FFFFFF; }

    private static int opaqueColor(int color)
        { return color | 0xFF000000; }

    /**
     * Retrieve view position.
     * @return    position: 0 top, 1 right, 2 bottom, 3 left
     */
    public int getPosition()
        { return position; }

    /**
     * Retrieve the ratio between fading length and its full possible length.
     * @return    ratio
     * @see    #setSizeFactor
     */
    public float getSizeFactor()
        { return sizeFactor; }

    /**
     * Check if the fading edge is defined vor horizontal or vertical fading.
     * @return    <code>true</code>: view fades from right to left or left to right
     */
    public boolean isHorizontal()
        {
        return (position == 1) || (position == 3);
        } // isHorizontal

    /**
     * Compute the full fading edge length in pixels. This is the value of
     * the parent {@link Block} if there is one, else the width of this view
     * for horizontal fades or the height for vertical fades.
     * @return    full pixel length of fading
     */
    private int computeFadeLength()
        {
        // A Block ancestor sets the full length; otherwise the view's own size along the fade
        // direction is used.
        resolveParent();
        if (parentListener != null)
            return parentListener.fadeLength(position);

        // Before layout this is 0, so the measured fade size can stay 0 until a Block is found.
        return isHorizontal() ? getWidth() : getHeight();
        } // computeFadeLength

    /**
     * Ensure that colors and paint is ready.
     *
     * @return    <code>true</code>: has paint to apply and colors are already set
     */
    private boolean prepareShader()
        {
        if (transparent)
            return false;

        // Checks the size first because a size change throws away the cached gradient.
        applyFadeSize();
        if (gradient != null)
            return true;      // already resolved and computed

        resolveColors();
        // resolveColors makes setting colors from stateful ColorStateList possible

        if (isHorizontal())
            {
            // The gradient is tied to the current rectangle; a rectangle change must clear
            // gradient, or the fade stays at the old position.
            gradient = new LinearGradient(fadeRect.left, 0f, fadeRect.right, 0f,
                    startColor, endColor, Shader.TileMode.CLAMP);
            } // if
        else
            {
            gradient = new LinearGradient(0f, fadeRect.top, 0f, fadeRect.bottom,
                    startColor, endColor, Shader.TileMode.CLAMP);
            } // else

        fadePaint.setShader(gradient);
        return true;
        } // prepareShader

    /**
     * Align bounds with the current {@link #fadeSize fading length}.
     */
    private void applyFadeSize()
        {
        int  newSize;

        // Example: factor 0.5 and a length of 200 give 100 px; the cast truncates.
        newSize = (int) (sizeFactor * computeFadeLength());
        if (newSize == fadeSize)
            return;

        gradient = null;        // new dimensions need a new gradient
        fadeSize = newSize;
        switch (position)
            {
            case 0:             // top
                // Only the inner edge moves; the outer edge stays at the view border.
                fadeRect.bottom = fadeSize;
                break;
            case 2:             // bottom
                fadeRect.top = fadeRect.bottom - fadeSize;
                break;
            case 3:             // left
                fadeRect.right = fadeSize;
                break;
            case 1:             // right
                fadeRect.left = fadeRect.right - fadeSize;
                break;
            } // switch
        } // applyFadeSize

    /**
     * Search for a {@link #parentListener block parent listener} by traversing
     * all direct and indirect parent views. Will do nothing if already resolved.
     */
    private void resolveParent()
        {
        ViewParent  parent;

        if (parentResolved)
            return;

        // Resolved once only; a later change of parent is not noticed.
        parentResolved = true;
        parent = getParent();
        while (parent != null)
            {
            if (parent instanceof Block)
                {
                parentListener = (Block) parent;
                return;
                } // if
            parent = parent.getParent();
            } // while
        } // resolveParent

    /**
     * Retrieve the current base color. Uses {@link #colorList} if available
     * or defaults to 0x0000F000 otherwise.
     *
     * @return    the new base color from selected view state
     */
    private int getBaseColor()
        {
        if (colorList == null)
            return 0xF000;

        return colorList.getColorForState(getDrawableState(), 0xF000);
        } // getBaseColor

    /**
     * Set the gradient colors depending on the current position and base color:
     * opaque at the outer edge, fully transparent toward the inside. Returns
     * immediately if already resolved.
     */
    private void resolveColors()
        {
        int  color;

        if (colorsResolved)
            return;

        colorsResolved = true;
        color = getBaseColor();
        switch (position)
            {
            case 0:             // top
                // no break
            case 3:             // left
                // Top and left fades start at the outer edge, so the opaque color comes first;
                // right and bottom run the other way.
                startColor = opaqueColor(color);
                endColor   = stripAlpha(color);
                break;
            default:
                startColor = stripAlpha(color);
                endColor   = opaqueColor(color);
                } // switch
        } // resolveColors

    // Overrides for View

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
        {
        // The gradient is dropped here, so a state color change shows on the next draw.
        colorsResolved = false;          // resolve colors again when drawing
        gradient = null;
        return super.onCreateDrawableState(extraSpace);
        } // onCreateDrawableState

    @Override
    protected void onDraw(Canvas canvas)
        {
        if (prepareShader())
            canvas.drawRect(fadeRect, fadePaint);
        } // onDraw

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        int width, height;

        applyFadeSize();
        width  = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the length along the fade direction is set by this view; the other side takes what
        // the parent offers.
        if (isHorizontal())
            width  = fadeSize;
        else
            height = fadeSize;
        width  = resolveSize(width,  widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
        } // onMeasure

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
        super.onSizeChanged(w, h, oldw, oldh);

        switch (position)
            {
            case 0:             // top
                fadeRect.left = 0f;
                fadeRect.right = w;
                break;
            case 2:             // bottom
                fadeRect.bottom = h;
                fadeRect.top = h - fadeSize;
                fadeRect.left = 0f;
                fadeRect.right = w;
                // Bottom and right edges depend on the view size, so a new size needs a new
                // gradient.
                resetGradient(h != oldh);
                break;
            case 3:             // left
                fadeRect.top = 0f;
                fadeRect.bottom = h;
                break;
            case 1:             // right
                fadeRect.left = w - fadeSize;
                fadeRect.right = w;
                fadeRect.top = 0f;
                fadeRect.bottom = h;
                resetGradient(w != oldw);
                break;
            } // switch
        } // onSizeChanged

    // Methods

    /**
     * Change position of the view. Retrieves colors again.
     *
     * @param pos       new position: 0 top, 1 right, 2 bottom, 3 left;
     *                  other values are wrapped into this range
     * @see             #setSizeFactor
     */
    public void setPosition(int pos)
        {
        int  width, height;

        if (pos < 0)
            pos = 3 - ((-pos - 1) % 4);
        else
            pos = pos % 4;

        if (position == pos)
            return;

        position = pos;
        colorsResolved = false;
        // Direction and color order both change with position, so the cached gradient must be
        // rebuilt.
        gradient = null;

        // This rectangle uses the old fadeSize; a new length for the new direction is set by
        // applyFadeSize at the next draw or measure.
        width = getWidth();
        height = getHeight();
        switch (position)
            {
            case 3:             // left
                fadeRect.left = 0f;
                fadeRect.right = 0f + fadeSize;
                fadeRect.top = 0f;
                fadeRect.bottom = 0f + height;
                break;
            case 1:             // right
                fadeRect.left = width - fadeSize;
                fadeRect.right = width;
                fadeRect.top = 0f;
                fadeRect.bottom = 0f + height;
                break;
            case 0:             // top
                fadeRect.top = 0f;
                fadeRect.bottom = fadeSize;
                fadeRect.left = 0f;
                fadeRect.right = 0f + width;
                break;
            case 2:             // bottom
                fadeRect.top = height - fadeSize;
                fadeRect.bottom = height;
                fadeRect.left = 0f;
                fadeRect.right = 0f + width;
                break;
            } // switch
        invalidate();
        requestLayout();
        } // setPosition

    /**
     * Change the ratio between the fading edge length and its full length.
     * Negative values are treated as 0. Invalidates the view and requests
     * a new layout.
     *
     * @param factor    new factor
     * @see             #getSizeFactor
     */
    public void setSizeFactor(float factor)
        {
        factor = Math.max(0, factor);       // no negative factors allowed
        if (factor == sizeFactor)
            return;

        sizeFactor = factor;
        // The size factor changes the measured size, so both a redraw and a new layout are needed.
        invalidate();
        requestLayout();
        } // setSizeFactor

    public void setTransparent(boolean transparent)
        {
        if (transparent == this.transparent)
            return;
        // When transparent, prepareShader draws nothing, but the size and layout stay the same.
        this.transparent = transparent;
        invalidate();
        } // setTransparent

    } // class FadingEdge
