/*
 * Draws one line of text scaled to fit the view's padded width, shrinking from the padded height
 * toward a minimum size, and ellipsizing whatever still overflows. Setters clear the cached
 * layoutText, and onDraw rebuilds it lazily through getOutputText. That method measures the text,
 * applies the size an enclosing AutoFitTextGroup settles on, and derives the baseline and
 * horizontal offsets. Horizontal gravity sets both the paint alignment and the ellipsis position.
 * Spanned text is drawn run by run with each span's style applied, and in edit mode only a preview
 * string is painted.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import com.JalnoVo.Android.Tools.TextTarget;

public class AutoFitText extends View implements TextTarget {

	/**
	 * Caps the shrink passes. Text that still overflows after the last pass is ellipsized.
	 */
	private static final int MAX_OFFSET_TEST_COUNT_VALUE = 3;
	private int viewWidth;
	private int viewHeight;
	private float drawX;
	private float baselineY;
	/**
	 * Extra shift used by spanned drawing for START or MIDDLE ellipsizing, because those runs are
	 * drawn left-aligned.
	 */
	private float alignOffset;
	private float offsetX;
	private int textStyle;
	private TextPaint textPaint;
	private int gravity;
	/**
	 * Ellipsized text ready to draw. Null means the layout is stale and getOutputText recomputes
	 * it on the next draw.
	 */
	private CharSequence layoutText;
	private int layoutLength;
	/**
	 * Set when the drawable state or color list changes, so updateTextColor resolves the paint
	 * color once before the next draw.
	 */
	private boolean colorsDirty;
	private float currentTextSize;
	private CharSequence text;
	private int textLength;
	private Rect paddingRect;
	private ColorStateList textColors;
	private boolean needsLayout;
	/**
	 * Kept in step with horizontal gravity by setGravity: END for left, MIDDLE for centered, START
	 * for right.
	 */
	private TruncateAt ellipsize = TruncateAt.END;
	private float minTextSize = 5.0f;
	private float maxTextSize = Float.MAX_VALUE;
	/**
	 * The constructor overwrites this with the styled attribute, which may be null; the group maps
	 * null to the empty key.
	 */
	private String groupName = "";
	private float availableWidth;
	/**
	 * Non-null only in edit mode, where it both selects preview drawing and receives the canvas
	 * clip bounds.
	 */
	private Rect previewRect;
	
	/**
	 * Creates a new AutoFitText
	 */
	public AutoFitText(Context context) {
		this(context, null);
	}

	/**
	 * Creates a new AutoFitText
	 */
	public AutoFitText(Context context, AttributeSet attrs) {
		this(context, attrs, AttrIds.autoFitTextStyle);
	}

	/**
	 * Returns false when there are no CharacterStyle spans, so onDraw falls back to one plain
	 * drawText call. Otherwise each span run is drawn with its own styled paint, and x advances by
	 * that run's measured width.
	 */
	private boolean drawSpanned(Canvas canvas) {
		
		if (! (layoutText instanceof Spanned)) return false;

		Spanned spanText = (Spanned) layoutText;
		
		CharacterStyle[] spans = spanText.getSpans(0, layoutLength, CharacterStyle.class);
		if (spans == null || spans.length < 1) return false;
		
		TextPaint paint = textPaint;
		// Runs are placed left to right by hand, so CENTER or RIGHT alignment on the shared paint
		// would misplace them. A LEFT-aligned copy is used instead, and alignOffset supplies the
		// shift.
		if (ellipsize != TruncateAt.END) {
			paint = new TextPaint();
			paint.set(textPaint);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		
		float x = offsetX + alignOffset + paddingRect.left;

		int begin = 0;
		while (begin < layoutLength) {
			int end = spanText.nextSpanTransition(begin, layoutLength, CharacterStyle.class);
			spans = spanText.getSpans(begin, end, CharacterStyle.class);
			TextPaint paintUsed = paint;
			if (spans != null && spans.length > 0) {
				// A fresh copy per run keeps one run's styling from leaking into the next run or
				// into textPaint.
				paintUsed = new TextPaint();
				paintUsed.set(paint);
				for (int i = 0; i < spans.length; i++) {
					spans[i].updateDrawState(paintUsed);
				}
			}
			canvas.drawText(layoutText, begin, end, x, baselineY, paintUsed);
			x += paintUsed.measureText(layoutText, begin, end);
			begin = end;
		}
		
		return true;
	}
	
	/**
	 * Does nothing unless layoutText is null. It picks a size, lets the group adjust it, then
	 * computes baselineY, drawX, alignOffset and the ellipsized text.
	 */
	@SuppressWarnings("deprecation")
	private void getOutputText() {

		if (layoutText != null) return;
		if (text == null) return;

		updatePaddingRect();
		
		// Starts from the view height minus vertical padding, clamped to the min/max range, so with
		// a padded height of 40 and the default bounds the first try is size 40.
		float textToFit = Math.max(minTextSize, Math.min(maxTextSize, viewHeight - paddingRect.top - paddingRect.bottom));
		
		int desiredTextWidth = viewWidth - paddingRect.left - paddingRect.right;
		if (desiredTextWidth > 0) {
			float currentTextWidth;
			for (int i = 0; i < MAX_OFFSET_TEST_COUNT_VALUE; i++) {
				textPaint.setTextSize(textToFit);
				currentTextWidth = textPaint.measureText(text, 0, textLength);
				if (currentTextWidth <= desiredTextWidth) break;
				if (textToFit <= minTextSize) break;
				// Each pass scales the size by the width ratio: size 40 measuring 200 px in a 150
				// px box becomes 30. Width is not exactly proportional to size, so up to three
				// passes are tried.
				textToFit = Math.max(minTextSize, textToFit * desiredTextWidth / currentTextWidth);
			}
		} else {
			// With no usable width, the minimum size is used and nothing is measured.
			textPaint.setTextSize(minTextSize);
		}

		currentTextSize = textPaint.getTextSize();

		// Applies the size the enclosing group settles on for this view's key, raised to at least
		// this view's own minimum.
		AutoFitTextGroup group = getGroup();
		if (group != null) {
			textToFit = group.fitText(groupName, this, currentTextSize);
			textToFit = Math.max(minTextSize, textToFit);
			if (textToFit != currentTextSize) {
				currentTextSize = textToFit;
				textPaint.setTextSize(currentTextSize);
			}
		}
		
		android.graphics.Paint.FontMetrics metrics = textPaint.getFontMetrics();

		float frameHeight = viewHeight - paddingRect.top - paddingRect.bottom;
		float textHeight = metrics.bottom - metrics.top;
		// The baseline sits -top below the top padding so the tallest glyph touches the padding
		// edge. For example, top -30, bottom 8, padded height 50 and CENTER_VERTICAL give 30 + (50
		// - 38) / 2 = 36, plus the top padding.
		baselineY = -metrics.top + paddingRect.top;
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		switch (vertical) {
			case Gravity.CENTER_VERTICAL:
				baselineY += (frameHeight - textHeight) / 2.0f;
				break;
			case Gravity.BOTTOM:
				baselineY += frameHeight - textHeight;
				break;
			case Gravity.TOP:
			default:
				break;
		}
		
		offsetX = 0;
		
		// offsetX is 0 here, so this is the padded width plus one pixel; it is the width handed to
		// TextUtils.ellipsize.
		availableWidth = viewWidth - offsetX * 2 + 1 - paddingRect.left - paddingRect.right;
		alignOffset = 0;
		float measured;
		drawX = paddingRect.left + offsetX;

		layoutText = text;
		layoutLength = layoutText == null ? 0 : layoutText.length();
		
		// drawX becomes the anchor matching the paint alignment: the right edge for RIGHT (START
		// ellipsis), the middle for CENTER (MIDDLE ellipsis), and the left edge otherwise.
		if (ellipsize == TruncateAt.START)
			drawX += availableWidth;
		else if (ellipsize == TruncateAt.MIDDLE)
			drawX += availableWidth / 2.0f;
		
		layoutText = TextUtils.ellipsize(text, textPaint, availableWidth, ellipsize);

		layoutLength = layoutText == null ? 0 : layoutText.length();
		// Empty ellipsized text leaves alignOffset at 0.
		if (layoutLength < 1) return;
		
		if (ellipsize != TruncateAt.END) {
			// This is the width left unused after ellipsizing. For START the shift is all of it
			// and for MIDDLE half: 150 available and 110 measured give 40 or 20.
			measured = availableWidth - textPaint.measureText(layoutText, 0, layoutLength);
			if (ellipsize == TruncateAt.START)
				alignOffset = measured;
			else if (ellipsize == TruncateAt.MIDDLE) alignOffset = measured / 2.0f;
		}
	}

	/**
	 * Looked up again on each call, so the group follows any reparenting. The result is null when
	 * no ancestor is a group.
	 */
	AutoFitTextGroup getGroup() {
		return findGroup(getParent());
	}

	/**
	 * @see android.widget.TextView#getGravity()
	 */
	public int getGravity() {
	  return gravity;
	}

	/**
	 * @see android.widget.TextView#getText()
	 */
	public CharSequence getText() {
	  return text;
	}

	/**
	 * @see android.widget.TextView#getTextColors()
	 */
	@Override
	public ColorStateList getTextColors() {
	  return textColors;
	}

	/**
	 * @return the current text style (e.g.
	 *         {@link android.graphics.Typeface#BOLD}).
	 */
	public int getTextStyle() {
		return textStyle;
	}

	/**
	 * A rebuilt drawable state may select a different color from textColors, so the color is
	 * re-resolved on the next draw.
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		
		colorsDirty = true;
		return super.onCreateDrawableState(extraSpace);
	}
	
	/**
	 * Normal drawing resolves the color, rebuilds a stale layout and resets the paint size, which
	 * onMeasure may have changed. It then draws spanned runs, or the whole string at drawX.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
	    if (previewRect != null) {
	        String previewText = text == null ? null : text.toString();
	        if (previewText == null || previewText.length() < 1) previewText = "auto";
	        
	        canvas.getClipBounds(previewRect);
	        // The preview text is sized to the clip height, with its baseline a fifth of that
	        // height above the bottom.
	        textPaint.setTextSize(previewRect.bottom - previewRect.top);
	        canvas.drawText(previewText, previewRect.left, (float) (previewRect.bottom - 0.2d * (previewRect.bottom - previewRect.top)), textPaint);

	        return;
	    }
	    
		// Empty text draws nothing and leaves the cached layout untouched.
		if (textLength == 0) return;
		if (needsLayout) requestLayout();

		updateTextColor();
		getOutputText();
		
		if (layoutText == null) return;
		
		textPaint.setTextSize(currentTextSize);
		if (drawSpanned(canvas)) return;
		
		canvas.drawText(layoutText, 0, layoutLength, drawX, baselineY, textPaint);
	}

	/**
	 * Only an AT_MOST width with non-empty text is measured here. The start size is maxTextSize,
	 * or 100 when unbounded, minus vertical padding, shrunk to fit the width limit. The measured
	 * text width, and that size plus padding as the height, are each resolved against their spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		if (textLength > 0 && mode == MeasureSpec.AT_MOST) {
			updatePaddingRect();
			
			int desiredTextWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingRect.left - paddingRect.right;
			float textToFit;
			if (maxTextSize == Float.MAX_VALUE)
				textToFit = 100.0f;
			else
				textToFit = maxTextSize;
			
			textToFit -= paddingRect.top + paddingRect.bottom;
			textToFit = Math.max(minTextSize, textToFit);

			float currentTextWidth;
			if (desiredTextWidth > 0) {
				currentTextWidth = 0;
				for (int i = 0; i < MAX_OFFSET_TEST_COUNT_VALUE; i++) {
					textPaint.setTextSize(textToFit);
					currentTextWidth = textPaint.measureText(text, 0, textLength);
					if (currentTextWidth <= desiredTextWidth) break;
					if (textToFit <= minTextSize) break;
					textToFit = Math.max(minTextSize, textToFit * desiredTextWidth / currentTextWidth);
				}
			} else
				currentTextWidth = 0;

			setMeasuredDimension(
					View.resolveSize((int) currentTextWidth, widthMeasureSpec), 
					View.resolveSize((int) (textToFit + paddingRect.top + paddingRect.bottom), heightMeasureSpec)
					);
		} else {
			// EXACTLY or UNSPECIFIED widths, or empty text, fall back to the default View
			// measuring.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The fit depends on the view size, so the cached layout is dropped and rebuilt at the next
	 * draw.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		layoutText = null;
	}

	/**
	 * @see android.widget.TextView#setGravity(int)
	 */
	public void setGravity(int gravity) {
		
		if (this.gravity == gravity) return;
		
		this.gravity = gravity;
		
		// Vertical bits are read only in getOutputText. Only the horizontal part changes the paint
		// alignment and ellipsis position here.
		int horizontal = this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		
		switch (horizontal) {
			case Gravity.CENTER_HORIZONTAL:
				textPaint.setTextAlign(Align.CENTER);
				ellipsize = TruncateAt.MIDDLE;
				break;
			case Gravity.RIGHT:
				textPaint.setTextAlign(Align.RIGHT);
				ellipsize = TruncateAt.START;
				break;
			case Gravity.LEFT:
			default:
				textPaint.setTextAlign(Align.LEFT);
				ellipsize = TruncateAt.END;
				break;
		}

		layoutText = null;
		invalidate();
	}

	/**
	 * The group calls this for other members when the shared size changes. It only marks the
	 * layout stale, and the size is fetched from the group again in getOutputText. Views not yet
	 * laid out, or already at that size after the min clamp, are left alone.
	 */
	void setGroupSize(float size) {
		
		if (layoutText == null) return;
		
		float currentSize = Math.max(minTextSize, size);
		if (currentSize == currentTextSize) return;
		
		layoutText = null;
		invalidate();
	}

	/**
	 * @see android.widget.TextView#setPadding(int, int, int, int)
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		
		// paddingRect is created lazily here and in updatePaddingRect, so it stays null until one
		// of them runs.
		if (paddingRect == null)
			paddingRect = new Rect();
		
		paddingRect.left = left;
		paddingRect.right = right;
		paddingRect.top = top;
		paddingRect.bottom = bottom;
		
		layoutText = null;
		requestLayout();
		
		super.setPadding(left, top, right, bottom);
	}

	/**
	 * @see android.widget.TextView#setText(java.lang.CharSequence)
	 */
	@Override
	public void setText(CharSequence mText) {
		
		// Text equal to the current value is ignored. Otherwise a SpannableStringBuilder copy is
		// stored, the length is recounted and the layout dropped. Both layout and redraw are
		// requested, since onMeasure depends on the text. Passing null clears existing text.
		if (text != null) {
			if (mText == null) {
				text = null;
			} else {
				if (text.equals(mText)) return;
				mText = TextUtils.stringOrSpannedString(mText);
				// A spanned value whose characters match is still stored, because sameText treats
				// only two equal Strings as the same.
				if (sameText(text, mText)) return;
				text = mText;
			}
		} else if (mText == null) {
			return;
		} else
			text = TextUtils.stringOrSpannedString(mText);
		
		if (text != null) text = new SpannableStringBuilder(text);
		
		textLength = text == null ? 0 : text.length();
		layoutText = null;
		needsLayout = true;
		requestLayout();
		invalidate();
	}

	/**
	 * @see android.widget.TextView#setTextColor(android.content.res.ColorStateList)
	 */
	@Override
	public void setTextColor(ColorStateList colors) {
		
		// The same list instance, or null, is ignored, so null cannot clear the colors.
		if (colors == textColors || colors == null) return;
		
		this.textColors = colors;
		colorsDirty = true;
		
		invalidate();
	}

	/**
	 * Sets typeface to a combination of the {@link android.graphics.Typeface}
	 * styles.
	 */
	public void setTextStyle(int textStyle) {
		
		// Only the BOLD and ITALIC bits are kept. Bold is faked by the paint and italic by a -0.25
		// horizontal skew, so BOLD_ITALIC sets both.
		textStyle &= Typeface.BOLD | Typeface.ITALIC;
		if (this.textStyle == textStyle) return;
		
		this.textStyle = textStyle;
		textPaint.setFakeBoldText((this.textStyle & Typeface.BOLD) == Typeface.BOLD);
		if ((this.textStyle & Typeface.ITALIC) == Typeface.ITALIC)
			textPaint.setTextSkewX(-0.25f);
		else
			textPaint.setTextSkewX(0);
		
		invalidate();
	}

	/**
	 * Refreshes paddingRect from the View's padding before each measure or fit.
	 */
	private void updatePaddingRect() {
		
		if (paddingRect == null) paddingRect = new Rect();
		paddingRect.left = getPaddingLeft();
		paddingRect.right = getPaddingRight();
		paddingRect.top = getPaddingTop();
		paddingRect.bottom = getPaddingBottom();
	}
	
	/**
	 * Falls back to opaque white when no color list is set or the current state has no match.
	 */
	private void updateTextColor() {
		
		if (!colorsDirty) return;
		
		colorsDirty = false;
		
		textPaint.drawableState = super.getDrawableState();
		int color = textColors == null ? 0xFFFFFFFF : textColors.getColorForState(textPaint.drawableState, 0xFFFFFFFF);
		textPaint.setColor(color);
	}

	/**
	 * Creates a new AutoFitText
	 */
	public AutoFitText(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.AutoFitText, defStyle, 0);
		
		text = a.getString(StyleableAttributes.AutoFitText_android_text);
		textLength = text == null ? 0 : text.length();
		int gravity = a.getInt(StyleableAttributes.AutoFitText_android_gravity, Gravity.CENTER);
		textColors = a.getColorStateList(StyleableAttributes.AutoFitText_android_textColor);
		a.getColor(StyleableAttributes.AutoFitText_android_textColorHighlight, 0xFF000000);
		textStyle = a.getInt(StyleableAttributes.AutoFitText_android_textStyle, 0);
		minTextSize = a.getDimension(StyleableAttributes.AutoFitText_minTextSize, minTextSize);
		maxTextSize = a.getDimension(StyleableAttributes.AutoFitText_maxTextSize, maxTextSize);
		groupName = a.getString(StyleableAttributes.AutoFitText_group);
		
		a.recycle();
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.density = getResources().getDisplayMetrics().density;
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		textPaint.drawableState = super.getDrawableState();

		if ((textStyle & Typeface.BOLD) == Typeface.BOLD) textPaint.setFakeBoldText(true);
		if ((textStyle & Typeface.ITALIC) == Typeface.ITALIC) textPaint.setTextSkewX(-0.25f);

		// The gravity field is still 0 here, so an attribute value of 0 returns early. In that
		// case the paint keeps its default LEFT alignment and ellipsize stays END.
		setGravity(gravity);
		
        if (isInEditMode()) previewRect = new Rect();

		colorsDirty = true;
	}

	private AutoFitTextGroup findGroup(ViewParent parent) {
		
		while (parent != null) {
			if (parent instanceof AutoFitTextGroup) return (AutoFitTextGroup) parent;
			
			parent = parent.getParent();
		}
		
		return null;
	}
	
	/**
	 * Two empty sequences count as equal whatever their types. Otherwise both must be Strings with
	 * the same characters.
	 */
	private static boolean sameText(CharSequence a, CharSequence b) {
		
		if (a == null) return b == null;
		if (b == null) return false;
		
		int length = a.length();
        int length2 = b.length();
        if (length < 1 && length2 < 1) return true;
        if (length != length2) return false;
        if (!a.toString().equals(b.toString())) return false;
        if (!(a instanceof String) || !(b instanceof String)) return false;
        
		return true;
	}

	/**
	 * Resource text keeps its styling and goes through setText(CharSequence).
	 */
	@Override
    public void setText(int resId) {
        setText(getResources().getText(resId, null));
    }
}
