package com.JalnoVo.Android.Widget;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/** An {@link EditText} view with three enhancements.
 * <p>
 * 1. The view allows to specify a {@link SipCondition} with which
 *    software input panel/soft keyboard will be shown when the view
 *    gets focus. You must call {@link #restartSip} when the condition changes.
 * <p>
 * 2. The view can place a clear button drawable at the end of the view.
 *    Touching it clears the text unless the {@link OnClearClickListener}
 *    handled the click.
 * <p>
 * 3. If {@link #setFollowLinks} is enabled, touching an auto link calls
 *    the {@link OnLinkClickListener} with the link's URI. If the listener
 *    does not handle it, the link itself handles the click.
 */

public class EditTextSIP extends EditText
    {
    /** Defines the condition in which case software input panel
     * (SIP), also called soft keyboard, is displayed if the
     * user inputs focus to the view.
     */
    public interface SipCondition
        {
        /** @return    true: show SIP as soon was focus on view */
        public boolean isMet();
        } // interface SipCondition

    /** Called whenever a link is clicked.
     */
    public interface OnLinkClickListener
        {
        /** Called if a link was clicked.
         * @param    uri        uri of the clicked link
         * @return    true: link was handled
         */
        public boolean onLinkClick(Uri uri);
        } // interface OnLinkClickListener

    /** Called whenever the clear button is clicked.
     */
    public interface OnClearClickListener
        {
        /** Called if the user activated the clear button.
         * @param    view        the view whose clear button was clicked
         * @return    true: clear was handled
         */
        public boolean onClear(EditTextSIP view);
        } // OnClearClickListener

    // Class Data

    public static boolean sipDisabled;

    // Instance Data

    private Runnable          checkSelection;
    /**
     * endDrawable keeps the end drawable set by callers, which the clear button replaces on screen
     * while visible.
     */
    private Drawable          clearDrawable,
                              endDrawable;
    private int               clearWidth,
                              clearHeight,
                              clearPadding;
    private float             aspectRatio;
    private boolean           followLinks,
                              pendingRestart  = false,
                              sipShown,
                              fullscreenMode,
                              clearTextVisible = true;
    private SipCondition      condition;
    private OnLinkClickListener    onLinkClickListener;
    private OnClearClickListener   onClearClickListener;
    private SipRetryReceiver       sipRetry;

    // Constructor

    /** Constructor.
     * @param context    the context in which this view was created
     * @param attrs        non-style attributes available in the view. Could be <code>null</code>
     * @param defStyle    style for missing view attributes
     */
    public EditTextSIP(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        // Unlike the other widgets, defStyle is passed as the style attribute here and no default
        // style resource is used.
        TypedArray  a = context.obtainStyledAttributes(attrs, StyleableAttributes.EditTextSIP, defStyle, 0);

        if (a.getBoolean(StyleableAttributes.EditTextSIP_forceSIP, false))
            enableSip();
        clearDrawable     = a.getDrawable(StyleableAttributes.EditTextSIP_clearText);
        clearPadding      = a.getDimensionPixelOffset(StyleableAttributes.EditTextSIP_clearTextPadding, 0);
        clearTextVisible  = a.getBoolean(StyleableAttributes.EditTextSIP_clearTextVisible, true);
        a.recycle();

        // Captured before any clear button is installed, so this is the end drawable from the
        // layout.
        endDrawable = super.getCompoundDrawables()[2];
        updateClearRatio();
        } // constructor

    public EditTextSIP(Context context, AttributeSet attrs)
        {
        this(context, attrs, AttrIds.editTextSIPStyle);
        }

    public EditTextSIP(Context context)
        {
        this(context, null);
        }

    // Methods

    private boolean handleClearTouch(MotionEvent event)
        {
        if ((! clearTextVisible) || (clearDrawable == null))
            return false;

        switch (event.getAction())
            {
            case MotionEvent.ACTION_UP:
                // Only a release inside the rightmost clearWidth pixels, inside the right padding,
                // counts as a clear click.
                if (event.getX() > getWidth() - super.getPaddingRight() - clearWidth)
                    {
                    // The text is cleared only when no listener is set or the listener returns
                    // false.
                    if ((onClearClickListener == null) || (! onClearClickListener.onClear(this)))
                        setText("");
                    // onTouchEvent ignores this result, so the touch still reaches the link
                    // handling and the base class.
                    return true;
                    } // if
                // no break
            default:
                return false;
            } // switch
        } // handleClearTouch

    private boolean handleLinkTouch(MotionEvent event)
        {
        CharSequence         c;
        Uri                  uri;
        Spannable            buffer;
        ClickableSpan[]      link;
        Layout               layout;
        boolean              activated;
        int                  action,
                             x, y,
                             off,
                             offLine;
        int                  start,
                             end;

        if (! isEnabled())
            return false;

        if (getAutoLinkMask() == 0)
            return false;

        // ACTION_MASK strips the pointer index so multi-touch events compare correctly.
        action = event.getAction() & MotionEvent.ACTION_MASK;
        if ((action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_DOWN))
            return false;

        c = getText();
        if (! (c instanceof Spannable))
            return false;

        layout = getLayout();
        if (layout == null)
            return false;

        // get the view coordinate and convert to text line offset
        x         = (int) event.getX();
        y         = (int) event.getY();
        // Turns view coordinates into layout coordinates by removing padding and adding the scroll
        // offset.
        x        -= getTotalPaddingLeft();
        y        -= getTotalPaddingTop();
        x        += getScrollX();
        y        += getScrollY();
        offLine   = layout.getLineForVertical(y);

        // ignore links if the user is far away from the base line 
        start   = layout.getLineBottom(offLine);
        // Accepts touches up to half a line height below the bottom of the touched line. Example:
        // top 40, bottom 60 gives a limit of 70.
        start  += (start - layout.getLineTop(offLine)) / 2;
        if (start < y)
            return false;

        // find the first link at the touched position, if any
        off     = layout.getOffsetForHorizontal(offLine, x);
        buffer  = (Spannable) c;
        link    = buffer.getSpans(off, off, ClickableSpan.class);
        // off is reused here as the link count.
        off     = link.length;
        if (off < 1)
            return false;
        start   = buffer.getSpanStart(link[0]);
        end     = buffer.getSpanEnd(link[0]);

        // highlight link and exit if the user started a touch
        if (action != MotionEvent.ACTION_UP)
            {
            // mark the link
            Selection.setSelection(buffer, start, end);
            return true;
            } // if

        // get link data and ignore invalid link descriptions
        activated = false;
        // A span of zero length gives no link text, so it goes to the span's own onClick.
        if ((start >= 0) && (end >= 0) && (start != end))
            {
            try
                {
                // A URLSpan holds its target; other clickable spans use their covered text as the
                // URI.
                if (link[0] instanceof URLSpan)
                    c =((URLSpan) link[0]).getURL();
                else if (start < end)
                    c = buffer.subSequence(start, end);
                else
                    c = buffer.subSequence(end, start);
                uri = Uri.parse(c.toString());
                activated = dispatchLinkClick(uri);
                }
            catch (Exception e)
                {
                // A parse or listener failure is only logged and falls through to the span's own
                // click.
                Log.e("EditTextSIP", "linkClick", e);
                } // catch
            } // if

        // the link listener handled the click
        if (activated)
            return true;

        // let the touched link handle the click
        try
            {
            link[0].onClick(this);
            }
        catch (ActivityNotFoundException e)
            {
            // Shown when the link's target has no app that can handle it.
            Toast.makeText(getContext(), StringIds.msg_no_activity, Toast.LENGTH_SHORT).show();
            }
        catch (Exception e)
            {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } // catch

        // A link release is always consumed, even when the click failed.
        return true;
        } // handleLinkTouch

    /** Show the software keyboard whenever the view gets focus.
     */
    public void enableSip()
        {
        setCondition(new SipCondition()
            {
            @Override public boolean isMet()
                { return true; }
            });
        } // enableSip

    /** Request the software input panel/soft keyboard for the view if
     * the condition is met and no hardware keyboard is open.
     */
    private void showSip()
        {
        Configuration  cfg;

        // Cleared first, so a request that ends early does not leave an earlier success behind.
        sipShown = false;
        if (condition == null)              // nothing to observe
            return;

        cfg = getContext().getResources().getConfiguration();
        // No soft keyboard is requested while a hardware QWERTY keyboard is open.
        if ((cfg.keyboard == Configuration.KEYBOARD_QWERTY) &&
                (cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO))
            return;

        if (sipDisabled)                      // disabled globally
            return;

        if (! condition.isMet())            // should not show now
            return;

        // From API 17 on, no soft keyboard request is made here at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (getInputMethodManager() == null)// nothing to work on
            return;

        // The receiver registers itself in sipRetry and posts its first run; no reference is kept
        // here.
        new SipRetryReceiver();             // schedules the first attempt
        } // showSip

    private void hideSip(boolean now)
        {
        InputMethodManager  mgr;
        boolean             was;

        // Dropping sipRetry makes any pending retry runnable exit without showing the keyboard.
        sipRetry = null;
        was      = sipShown;
        sipShown = false;
        // Without now, the hide request is only sent if this view's own request was confirmed as
        // shown.
        if (! (was || now))                 // neither shown by us nor forced
            return;

        mgr = getInputMethodManager();
        if (mgr == null)                    // no input method
            return;

        mgr.hideSoftInputFromWindow(getWindowToken(), 0);
        } // hideSip

    private void layoutClearDrawable(int height)
        {
        Rect  bounds;
        int   h, offY,
              width,
              contentHeight;

        if ((! clearTextVisible) || (clearDrawable == null))
            {
            clearWidth = 0;
            updateCompoundDrawables();
            return;
            } // if

        // compute size of drawable
        contentHeight = getLineHeight();
        // This overwrites the line height just read; only the content height counts.
        contentHeight = Math.max(height - this.getPaddingTop() - this.getPaddingBottom(), 0);
        bounds  = new Rect();

        getLineBounds(0, bounds);
        h      = bounds.bottom - bounds.top;
        // The clear button is as tall as the first line, with its width from the intrinsic aspect
        // ratio, or square if none is known.
        width  = aspectRatio > 0 ? Math.round(h * aspectRatio) : h;
        // Example: content 48 px and line 32 px give offY 8, so the bounds run from -8 to 24.
        offY   = (contentHeight - h) / 2;

        // line height defines the drawable height, centered in the content area
        clearDrawable.setBounds(clearPadding, -offY, clearPadding + width, h - offY);
        clearWidth = width;
        updateCompoundDrawables();
        } // layoutClearDrawable

    private void updateClearRatio()
        {
        int  width;

        if (clearDrawable == null)
            return;

        clearHeight = clearDrawable.getIntrinsicHeight();
        width       = clearDrawable.getIntrinsicWidth();
        // Drawables with no intrinsic size report -1 and keep the previous ratio. A zero height
        // with a non-negative width still divides, giving an infinite or NaN ratio.
        if ((clearHeight >= 0) && (width >= 0))
            aspectRatio = (float) width / clearHeight;
        } // updateClearRatio

    private void updateCompoundDrawables()
        {
        Drawable    visible;
        Drawable[]  s;

        visible = getVisibleClearText();
        s       = super.getCompoundDrawables();
        // Calls the base setter directly so endDrawable is not overwritten with the clear button.
        super.setCompoundDrawables(s[0], s[1], (visible != null) ? visible : endDrawable, s[3]);
        } // updateCompoundDrawables

    private void updateFullscreenState()
        {
        boolean  fullscreen;

        fullscreen = isFullscreenSip();
        if (fullscreen == fullscreenMode)
            return;

        fullscreenMode = fullscreen;
        } // updateFullscreenState

    private Drawable getVisibleClearText()
        { return clearTextVisible ? clearDrawable : null; }

    private InputMethodManager getInputMethodManager()
        {
        Object  obj;

        // The layout editor has no input method service, so this returns null in edit mode.
        if (isInEditMode())
            return null;

        obj = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return (obj instanceof InputMethodManager) ? ((InputMethodManager) obj) : null;
        } // getInputMethod

    protected boolean dispatchLinkClick(Uri uri)
        {
        if (onLinkClickListener == null)
            return false;
        return onLinkClickListener.onLinkClick(uri);
        } // dispatchLinkClick

    /** Retrieve task to run after each touch event and size change.
     * @return    the associated runnable
     * @see    #setCheckSelection
     */
    public Runnable getCheckSelection()
        { return checkSelection; }

    /** Retrieve drawable displayed if the clear button is visible.
     * @return    drawable, possibly <code>null</code>
     * @see    #setClearDrawable
     */
    public Drawable getClearDrawable()
        { return clearDrawable; }

    @Override public Drawable[] getCompoundDrawables()
        {
        Drawable[]  s;

        s    = super.getCompoundDrawables();
        // Callers see their own end drawable, never the clear button.
        s[2] = endDrawable;
        return s;
        } // getCompoundDrawables

    /**
     * @return    current software input panel (soft keyboard) condition
     * @see    #setCondition
     */
    public SipCondition getCondition()
        { return condition; }

    /** If currently capturing link clicks?
     * @return    true: capturing link clicks
     * @see    #setFollowLinks
     */
    public boolean getFollowLinks()
        { return followLinks; }

    /**
     * @return    callback for the clear button
     * @see    #setOnClearClickListener
     */
    public OnClearClickListener getOnClearClickListener()
        { return onClearClickListener; }

    /**
     * @return    callback for link clicks
     * @see    #setOnLinkClickListener
     */
    public OnLinkClickListener getOnLinkClickListener()
        { return onLinkClickListener; }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
        {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            showSip();
        else
            hideSip(false);
        } // onFocusChanged

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs before the clear button is laid out again for the new height.
        if (checkSelection != null)
            checkSelection.run();
        layoutClearDrawable(h);
        } // onSizeChanged

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event)
        {
        boolean  result;

        updateFullscreenState();
        // The result is ignored, so a clear tap still passes on to link and base handling.
        handleClearTouch(event);

        if (followLinks && handleLinkTouch(event))
            return true;

        result = false;
        // Exceptions from the base touch handling are logged and the touch counts as not handled.
        try
            {
            result = super.onTouchEvent(event);
            }
        catch (Exception e)
            {
            Log.e("EditTextSIP", "super touch", e);
            } // catch
        if (checkSelection != null)
            checkSelection.run();

        // restart after selection
        if (pendingRestart)
            {
            restartSip();
            pendingRestart = false;
            } // if
        return result;
        } // onTouchEvent

    /** Specify task to run after each touch event and size change.
     * @param run    the associated runnable
     */
    public void setCheckSelection(Runnable run)
        { checkSelection = run; }

    /** Specify drawable displayed if the clear button is visible.
     * @param value        new drawable
     * @see  #getClearDrawable()
     */
    public void setClearDrawable(Drawable value)
        {
        Drawable  old;

        if (clearDrawable == value)
            return;

        old   = getVisibleClearText();
        clearDrawable = value;
        // Only a change in the displayed drawable forces a new layout; with the button hidden, the
        // new drawable is just stored.
        if (old == getVisibleClearText())
            return;

        updateClearRatio();
        layoutClearDrawable(getHeight());
        } // setClearDrawable

    /** Specify if the clear button is visible or not.
     * @param value        new visibility state
     */
    public void setClearTextVisible(boolean value)
        {
        Drawable  old;

        if (clearTextVisible == value)
            return;

        old   = getVisibleClearText();
        clearTextVisible = value;
        if (old == getVisibleClearText())
            return;

        updateClearRatio();
        layoutClearDrawable(getHeight());
        } // setClearTextVisible

    @Override public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
        {
        // Every call records the caller's end drawable, which getCompoundDrawables returns.
        endDrawable = right;
        // While the clear button is shown it takes the end slot on screen.
        if ((clearDrawable != null) && clearTextVisible)
            right = clearDrawable;
        super.setCompoundDrawables(left, top, right, bottom);
        } // setCompoundDrawables

    /** Define software input panel (soft keyboard) condition.
     * The new condition is applied if the view currently has focus.
     * @param c    new condition (<code>null</code> for none)
     */
    public void setCondition(SipCondition c)
        {
        condition = c;
        if (isFocused())
            showSip();
        } // setCondition

    /** Change mode that detects link clicks or regards them as normal text.
     * Note that {@link #getAutoLinkMask} must be set to non-zero (in layout XML)
     * to enable auto links. Otherwise link clicks are not detected.
     * @param follow    true: currently capturing link clicks
     */
    public  void setFollowLinks(boolean follow)
        { followLinks = follow; }

    /** Change the current {@link OnClearClickListener}.
     * @param l        new listener, <code>null</code> to delete
     */
    public void setOnClearClickListener(OnClearClickListener l)
        { onClearClickListener = l; }

    /** Change the current {@link OnLinkClickListener}.
     * @param l        new listener, <code>null</code> to delete
     */
    public void setOnLinkClickListener(OnLinkClickListener l)
        { onLinkClickListener = l; }

    /** Force the display of the software input panel/soft keyboard again. Useful
     * if the associated {@link SipCondition} changes.
     */
    public void restartSip()
        {
        if (isFocused())
            showSip();
        } // restartSip

    /** Dismiss software input panel or keyboard.
     * @param userInput    true: send the hide request even if the view
     *                     did not show the panel
     */
    public  void dismissSip(boolean userInput)
        { hideSip(userInput); }

    /** Check if the software input panel/soft keyboard is in full screen mode.
     * @return    <code>true</code>: SIP is currently showing in full screen mode.
     */
    public boolean isFullscreenSip()
        {
        InputMethodManager  mgr;

        mgr = getInputMethodManager();
        return (mgr != null) && mgr.isFullscreenMode();
        } // isFullscreenSip

    @SuppressLint("ParcelCreator")
    private class SipRetryReceiver extends ResultReceiver implements Runnable
        {
        // Data

        private int  attempts;

        // Constructor

        public SipRetryReceiver()
            {
            // getHandler() is null while the view is detached; results are then delivered on an
            // arbitrary thread.
            super(getHandler());
            sipRetry = this;
            // The first attempt is delayed 100 ms; the first run only checks the condition before
            // trying.
            postDelayed(this, 100/*ms*/);
            } // constructor

        // Methods

        private void showSipAgain()
            {
            InputMethodManager  mgr;

            // Each attempt posts a check 50 ms later; a result from the input method stops the
            // chain.
            attempts++;
            sipRetry  = this;
            mgr = getInputMethodManager();
            if (mgr == null)              // nothing to work on
                return;

            mgr.showSoftInput(EditTextSIP.this, InputMethodManager.SHOW_FORCED, this);
            postDelayed(this, 50/*ms*/);
            } // showSipAgain

        @Override protected void onReceiveResult(int resultCode, Bundle resultData)
            {
            // A negative count makes the pending run return at once.
            attempts = -1;                  // stop retrying
            sipRetry = null;
            if (resultCode == InputMethodManager.RESULT_SHOWN)
                sipShown = true;
            } // onReceiveResult

        @Override public void run()
            {
            // A newer request or a hideSip call has replaced this receiver.
            if (sipRetry != this)                   // decided to ignore this request
                return;

            // should never display, repeated too often or start now
            sipRetry = null;
            // Gives up after 11 attempts without an answer.
            if ((attempts > 10) || (attempts < 0))
                return;
            // After the first attempt each run asks again and then goes through the checks below,
            // so one run can make two requests.
            if (attempts > 0)
                showSipAgain();

            // check condition
            if (condition == null)              // nothing to observe
                return;

            if (! condition.isMet())     // should not show now
                return;
            if (getInputMethodManager() == null)// nothing to work on
                return;

            showSipAgain();                 // show and check on result
            } // run
        } // inner class SipRetryReceiver

    } // class EditTextSIP
