/*
 * Displays one drawable that can be panned, pinch-zoomed and turned in quarter turns, with
 * optional neighbour drawables drawn beside it and a bottom control bar. Touches go to a
 * GestureHandler that moves two ScrollPosition axes, one per direction. The axes' content size,
 * position and extent are the shared state that onDraw, the fit helpers and the rotation code all
 * read and write. When a horizontal drag exposes enough of the links or rightSlot drawable,
 * settleBounds makes it the main image and tells the PreviewListener. Bar visibility follows the
 * three-value controlsState, and device rotation is polled while attached so a turn during a touch
 * can be countered.
 */
package com.JalnoVo.Android.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import util.func.AttachCallback;
import app.ui.RotationTracker;
import com.JalnoVo.Android.Tools.MeasureSpecs;

public class ImageZoomView extends ViewGroup {

    /**
     * Inflates the bottom bar the first time it is shown and keeps its buttons in step with the
     * slots, the image and the menu listener. show sets both ready and showRequested, and hide
     * clears both. onMeasure and onLayout skip the bar unless ready is set.
     */
    private class ControllerView {

        public View controlsView;
        private boolean ready;
        private boolean showRequested;
        private ImageView prevButton;
        private ImageView nextButton;
        private ImageView fitButton;
        private ImageView rotateButton;
        private ImageView menuButton;


        private void inflateControls() {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false, then added through addView, so the bar becomes a
            // child of this ViewGroup. It starts GONE until show makes it visible.
            controlsView = inflater.inflate(
                    LayoutIds.image_zoom_controller, ImageZoomView.this, false);
            controlsView.setVisibility(GONE);
            addView(controlsView);

            prevButton = (ImageView)controlsView.findViewById(IdRes.izc_prev);
            nextButton = (ImageView)controlsView.findViewById(IdRes.izc_next);
            fitButton = (ImageView)controlsView.findViewById(IdRes.izc_fit);
            rotateButton = (ImageView)controlsView.findViewById(IdRes.izc_rotate);
            menuButton = (ImageView)controlsView.findViewById(IdRes.izc_menu);

            prevButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing unless links has a positive scaled size. Otherwise links
                    // becomes the main image and both slots are cleared. Every button handler ends
                    // with setShowControls(true), which keeps the bar in pinned state 2.
                    if (!links.hasSize())
                        return;
                    setImageDrawable(links.drawable);
                    links.setDrawable(null);
                    rightSlot.setDrawable(null);
                    // Passes true for the links direction, the same value settleBounds passes when
                    // it takes links after a drag.
                    if (previewListener != null)
                        previewListener.onPreviewChanged(true);
                    setShowControls(true);
                }
            });

            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!rightSlot.hasSize())
                        return;
                    setImageDrawable(rightSlot.drawable);
                    links.setDrawable(null);
                    rightSlot.setDrawable(null);
                    if (previewListener != null)
                        previewListener.onPreviewChanged(false);
                    setShowControls(true);
                }
            });

            fitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFit();
                    setShowControls(true);
                }
            });

            rotateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setImageRotation reduces the value modulo 4, so repeated taps cycle through
                    // the four quarter turns; from 3 the call with 4 lands on 0.
                    setImageRotation(getImageRotation() + 1);
                    setShowControls(true);
                }
            });

            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null)
                        menuListener.run();
                    setShowControls(true);
                }
            });

            // A tap on the bar outside any button also pins it in state 2.
            controlsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setShowControls(true);
                }
            });
        }


        public void setShown(boolean visible) {
            if (visible)
                show();
            else
                hide();
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * Runs only while the bar is shown; show calls it again, so changes made while the bar is
         * hidden are picked up then.
         */
        public void updateButtons() {
            if (!ready)
                return;
            prevButton.setVisibility(links.hasSize() ? VISIBLE : GONE);
            nextButton.setVisibility(rightSlot.hasSize() ? VISIBLE : GONE);
            rotateButton.setVisibility(image == null ? GONE : VISIBLE);
            fitButton.setVisibility(image == null ? GONE : VISIBLE);
            menuButton.setVisibility(menuListener == null ? GONE : VISIBLE);
        }

        /**
         * showRequested turns repeat calls into no-ops. requestLayout is needed because onMeasure
         * and onLayout ignore the bar while ready is false.
         */
        public void show() {
            if (showRequested)
                return;
            if (controlsView == null)
                inflateControls();
            showRequested = true;
            ready = true;
            controlsView.setVisibility(VISIBLE);
            updateButtons();
            requestLayout();
        }

        public void hide() {
            // Returning early when the bar was never shown also keeps controlsView from being used
            // before it is inflated.
            if (!showRequested)
                return;
            showRequested = false;
            controlsView.setVisibility(GONE);
            ready = false;
        }
    }


    /**
     * Adapts FlingGestureBase to this view. Zoom steps scale both axes through zoomState, a
     * gesture end moves the bar state on, and settleBounds may take in a neighbour image.
     */
    private class GestureHandler extends FlingGestureBase {
        public GestureHandler() {
            super(ImageZoomView.this);
        }

        @Override
        protected float applyZoomDelta(float point, float tmp, float fzoom) {
            // Without an image aspectRatio is 0, so zooming reports 0 and nothing is scaled.
            if (aspectRatio <= 0.0f)
                return 0.0f;
            float rMod = zoomState.applyScale(point);
            // A factor of 1 or below zero leaves the sizes alone. Otherwise, for example, content
            // of 800x600 with a factor of 1.5 becomes 1200x900. zoomChanged then stops later size
            // changes from refitting in fitMode.
            if ((rMod == 1.0f) || (rMod <= 0.0f))
                return rMod;
            axisX.setContentSize(axisX.getContentSize() * rMod);
            axisY.setContentSize(axisY.getContentSize() * rMod);
            zoomChanged = true;
            return rMod;
        }


        // -----------------------------
        // events
        // -----------------------------

        @Override
        protected void onStateChanged() {
            invalidate();
        }

        @Override
        protected void onGestureEnd(float focusX, float focusY) {
            super.onGestureEnd(focusX, focusY);
            // A gesture end moves hidden (0) to timed (1) and pinned (2) to hidden. The timed
            // state is left as it is, so its running deadline still applies.
            switch (controlsState) {
                case 0:
                    setShowControls(1);
                    break;
                case 1:
                    break;
                case 2:
                    setShowControls(0);
                    break;
            }
        }

        /**
         * Returns true whenever no neighbour is taken over. It returns false only after it has
         * replaced the image and started animateTo.
         */
        @Override
        protected boolean settleBounds() {
            if (axisX.isFixed())
                return true;

            // Offset below the lowest position means the left edge has been dragged into view, so
            // the left slot is the candidate.
            boolean scrollLeft = axisX.getPosition() < axisX.getMin();
            // A position below min picks links; any other position picks rightSlot.
            ImageSlot slot = scrollLeft ? links : rightSlot;
            if (!slot.hasSize())
                return true;
            if (atLimit())
                return true;

            float dw = axisX.getExtent();
            float dh = axisY.getExtent();
            float offsetEdge = scrollLeft ? axisX.getMin() : axisX.getPosition();
            float offsetStart = scrollLeft ? axisX.getPosition() : axisX.getMax();
            // avail is the gap in pixels between the image edge and the view edge on the dragged
            // side. For example, min 0 and position -150 give 150.
            int avail = (int)(offsetEdge - offsetStart);
            // A neighbour not fully exposed beyond the margin is still not taken if currentOffset
            // is below zero on the left or above zero on the right.
            if (avail - margin < slot.width) {
                float offsetFill = currentOffset();
                if (scrollLeft && (offsetFill < 0.0f))
                    return true;
                if (!scrollLeft && (offsetFill > 0.0f))
                    return true;
            }
            // A gap smaller than two margins, such as 15 pixels with a 26 pixel margin, never
            // swaps.
            if (avail < (margin * 2))
                return true;

            avail += margin;

            // resize to new picture
            image = slot.drawable;
            updateImageSize();
            imageRotation = 0;
            float fit = Math.min(dw / imageWidth, dh / imageHeight);
            axisX.setContentSize(fit * imageWidth);
            axisY.setContentSize(fit * imageHeight);
            zoomState.maxZoom = Math.max(3.0f, fit);
            zoomState.minZoom = Math.min(1.0f, fit);
            zoomState.zoom = fit;
            axisX.clampOffset();
            axisY.clampOffset();
            // The clamped positions are the animateTo target. setEdge first places the new image
            // avail pixels out on the side it was dragged from.
            float deltaFromX = axisX.getPosition();
            float deltaFromY = axisY.getPosition();

            // move picture
            slot.setDrawable(null);
            if (scrollLeft)
                axisX.setEdge(axisX.getMax() - avail - axisX.getContentSize());
            else
                axisX.setEdge(axisX.getMin() + avail);

            animateTo(deltaFromX, deltaFromY, 0.0f);

            if (previewListener != null)
                previewListener.onPreviewChanged(scrollLeft);

            return false;
        }
    }


    /**
     * Holds one neighbour drawable and its size in pixels, which is its intrinsic size times
     * scaledDensity. For example, 100x80 at scaledDensity 2 gives 200x160. A drawable with no
     * intrinsic size reports -1, giving a negative size that hasSize rejects. setDrawable returns
     * false for the same instance, so callers skip the repaint.
     */
    private class ImageSlot {
        public Drawable drawable;
        public int width;
        public int height;


        boolean setDrawable(Drawable drawable) {
            if (drawable == this.drawable)
                return false;

            this.drawable = drawable;
            if (drawable == null) {
                height = width = 0;
            } else {
                width = Math.round(drawable.getIntrinsicWidth() * displayMetrics.scaledDensity);
                height = Math.round(drawable.getIntrinsicHeight() * displayMetrics.scaledDensity);
            }

            return true;
        }

        boolean hasSize() {
            return (height > 0) && (width > 0);
        }
    }

    public interface ControlsListener {
        void onControlsVisibilityChanged(boolean shown);
    }

    public interface PreviewListener {
        /**
         * forward is true when the links neighbour became the main image and false for rightSlot.
         */
        void onPreviewChanged(boolean forward);
    }

    // ---------------------------------------

    private GestureHandler gestureHandler;
    private Drawable image;
    private ScrollPosition axisX;
    private ScrollPosition axisY;
    private ControlsListener controlsListener;
    private PreviewListener previewListener;
    private ZoomSupport.ZoomLimits zoomState = new ZoomSupport.ZoomLimits();
    /**
     * Holds dp only until the constructor multiplies it by scaledDensity; from then on it is in
     * pixels. For example, 10 at 2.625 rounds to 26.
     */
    private int margin = 10; // in dp
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Stays true until fitToView runs, so the first onSizeChanged fits the image instead of
     * recentring it.
     */
    private boolean firstLayout = true;
    /**
     * Intrinsic height over width, or 0 without an image. Every draw and fit path treats a value
     * of 0 or less as having no image.
     */
    private float aspectRatio;
    /**
     * Each side is at least 1, so the fit divisions never divide by zero.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Counts quarter turns from 0 to 3. drawImage multiplies it by 90 degrees for canvas.rotate.
     */
    private int imageRotation;


    /**
     * While true and the user has not zoomed, size changes refit the image at its current
     * rotation.
     */
    private boolean fitMode = false;
    private boolean zoomChanged = false;


    /**
     * setShowControls(boolean) maps to 2 or 0. State 1 is used only internally and auto-hides
     * after 3000 ms. The constructor leaves 0 for 1 (with an image) or 2, showing the controller.
     */
    private int controlsState = 0; // 0 hidden, 1 shown until timeout, 2 shown
    /**
     * Deadline on the elapsedRealtime clock for leaving the timed state 1.
     */
    private long hideAt;
    private int lastRotation;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. Pointer down and up events
     * from extra fingers leave it unchanged.
     */
    private boolean touching;
    private boolean compensateRotation = true;
    private ImageSlot links = new ImageSlot();
    private ImageSlot rightSlot = new ImageSlot();
    /**
     * When false, controlsState and the listener still work, but the bar is never inflated.
     */
    private boolean controllerEnabled = true;
    private ControllerView controller = new ControllerView();
    private AttachCallback menuListener;


    public ImageZoomView(Context context) {
        this(context, null, 0);
    }


    public ImageZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ViewGroups skip onDraw by default, so without this call nothing would be painted.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.ImageZoomView,
                AttrIds.imageZoomViewStyle, defStyle);
        image = a.getDrawable(StyleableAttributes.ImageZoomView_android_src);
        compensateRotation = a.getBoolean(StyleableAttributes.ImageZoomView_compensateRotation,
                true);
        fitMode = a.getBoolean(StyleableAttributes.ImageZoomView_fitMode, true);
        controllerEnabled = a.getBoolean(StyleableAttributes.ImageZoomView_controller, true);
        a.recycle();

        gestureHandler = new GestureHandler();
        axisX = new ScrollPosition(0.0f);
        axisY = new ScrollPosition(0.0f);

        gestureHandler.setAxes(axisX, axisY);
        gestureHandler.setHorizontalEnabled(true);
        gestureHandler.setVerticalEnabled(true);
        // The axes still have extent 0 here, so fitting waits for the first onSizeChanged.
        updateImageSize();
        // controlsState starts at 0, so either value shows the bar. 1 starts the 3000 ms timer
        // when there is an image; 2 keeps the bar up when there is none.
        setShowControls(image != null ? 1 : 2);

        // convert margin to pixels
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Fills the displayMetrics that ImageSlot later uses to scale neighbour sizes.
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        margin = Math.round(margin * displayMetrics.scaledDensity);

        RotationTracker.start(this);
    }

    public boolean getFitMode() {
        return fitMode;
    }

    public Drawable getImage() {
        return image;
    }

    public int getImageRotation() {
        return imageRotation;
    }

    public Drawable getLinks() {
        return links.drawable;
    }

    public AttachCallback getOnShowMenuListener() {
        return menuListener;
    }

    public PreviewListener getOnShowVorschauListener() {
        return previewListener;
    }

    public Drawable getRechts() {
        return rightSlot.drawable;
    }

    public void extendControlsTimeout() {
        // Has no effect in the hidden or pinned state. In the timed state each call pushes the
        // deadline to 3000 ms from now.
        if (controlsState == 1)
            hideAt = SystemClock.elapsedRealtime() + 3000;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting the baseline first means the first poll counts only rotations that happen after
        // attach.
        lastRotation = RotationTracker.getRotation(this);
        // Runs once at once; each run then schedules the next, 10 ms later, until detach removes
        // it.
        rotationPoller.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the polling loop started in onAttachedToWindow.
        removeCallbacks(rotationPoller);
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateRotation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // gestureHandler.update runs before the axes are read for drawing.
        gestureHandler.update();
        drawImage(canvas);
        drawCrosshair(canvas, axisX.getExtent() / 2, axisY.getExtent() / 2, Color.RED);
        // Drawn after the main image, so a neighbour covers it where the two overlap.
        drawLinks(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bar is placed across the full width at the bottom, using its measured height.
        if (!controller.isReady())
            return;

        int viewHeight = b - t;
        int controllerHeight = controller.controlsView.getMeasuredHeight();
        int controllerY = viewHeight - controllerHeight;
        controller.controlsView.layout(0, controllerY, r - l, viewHeight);
    }

    private MeasureSpecs measureHelper = new MeasureSpecs();
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!controller.isReady())
            return;

        measureHelper.setSpecs(widthMeasureSpec, heightMeasureSpec);
        // The bar is measured with a height of at most this view's own measured height.
        measureHelper.heightSpec.setRawSpec(MeasureSpec.AT_MOST, getMeasuredHeight());
        measureHelper.measureView(controller.controlsView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs before the extents change and moves each position by half the size change, so the
        // view centre stays on the same content point. For example, a width change from 1080 to
        // 1920 lowers the x position by 420.
        if (!firstLayout)
            centerInView(w, h);
        axisX.setExtent(w);
        axisY.setExtent(h);
        if (firstLayout)
            fitToView();
        else {
            updateRotation();
            if (fitMode && !zoomChanged)
                fitRotatedToView();
        }
        invalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        int masked = motion.getAction() & MotionEvent.ACTION_MASK;
        if (masked == MotionEvent.ACTION_DOWN)
            touching = true;
        else if (masked == MotionEvent.ACTION_UP)
            touching = false;
        else if (masked == MotionEvent.ACTION_CANCEL)
            touching = false;

        // Events the gesture handler does not consume go to the View default.
        if (gestureHandler.onTouch(motion))
            return true;
        return super.onTouchEvent(motion);
    }

    /**
     * Unlike fitToView, fitRotatedToView keeps the current rotation.
     */
    public void resetFit() {
        gestureHandler.reset();
        fitRotatedToView();
        invalidate();
    }

    public void setFitMode(boolean fit) {
        // Returns early when nothing changes. The one exception is true while already in fitMode
        // after a zoom, which refits. Turning fitMode off only clears zoomChanged.
        if ((fitMode == fit) && (!fitMode || !zoomChanged))
            return;
        fitMode = fit;
        zoomChanged = false;
        if (!fitMode)
            return;
        fitRotatedToView();
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null)
            setImageDrawable(null);
        else
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    public void setImageDrawable(Drawable drawable) {
        if (image == drawable)
            return;
        // True when the view had no image before this call.
        boolean offScreen = (image == null);

        image = drawable;
        gestureHandler.reset();
        updateImageSize();
        // Every new image starts at rotation 0 and is fitted to the view.
        fitToView();
        zoomChanged = false;
        invalidate();
        // No image pins the bar. A first image while the bar is up switches it to timed; otherwise
        // a running timer is extended.
        if (image == null)
            setShowControls(2);
        else if (offScreen && (controlsState != 0))
            setShowControls(1);
        else if (controlsState == 1)
            extendControlsTimeout();
        controller.updateButtons();
    }

    public void setImageResource(int imageResId) {
        setImageDrawable(getResources().getDrawable(imageResId));
    }

    public void setImageRotation(int rotation) {
        // Reduces any integer into 0..3, so -1 becomes 3 and 5 becomes 1.
        rotation = ((rotation % 4) + 4) % 4;
        if (rotation == imageRotation)
            return;

        boolean blackBorder = !axisX.isFixed() && !axisY.isFixed();
        // Only a change between odd and even swaps the content axes; a turn from 0 to 2 does not.
        boolean rotate90 = (rotation % 2) != (imageRotation % 2);
        // This is the view centre in image coordinates. centerInside checks that it lies inside the
        // image before it is used as a pivot.
        PointF center = new PointF(axisCenter(axisX), axisCenter(axisY));
        boolean centerInside = (center.x >= 0) && (center.y >= 0) && (center.x < axisX.getContentSize()) &&
                (center.y < axisY.getContentSize());

        if (centerInside && blackBorder) {
            // The centre is made relative to the middle of the content, then rotatePoint turns it
            // into the position change that keeps the same image point centred after the turn.
            center.offset(-axisX.getContentSize() / 2, -axisY.getContentSize() / 2);
            rotatePoint(center, imageRotation - rotation);
        }

        imageRotation = rotation;
        // rotateFit swaps the content sizes only when the parity changes.
        if (rotate90)
            rotateFit();

        if (centerInside && blackBorder) {
            axisX.setPosition(axisX.getPosition() + center.x);
            axisY.setPosition(axisY.getPosition() + center.y);
        }
        invalidate();
    }

    public void setLinks(Drawable links) {
        // setDrawable returns false for the same instance, which skips the repaint and the button
        // refresh.
        if (this.links.setDrawable(links)) {
            invalidate();
            controller.updateButtons();
        }
    }

    public void setOnShowControlsListener(ControlsListener listener) {
        controlsListener = listener;
    }

    public void setOnShowMenuListener(AttachCallback listener) {
        menuListener = listener;
        controller.updateButtons();
    }

    public void setOnShowVorschauListener(final PreviewListener listener) {
        previewListener = listener;
    }

    public void setRechts(Drawable rechts) {
        if (rightSlot.setDrawable(rechts)) {
            invalidate();
            controller.updateButtons();
        }
    }

    public void setShowControls(boolean b) {
        // true pins the bar (2) and false hides it (0); the timed state 1 is set only inside this
        // class.
        setShowControls(b ? 2 : 0);
    }

    // -----------------------------------------------------------------

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (controlsState != 1)
                return;
            if (hideAt <= SystemClock.elapsedRealtime())
                setShowControls(0);
            else
                post(hideRunnable);
        }
    };

    final private Runnable rotationPoller = new Runnable() {
        public void run() {
            updateRotation();
            // Device rotation is polled every 10 ms from attach until detach, as well as being
            // checked on configuration change.
            postDelayed(rotationPoller, 10);
        }
    };

    private static float axisCenter(ScrollPosition axis) {
        // The view centre in content coordinates. For example, extent 1080 and position 200 give
        // 740.
        return axis.getExtent() / 2 + axis.getPosition();
    }

    private void centerInView(int w, int h) {
        if (aspectRatio <= 0.0f)
            return;

        float dw = w - axisX.getExtent();
        float dh = h - axisY.getExtent();
        axisX.setPosition(axisX.getPosition() - dw / 2);
        axisY.setPosition(axisY.getPosition() - dh / 2);
    }

    private static float axisCenterOffset(ScrollPosition v) {
        // The content middle relative to the position; only the crosshair call uses it.
        return v.getContentSize() / 2 - v.getPosition();
    }

    // turns the center offset into the offset change caused by rotating it
    private static void rotatePoint(PointF centerOffset, int rotation) {
        // The caller passes the old rotation minus the new one, so a turn from 0 to 1 arrives as
        // -1 and becomes 3. For case 2, an offset of (100, 50) becomes (-200, -100).
        rotation = ((rotation % 4) + 4) % 4;
        switch (rotation) {
            case 0:
                centerOffset.x = 0;
                centerOffset.y = 0;
            case 1:
            {
                float xTmp = centerOffset.x;
                float yTmp = centerOffset.y;
                centerOffset.x = yTmp - xTmp;
                centerOffset.y = -xTmp - yTmp;
                break;
            }
            case 2:
                centerOffset.x *= -2;
                centerOffset.y *= -2;
                break;
            case 3:
            {
                float xTmp = centerOffset.x;
                float yTmp = centerOffset.y;
                centerOffset.x = -yTmp - xTmp;
                centerOffset.y = xTmp - yTmp;
                break;
            }
        }
    }

    private void drawCrosshair(Canvas canvas, float x, float y, int color) {
        // debug marker, draws nothing
    }

    private void drawImage(Canvas canvas) {
        if (aspectRatio <= 0.0f)
            return;

        // The axes hold the turned sizes, so for odd turns they are swapped back to the upright
        // width and height used for the bounds.
        boolean swap = (imageRotation % 2) == 1;
        ScrollPosition xx = swap ? axisY : axisX;
        ScrollPosition yy = swap ? axisX : axisY;
        float imageWidth = xx.getContentSize();
        float imageHeight = yy.getContentSize();

        int l = (int)-axisX.getPosition();
        int t = (int)-axisY.getPosition();
        int r = (int)(-axisX.getPosition() + imageWidth);
        int b = (int)(-axisY.getPosition() + imageHeight);
        image.setBounds(l, t, r, b);

        if (imageRotation > 0) {
            canvas.save();
            float centerX = -axisX.getPosition() + imageWidth / 2;
            float centerY = -axisY.getPosition() + imageHeight / 2;
            // For odd turns, rotating about the bounds centre leaves the image displaced. The
            // translate by diff moves it back to the axis positions. For example, upright 400x200
            // at left l and top t rotates to span l+100..l+300 and t-100..t+300. After
            // translate(-100, 100) it spans l..l+200 and t..t+400, which matches the swapped
            // 200x400 content.
            float diff = (imageWidth - imageHeight) / 2;
            if (swap)
                canvas.translate(-diff, diff);
            canvas.rotate(imageRotation * 90, centerX, centerY);
        }
        try {
            image.draw(canvas);
        } catch (Exception ex) {
            Log.e("ImageZoom", "draw", ex);
        }
        // Pairs with the save above, so the neighbour and later drawing are not rotated.
        if (imageRotation > 0)
            canvas.restore();

        // draw image center in site coord
        float offsetCenterX = axisCenterOffset(axisX);
        float offsetCenterY = axisCenterOffset(axisY);
        drawCrosshair(canvas, offsetCenterX, offsetCenterY, Color.BLUE);
    }

    /**
     * The neighbour is centred vertically and placed margin pixels beyond the exposed image edge.
     * For example, min 0, position -300 and margin 26 put the left neighbour's right edge at 274.
     */
    private void drawLinks(Canvas canvas) {
        if (axisX.isFixed())
            return;
        boolean showLeft = axisX.getPosition() < axisX.getMin();
        ImageSlot slot = showLeft ? links : rightSlot;
        if (!slot.hasSize())
            return;

        float dh = axisY.getExtent();
        int top = (int)(dh - slot.height) / 2;
        int bottom = top + slot.height;
        int left;
        int right;
        if (showLeft) {
            right = (int)(axisX.getMin() - axisX.getPosition()) - margin;
            left = right - slot.width;
        } else {
            left = (int)axisX.getExtent() - (int)(axisX.getPosition() - axisX.getMax()) + margin;
            right = left + slot.width;
        }
        slot.drawable.setBounds(left, top, right, bottom);
        slot.drawable.draw(canvas);
    }

    private void fitRotatedToView() {
        if (aspectRatio <= 0.0f)
            return;

        // Odd turns swap the upright sides before fitting. For example, a 2000x1000 image turned
        // once in a 1080x1920 view gives zoom min(1.08, 0.96) = 0.96 and content 960x1920.
        boolean swap = (imageRotation % 2) == 1;

        float dw = axisX.getExtent();
        float dh = axisY.getExtent();
        float w = swap ? imageHeight : imageWidth;
        float h = swap ? imageWidth : imageHeight;

        zoomState.zoom = Math.min(dw / w, dh / h);
        // maxZoom is at least 3 and minZoom at most 1, and both always include the fitted zoom.
        zoomState.maxZoom = Math.max(3.0f, zoomState.zoom);
        zoomState.minZoom = Math.min(1.0f, zoomState.zoom);
        axisX.setContentSize(zoomState.zoom * w);
        axisY.setContentSize(zoomState.zoom * h);
        axisX.clampOffset();
        axisY.clampOffset();
    }

    private void fitToView() {
        // Cleared even without an image, so later size changes take the recentring path.
        firstLayout = false;
        if (aspectRatio <= 0.0f)
            return;

        imageRotation = 0;

        float dw = axisX.getExtent();
        float dh = axisY.getExtent();
        float fit = Math.min(dw / imageWidth, dh / imageHeight);
        zoomState.zoom = fit;
        zoomState.maxZoom = Math.max(3.0f, fit);
        zoomState.minZoom = Math.min(1.0f, fit);

        axisX.setContentSize(zoomState.zoom * imageWidth);
        axisY.setContentSize(zoomState.zoom * imageHeight);
        axisX.clampOffset();
        axisY.clampOffset();
    }

    /**
     * Swaps the content sizes and moves each position by half the difference, so the content
     * centre stays in place. For example, 800x400 gives an offset of -200. Only the zoom limits
     * are recomputed; the zoom value is kept.
     */
    private void rotateFit() {
        if (aspectRatio <= 0.0f)
            return;

        float oldW = axisX.getContentSize();
        float oldH = axisY.getContentSize();
        float off = (oldH - oldW) / 2;
        axisX.setPosition(axisX.getPosition() + off);
        axisY.setPosition(axisY.getPosition() - off);

        axisX.setContentSize(oldH);
        axisY.setContentSize(oldW);
        float dw = axisX.getExtent();
        float dh = axisY.getExtent();
        boolean swap = (imageRotation % 2) == 1;
        float fit = Math.min(dw / (swap ? imageHeight : imageWidth),
                dh / (swap ? imageWidth : imageHeight));
        zoomState.maxZoom = Math.max(3.0f, fit);
        zoomState.minZoom = Math.min(1.0f, fit);
    }

    /**
     * The listener and the bar are told only when the state crosses between hidden and shown. A
     * move between 1 and 2 only affects the timer. Entering 1 sets the deadline and posts
     * hideRunnable, except in the layout editor.
     */
    private void setShowControls(int state) {
        if (controlsState == state)
            return;
        boolean isShown = controlsState > 0;
        controlsState = state;
        boolean shouldShow = controlsState > 0;

        if (isShown != shouldShow) {
            if (controlsListener != null)
                controlsListener.onControlsVisibilityChanged(shouldShow);
            if (controllerEnabled)
                controller.setShown(shouldShow);
        }

        if (controlsState == 1) {
            hideAt = SystemClock.elapsedRealtime() + 3000;
            if (!this.isInEditMode())
                post(hideRunnable);
        }
    }

    private void updateImageSize() {
        if (image == null) {
            imageWidth = imageHeight = 0.0f;
            aspectRatio = 0.0f;
            zoomState.zoom = 0.0f;
            return;
        }

        // A drawable with no intrinsic size reports -1, which is raised to 1 here.
        imageWidth = Math.max(1, image.getIntrinsicWidth());
        imageHeight = Math.max(1, image.getIntrinsicHeight());
        aspectRatio = imageHeight / imageWidth;
    }

    private void updateRotation() {
        int rotation = RotationTracker.getRotation(this);
        if (rotation == lastRotation)
            return;
        // For example, a change from rotation 0 to 1 gives a delta of 1, and the image is turned
        // by -1, which becomes 3. lastRotation is updated even when no finger is down, so only
        // turns made during a touch are countered.
        int delta = rotation - lastRotation;
        lastRotation = rotation;
        if (touching && compensateRotation)
            setImageRotation(imageRotation - delta);
    }
}
