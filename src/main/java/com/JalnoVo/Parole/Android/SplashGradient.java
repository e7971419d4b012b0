/*
 * View that fills its whole area with a radial gradient centred in the view, running from color 0
 * in the middle to the opaque splash color at the edge.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class SplashGradient extends View {

    private static final int splashColor = Color.argb(
            255, 255, 204, 00);

    private RadialGradient gradient;
    private Paint paint;

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        super.onDraw(canvas);

        // Paint and gradient are built on the first draw and then kept. The gradient depends on
        // size, so onSizeChanged clears it.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
        }

        if (gradient == null) {
            // The radius is half the diagonal, so the gradient reaches the corners: for 400 by
            // 300, (160000 + 90000) / 4 = 62500, and its square root is 250.
            int r = (int) Math.sqrt((h * h + w * w) / 4);
            gradient = new RadialGradient(
                    w / 2, h / 2, r,
                    new int[]{0, splashColor},
                    new float[]{0f, 1f},
                    Shader.TileMode.CLAMP);
        }
        paint.setShader(gradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Dropping the gradient makes the next onDraw rebuild it with the new centre and radius.
        gradient = null;
        invalidate();
    }

    public SplashGradient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashGradient(Context context) {
        super(context);
    }
}
