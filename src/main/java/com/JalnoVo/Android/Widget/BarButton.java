/*
 * An image button that keeps a checked flag and an active flag, shows both to its drawables as
 * state_checked and state_active, and reports changes of the checked flag to one listener. When
 * autoCheck is set, a click on an enabled button flips the checked flag through toggle and
 * setChecked, and only then runs the normal click handling. setChecked refreshes the drawable
 * state first and then calls the listener. The first checked and autoCheck values come from styled
 * attributes, except in the layout editor, where the field defaults stay.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.Checkable;
import android.widget.ImageView;

public class BarButton
    extends ImageView
    implements Checkable {
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(
            BarButton tb,
            boolean checked);
    }

    private static final int[] CHECKED_STATE = new int[] {
        android.R.attr.state_checked
    };
    private static final int[] ACTIVE_STATE = new int[] {
        android.R.attr.state_active
    };
    private boolean autoCheck = true;
    private boolean active;
    private boolean checked;
    /**
     * True only while the listener runs, so a setChecked call made from inside the listener still
     * updates the flag and the drawables but does not call the listener a second time.
     */
    private boolean notifying = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    public BarButton(
        Context context) {
        this(context, null);
    }

    public BarButton(
        Context context,
        AttributeSet attrs) {
        this(context, attrs, AttrIds.barButtonStyle);
    }

    public BarButton(
        Context context,
        AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        try {
            // In the layout editor the attributes are not read, so checked stays false and
            // autoCheck stays true.
            if (isInEditMode()) {
                return;
            }
            TypedArray a = context.obtainStyledAttributes(
                attrs,
                StyleableAttributes.BarButton,
                defStyle,
                0);
            checked = a.getBoolean(StyleableAttributes.BarButton_android_checked, false);
            autoCheck = a.getBoolean(StyleableAttributes.BarButton_autoCheck, true);
            a.recycle();
        } catch (Exception ex) {
        }
    }

    public boolean getActiv() {
        return active;
    }

    /**
     * @see android.widget.Checkable#isChecked()
     */
    @ViewDebug.ExportedProperty
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * @see android.view.View#onCreateDrawableState(int)
     */
    @Override
    public int[] onCreateDrawableState(
        int extraSpace) {
        // With neither flag set, the base state array is returned as is, with no extra slots.
        if (!active && !checked) {
            return super.onCreateDrawableState(extraSpace);
        }
        // One extra slot per set flag. For example, with checked and active both true the base is
        // asked for extraSpace + 2 slots, and the two merges below fill them.
        int extra = 0;
        if (checked) {
            extra++;
        }
        if (active) {
            extra++;
        }
        final int[] drawableState =
            super.onCreateDrawableState(extraSpace + extra);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        if (active) {
            mergeDrawableStates(drawableState, ACTIVE_STATE);
        }
        return drawableState;
    }

    /**
     * @see android.view.View#performClick()
     */
    @Override
    public boolean performClick() {
        if (isEnabled()) {
            // toggle runs before super.performClick, so a click listener already sees the new
            // checked value.
            if (autoCheck) {
                toggle();
            }
        }
        return super.performClick();
    }

    public void setActiv(
        boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        // This rebuilds the state through onCreateDrawableState, which adds or drops state_active.
        refreshDrawableState();
    }

    public void setAutoCheck(
        boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    /**
     * @see android.widget.Checkable#setChecked(boolean)
     */
    @Override
    public void setChecked(
        boolean checked) {
        // Because of this early return, the listener is called only when the value really changes.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        // Avoid infinite recursions if setChecked() is called from a listener
        if (notifying) {
            return;
        }
        notifying = true;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, this.checked);
        }
        notifying = false;
    }

    public void setOnCheckedChangeListener(
        OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
