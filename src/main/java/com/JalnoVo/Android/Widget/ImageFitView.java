package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Checkable;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import util.core.AppLog;

/**
 * Checkable {@code View} that draws a {@code Drawable} scaled to fit inside
 * its padding while keeping the drawable's aspect ratio.
 * <p>
 * The drawable can be rotated in quarter turns, an internal padding factor
 * shrinks the fitted image, and an image factor adjusts the measured width
 * relative to the measured height.
 */
public class ImageFitView extends View implements Checkable
{
    /**
     * Interface definition for a callback to be invoked when the checked state of a ImageFitView changes.
     */
    public interface OnCheckedChangeListener
    {
        /**
         * Called when the checked state of a ImageFitView changes.
         *
         * @param buttonView The ImageFitView view whose state has changed.
         * @param isChecked The new checked state of buttonView.
         */
        void onCheckedChanged(ImageFitView buttonView, boolean isChecked);
    }

    /** State list */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /** Content {@code Drawable}. */
    private Drawable drawable;

    /** Intrinsic {@code Drawable} width. */
    private float intrinsicWidth;

    /** Intrinsic {@code Drawable} height. */
    private float intrinsicHeight;

    /** Cached intrinsic aspect (height / width). */
    private float intrinsicAspect;

    /** Intrinsic width after rotation. */
    private float effectiveWidth;

    /** Intrinsic height after rotation. */
    private float effectiveHeight;

    /** Aspect (height / width) after rotation. */
    private float inverseAspect;

    /** Image rotation in quarter turns. */
    private int imageRotation;

    /** Factor applied to the measured width relative to the height. */
    private float imageFactor;

    /** Scale applied to the fitted image, derived from the image padding. */
    private float contentScale;

    /** Padding expressed as a factor. */
    private float imagePadding;

    /** Checked state. */
    private boolean checked;

    /** Whether click should cause the view to check state change. */
    private boolean autoCheck;

    /** Checked change callback listener. */
    private OnCheckedChangeListener onCheckedChangeListener;

    /** Whether we're dispatching the checked change event. */
    private boolean dispatchingChange;

    /** A measurement convenience handler. */
    private MeasureSpecs measureSpecs;

    /** The padding rect. */
    private Rect paddingRect;

    /** The draw rect. */
    private Rect drawRect;

    /**
     * Class constructor
     *
     * @param context {@code Context}
     */
    public ImageFitView(Context context) {
        this(context, null);
    }

    /**
     * Class constructor
     *
     * @param context {@code Context}
     * @param attrs {@code AttributeSet}
     */
    public ImageFitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Class constructor
     *
     * @param context {@code Context}
     * @param attrs {@code AttributeSet}
     * @param defStyle Default style
     */
    public ImageFitView(Context context, AttributeSet attrs, int defStyle)
    {
        // As in ImageCheck, fields set below are not yet assigned while the super constructor
        // runs. setPadding checks paddingRect for null because of this.
        super(context, attrs, defStyle);

        this.dispatchingChange = false;
        this.imageFactor = 1.0f;
        this.contentScale = 1.0f;
        this.autoCheck = false;
        this.measureSpecs = new MeasureSpecs();
        this.paddingRect = new Rect();
        this.drawRect = new Rect();

        // A failure while reading attributes is swallowed, and the defaults set above remain for
        // any value not yet read.
        try {
            TypedArray styledValues = context.obtainStyledAttributes(
               attrs,
               StyleableAttributes.ImageFitView,
               AttrIds.imageFitViewStyle,
               defStyle
            );

            this.drawable = styledValues.getDrawable(StyleableAttributes.ImageFitView_android_src);

            if ( this.drawable != null ) {
                this.drawable.setState(this.getDrawableState());

                this.drawable.setCallback(drawableCallback);
            }

            this.imageRotation = styledValues.getInteger(StyleableAttributes.ImageFitView_imageRotation, 0);
            this.imageFactor = readFloatAttribute(styledValues, StyleableAttributes.ImageFitView_imageFactor, 1.0f);
            this.imagePadding = readFloatAttribute(styledValues, StyleableAttributes.ImageFitView_imagePadding, 0.0f);

            this.autoCheck = styledValues.getBoolean(StyleableAttributes.ImageFitView_autoCheck, false);

            styledValues.recycle();

        } catch ( Exception ignored ) {}

        // Java's % keeps the sign of the dividend, so this maps any integer into 0..3. For
        // example, -1 becomes 3 and 5 becomes 1.
        this.imageRotation = ((this.imageRotation % 4) + 4) % 4;

        // A floor above zero keeps later divisions by imageFactor finite.
        this.imageFactor = Math.max(this.imageFactor, 0.0001f);

        // Only the upper end is clamped, so contentScale stays at 0.0001 or more. A negative
        // padding gives a scale above 1.
        this.imagePadding = Math.min(this.imagePadding, 0.9999f);

        this.contentScale = 1.0f - this.imagePadding;

        // This also calls updateEffectiveSize. The explicit call below still runs when there is no
        // drawable.
        this.updateIntrinsicSize();

        this.updateEffectiveSize();
    }

    /**
     * Updates the local paddingRect.
     */
    private void updatePadding()
    {
        this.paddingRect.left = getPaddingLeft();
        this.paddingRect.right = getPaddingRight();
        this.paddingRect.top = getPaddingTop();
        this.paddingRect.bottom = getPaddingBottom();
    }

    /**
     * Request that the parent re-lay out this {@code View}.
     */
    private void requestParentLayout()
    {
        this.requestLayout();

        final ViewParent parent = this.getParent();

        if ( parent != null ) {
            parent.requestLayout();
        }
    }

    /**
     * Rotate DrawRect based on imageRotation.
     */
    private void rotateDrawRect()
    {
        int swap;

        switch ( imageRotation ) {

            case 1:
                swap = drawRect.left;
                drawRect.left = drawRect.top;
                drawRect.top = -drawRect.right;
                drawRect.right = drawRect.bottom;
                drawRect.bottom = -swap;
                break;

            case 2:
                swap = drawRect.left;
                drawRect.left = -drawRect.right;
                drawRect.right = -swap;

                swap = drawRect.top;
                drawRect.top = -drawRect.bottom;
                drawRect.bottom = -swap;
                break;

            case 3:
                swap = drawRect.left;
                drawRect.left = -drawRect.bottom;
                drawRect.bottom = drawRect.right;
                drawRect.right = -drawRect.top;
                drawRect.top = swap;
                break;

            default:
                break;
        }
    }

    /**
     * Indicate whether this View is currently checked.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Return the Drawable set via {@link #setImageDrawable(Drawable)}.
     *
     * @return Drawable
     */
    public Drawable getDrawable() {
        return this.drawable;
    }

    /**
     * Get the picture size factor set by {@link #setImageFactor}.
     *
     * @return factor
     */
    public float getImageFactor() {
        return this.imageFactor;
    }

    /**
     * Get the internal padding factor set by {@link #setImagePadding}.
     *
     * @return padding
     */
    public float getImagePadding() {
        return this.imagePadding;
    }

    /**
     * Get the imageRotation set by {@link #setImageRotation}.
     *
     * @return imageRotation
     */
    public int getImageRotation() {
        return this.imageRotation;
    }

    /**
     * Get the checked change listener.
     *
     * @return OnCheckedChangeListener
     */
    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    /**
     * On create drawable state.
     *
     * @param extraSpace Extra state
     * @return Drawable states
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        if ( !this.checked ) {
            return super.onCreateDrawableState(extraSpace);
        }

        extraSpace += CHECKED_STATE_SET.length;

        final int[] drawableState = super.onCreateDrawableState(extraSpace);

        mergeDrawableStates(drawableState, CHECKED_STATE_SET);

        return drawableState;
    }

    /**
     * Pass the current drawable state to the content drawable.
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if ( this.drawable != null && this.drawable.isStateful() ) {
            if ( this.drawable.setState(this.getDrawableState()) ) {
                this.invalidate();
            }
        }
    }

    /**
     * Draw the drawable.
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // intrinsicAspect is 0 only when there is no drawable. A drawable always yields a positive
        // aspect because both sides are clamped to at least 1.
        if ( this.intrinsicAspect <= 0.0f ) {

            // No image
            return;
        }

        if ( this.drawable == null ) {
            return;
        }

        // paddingRect is refreshed in onMeasure and setPadding. Drawing uses the last padding
        // captured there.
        this.drawRect.left = this.paddingRect.left;
        this.drawRect.right = getWidth() - this.paddingRect.right;
        this.drawRect.top = this.paddingRect.top;
        this.drawRect.bottom = getHeight() - this.paddingRect.bottom;

        int totalWidth = Math.max(0, this.drawRect.right - this.drawRect.left);
        int totalHeight = Math.max(0, this.drawRect.bottom - this.drawRect.top);

        if ( totalWidth <= 0 || totalHeight <= 0 ) {

            // No room
            return;
        }

        float desiredWidth = totalWidth;
        float desiredHeight = totalHeight;

        // Compare the scale each axis allows. The smaller one limits the fit, and the other
        // dimension follows from the aspect.
        final float ratioWidth = desiredWidth / this.effectiveWidth;
        final float totalAspect = desiredHeight / this.effectiveHeight;

        // Example: a 200x100 area and a 100x100 image give width ratio 2 and height ratio 1, so
        // the width becomes 100 and the height stays 100.
        if ( ratioWidth < totalAspect ) {
            desiredHeight = desiredWidth * this.inverseAspect;
        }
        else if ( totalAspect < ratioWidth ) {
            desiredWidth = desiredHeight / this.inverseAspect;
        }

        desiredWidth *= this.contentScale;
        desiredHeight *= this.contentScale;

        // Truncation can reduce a tiny scaled image to 0, which the next check rejects.
        int fitWidth = (int)desiredWidth;
        int fitHeight = (int)desiredHeight;

        if ( fitWidth <= 0 || fitHeight <= 0 ) {

            // No room
            return;
        }

        // Any odd remainder goes to the right or bottom. For example, 101 wide with a fit of 50
        // gives 25 on the left and 26 on the right.
        int halfWidth = (totalWidth - fitWidth) / 2;
        int halfHeight = (totalHeight - fitHeight) / 2;

        this.drawRect.left += halfWidth;
        this.drawRect.right -= (totalWidth - fitWidth - halfWidth);
        this.drawRect.top += halfHeight;
        this.drawRect.bottom -= (totalHeight - fitHeight - halfHeight);

        // Rotation is applied only inside a save/restore pair so later drawing on this canvas
        // stays unrotated. Rotation 0 skips both calls.
        if ( this.imageRotation > 0 ) {

            canvas.save();

            rotateDrawRect();

            canvas.rotate(this.imageRotation * 90);
        }

        this.drawable.setBounds(drawRect);

        this.drawable.draw(canvas);

        if ( this.imageRotation > 0 ) {

            canvas.restore();
        }
    }

    /**
     * Handle onKeyDown
     *
     * @param keyCode Key
     * @param event KeyEvent
     * @return {@code true} if handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
            if ( event.getAction() == KeyEvent.ACTION_UP ) {
                toggle();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height. This method is invoked by
     * {@link #measure(int, int)} and should be overridden by
     * subclasses to provide accurate and efficient measurement of their
     * contents.
     * <p>
     * When overriding this method, you <em>must</em> call
     * {@link #setMeasuredDimension(int, int)} to store the measured width and
     * height of this view. Failure to do so will trigger an
     * <code>IllegalStateException</code>, thrown by
     * {@link #measure(int, int)}. Calling the superclass'
     * {@link #onMeasure(int, int)} is a valid use.
     * <p>
     * The base class implementation of measure defaults to the background size,
     * unless a larger size is allowed by the MeasureSpec. Subclasses should
     * override {@link #onMeasure(int, int)} to provide better measurements of
     * their content.
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * The requirements are encoded with
     * {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     * The requirements are encoded with
     * {@link android.view.View.MeasureSpec}.
     * @see #measure(int, int)
     * @see #setMeasuredDimension(int, int)
     * @see #getSuggestedMinimumHeight()
     * @see #getSuggestedMinimumWidth()
     * @see android.view.View.MeasureSpec#getMode(int)
     * @see android.view.View.MeasureSpec#getSize(int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w, h;

        if ( this.intrinsicAspect <= 0.0f ) {

            // No image
            this.updatePadding();

            w = this.paddingRect.left + this.paddingRect.right;
            h = this.paddingRect.top + this.paddingRect.bottom;

            // With no image, the view measures as just its padding, whatever the specs allow.
            super.setMeasuredDimension(w, h);

            return;
        }

        this.updatePadding();

        // widthSpec and heightSpec on measureSpecs describe the parent's constraints after this
        // call.
        this.measureSpecs.setSpecs(widthMeasureSpec, heightMeasureSpec);

        int extentWidth = (int)this.effectiveWidth;
        int extentHeight = (int)this.effectiveHeight;

        if ( this.measureSpecs.widthSpec.isUnspecified() ) {
            // No upper limit
        }
        else {
            // A bounded spec caps the content extent to its size minus padding, never below 0.
            extentWidth = this.measureSpecs.widthSpec.getSize();
            extentWidth = Math.max(0, extentWidth - this.paddingRect.left - this.paddingRect.right);
        }

        if ( this.measureSpecs.heightSpec.isUnspecified() ) {
            // No upper limit
        }
        else {
            extentHeight = this.measureSpecs.heightSpec.getSize();
            extentHeight = Math.max(0, extentHeight - this.paddingRect.top - this.paddingRect.bottom);
        }

        // Zero room on either axis gives padding-only measurements.
        if ( extentWidth == 0 || extentHeight == 0 ) {

            // No room for images
            w = 0;
            h = 0;
        }
        else {

            if ( extentWidth > 0 && extentHeight > 0 ) {

                // Fit the aspect inside both extents.
                final float ratioWidth = (float)extentWidth / this.effectiveWidth;
                final float totalAspect = (float)extentHeight / effectiveHeight;

                // Width-limited case. Example: an effective size of 100x50 (inverseAspect 0.5)
                // with a 300x300 extent and a factor of 1 gives w=300 and h=150.
                if ( ratioWidth < totalAspect ) {
                    h = (int)((float)extentWidth * this.inverseAspect / this.imageFactor);
                    w = extentWidth;
                }
                else {
                    h = extentHeight;
                    // imageFactor scales the width for a given height, and divides the height for
                    // a given width.
                    w = (int)((float)extentHeight / this.inverseAspect * this.imageFactor);
                }
            }
            else if ( extentHeight > 0 ) {

                // Expand to fit. Width based on
                // height.
                h = extentHeight;
                w = (int)((float)extentHeight / this.inverseAspect * this.imageFactor);
            }
            else if ( extentWidth > 0 ) {

                // Expand to fit. Height based on
                // width.
                h = (int)((float)extentWidth * this.inverseAspect / this.imageFactor);
                w = extentWidth;
            }
            else {

                // No room.
                w = 0;
                h = 0;
            }
        }

        // Padding is added back after fitting so the measured size includes it.
        w += this.paddingRect.left + this.paddingRect.right;
        h += this.paddingRect.top + this.paddingRect.bottom;

        this.setMeasuredDimension(w, h);
    }

    /**
     * Handle onClick
     *
     * @return {@code true} if handled
     */
    @Override
    public boolean performClick()
    {
        if ( isEnabled() && this.autoCheck ) {
            toggle();
        }

        return super.performClick();
    }

    /**
     * Sets whether a click toggles the checked state.
     *
     * @param set {@code true} if self-check
     */
    public void setAutoCheck(boolean set) {
        this.autoCheck = set;
    }

    /**
     * Set the background to a given Drawable, or remove the background. If the
     * background has padding, this ImageFitView's padding is set to the
     * background's padding.
     * <p>
     * @param background The {@code Drawable} to use as the background, or null to remove
     *        the background
     */
    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        // A background may bring its own padding and size, so the parent is asked to lay out
        // again.
        super.setBackgroundDrawable(background);

        this.requestParentLayout();
    }

    /**
     * Set checked state.
     *
     * @param set Checked state
     */
    @Override
    public void setChecked(boolean set)
    {
        if ( this.checked == set ) {
            return;
        }

        this.checked = set;

        // The checked state and the drawable state change before the listener is told, as in
        // ImageCheck.
        refreshDrawableState();

        // Do not notify again while the listener is already being notified.
        if ( !this.dispatchingChange ) {
            if ( this.onCheckedChangeListener != null ) {
                try {
                    // The flag is reset in finally so that a throwing listener does not silence
                    // later changes.
                    this.dispatchingChange = true;
                    this.onCheckedChangeListener.onCheckedChanged(this, this.checked);
                }
                finally {
                    this.dispatchingChange = false;
                }
            }
        }
    }

    /**
     * Sets a {@code Bitmap} to use as the primary image content.
     *
     * @param bitmap Bitmap to put
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        // A null bitmap clears the content instead of wrapping null in a BitmapDrawable.
        if ( bitmap == null ) {
            this.setImageDrawable(null);
        }
        else {
            this.setImageDrawable(new BitmapDrawable(this.getResources(), bitmap));
        }
    }

    /**
     * Sets a {@code Drawable} to use as the primary image content.
     *
     * @param drawable Content drawable
     */
    public void setImageDrawable(Drawable drawable)
    {
        // Setting the same instance again skips the re-layout and the callback rebinding.
        if ( this.drawable == drawable ) {
            return;
        }

        if ( this.drawable != null ) {
            // The old drawable is detached so that its invalidations and schedules no longer reach
            // this view.
            this.drawable.setCallback(null);
        }

        this.drawable = drawable;

        this.updateIntrinsicSize();

        if ( this.drawable != null ) {
            // A new drawable takes the view's current states, such as checked, before its first
            // draw.
            this.drawable.setState(this.getDrawableState());

            this.drawable.setCallback(drawableCallback);
        }

        // A different intrinsic size can change the measured size, so the parent is asked to lay
        // out again.
        this.requestParentLayout();

        this.invalidate();
    }

    /**
     * Sets the factor applied to the measured width relative to the measured
     * height. By default this is 1.0. Values are kept at 0.0001 or above.
     *
     * @param factor Size
     */
    public void setImageFactor(float factor)
    {
        factor = Math.max(factor, 0.0001f);

        // The comparison happens after clamping, so any value at or below the floor counts as the
        // same as 0.0001.
        if ( factor == this.imageFactor ) {
            return;
        }

        this.imageFactor = factor;

        this.updateEffectiveSize();

        this.requestParentLayout();

        this.invalidate();
    }

    /**
     * Sets the fraction of the fitted size left empty around the
     * {@code Drawable}. Values above 0.9999 are clamped.
     *
     * @param padding Padding factor
     */
    public void setImagePadding(float padding)
    {
        padding = Math.min(padding, 0.9999f);

        if ( padding == this.imagePadding ) {
            return;
        }

        this.imagePadding = padding;

        // contentScale is the share of the fitted size the drawable keeps. For example, padding
        // 0.25 draws it at 75%.
        this.contentScale = 1.0f - this.imagePadding;

        this.updateEffectiveSize();

        this.requestParentLayout();

        this.invalidate();
    }

    /**
     * Sets content from a resource.
     *
     * @param resourceId Resource identifier
     */
    public void setImageResource(int resourceId)
    {
        try {
            // Any failure to load the resource is logged and the current content stays.
            setImageDrawable(this.getResources().getDrawable(resourceId));
        }
        catch ( Exception e ) {
            AppLog.warnWithListener(
                "ImageFit",
                "Resource",
                e
            );
        }
    }

    /**
     * Set rotation.
     *
     * @param degrees Rotation in quarter turns
     */
    public void setImageRotation(int degrees)
    {
        // Normalized to 0..3 like the attribute, so negative turns work too. For example, -3
        // becomes 1.
        degrees = ((degrees % 4) + 4) % 4;

        if ( degrees == this.imageRotation ) {
            return;
        }

        // Only a change between even and odd quarter turns swaps the effective width and height.
        boolean orientationChanged = (degrees % 2 != this.imageRotation % 2);

        this.imageRotation = degrees;

        this.updateEffectiveSize();

        // A re-layout is needed only when the swap changes the size, which means a non-square
        // image. Square images and the empty view just redraw.
        if ( orientationChanged && this.intrinsicHeight != this.intrinsicWidth && this.intrinsicWidth > 0.0f ) {

            this.requestParentLayout();
        }

        invalidate();
    }

    /**
     * Register a callback to be invoked when the checked state of this button changes.
     *
     * @param listener OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /**
     * Set the padding (internal margin) in pixels for the left, top, right and bottom borders of the
     * {@code ImageFitView}, relative to the {@code View}.
     *
     * @param left The left padding in pixels
     * @param top The top padding in pixels
     * @param right The right padding in pixels
     * @param bottom The bottom padding in pixels
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);

        // The super constructor calls setPadding before paddingRect exists, so it must be skipped
        // then.
        if ( this.paddingRect == null ) {

            // Invoked from super. Just exit.

            return;
        }

        // Compared against the values cached at the last update, not the values just passed to
        // super.
        boolean changed = ((this.paddingRect.left != left)
            || (this.paddingRect.right != right)
            || (this.paddingRect.top != top)
            || (this.paddingRect.bottom != bottom));

        if ( !changed ) {
            return;
        }

        this.updatePadding();

        this.requestParentLayout();
    }

    /**
     * Toggle the {@code checked} state.
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Read an attribute as a float.
     *
     * @param attributes TypedArray collection
     * @param index Attribute index
     * @param detault Default value
     * @return Read value if it exists, detault otherwise
     */
    private static float readFloatAttribute(TypedArray attributes, int index, float detault)
    {
        if ( attributes == null ) {
            return detault;
        }

        try {
            TypedValue value = new TypedValue();

            if ( !attributes.getValue(index, value) ) {
                return detault;
            }

            if ( value.type == TypedValue.TYPE_FLOAT ) {
                return value.getFloat();
            }

            if ( value.type == TypedValue.TYPE_FRACTION ) {
                return value.getFraction(1.0f, 1.0f);
            }
        }
        catch ( Exception ignored ) {}

        return detault;
    }

    /**
     * Callback for invalidating, rescheduling, and unscheduling execution for a {@link Drawable}.
     */
    private final Drawable.Callback drawableCallback = new Drawable.Callback() {

        // Any frame change from the drawable can also change its intrinsic size, so the parent is
        // asked to lay out as well as redraw.
        @Override
        public void invalidateDrawable(Drawable drawable)
        {
            ImageFitView.this.requestParentLayout();

            ImageFitView.this.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {
            ImageFitView view;
            long delay;

            // Schedules from a drawable that is no longer the current content are ignored.
            if ( what == null || who != ImageFitView.this.drawable ) {
                return;
            }

            // `when` is in uptime milliseconds. A time already past is posted to run as soon as
            // possible.
            delay = when - SystemClock.uptimeMillis();

            if ( delay <= 0 ) {

                view = ImageFitView.this;

                view.post(what);
            }
            else {

                view = ImageFitView.this;

                view.postDelayed(what, delay);
            }
        }

        // Runnables posted earlier stay queued because nothing is removed here.
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {}
    };

    /**
     * Updates intrinsic size and aspect based on the currently set drawable,
     * as well as the effective size.
     */
    private void updateIntrinsicSize()
    {
        if ( this.drawable == null ) {

            this.intrinsicHeight = 0.0f;

            this.intrinsicWidth = 0.0f;

            this.intrinsicAspect = 0.0f;

            return;
        }

        // Drawables without an intrinsic size report -1. Clamping to 1 keeps the aspect positive
        // and the divisions finite.
        this.intrinsicWidth = (float)Math.max(1, this.drawable.getIntrinsicWidth());

        this.intrinsicHeight = (float)Math.max(1, this.drawable.getIntrinsicHeight());

        this.intrinsicAspect = this.intrinsicHeight / this.intrinsicWidth;

        this.updateEffectiveSize();
    }

    /**
     * Updates the effective image size based on orientation.
     */
    private void updateEffectiveSize()
    {
        if ( (this.imageRotation % 2) == 0 ) {

            this.effectiveWidth = this.intrinsicWidth;

            this.effectiveHeight = this.intrinsicHeight;

            this.inverseAspect = this.intrinsicAspect;
        }
        else {

            this.effectiveHeight = this.intrinsicWidth;

            this.effectiveWidth = this.intrinsicHeight;

            this.inverseAspect = (this.intrinsicAspect != 0.0f)
                ? 1.0f / this.intrinsicAspect : 0.0f;
        }
    }
}
