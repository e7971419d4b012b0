package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import com.JalnoVo.Android.Tools.TextTarget;
import util.core.StringUtils;

/**
 * A view capable of displaying a single line of text which is automatically sized based on the view height.
 *
 * The font size is determined by the available height and the <code>textFactor</code> where
 * the <code>textSize=(height-padding_top-padding_bottom)*textFactor</code>.
 */
public class AutoSizeText
    extends View
    implements TextTarget {
    public interface OverflowListener {
        public void onOverflow(CharSequence overflow);
    }

    /** The text to output. */
    private CharSequence text;
    /** The size of the text to output. */
    private int textLength;
    /** The color state of the text to output. May be <code>null</code>. */
    private ColorStateList textColors;
    /** <code>True</code> if the text colors must be set. */
    private boolean colorDirty = true;
    /** The color of the highlighted text. */
    private int highlightColor;
    /** The style of the displayed text. */
    private int textStyle;
    /** The displayed text. */
    private CharSequence displayText;
    /** The size of the text to display. */
    private int displayLength;
    /** The font size factor. */
    private float factor;
    /** The padding percentage. */
    private float padding;
    /** The available (computed) padding. */
    private float horizontalPadding;
    /** The available width for text. */
    private float availableWidth;
    /** The actual text size. */
    private float textSize;
    /** The font rendering object. */
    private TextPaint paint;
    /** The X pixel position to start drawing the text. */
    private float drawX;
    /** Adjustment to the X position. */
    private float offsetX;
    /** The baseline position to draw the text. */
    private float baseline;
    /** The text alignment options. */
    private int gravity;
    /** The graphics width. */
    private int width;
    /** The graphics height. */
    private int height;
    /** The background area padding. */
    private Rect paddingRect;
    /** Optional handler for text that did not fit. */
    private OverflowListener overflowListener;
    /** The edit time text bounding box. */
    private Rect debugBounds;
    /** Type of ellipsize. */
    private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
    /** <code>True</code> if the using text changed. */
    private boolean textChanged;

    /**
     * @param context
     * @param attrs
     */
    public AutoSizeText(
        Context context,
        AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AutoSizeText(
        Context context,
        AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        // Use properties from the render style
        TypedArray a = context.obtainStyledAttributes(
            attrs,
            StyleableAttributes.AutoSizeText_2,
            AttrIds.autoSizeTextStyle,
            defStyle);
        text =
            a.getString(StyleableAttributes.AutoSizeText_2_android_text);
        // The cached length must track text, since onMeasure and onDraw test it instead of the
        // text itself.
        textLength = text == null ? 0 : text.length();
        int textGravity =
            a.getInt(
                StyleableAttributes.AutoSizeText_2_android_gravity,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textColors =
            a.getColorStateList(StyleableAttributes.AutoSizeText_2_android_textColor);
        highlightColor =
            a.getColor(
                StyleableAttributes.AutoSizeText_2_android_textColorHighlight,
                0xff000000);
        textStyle =
            a.getInt(StyleableAttributes.AutoSizeText_2_android_textStyle, Typeface.NORMAL);
        a.recycle();
        // Use properties from the generic style
        a =
            context.obtainStyledAttributes(
                attrs,
                StyleableAttributes.AutoSizeText,
                AttrIds.autoSizeTextStyle,
                defStyle);
        // Text size is this fraction of the inner height; for an inner height of 40 pixels the
        // default 0.7 gives 28.
        factor = a.getFloat(StyleableAttributes.AutoSizeText_textFactor, 0.7F);
        // Horizontal padding on each side is this fraction of the text size; a 28 pixel font with
        // the default 0.2 gets 5.6 pixels per side.
        padding = a.getFloat(StyleableAttributes.AutoSizeText_textPadding, 0.2F);
        a.recycle();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = getResources().getDisplayMetrics().density;
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Create the default render even if in the edit mode
        paint.drawableState = super.getDrawableState();
        if ((textStyle & Typeface.BOLD) == Typeface.BOLD) {
            paint.setFakeBoldText(true);
        }
        if ((textStyle & Typeface.ITALIC) == Typeface.ITALIC) {
            // A negative skew leans glyphs to the right, standing in for italic when the typeface
            // has none.
            paint.setTextSkewX(-0.25F);
        }
        // setGravity also picks the paint alignment and the ellipsize mode, so it must run before
        // any text is laid out.
        setGravity(textGravity);
        updatePaintColor();
        if (isInEditMode()) {
            debugBounds = new Rect();
        }
    }

    /**
     * Draw the spanned text.
     *
     * @param canvas
     *      The drawing context. <b>non-null</b>
     * @return
     *     <code>True</code> if done.
     */
    private boolean drawSpannedText(
        Canvas canvas) {
        // Returns false so the caller falls back to a single drawText call for plain text or text
        // without character styles.
        if (!(displayText instanceof Spanned)) {
            return false;
        }
        final Spanned sp = (Spanned)displayText;
        CharacterStyle[] spans =
            sp.getSpans(0, displayLength, CharacterStyle.class);
        if ((spans == null) || (spans.length < 1)) {
            return false;
        }
        // Compute base text style
        TextPaint basePaint = paint;
        // Segments are drawn one after another from the left edge, so right or center alignment
        // would misplace them; offsetX supplies the shift instead.
        if (ellipsize != TextUtils.TruncateAt.END) { // Start/middle, not left
            basePaint = new TextPaint();
            basePaint.set(paint);
            basePaint.setTextAlign(Paint.Align.LEFT);
        }
        float x = horizontalPadding + offsetX + paddingRect.left;
        // Draw each segment
        for (int next, i = 0; i < displayLength; i = next) {
            // Each run between span transitions has one fixed set of styles, so it is drawn with
            // one paint.
            next = sp.nextSpanTransition(i, displayLength, CharacterStyle.class);
            spans = sp.getSpans(i, next, CharacterStyle.class);
            TextPaint tp = basePaint;
            if ((spans != null) && (spans.length > 0)) {
                tp = new TextPaint();
                tp.set(basePaint);
                for (int j = 0; j < spans.length; j++) {
                    spans[j].updateDrawState(tp);
                }
            }
            canvas.drawText(displayText, i, next, x, baseline, tp);
            // The advance is measured with the styled paint, so a bold or larger run pushes the
            // next run along correctly.
            x += tp.measureText(displayText, i, next);
        }
        return true;
    }

    /**
     * Update the padding rectangle.
     */
    private void updatePaddingRect() {
        if (paddingRect == null) {
            paddingRect = new Rect();
        }
        paddingRect.left = getPaddingLeft();
        paddingRect.right = getPaddingRight();
        paddingRect.top = getPaddingTop();
        paddingRect.bottom = getPaddingBottom();
    }

    /**
     * Truncate the text to whole words.
     *
     * @return
     *      The resulting display text.
     */
    private CharSequence truncateToWord() {
        int spaceIndex = 0;
        int textLength = text.length();
        float textWidth = 0.0F;
        for (int i = 0; i < textLength; i++) {
            textWidth += paint.measureText(text, i, i + 1);
            // Widths are summed one character at a time, which ignores kerning between
            // neighbouring characters.
            if (textWidth > availableWidth) {
                // Breaks after the last whitespace seen, and the whitespace itself is dropped from
                // both the shown and the overflow part.
                if (spaceIndex > 0) { // Got a space before
                    displayText = text.subSequence(0, spaceIndex);
                    overflowListener.onOverflow(
                        text.subSequence(spaceIndex + 1, textLength));
                } else if (i > 0) { // Got some text
                    displayText = text.subSequence(0, i);
                    overflowListener.onOverflow(
                        text.subSequence(i, textLength));
                } else { // Text does not fit
                    // Even when the first character is wider than the space, one character is kept
                    // so the view never stays blank.
                    displayText = text.subSequence(0, 1);
                    overflowListener.onOverflow(
                        text.subSequence(1, textLength));
                }
                return displayText;
            }
            if (Character.isWhitespace(text.charAt(i))) {
                spaceIndex = i;
            }
        }
        displayText = text;
        // The listener is always called, with an empty string when everything fits, so it can
        // clear its previous overflow.
        overflowListener.onOverflow("");
        return displayText;
    }

    /**
     * Update the text color.
     */
    private void updatePaintColor() {
        // Color is resolved only after the drawable state has changed or a new color list was set.
        if (!colorDirty) {
            return;
        }
        colorDirty = false;
        paint.drawableState = super.getDrawableState();
        int color =
            textColors == null
                ? 0xffffffff
                : textColors.getColorForState(paint.drawableState, 0xffffffff);
        paint.setColor(color);
    }

    /**
     * Update the output text members.
     */
    private void getOutputText() {
        if (paddingRect == null) {
            paddingRect = new Rect();
        }
        // displayText is a cache; every setter that affects layout resets it to null to force a
        // recompute here.
        if (displayText != null) {
            return;
        }
        if (text == null) {
            return;
        }
        updatePaddingRect();
        float h = height - paddingRect.top - paddingRect.bottom;
        textSize = factor * h;
        if (textSize <= 0.0F) {
            return;
        }
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centers the font's full top-to-bottom box in the inner height; fm.top is negative, so
        // subtracting it moves down to the baseline.
        baseline = (h - (fm.bottom - fm.top)) / 2.0F - fm.top + paddingRect.top;
        horizontalPadding = textSize * padding;
        // The extra pixel matches the 2 pixels added to the width in onMeasure, so text measured
        // there still fits here.
        availableWidth = width - horizontalPadding * 2.0F + 1.0F - paddingRect.left - paddingRect.right;
        offsetX = 0.0F;
        drawX = horizontalPadding + paddingRect.left;
        // With right or center alignment the paint draws relative to the right edge or the middle
        // of the available width.
        if (ellipsize == TextUtils.TruncateAt.START) {
            drawX += availableWidth;
        } else if (ellipsize == TextUtils.TruncateAt.MIDDLE) {
            drawX += availableWidth / 2.0F;
        }
        // Word truncation is only used for left aligned text with a listener; otherwise the
        // platform ellipsize adds an ellipsis character.
        if (overflowListener == null) {
            displayText = TextUtils.ellipsize(text, paint, availableWidth, ellipsize);
        } else {
            if (ellipsize == TextUtils.TruncateAt.END) {
                displayText = truncateToWord();
            } else {
                displayText = TextUtils.ellipsize(text, paint, availableWidth, ellipsize);
            }
        }
        displayLength = displayText == null ? 0 : displayText.length();
        if (displayLength < 1) {
            return;
        }
        // Figure out the x-offset to accommodate the padding
        if (ellipsize != TextUtils.TruncateAt.END) {
            float tw = paint.measureText(displayText, 0, displayLength);
            float dw = availableWidth - tw;
            if (ellipsize == TextUtils.TruncateAt.START) {
                offsetX = dw;
            } else if (ellipsize == TextUtils.TruncateAt.MIDDLE) {
                offsetX = dw / 2.0F;
            }
        }
    }

    /**
     * @see android.view.View#onCreateDrawableState(int)
     */
    @Override
    protected int[] onCreateDrawableState(
        int extraSpace) {
        // The next color update must re-read the color list for the new state.
        colorDirty = true;
        return super.onCreateDrawableState(extraSpace);
    }

    /**
     * @return the factor
     */
    public float getFactor() {
        return factor;
    }

    /**
     * @return the gravity
     */
    public int getGravity() {
        return gravity;
    }

    /**
     * @return The color of the highlighted text.
     */
    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * @return Optional handler for text that did not fit.
     */
    public OverflowListener getOverflow() {
        return overflowListener;
    }

    /**
     * @return the padding
     */
    public float getPadding() {
        return padding;
    }

    /**
     * @return the text
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * @return
     *      <code>True</code> if the using text changed.
     */
    public boolean getTextChanged() {
        return textChanged;
    }

    /**
     * @return The color state of the text.
     */
    @Override
    public ColorStateList getTextColors() {
        return textColors;
    }

    /**
     * @return The style of the text.
     */
    public int getTextStyle() {
        return textStyle;
    }

    /**
     * @see android.view.View#onDraw(Canvas)
     */
    @Override
    protected void onDraw(
        Canvas canvas) {
        super.onDraw(canvas);
        if (debugBounds != null) {
            // In the layout editor, a sample text filling the clip height is drawn in place of
            // normal layout.
            String s = text == null ? null : text.toString();
            if (StringUtils.isEmpty(s)) {
                s = "auto";
            }
            canvas.getClipBounds(debugBounds);
            paint.setTextSize(debugBounds.bottom - debugBounds.top);
            canvas.drawText(
                s,
                debugBounds.left,
                (float)(debugBounds.bottom - (debugBounds.bottom - debugBounds.top) * 0.2),
                paint);
            return;
        }
        if (textLength == 0) {
            // An empty text still tells the listener once per change that nothing overflows.
            if (overflowListener != null && textChanged) {
                overflowListener.onOverflow("");
                textChanged = false;
            }
            return; // Nothing to do
        }
        if (height <= 0) {
            return; // Illegal height
        }
        // Compute the size change, if needed
        if (textChanged) {
            // A changed text may need a different width, so another measure pass is requested.
            requestLayout();
        }
        // Adjust text color
        updatePaintColor();
        // Compute the text to draw
        getOutputText();
        if (displayText == null) {
            return;
        }
        paint.setTextSize(textSize);
        if (drawSpannedText(canvas)) {
            return;
        }
        canvas.drawText(displayText, 0, displayLength, drawX, baseline, paint);
    }

    /**
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(
        int widthMeasureSpec,
        int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without a height limit the text size can't be derived, so default measuring is used.
        if ((textLength <= 0) || (heightMode == MeasureSpec.UNSPECIFIED)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        updatePaddingRect();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Compute the font size
        float h = heightSize - paddingRect.top - paddingRect.bottom;
        float ts = factor * h;
        if (ts <= 0.0F) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        paint.setTextSize(ts);
        float textWidth = paint.measureText(text, 0, textLength);
        // Padding on both sides plus 2 pixels; for a 28 pixel font with padding 0.2 and no view
        // padding this adds 13.2 pixels.
        float padWidth = (2.0F * padding * ts) + 2.0F + paddingRect.left + paddingRect.right;
        textWidth += padWidth;
        // Clears the flag that onDraw checks before requesting a new layout.
        textChanged = false;
        int measuredWidth = (int)Math.ceil(textWidth);
        // An exact width from the parent wins; otherwise the full unwrapped text width is
        // reported, capped by any upper limit from the parent.
        setMeasuredDimension(
            resolveSize(measuredWidth, widthMeasureSpec),
            resolveSize(heightSize, heightMeasureSpec));
    }

    /**
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(
        int w,
        int h,
        int oldw,
        int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Layout depends on the size, so the cached display text is dropped.
        displayText = null; // Reset
    }

    /**
     * @param factor
     *      The factor to set.
     */
    public void setFactor(
        float factor) {
        if (this.factor == factor) {
            return;
        }
        this.factor = factor;
        displayText = null;
        requestLayout();
        invalidate();
    }

    /**
     * @param gravity
     *      The gravity to set.
     */
    public void setGravity(
        int gravity) {
        if (this.gravity == gravity) {
            return;
        }
        this.gravity = gravity;
        switch (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.LEFT:
        default:
            paint.setTextAlign(Paint.Align.LEFT);
            ellipsize = TextUtils.TruncateAt.END;
            break;
        case Gravity.RIGHT:
            paint.setTextAlign(Paint.Align.RIGHT);
            ellipsize = TextUtils.TruncateAt.START;
            break;
        case Gravity.CENTER_HORIZONTAL:
            paint.setTextAlign(Paint.Align.CENTER);
            ellipsize = TextUtils.TruncateAt.MIDDLE;
            break;
        }
        displayText = null;
        invalidate();
    }

    /**
     * Set the color of the highlighted text.
     *
     * @param highlightColor
     *      The color to set.
     */
    public void setHighlightColor(
        int highlightColor) {
        if (this.highlightColor == highlightColor) {
            return;
        }
        this.highlightColor = highlightColor;
        invalidate();
    }

    /**
     * @param handler
     *      Optional handler for text that did not fit.
     */
    public void setOverflow(
        OverflowListener handler) {
        if (overflowListener == handler) {
            return;
        }
        overflowListener = handler;
        displayText = null;
        invalidate();
    }

    /**
     * @param padding
     *      The padding to set.
     */
    public void setPadding(
        float padding) {
        if (this.padding == padding) {
            return;
        }
        this.padding = padding;
        displayText = null;
        requestLayout();
        invalidate();
    }

    /**
     * Store the padding and reset the displayed text.
     *
     * @param left
     *      Left side padding.
     * @param top
     *      Top side padding.
     * @param right
     *      Right side padding.
     * @param bottom
     *      Bottom side padding.
     */
    @Override
    public void setPadding(
        int left,
        int top,
        int right,
        int bottom) {
        if (paddingRect == null) {
            paddingRect = new Rect();
        }
        paddingRect.left = left;
        paddingRect.right = right;
        paddingRect.top = top;
        paddingRect.bottom = bottom;
        displayText = null;
        requestLayout();
        // The cached rectangle is set first, and updatePaddingRect later reloads it from the
        // view's padding.
        super.setPadding(left, top, right, bottom);
    }

    /**
     * @param text
     *      The text to set.
     */
    @Override
    public void setText(
        CharSequence text) {
        if (this.text != null) {
            if (text == null) {
                this.text = null;
            } else if (this.text.equals(text)) {
                return;
            } else {
                // Copies mutable text into an immutable form so later edits by the caller don't
                // change what's compared here.
                text = TextUtils.stringOrSpannedString(text);
                if (textEquals(this.text, text)) {
                    return;
                }
                this.text = text;
            }
        } else {
            if (text == null) {
                return;
            }
            this.text = TextUtils.stringOrSpannedString(text);
        }
        if (this.text != null) {
            // The stored text is wrapped in a new builder, so it is always spannable.
            this.text = new SpannableStringBuilder(this.text);
        }
        textLength = this.text == null ? 0 : this.text.length();
        displayText = null;
        textChanged = true;
        requestLayout();
        invalidate();
    }

    /**
     * Set the text color.
     *
     * @param color
     *      The color to set.
     */
    @Override
    public void setTextColor(
        ColorStateList color) {
        if (color == textColors) {
            return;
        }
        if (color == null) {
            // A null list is ignored, so the colors can't be cleared through this setter.
            return;
        }
        textColors = color;
        colorDirty = true;
        invalidate();
    }

    /**
     * Set the style of the text.
     *
     * @param style
     *      One of  Typeface values: NORMAL, BOLD, ITALIC, BOLD_ITALIC
     */
    public void setTextStyle(
        int style) {
        // Only the bold and italic bits are kept.
        if ((style & 3) == textStyle) {
            return;
        }
        textStyle = style & 3;
        paint.setFakeBoldText((textStyle & Typeface.BOLD) == Typeface.BOLD);
        if ((textStyle & Typeface.ITALIC) == Typeface.ITALIC) {
            paint.setTextSkewX(-0.25F);
        } else {
            paint.setTextSkewX(0.0F);
        }
        displayText = null;
        requestLayout();
        invalidate();
    }

    /**
     * @param resid
     *      The resource with the string.
     */
    @Override
    public void setText(
        int resid) {
        setText(getResources().getText(resid, null));
    }

    /**
     * Check if two strings have identical contents.
     *
     * @param t1
     *      First string.
     * @param t2
     *      Second string.
     * @return
     *      <code>True</code> if the two strings have identical contents.
     */
    static private boolean textEquals(
        CharSequence t1,
        CharSequence t2) {
        if (t1 == null) {
            return t2 == null ? true : false;
        }
        if (t2 == null) {
            return false;
        }
        int len1 = t1.length();
        int len2 = t2.length();
        if ((len1 < 1) && (len2 < 1)) {
            return true;
        }
        if (len1 != len2) {
            return false;
        }
        String s1 = t1.toString();
        String s2 = t2.toString();
        if (!s1.equals(s2)) {
            return false;
        }
        if ((t1 instanceof String) && (t2 instanceof String)) {
            return true;
        }
        return spansEqual(t1, t2);
    }

    /**
     * Check if two texts carry the same spans at the same positions.
     */
    static private boolean spansEqual(
        CharSequence t1,
        CharSequence t2) {
        Object[] a1 = t1 instanceof Spanned ? ((Spanned)t1).getSpans(0, t1.length(), Object.class) : new Object[0];
        Object[] a2 = t2 instanceof Spanned ? ((Spanned)t2).getSpans(0, t2.length(), Object.class) : new Object[0];
        if (a1.length != a2.length) {
            return false;
        }
        for (int i = 0; i < a1.length; i++) {
            Spanned s1 = (Spanned)t1;
            Spanned s2 = (Spanned)t2;
            if (!a1[i].equals(a2[i])
                || s1.getSpanStart(a1[i]) != s2.getSpanStart(a2[i])
                || s1.getSpanEnd(a1[i]) != s2.getSpanEnd(a2[i])
                || s1.getSpanFlags(a1[i]) != s2.getSpanFlags(a2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the text changed indicator.
     *
     * @return
     *      <code>True</code> if the using text changed. The indicator is cleared when measured.
     */
    public boolean isTextChanged() {
        return textChanged;
    }
}
