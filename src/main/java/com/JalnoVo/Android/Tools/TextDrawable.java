/*
 * Draws a line of text scaled to the height of its bounds, white by default and horizontally
 * centered. The constructor measures the text at the base size to get the intrinsic size and the
 * ratio of font line height to text size. draw then uses that ratio to pick a text size that fills
 * the bounds. The gravity field has only its initializer, so the centered branches are the ones
 * taken.
 */
package com.JalnoVo.Android.Tools;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public
class TextDrawable extends Drawable {

    private Rect textBounds;
    private Paint paint;
    private Paint.FontMetrics fontMetrics;

    private CharSequence text;

    private int baseSize;

    private float scale;

    private float lineHeightRatio;
    private int gravity = Gravity.CENTER;

    public
    TextDrawable(CharSequence text, float scale) {
        this(text, 30, scale);
    }

    public
    TextDrawable(CharSequence text, int baseSize, float scale) {
        this.text = text;
        this.scale = scale;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        this.baseSize = baseSize;
        // gravity is already set here, because field initializers run before the constructor body.
        Paint.Align align = computeAlign();
        paint.setTextAlign(align);
        paint.setTextSize(this.baseSize);

        textBounds = new Rect(0,0,0,0);
        String str = (text == null ? "" : text.toString());
        paint.getTextBounds(str, 0, str.length(), textBounds);

        fontMetrics = paint.getFontMetrics();

        float height = fontMetrics.bottom - fontMetrics.top;
        // Line height per unit of text size; for example, a line height of 36 at base size 30
        // gives 1.2.
        lineHeightRatio = height / baseSize;
    }

    public
    void setColor(int color) {
        paint.setColor(color);
    }

    private Paint.Align
    computeAlign() {
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                return Paint.Align.LEFT;
            case Gravity.RIGHT:
                return Paint.Align.RIGHT;
            default:
                return Paint.Align.CENTER;
        }
    }

    @Override
    public
    void draw(Canvas canvas) {

        if (text == null) {
            return;
        }

        Rect bounds = getBounds();

        // size text to the height of the bounds
        int height = bounds.height();
        // For example, a bounds height of 60 with ratio 1.2 and scale 1 gives a text size of 50,
        // and ratio becomes 50 / 30 for scaling the base-size measurements.
        float textSize = height / lineHeightRatio * scale;
        paint.setTextSize(textSize);
        float ratio = textSize / baseSize;

        Paint.FontMetrics metrics = paint.getFontMetrics();

        float ascent = metrics.ascent;

        float y = 0.0F;

        // baseline position from the vertical gravity

        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = -fontMetrics.top * ratio;
                break;
            case Gravity.CENTER_VERTICAL:
                // Centers the base-size glyph bounds, scaled by ratio, on the vertical middle of
                // the bounds.
                y = bounds.centerY() + textBounds.height() * ratio / 2;
                break;
            case Gravity.BOTTOM:
                y = bounds.height();
                break;
        }

        // x is the bounds center, which matches the CENTER alignment set in the constructor.
        canvas.drawText(text, 0, text.length(),
                bounds.centerX(), y, paint);
    }

    @Override
    public
    int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public
    int getIntrinsicHeight() {
        // Intrinsic size is the text's ink bounds at the base size, not its line height.
        return textBounds.height();
    }

    @Override
    public
    int getIntrinsicWidth() {
        return textBounds.width();
    }

    @Override
    public
    void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public
    void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }


}
