package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageCheck ImageView implementation providing Checkable state.
 */
public class ImageCheck extends ImageView implements Checkable
{
    /**
     * Interface definition for a callback to be invoked when the checked state of a ImageCheck changes.
     */
    public interface OnCheckedChangeListener
    {
        /**
         * Called when the checked state of a ImageCheck changes.
         *
         * @param buttonView The ImageCheck view whose state has changed.
         * @param isChecked The new checked state of buttonView.
         */
        void onCheckedChanged(ImageCheck buttonView, boolean isChecked);
    }

    /** State list */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /** Checked state. */
    private boolean checked;

    /** Whether click should cause the view to check state change. */
    private boolean autoCheck;

    /** Checked change callback listener. */
    private OnCheckedChangeListener onCheckedChangeListener;

    /** Whether we're dispatching the checked change event. */
    private boolean dispatchingChange;

    /**
     * Class constructor
     *
     * @param context {@code Context}
     */
    public ImageCheck(Context context) {
        this(context, null);
    }

    /**
     * Class constructor
     *
     * @param context {@code Context}
     * @param attrs {@code AttributeSet}
     */
    public ImageCheck(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Class constructor
     *
     * @param context {@code Context}
     * @param attrs {@code AttributeSet}
     * @param defStyle Default style
     */
    public ImageCheck(Context context, AttributeSet attrs, int defStyle)
    {
        // Fields are assigned after super() returns, so anything the superclass constructor
        // triggers sees the field defaults, not these values.
        super(context, attrs, defStyle);

        this.dispatchingChange = false;

        this.autoCheck = false;

        // Attributes resolve from the XML attributes first, then the theme's imageCheckStyle, then
        // defStyle.
        TypedArray styledValues = context.obtainStyledAttributes(
            attrs,
            StyleableAttributes.ImageCheck,
            AttrIds.imageCheckStyle,
            defStyle
        );

        this.autoCheck = styledValues.getBoolean(StyleableAttributes.ImageCheck_autoCheck, false);

        boolean checkState = styledValues.getBoolean(StyleableAttributes.ImageCheck_android_checked, false);

        // A TypedArray must be recycled once, and only after every value has been read from it.
        styledValues.recycle();

        // setChecked only notifies when the state differs, and no listener can be set yet, so a
        // checked start just refreshes the drawable state.
        setChecked(checkState);

        // A view with autoCheck must be clickable so that a tap reaches performClick and toggles
        // the state.
        if ( this.autoCheck ) {
            setClickable(true);
        }
    }

    /**
     * Expands the given drawable states to include the check state if necessary.
     *
     * @param drawableStates Drawable states to expand.
     * @param additionalStates Number of expected emptyStates.
     * @return Expanded drawable states.
     */
    private int[] expandDrawableStates(int[] drawableStates, int additionalStates)
    {
        if ( additionalStates <= 0 ) {
            return drawableStates;
        }

        if ( drawableStates == null ) {
            drawableStates = new int[0];
        }

        int emptyStates = 0;

        for ( int i = 0; i < drawableStates.length; ++i ) {
            if ( drawableStates[i] == 0 ) {
                ++emptyStates;
            }
        }

        if ( emptyStates >= additionalStates ) {
            return drawableStates;
        }

        // Only the missing slots are added. For example, length 3 with 1 zero and 2 wanted gives
        // length 4, with the new slot left at 0.
        int[] newDrawableStates = new int[drawableStates.length + additionalStates - emptyStates];

        for ( int i = 0; i < drawableStates.length; ++i ) {
            newDrawableStates[i] = drawableStates[i];
        }

        return newDrawableStates;
    }

    /**
     * Get the checked change listener.
     *
     * @return OnCheckedChangeListener
     */
    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return this.onCheckedChangeListener;
    }

    /**
     * Get the check state.
     *
     * @return Check state
     */
    @Override
    public boolean isChecked() {
        return checked;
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

        // Reserve room for the checked state on top of the space the caller asked for.
        extraSpace += CHECKED_STATE_SET.length;

        final int[] drawableState = expandDrawableStates(
            super.onCreateDrawableState(extraSpace),
            extraSpace
        );

        // This writes state_checked into the first zero slot, which is why the array above must
        // have free slots.
        mergeDrawableStates(drawableState, CHECKED_STATE_SET);

        return drawableState;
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
            if (event.getAction() == KeyEvent.ACTION_UP) {
                toggle();
            }
        }

        return super.onKeyDown(keyCode, event);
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
     * Set check state.
     *
     * @param set Check state
     */
    @Override
    public void setChecked(boolean set)
    {
        if ( this.checked == set ) {
            return;
        }

        this.checked = set;

        // The checked state and the drawable state are updated before the listener runs, so the
        // listener sees both already changed.
        refreshDrawableState();

        // Do not notify again while the listener is already being notified.
        if ( !this.dispatchingChange ) {
            if ( this.onCheckedChangeListener != null ) {
                try {
                    // The flag is cleared in finally so that a listener that throws does not
                    // suppress all later notifications.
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
     * Set the listener to be called when the checked state of this view changes.
     *
     * @param listener OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /**
     * Toggle the check state.
     */
    @Override
    public void toggle() {
        // All checked changes, including those from clicks and keys, go through setChecked, so the
        // listener fires for each one.
        setChecked( !this.checked );
    }
}
