/*
 * A view group that splits its content axis into equal slots ("teils") and lets the user choose
 * one by dragging, by D-pad keys or through code, while single teils can be disabled. Each child
 * is placed by its TeilLayoutParams: stretched children fill the area, indexed children sit in
 * their teil, the primary child follows the fractional scroll position and the track child follows
 * the snapped teil. TeilScroller owns the position and the snapping; onLayout gives it the teil
 * length through updateBounds, and every target it picks goes through EnabledTeils so that it
 * lands on an enabled teil. Teil changes reach the index listeners through posted runnables, and
 * slide positions reach the slide listener through SlideDispatcher; each skips a repeat of the
 * last value sent. Teil count, current teil and enabled flags are kept across state saving in
 * SavedState.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import com.JalnoVo.Android.Tools.Axis;

/*
    Android widget that lets the user choose one of multiple parts, also by dragging.
 */
public class TeilSelector extends ViewGroup {
    public TeilSelector(Context context)
    {
        this(context, null);
    }

    public TeilSelector(Context context, AttributeSet attrs)
    {
        // The two-argument form uses the teilSelectorStyle theme attribute as the default style.
        this(context, attrs, AttrIds.teilSelectorStyle);
    }

    public TeilSelector(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        // Attributes that are not set fall back to 3 teils, teil 0 and orientation flag 0; the
        // count is clamped to at least 1 so later divisions by teilCount stay valid, while the
        // initial teil is not range checked.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.TeilSelector, AttrIds.teilSelectorStyle, defaultStyle);
        teilCount = Math.max(1, a.getInt(StyleableAttributes.TeilSelector_anzahlTeile, 3));
        currentTeil = a.getInt(StyleableAttributes.TeilSelector_teil, 0);
        int orientation = a.getInt(StyleableAttributes.TeilSelector_android_orientation, 0);
        a.recycle();

        // Instance initializers have already run after super, so scroller and enabledTeils exist
        // before updateLayoutSize passes the step counts to the scroller.
        layoutOrientation = Axis.forFlag(orientation);
        updateLayoutSize();

        // dragCallback is a field initializer, so it is already set when the helper is built here.
        dragHelper = new DragHelper(this, dragCallback);
        // TeilScroller picked its axis while layoutOrientation still held HORIZONTAL, so it picks
        // again now that the styled orientation is known.
        scroller.chooseAxis();
    }

    /*
     * Public interface
     */

    public void setAnzahl(int anzahl)
    {
        // Counts below 1 become 1, and an unchanged count returns before any animation or layout
        // request.
        anzahl = Math.max(1, anzahl);
        if (teilCount == anzahl) {
            return;
        }
        teilCount = anzahl;
        updateLayoutSize();
        // Re-targets on the nearest enabled teil: with current teil 4 and the count cut from 5 to
        // 3, the target is clamped to teil 2, while currentTeil itself stays 4.
        scroller.animateToCurrentTeil();

        requestLayout();
    }

    public int getAnzahl()
    {
        return teilCount;
    }

    public int getTeil()
    {
        return currentTeil;
    }

    public int getInRangeTeil()
    {
        // Clamps the stored teil into range and moves it to the nearest enabled one; with 3 teils,
        // teil 7 stored and teil 2 disabled, this returns 1.
        return enabledTeils.nearestEnabled(currentTeil);
    }

    public void setTeilAnimated(int teil, boolean animate)
    {
        // The index is stored as given, with no range check; the scroller and getInRangeTeil map
        // it onto an enabled teil. A repeat of the current value returns without notifying.
        if (teil == currentTeil) {
            return;
        }
        currentTeil = teil;
        if (animate) {
            scroller.animateToCurrentTeil();
        }
        else {
            // Without animation the scroller moves at once through dragTo, which does nothing
            // while a user drag holds the scroller frozen.
            scroller.syncToCurrentTeil();
        }

        dispatchChanges();
    }

    /**
     * Register a callback to be invoked when the currently active part changes.
     *
     * @param l The callback that will run
     */
    public void setOnTeilChangedListener(IndexListener l)
    {
        teilListener = l;
    }

    /**
     * Register a callback to be invoked when the "in range" part changes.
     *
     * @param l The callback that will run
     * @see #setOnTeilChangedListener(IndexListener)
     */
    public void setOnRangeTeilChangedListener(IndexListener l)
    {
        rangeTeilListener = l;
    }

    /**
     * Register a callback to be invoked at sliding with relative position of current element.
     *
     * @param l The callback that will run
     */
    public void setOnSlideChangedListener(SlideListener l)
    {
        slideListener = l;
    }

    /**
     * Register a callback to be invoked after a long click on the slider.
     *
     * @param l The callback that will run
     */
    public void setOnLongClickListener(IndexListener l)
    {
        longClickListener = l;
    }

    /**
     * Sets whether a teil can be interacted with or not
     */
    public void setTeilEnabled(boolean enabled, int ... items)
    {
        boolean any_changed = false;
        for (int i = 0; i < items.length; i++) {
            // Each index is applied on its own; indexes out of range are ignored, and only a real
            // state change sets any_changed.
            if (enabledTeils.setEnabled(items[i], enabled)) {
                any_changed = true;
            }
        }
        if (!any_changed) {
            return;
        }
        // Re-targets so that a current teil that has just been disabled moves to the nearest
        // enabled one.
        scroller.animateToCurrentTeil();
    }

    /**
     * Returns the orientation of this Widget.
     *
     * @return The current orientation
     */
    public int getOrientation()
    {
        return layoutOrientation.axisIndex();
    }

    /**
     * Sets whether the contents of this widget are oriented vertically or horizontally.
     */
    public void setOrientation(int orientation)
    {
        Axis newAxis = Axis.forFlag(orientation);
        if (layoutOrientation == newAxis) {
            return;
        }

        // Both the step counts and the scroller axis read layoutOrientation, so both must be
        // rebuilt after it changes.
        layoutOrientation = newAxis;
        updateLayoutSize();
        scroller.chooseAxis();

        // This will most likely change the size of this view
        requestLayout();
    }

    /*
     * Layout parameters
     */

    @Override
    protected TeilLayoutParams generateDefaultLayoutParams()
    {
        // Default params fill the cross axis and wrap along the content axis; with role normal and
        // teilIndex -1 their span is 0, so such children are stretched over the whole area.
        return layoutOrientation.horizontal ? new TeilLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                                            : new TeilLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public TeilLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new TeilLayoutParams(getContext(), attrs);
    }

    @Override
    protected TeilLayoutParams generateLayoutParams(LayoutParams p)
    {
        // Role, index and span keep their defaults (normal, -1, 0), so a child with converted
        // params counts as stretched.
        return new TeilLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p)
    {
        // When this returns false, ViewGroup converts the params through
        // generateLayoutParams(LayoutParams) as the child is added.
        return p instanceof TeilLayoutParams;
    }

    /*
     * View class
     */

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The scroller sees each event first, and its result alone decides whether the event is
        // consumed; the drag helper then gets the same event for drag start and long click
        // detection.
        boolean result = scroller.handleTouchEvent(ev);
        dragHelper.processTouchEvent(ev);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // D-pad moves along the orientation are consumed; other keys, and moves that hit an end,
        // fall through to the default handling.
        if (handleKeyEvent(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Hands focus on to the primary child, so that its key events reach handleKeyEvent through
        // the child's key listener.
        focusHandler.handleFocusChange(gainFocus);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
    }

    /**
     * Measures the children per teil. The cross size is that of the largest child,
     * the content size that of the largest stretched child.
     */
    @Override
    protected void onMeasure(int spec_width, int spec_height)
    {
        // Refreshes padding from the background drawable; onLayout, the scroller geometry and the
        // drag start read the value stored here.
        getPadding();

        int maxWidth = View.MeasureSpec.getSize(spec_width);
        int maxHeight = View.MeasureSpec.getSize(spec_height);

        // In the oriented IntSize, width is the length along the content axis and height the cross
        // length, until toViewCoordinates maps them back onto the view axes.
        Axis.IntSize availableSize = layoutOrientation.measureSpecs(spec_width, spec_height);
        Axis.IntSize childSize = availableSize.copy();
        childSize.width /= teilCount; // the spec length of a single teil

        // Empty element
        Axis.IntSize thisSize = layoutOrientation.obtainIntSize(0, 0);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Children whose params are not TeilLayoutParams are skipped, so they are neither
            // measured nor counted.
            TeilLayoutParams lp = TeilLayoutParams.fromView(child);

            if (lp == null) {
                continue;
            }
            int span = lp.getSpan();

            // Get the measure specs we want to pass to the child
            Axis.IntSize subjectiveSpecs = (span < 1 ? availableSize : childSize).copy();
            // Stretched children (span 0) get the full available size; a child spanning n teils
            // gets n times the single-teil length, e.g. 2 × 100 = 200.
            if (span > 1) {
                subjectiveSpecs.width *= span; // adjust spec so it matches the span width
            }

            // Every limit becomes AT_MOST so a child may be smaller than its area;
            // applyLayoutParams then adapts the specs to the child's own params.
            subjectiveSpecs.setSpecs(View.MeasureSpec.AT_MOST);

            subjectiveSpecs.toViewCoordinates();

            subjectiveSpecs.applyLayoutParams(lp);

            child.measure(subjectiveSpecs.width, subjectiveSpecs.height);

            Axis.IntSize requiredSize = layoutOrientation.measureView(child);

            // The cross size is the largest cross size of all measured children, whatever their
            // span.
            thisSize.height = Math.max(thisSize.height, requiredSize.height);

            // Only stretched children define the content size
            if (span < 1) {
                thisSize.width = Math.max(thisSize.width, requiredSize.width);
            }

            requiredSize.recycleSelf();
            subjectiveSpecs.recycleSelf();
        }

        // thisSize was collected in oriented form and is mapped onto view axes before the padding
        // is added.
        thisSize.toViewCoordinates();

        thisSize.width += padding.left + padding.right;
        thisSize.height += padding.top + padding.bottom;

        // With an exact spec, the measured size is at least the proposed one.
        int outWidth, outHeight;
        // Under EXACTLY the result can still exceed the given size when the children need more;
        // otherwise the content size is used as is, even above an AT_MOST limit.
        if (View.MeasureSpec.getMode(spec_width) == View.MeasureSpec.EXACTLY) {
            outWidth = Math.max(maxWidth, thisSize.width);
        }
        else {
            outWidth = thisSize.width;
        }

        if (View.MeasureSpec.getMode(spec_height) == View.MeasureSpec.EXACTLY) {
            outHeight = Math.max(maxHeight, thisSize.height);
        }
        else {
            outHeight = thisSize.height;
        }

        super.setMeasuredDimension(outWidth, outHeight);

        availableSize.recycleSelf();
        childSize.recycleSelf();
        thisSize.recycleSelf();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int areaWidth = r - l - padding.left - padding.right;
        int areaHeight = Math.max(0, b - t - padding.top - padding.bottom);

        // Area in oriented form; the teil length is area / teilCount as a float, e.g. 201 px over
        // 2 teils gives 100.5 px.
        Axis.IntSize layoutArea = layoutOrientation.obtainIntSize(Math.max(0, areaWidth), areaHeight, true);

        // Length of one teil along the content axis
        teilLength = teilCount > 0 ? (float)layoutArea.width / (float)teilCount : 0;

        // The scroller needs the new teil length before children are placed, since the primary
        // child reads scroller.position and the track child scroller.snappedTeil below.
        scroller.updateBounds(Math.max(0, areaWidth), areaHeight);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            TeilLayoutParams lp = TeilLayoutParams.fromView(child);
            if (lp == null) {
                continue;
            }

            int span = lp.getSpan();
            boolean autoStretch = span < 1;

            // Position of the child in teils
            float teils;
            if (span < 1) {
                // Stretched children start at teil 0 and span all teils.
                span = teilCount; // elements with a span of 0 are automatically stretched across the whole area
                teils = 0;
            }
            else {
                switch (lp.role) {
                    // The primary child follows the fractional scroll position, so it slides
                    // between teils during drags and animations; the track child sits on the
                    // snapped teil; any other child uses its own teilIndex.
                    case TeilLayoutParams.ROLE_PRIMARY:
                        teils = scroller.position;
                        break;
                    case TeilLayoutParams.ROLE_TRACK:
                        teils = scroller.snappedTeil;
                        break;
                    default:
                        teils = lp.teilIndex;
                }
            }

            int offsetLength = (int)(teilLength * teils);

            // Area of the child along the content axis
            Axis.IntSize childContentArea = layoutArea.copy();

            // Width is the difference of two truncated offsets, so neighbouring areas meet with no
            // gap: at 100.5 px per teil, teil 0 covers 0–100 and teil 1 covers 100–201, taking the
            // leftover pixel.
            childContentArea.width = (int)(teilLength * (teils + span)) - offsetLength;

            // Calculate the required space
            Axis.IntSize childSize = layoutOrientation.measureWithin(child, childContentArea);

            // Stretched children fill their whole area
            if (autoStretch) {
                // Stretched children are forced to the full area, whatever size they measured.
                childSize.width = childContentArea.width;
                childSize.height = childContentArea.height;
            }

            // Center the child within its area
            offsetLength += (childContentArea.width - childSize.width) / 2;
            // The cross position is centered in the layout area; the content position is already
            // centered in the child's own teil area.
            int offsetCross = (layoutArea.height - childSize.height) / 2;

            Axis.IntSize start = layoutOrientation.obtainIntSize(offsetLength, offsetCross);
            if (lp.role == TeilLayoutParams.ROLE_PRIMARY) {
                // The primary child's extent along the content axis, without padding, is kept for
                // hitTest.
                selectionStart = offsetLength;
                selectionEnd = selectionStart + childSize.width;
            }

            childSize.toViewCoordinates();
            start.toViewCoordinates();

            // Padding is added after the mapping to view coordinates, so left and top padding land
            // on the right axes.
            start.width += padding.left;
            start.height += padding.top;
            child.layout(start.width, start.height, childSize.width + start.width, childSize.height + start.height);

            childContentArea.recycleSelf();
            childSize.recycleSelf();
            start.recycleSelf();
        }

        layoutArea.recycleSelf();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Precondition: state is the SavedState built by onSaveInstanceState; any other Parcelable
        // fails the cast.
        SavedState bundle = (SavedState)state;
        super.onRestoreInstanceState(bundle.superState);

        teilCount = bundle.teilCount;
        // Step counts are rebuilt first, then flags and current teil are set, and the scroller is
        // placed on the restored teil without animation; a null flag array is later regrown by
        // growFlags with every teil enabled.
        updateLayoutSize();
        enabledTeils.flags = bundle.enabledFlags;
        currentTeil = bundle.currentTeil;

        scroller.syncToCurrentTeil();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(this, superState);
    }

    /*
     * Subclass hooks
     */

    /**
     * Listener for a teil index.
     */
    public static interface IndexListener
    {
        /**
         * Receives a teil index; used for teil changes, range teil changes and long clicks.
         */
        public abstract void onIndex(int newTeil);
    }

    /**
     * Slide listener. Receives the relative slide position.
     */
    public static interface SlideListener
    {
        /**
         * teil is the fractional scroll position in teils; dragging is true when the move comes
         * from a user drag.
         */
        public abstract void onSlide(float teil, boolean dragging);
    }

    /**
     * Called when the slide position changes
     * @param atTeil The current slide position (in teils)
     * @param dragging True if the slide position was changed due to a drag event
     */
    protected void dispatchSlide(float atTeil, boolean dragging)
    {
        // Called from SlideDispatcher's posted tasks, so it runs later on the view's thread, not
        // inside the layout pass that produced the position.
        if (slideListener != null) {
            slideListener.onSlide(atTeil, dragging);
        }
    }

    /*
     * Internal classes
     */

    private class FocusHandler implements OnKeyListener
    {
        /**
         * The primary child that currently carries this handler as its key listener.
         */
        private View focusedView;
        private boolean handlingFocus = false;

        public void handleFocusChange(boolean hasFocus)
        {
            if (handlingFocus) {
                return;
            }

            // A previous child loses the listener before focus is reassigned, and also when focus
            // is lost.
            detachKeyListener();

            if (!hasFocus) {
                return;
            }

            View child = findPrimaryChild();
            if (child != null && child.isEnabled() && child.isFocusable()) {
                // requestFocus on the child takes focus from this view, which re-enters here with
                // hasFocus false; the flag makes that nested call return early, since otherwise it
                // would clear focusedView before the listener is set on it.
                handlingFocus = true;
                focusedView = child;
                focusedView.requestFocus();
                focusedView.setOnKeyListener(this);
                handlingFocus = false;
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Keys from the focused primary child go through the same D-pad handling as keys sent
            // to this view.
            return handleKeyEvent(keyCode, event);
        }

        public void detachKeyListener()
        {
            if (focusedView == null) {
                return;
            }
            focusedView.setOnKeyListener(null);
            focusedView = null;
        }
    }

    /**
     * Per-teil enabled flags, grown lazily; indexes beyond the array count as enabled.
     */
    private class EnabledTeils
    {
        /**
         * Null until a teil is disabled or nearestEnabled runs; it may be longer than teilCount
         * after the count shrinks.
         */
        private boolean[] flags;

        /**
         * Calculates the next enabled teil, depending on given teil.
         *
         * @param teil    Index of teil to search around
         */
        public int nearestEnabled(int teil)
        {
            // The index is clamped to [0, teilCount-1], then following teils win: with flags
            // T,F,F,T,T, teil 1 gives 3; with T,F,F,F,F, teil 2 tries 3 and 4, then 1, and gives
            // 0.
            teil = Math.max(0, Math.min(teilCount - 1, teil));
            growFlags();

            // Prefer following
            if (flags[teil]) {
                return teil;
            }
            for (int i = teil + 1; i < teilCount; i++) {
                if (flags[i]) {
                    return i;
                }
            }
            // If no teil is enabled, the result falls back to 0 even though teil 0 is disabled.
            for (int j = teil - 1; j >= 0; j--) {
                if (flags[j]) {
                    return j;
                }
            }

            // None
            return 0;
        }

        /**
         * Sets the enabled state for a given teil.
         *
         * @param flag   Enabled state.
         * @param index  Teil index.
         *
         * @return True if the state changed of an item.
         */
        public boolean setEnabled(int index, boolean flag)
        {
            // Indexes out of range change nothing and report false.
            if (index < 0 || index >= teilCount) {
                return false;
            }

            // Enabling a teil that has no flag yet changes nothing; disabling one grows the array
            // first so that the index exists.
            if (flags == null || index >= flags.length) {
                // Teils without a flag yet are enabled.
                if (flag) {
                    return false;
                }
                growFlags();
                flags[index] = flag;
                return true;
            }

            // Repeating the current state returns false, so callers can skip re-targeting.
            if (flags[index] == flag) {
                return false;
            }
            else {
                flags[index] = flag;
                return true;
            }
        }

        /**
         * @return True if a given index is in range
         */
        public boolean isValidIndex(int index)
        {
            // Used to validate the teil index under a drag start.
            return index >= 0 && index < teilCount;
        }

        // Grows the flags if the teil count has grown.
        // New items (if the array is grown) are all true.
        private void growFlags()
        {
            // A shrunk count keeps the longer array; only growth reallocates.
            if (flags != null && flags.length >= teilCount) {
                return;
            }

            boolean[] tmp = null;
            int copyLen = 0;

            if (flags != null) {
                copyLen = flags.length;
                tmp = flags;
            }

            flags = new boolean[teilCount];

            // Old flags are copied and new slots are enabled: T,F with teilCount 4 becomes
            // T,F,T,T.
            for (int i = 0; i < copyLen; i++) {
                flags[i] = tmp[i];
            }

            for (int j = copyLen; j < teilCount; j++) {
                flags[j] = true;
            }
        }
    }

    /**
     * Saved state: teil count, current teil and enabled flags.
     */
    private static class SavedState implements Parcelable
    {
        Parcelable superState;
        int teilCount, currentTeil;
        boolean[] enabledFlags;

        /**
         * Called from {@link TeilSelector#onSaveInstanceState()}
         */
        public SavedState(TeilSelector view, Parcelable p)
        {
            SavedState instance = this;

            instance.teilCount = view.teilCount;
            instance.currentTeil = view.currentTeil;
            instance.enabledFlags = view.enabledTeils.flags;

            instance.superState = p;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in)
        {
            // Fields are read in the order writeToParcel writes them: super state, count, current
            // teil, then flag length and one byte per flag.
            superState = in.readParcelable(null);

            teilCount = in.readInt();
            currentTeil = in.readInt();

            int size = in.readInt();
            // A negative length marks a null flag array, which then stays null.
            if (size >= 0) {
                enabledFlags = new boolean[size];
                for (int i = 0; i < size; i++) {
                    byte tmp = in.readByte();
                    enabledFlags[i] = tmp != 0;
                }
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            SavedState instance = this;
            dest.writeParcelable(instance.superState, flags);
            dest.writeInt(instance.teilCount);
            dest.writeInt(instance.currentTeil);

            boolean[] enabledFlags = this.enabledFlags;
            if (enabledFlags != null) {
                dest.writeInt(enabledFlags.length);
                for (int i = 0; i < enabledFlags.length; i++) {
                    dest.writeByte((byte)(enabledFlags[i] ? 1 : 0));
                }
            }
            else {
                // -1 stands for a null flag array; the reading constructor checks size >= 0.
                dest.writeInt(-1);
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    // Snapping scroller for the primary element

    private class TeilScroller extends SnapHelperBase
    {
        TeilScroller()
        {
            super(TeilSelector.this);
            // This runs while the enclosing view still has its default orientation; the view
            // constructor calls chooseAxis again.
            chooseAxis();
        }

        /**
         * Points scrollAxis at the eased value and axis at the bounded value of the content axis;
         * the position math reads only these two, so they must follow any orientation change.
         */
        public void chooseAxis()
        {
            EasedValue contentAxis;

            // Choose the eased value and the bounds of the content axis
            if (layoutOrientation.horizontal) {
                contentAxis = horizontalEase;
                axis = horizontalBounds;
            }
            else {
                contentAxis = verticalEase;
                axis = verticalBounds;
            }

            scrollAxis = contentAxis;
        }

        public void syncToCurrentTeil()
        {
            // Moves at once, with no animation, to the enabled teil nearest currentTeil.
            dragTo(enabledTeils.nearestEnabled(currentTeil));
        }

        public void animateToCurrentTeil()
        {
            // Animates there, then posts a range notification if the range teil changed.
            jumpToPosition(enabledTeils.nearestEnabled(currentTeil));
            notifyRangeTeilChanged();
        }

        /**
         * Moves to the given position at once, unless a drag is in progress.
         */
        public void dragTo(float teil)
        {
            TeilScroller instance = this;
            // Skips when already there, or while a user drag holds the scroller frozen; userDriven
            // is cleared so slide reports show a move made by code.
            if (teil == instance.position) {
                return;
            }
            if (frozen) {
                return;
            }

            instance.userDriven = false;
            applyPosition(teil);
        }

        /**
         * Animates to the enabled teil nearest to the given position, unless a drag is in progress.
         */
        public void jumpToPosition(float teil)
        {
            if (teil == this.position) {
                return;
            }
            if (frozen) {
                return;
            }

            this.userDriven = false;

            // The target is rounded, then moved to the nearest enabled teil; position keeps the
            // requested value.
            this.snappedTeil = enabledTeils.nearestEnabled(Math.round(teil));
            this.position = teil;

            // Only the content axis gets a new target, snappedTeil × teilLength, e.g. teil 2 at 75
            // px per teil gives 150; the cross axis keeps its current eased value.
            float x = this.horizontalEase.getValue(), y = this.verticalEase.getValue();
            if (layoutOrientation.horizontal) {
                x = snappedTeil * TeilSelector.this.teilLength;
            }
            else {
                y = snappedTeil * TeilSelector.this.teilLength;
            }

            this.horizontalEase.setActive(false);
            this.verticalEase.setActive(false);
            super.animateTo(x, y, 1.0f);
        }

        public void updateBounds(int width, int height)
        {
            Axis.FloatSize layoutSize = layoutOrientation.obtainFloatSize(width, height, true);
            // Snap step: one teil length along the content axis and the full cross length, mapped
            // to view coordinates for setGeometry.
            layoutSize.width = TeilSelector.this.teilLength;
            layoutSize.toViewCoordinates();

            setGeometry(width, height, layoutSize.width, layoutSize.height, padding.left, padding.top);

            layoutSize.recycleSelf();

            refreshLimits();
            refreshPosition();

            // A zero teil length resets position and snap state, and lastTeilSize 0 forces a
            // re-apply once a real size arrives.
            if (TeilSelector.this.teilLength <= 0.0f) {
                position = 0.0f;
                snappedTeil = 0;
                lastTeilSize = 0.0f;

                return;
            }

            // When the teil length changes, the fractional position is applied again so the pixel
            // offset scales with it: position 1.5 moves from 150 px at 100 px per teil to 180 px
            // at 120 px.
            if (lastTeilSize != TeilSelector.this.teilLength) {
                applyPosition(position);
                lastTeilSize = TeilSelector.this.teilLength;
            }

            // Position is read back from the eased scroll value; the snapped teil comes from the
            // bounded value, rounded and moved to the nearest enabled teil, e.g. 170 px at 100 px
            // per teil gives teil 2.
            position = scrollAxis.getValue() / TeilSelector.this.teilLength;
            snappedTeil = Math.round(axis.getValue() / TeilSelector.this.teilLength);
            snappedTeil = enabledTeils.nearestEnabled(snappedTeil);

            // Each layout pass reports the slide position, with the dragging flag left from the
            // last user drag.
            slideDispatcher.dispatch(position, userDriven);

            notifyRangeTeilChanged();
        }

        private void applyPosition(float position)
        {
            // Running animations are stopped, and bounded and eased values are set to the same
            // offset so the move is instant; the offset is round(position × teilLength), e.g. 1.5
            // × 75 = 112.5 gives 113.
            super.abortAnimation();
            snappedTeil = enabledTeils.nearestEnabled(Math.round(position));
            this.position = position;

            Axis.IntSize targetOffset = layoutOrientation.obtainIntSize(Math.round(this.position * teilLength), 0);
            targetOffset.toViewCoordinates();

            horizontalBounds.setValue(targetOffset.width);
            verticalBounds.setValue(targetOffset.height);

            horizontalEase.setValue(targetOffset.width);
            verticalEase.setValue(targetOffset.height);

            targetOffset.recycleSelf();

            update();
        }

        @Override
        protected boolean hitTest(int x, int y)
        {
            // Only the coordinate along the content axis counts; the touch hits when it falls
            // inside the primary child's extent recorded by onLayout.
            Axis.IntSize size = layoutOrientation.obtainIntSize(x, y, true);
            int offset = size.width;
            size.recycleSelf();

            return offset >= selectionStart && offset < selectionEnd;
        }

        @Override
        protected void onSnap()
        {
            // Snap to the selected teil
            float x = horizontalEase.getValue(),
                    y = verticalEase.getValue();
            // Targets the snapped teil on the content axis; the cross axis keeps its value.
            if (TeilSelector.this.layoutOrientation.horizontal) {
                x = this.snappedTeil * TeilSelector.this.teilLength;
            }
            else {
                y = this.snappedTeil * TeilSelector.this.teilLength;
            }

            this.horizontalEase.setActive(false);
            this.verticalEase.setActive(false);
            super.animateTo(x, y, 1.0f);

            // Apply a pending teil change once the animation has finished
            if (!isAnimating() && teilChangePending) {
                // A teil change started by a drag is committed only once the snap animation has
                // stopped; committing also lifts the frozen state that blocked moves by code
                // during the drag.
                TeilSelector.this.setTeil(this.snappedTeil);
                teilChangePending = false;

                this.frozen = false;
            }
        }

        @Override
        protected void onLayoutRequired()
        {
            requestLayout();
        }

        @Override
        public void beginUserDrag()
        {
            // userDriven marks the following slide reports as dragging; frozen blocks dragTo and
            // jumpToPosition until onSnap commits.
            this.userDriven = true;
            this.frozen = true;

            update();
        }

        /**
         * Eased value of the content axis, chosen in chooseAxis; position is derived from it.
         */
        EasedValue scrollAxis;

        /**
         * Bounded value of the content axis; the snapped teil is derived from it.
         */
        private BoundedValue axis;

        /**
         * snappedTeil is set through nearestEnabled, except for the reset to 0 at zero teil
         * length; position is the fractional scroll position in teils; lastTeilSize is the teil
         * length of the previous layout.
         */
        int snappedTeil;
        float position, lastTeilSize;
        boolean userDriven, frozen;
    }

    // Drag start and long click handling

    private DragHelper.DragCallback dragCallback = new DragHelper.DragCallback() {
        // Teil under the last drag start, kept for onLongClick; it keeps its previous value while
        // the teil length is 0.
        private int index = -1;

        @Override
        public void start()
        {
            Point startPoint = dragHelper.getStartPoint();
            Axis.IntSize position = TeilSelector.this.layoutOrientation.obtainIntSize(startPoint.x, startPoint.y, true);
            if (TeilSelector.this.teilLength > 0.0f) {
                // Start coordinate along the content axis minus the leading padding, divided by
                // the teil length and truncated: padding 10, x 170 and 80 px teils give (170 - 10)
                // / 80 = teil 2.
                index = (int)((position.width - (TeilSelector.this.layoutOrientation.horizontal ? padding.left : padding.top)) / TeilSelector.this.teilLength);
            }
            // A drag starting outside the teils is cancelled.
            if (!enabledTeils.isValidIndex(index)) {
                dragHelper.cancel();
            }

            teilChangePending = true;
            position.recycleSelf();
        }

        @Override
        public void onLongClick()
        {
            if (longClickListener == null) {
                return;
            }
            // Reports the index computed at the last drag start.
            longClickListener.onIndex(index);
        }
    };

    // Posts slide positions to the slide listener

    private class SlideDispatcher
    {
        public SlideDispatcher()
        {
            // The placeholder task registers itself as pending; its Float.MIN_VALUE slide lets a
            // first dispatch at an ordinary position be posted.
            pending = new SlideTask();
        }

        public void dispatch(float offset, boolean fromTouch)
        {
            // Nothing is queued while no slide listener is registered.
            if (TeilSelector.this.slideListener == null) {
                return;
            }

            // Skip a repeat of the last position; a queued task hands over to a newer one.
            if (pending.slide != offset || pending.touching != fromTouch) {
                // Only a change from the last queued position or dragging flag posts a new task;
                // two reports of 1.5 while dragging post once.
                SlideTask next = new SlideTask(offset, fromTouch);
                TeilSelector.this.post(next);
            }
        }

        private class SlideTask implements Runnable
        {
            public SlideTask()
            {
                slide = Float.MIN_VALUE;
                touching = false;
                pending = this;
            }

            public SlideTask(float offset, boolean fromTouch)
            {
                this.slide = offset;
                this.touching = fromTouch;
                // Each new task links itself after the last pending one and becomes pending, so
                // tasks form a chain in post order.
                pending.next = this;
                pending = this;
            }

            @Override
            public void run()
            {
                // A task already delivered through an earlier task in the chain returns when its
                // own posted run arrives.
                if (handled) {
                    return;
                }

                // a newer task of the same kind replaces this one
                if (next != null && next.touching == touching) {
                    // Hands over to the newer task while the dragging flag matches, so a burst
                    // collapses: 0.1, 0.2, 0.3 queued while dragging deliver only 0.3; a change of
                    // flag ends the chain and delivers this task's own value.
                    handled = true;
                    next.run();
                }
                else {
                    handled = true;
                    TeilSelector.this.dispatchSlide(slide, touching);
                }
            }

            public SlideTask next;
            public boolean handled;

            public final float slide;
            public final boolean touching;
        }

        private SlideTask pending;
    }

    /**
     * Child params: role, teil index and span decide where onMeasure and onLayout place a child.
     */
    public static class TeilLayoutParams extends ViewGroup.MarginLayoutParams
    {
        /**
         * -1 means no teil, which makes a normal child stretched.
         */
        public int teilIndex = -1;
        public int span, role;

        public TeilLayoutParams(int w, int h)
        {
            // Role normal, no teil and span 0: a stretched child.
            this(w, h, ROLE_NORMAL, -1, 0);
        }

        public TeilLayoutParams(LayoutParams source)
        {
            super(source);
        }

        public TeilLayoutParams(int w, int h, int role, int teilIndex, int span)
        {
            super(w, h);
            TeilLayoutParams instance = this;
            instance.role = role;
            instance.teilIndex = teilIndex;
            instance.span = span;
        }

        public TeilLayoutParams(Context context, AttributeSet set)
        {
            super(context, set);

            final TypedArray a = context.obtainStyledAttributes(set, StyleableAttributes.TeilSelector_Layout);

            // Attributes that are not set give role normal, no teil and span 0.
            this.role = a.getInt(StyleableAttributes.TeilSelector_Layout_teilRole, ROLE_NORMAL);
            this.teilIndex = a.getInt(StyleableAttributes.TeilSelector_Layout_teil, -1);
            this.span = a.getInt(StyleableAttributes.TeilSelector_Layout_teilSpan, 0);

            a.recycle();
        }

        public int getSpan()
        {
            // Primary and track children always take one teil; a normal child with no teil is
            // stretched (0); any other span below 1 becomes 1.
            if (role != ROLE_NORMAL) {
                return 1;
            }
            if (teilIndex < 0) {
                return 0;
            }
            if (span < 1) {
                return 1;
            }
            return span;
        }

        public static TeilLayoutParams fromView(View child)
        {
            // Returns null for a null child or foreign params; every caller skips such children.
            if (child == null) {
                return null;
            }

            LayoutParams lp = child.getLayoutParams();

            if (lp instanceof TeilLayoutParams) {
                return (TeilLayoutParams)lp;
            }
            else {
                return null;
            }
        }

        // Role of the element. Decides the position
        public static final int ROLE_NORMAL = 0;
        /**
         * The primary child follows the scroll position, takes focus and sets the hit area for
         * dragging.
         */
        public static final int ROLE_PRIMARY = 1;
        /**
         * The track child sits on the snapped teil.
         */
        public static final int ROLE_TRACK = 2;
    }

    /*
     * Private helper methods
     */

    private View findPrimaryChild()
    {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View c = getChildAt(i);
            TeilLayoutParams lp = TeilLayoutParams.fromView(c);
            if (lp == null) {
                continue;
            }

            // Only the first child with the primary role is returned.
            if (lp.role == TeilLayoutParams.ROLE_PRIMARY) {
                return c;
            }
        }

        return null;
    }

    private void getPadding()
    {
        // The padding is taken from the background drawable.
        Drawable limitDrawable = super.getBackground();

        // Padding comes from the background drawable, not from the view's own padding; with no
        // background it is zero on every side.
        if (limitDrawable == null) {
            padding.setEmpty();
        }
        else {
            limitDrawable.getPadding(padding);
        }
    }

    private boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        if (!isEnabled()) {
            return false;
        }

        // Only ACTION_DOWN moves; a held key sends repeated ACTION_DOWN events and so moves again
        // on each.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Only the arrows along the orientation act; the others return false so that they
                // can serve focus navigation.
                return !layoutOrientation.horizontal && moveTeil(-1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return !layoutOrientation.horizontal && moveTeil(1);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return layoutOrientation.horizontal && moveTeil(-1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return layoutOrientation.horizontal && moveTeil(1);
        }

        return false;
    }

    private void notifyRangeTeilChanged()
    {
        if (rangeTeilListener == null) {
            return;
        }

        // Compared with lastRangeTeil so the listener hears each range teil once per change; the
        // value is captured before posting.
        int rangeTeil = this.enabledTeils.nearestEnabled(this.currentTeil);
        if (rangeTeil == this.lastRangeTeil) {
            return;
        }

        this.lastRangeTeil = rangeTeil;

        // notify asynchronously
        this.post(new Runnable() {
            public void run()
            {
                // The listener is read again when the task runs, so clearing it in between
                // suppresses the call.
                if (rangeTeilListener != null) {
                    rangeTeilListener.onIndex(rangeTeil);
                }
            }
        });
    }

    private void notifyTeilChanged()
    {
        if (teilListener == null) {
            return;
        }

        int teil = this.currentTeil;
        // Same check against the last reported teil, for currentTeil.
        if (teil == this.lastTeil) {
            return;
        }
        this.lastTeil = teil;

        // notify asynchronously
        this.post(new Runnable() {
            public void run()
            {
                if (teilListener != null) {
                    teilListener.onIndex(teil);
                }
            }
        });
    }

    private void setTeil(int teil)
    {
        // Used by onSnap to commit a drag; unlike setTeilAnimated it does not move the scroller,
        // which has already snapped.
        if (teil == currentTeil) {
            return;
        }

        currentTeil = teil;
        dispatchChanges();
    }

    // passes the teil count as snap steps to the scroller
    private void updateLayoutSize()
    {
        // The previous size object is recycled before a new one is obtained.
        if (cachedSize != null) {
            cachedSize.recycleSelf();
        }

        // (teilCount, 0) in oriented form becomes the step count per view axis: teilCount steps
        // along the content axis and 0 across.
        cachedSize = layoutOrientation.obtainIntSize(teilCount, 0);
        cachedSize.toViewCoordinates();
        scroller.setStepCounts(cachedSize.width, cachedSize.height);
    }

    private void dispatchChanges()
    {
        // The teil notification goes first, then the range notification.
        notifyTeilChanged();
        notifyRangeTeilChanged();
    }

    private boolean moveTeil(int delta)
    {
        // Clamps to [0, teilCount-1]; at an end the move is refused and false lets the key fall
        // through. Disabled targets are not skipped here; the scroller lands on the nearest
        // enabled teil.
        int newTeil = currentTeil + delta;
        if (newTeil < 0) {
            newTeil = 0;
        }
        else if (newTeil >= teilCount) {
            newTeil = teilCount - 1;
        }

        if (newTeil == currentTeil) {
            return false;
        }

        currentTeil = newTeil;
        scroller.animateToCurrentTeil();

        dispatchChanges();
        return true;
    }

    /*
     * private data
     */

    @ViewDebug.ExportedProperty
    private Axis layoutOrientation = Axis.HORIZONTAL;

    /**
     * Filled by getPadding during measuring and read in onLayout, in the scroller geometry and at
     * drag start.
     */
    private Rect padding; // padding of the background drawable
    {
        padding = new Rect();
    }

    private SlideDispatcher slideDispatcher;
    {
        slideDispatcher = new SlideDispatcher();
    }

    // Moves the focus to the primary child
    private FocusHandler focusHandler;
    {
        focusHandler = new FocusHandler();
    }

    // Last reported teil / range teil to prevent double notification
    private int
        lastRangeTeil = -1, lastTeil = -1;

    private SlideListener slideListener;
    private IndexListener
        teilListener, rangeTeilListener,
        longClickListener;

    /**
     * teilCount is at least 1 once the constructor has run; currentTeil is unchecked and may lie
     * outside the range.
     */
    private int teilCount, currentTeil;
    private EnabledTeils enabledTeils;
    {
        enabledTeils = new EnabledTeils();
    }

    // Whether an unapplied teil change is pending
    private boolean teilChangePending;

    /**
     * Set in onLayout; 0 before the first layout.
     */
    private float teilLength;
    /**
     * Content-axis extent of the primary child from the last layout, in coordinates without
     * padding.
     */
    private int selectionStart, selectionEnd;
    private DragHelper dragHelper;
    private Axis.IntSize cachedSize;
    private TeilScroller scroller;

    {
        // Created in an initializer placed after those of padding and enabledTeils, so it exists
        // before the constructor body calls updateLayoutSize.
        scroller = new TeilScroller();
    }
}
