/*
 * A TextView that, while followLinks is on, takes taps on ClickableSpans itself and hands all
 * other touches to TextView. A DOWN over a span selects the span's text and records linkPressed
 * with the press position. onTouchEvent clears that flag for any later touch it passes on, except
 * a move that stays within the touch slop. An UP over a span with the flag still set turns the
 * span into a Uri and offers it to onLinkClick; if that declines or fails, the span's own onClick
 * runs.
 */
package com.JalnoVo.Android.Widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

public class TextViewLinks extends TextView
    {
    public interface OnLinkClickListener
        {
        /**
         * called only if followLinks
         * @param uri
         * @return true if handled, false runs the default click
         */
        boolean onLinkClick(Uri uri);
        }

    /**
     * Read from the followLinks style attribute, defaulting to true; while false, handleLinkTouch
     * is skipped and every touch goes to TextView.
     */
    private boolean followLinks;
    private OnLinkClickListener onLinkClickListener;
    /**
     * Set on a link ACTION_DOWN. Cleared when a touch goes to super (a move only past the touch
     * slop of the press) or when following is turned off.
     */
    private boolean linkPressed;
    /**
     * View coordinates of the last link DOWN, used only to measure how far a later move has
     * travelled.
     */
    private float downX, downY;

    public TextViewLinks(Context context)
        {
        this(context, null);
        }

    public TextViewLinks(Context context, AttributeSet attrs)
        {
        this(context, attrs, AttrIds.textViewLinksStyle);
        }

    public TextViewLinks(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        TypedArray a =
            context.obtainStyledAttributes
                (attrs, StyleableAttributes.TextViewLinks, defStyle, 0);
        followLinks =
            a.getBoolean(StyleableAttributes.TextViewLinks_followLinks, true);
        a.recycle();
        }

    /**
     * 
     * @param uri
     * @return true if handled, false calls default
     */
    protected boolean onLinkClick(Uri uri)
        {
        // Without a listener this returns false, so the caller falls back to the span's onClick; a
        // subclass can override it to take links itself.
        return (onLinkClickListener == null) ? false :
            onLinkClickListener.onLinkClick(uri);
        }

    public boolean getFollowLinks()
        { return followLinks; }

    public OnLinkClickListener getOnLinkClickListener()
        { return onLinkClickListener; }

    /**
     * handles link touches first when following links
     * @param event
     * @return true if handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // handleLinkTouch returns true only for a DOWN or a pressed UP landing on a span of an
        // enabled view; everything else falls through. A pending press is then dropped unless the
        // event is a move within the scaled touch slop of the DOWN point: with a slop of 16 px, a
        // move of (10, 12) gives 15.6 and keeps it, while (12, 12) gives about 17 and clears it.
        if (followLinks && handleLinkTouch(event))
            return true;

        // super
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE
                || Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            linkPressed = false;
        // An exception from TextView's own touch handling is logged, and the event is reported as
        // not handled.
        boolean handled = false;
        try
            { handled = super.onTouchEvent(event); }
        catch (Exception e)
            { Log.e("TextViewLinks", "super touch", e); }
        return handled;
        }

    public void setFollowLinks(boolean follow)
        {
        if (followLinks == follow)
            return;

        followLinks = follow;                 // update value
        // Dropping the press means an UP that arrives after following is turned back on cannot
        // click a link whose DOWN came earlier.
        if (!followLinks)
            linkPressed = false;
        }

    public void setHtml(String html)
        {
        if (html == null)
            return;
        // Html.fromHtml turns anchors into URLSpans, which handleLinkTouch then finds as
        // ClickableSpans.
        setText(Html.fromHtml(html));
        }

    public void setOnLinkClickListener(OnLinkClickListener olcl)
        { onLinkClickListener = olcl; }

    private boolean handleLinkTouch(MotionEvent event)
        {
        if (!isEnabled())
            return false;

        // confirm action
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Only DOWN and UP can hit a link; moves and cancels return false, so onTouchEvent applies
        // its slop check and passes them on.
        switch (action)
            {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                break;

            default:
                return false;
            }

        // retrieve text; only spanned text carries links
        CharSequence text = getText();
        // Plain text carries no spans, so there is nothing to hit.
        Spanned stext = (text instanceof Spanned) ? (Spanned)text : null;
        if (stext == null)
            return false;

        Layout layout = getLayout();
        if (layout == null)
            return false;

        // adjust location into scrolling layout
        int x = (int)event.getX();
        int y = (int)event.getY();
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();
        x += getScrollX();
        y += getScrollY();
        // find hit line
        int line = layout.getLineForVertical(y);

        // stretch touchable blob
        // hits count up to half a line height below the line's bottom
        int bottom = layout.getLineBottom(line);
        // Accepts touches down to half a line height below the line's bottom, so a line from 0 to
        // 40 takes y up to 60. getLineForVertical returns the last line for y past the text, so
        // this also limits how far below the text a tap still counts.
        int baseline = bottom + (bottom - layout.getLineTop(line)) / 2;
        if (baseline < y)
            return false;

        int offset = layout.getOffsetForHorizontal(line, x);

        // get the ClickableSpan; return false if none
        ClickableSpan[] spans = stext.getSpans(offset, offset, ClickableSpan.class);
        if (spans.length < 1)
           return false;

        // message if press
        if (action == MotionEvent.ACTION_UP)
            {
            // An UP with no recorded DOWN on a link is left to TextView, including one whose press
            // was cleared by a move or a passed-on event.
            if (!linkPressed)
                return false;
            linkPressed = false;
            boolean handled = false;

            // try to do specialized onLinkClick
            int start =  stext.getSpanStart(spans[0]);
            int end =  stext.getSpanEnd(spans[0]);
            // A span that covers no text skips the listener and goes straight to its own onClick;
            // so does a span that is no longer attached.
            if (start < 0 || end < 0 || start == end)
                { /* pass on */ }
            else
                {
                // A listener exception is logged and leaves handled false, so the span's own click
                // still runs.
                try
                    {
                    // pick out URL
                    CharSequence url = null;
                    // A URLSpan offers its target; any other ClickableSpan offers the text it
                    // covers, so a span over "help" gives Uri.parse("help").
                    if (spans[0] instanceof URLSpan)
                        {
                        url = ((URLSpan)spans[0]).getURL();
                        }
                    else
                        {
                        url = (start < end) ?
                            text.subSequence(start, end) :
                            text.subSequence(end, start);
                        }

                    // offer the link to the listener
                    handled = onLinkClick(Uri.parse(url.toString()));
                    }
                catch (Exception e)
                    { Log.e("TextViewLinks", "linkClick", e); }
                }

            // if not otherwise handled, default springboard
            if (!handled)
                {
                // For a URLSpan this starts a view activity, which throws
                // ActivityNotFoundException when no app can open the link. That case shows a fixed
                // message, and any other failure shows the exception's message.
                try
                    { spans[0].onClick(this); }
                catch (ActivityNotFoundException e)
                    {
                    Toast.makeText(getContext(),
                        StringIds.msg_no_activity,
                        Toast.LENGTH_SHORT).show();
                    }
                catch (Exception e)
                    {
                    Toast.makeText(getContext(),
                        e.getMessage(),
                        Toast.LENGTH_SHORT).show();
                    }
                }

            // The UP is consumed even when the click failed.
            return true;
            }
        // action down
        else
            {
            // Highlights the link while it is pressed; only Spannable text can take a selection.
            if (stext instanceof Spannable)
                Selection.setSelection
                    ((Spannable)stext,
                    stext.getSpanStart(spans[0]),
                    stext.getSpanEnd(spans[0]));
            // Consuming the DOWN keeps later events of the gesture coming to this view; the press
            // point is kept for the slop check in onTouchEvent.
            linkPressed = true;
            downX = event.getX();
            downY = event.getY();
            return true;
            }
        }
    }
