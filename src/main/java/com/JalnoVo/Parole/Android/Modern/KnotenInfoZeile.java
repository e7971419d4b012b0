/*
 * Displays one Knoten as a list row: a header text with the node's name, an optional expander, an
 * icon, an ancestor path text and a line that fills the rest of the row. setKnoten binds the node
 * and calls refresh, which updates the header, the checked state, the path and the icon. onMeasure
 * works out the indent and the child sizes, and onLayout then places the children left to right
 * from that indent minus scrollOffset, using fractions read in the constructor. Touches, clicks
 * and keys on the header, the icon or the row send events on Channels or run the header callback,
 * unless the row is locked.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ImageView;

import util.func.AttachCallback;
import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.ListItemAction;
import com.JalnoVo.Android.Widget.SelectableItem;
import com.JalnoVo.Android.Widget.IndentScroll;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.SeekableReader;
import com.JalnoVo.Parole.Android.Classic.KnotenRowAdapter;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.KnotenExpander;
import com.JalnoVo.Parole.Android.KnotenHeaderText;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.List;

public class KnotenInfoZeile extends ViewGroup 
    implements Checkable, SeekableReader, SelectableItem, ListItemAction {

	/**
	 * Merged into the drawable state by onCreateDrawableState whenever checked is true.
	 */
	private static final int[] checkedStateSet = {
        android.R.attr.state_checked 
	};
	  
	// Wert meint: "lege keinen Wert für Größe fest"
	public static final int unspecifiedSpec =
	    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	
	KnotenHeaderText headerText;
        
	private AttachCallback headerClickListener;
        
    ImageFitView iconView;
    
    AutoSizeText pathText;
    
    protected KnotenExpander expander;
    protected android.widget.ImageView lineView;
    
    /**
     * Set by setScroll; onLayout subtracts it from the indent, and onMeasure adds it to the width
     * left over for the line.
     */
    protected int scrollOffset;
    /**
     * Set only by updateIcon from the result of binding the icon; it decides whether onMeasure and
     * onLayout make room for the icon.
     */
    protected boolean iconVisible = false;
    
    private Knoten knoten;
    /**
     * Lets getKnoten look the node up again once the held instance is no longer valid.
     */
    private ObjectDomain.Ref <Knoten> knotenRef;
    
    private boolean checked = false;
    
    // Anteil der Zeilenhöhe oberhalb des Textes
    private float trailingFraction = 0.0f;
    // Versatz-Faktor für Icon
    private float iconOffsetFraction = 0.0f;
    // Versatz-Faktor vor dem Text
    private float lineOffsetFraction = 0.0f;
    // Äußerer Rand für Icon
    private float iconMarginFraction = 0.0f;
    
    /**
     * Used only when indentSource is null: the indent is then the row height times this value,
     * e.g. height 48 and multiplier 2 give 96.
     */
    protected int indentMultiplier = 0; 
    protected IndentScroll.Source indentSource;
    /**
     * Recomputed on every onMeasure; onLayout and getScrollFor read it, so they depend on a
     * measure pass having run first.
     */
    private int indent;
    
    /**
     * While true, header clicks are dropped, row taps do nothing and onInterceptTouchEvent takes
     * every touch away from the children.
     */
    protected boolean locked = false;
    
    /**
     * Starts out from the iconLoadOnClick setting and becomes true after a long press on the icon
     * that was handled; while true, an icon click first tries the icon action.
     */
    boolean longPressed;
    /**
     * Cleared on each ACTION_DOWN on the header; if it is true at ACTION_UP, no header click is
     * fired.
     */
    boolean suppressClick;
    
    protected boolean selected;

    MeasureSpecs measureHelper = new MeasureSpecs ();
    
    /**
     * Remembers whether the last onLayout already posted requestLayoutTask, so consecutive layouts
     * with changed text post it only once.
     */
    private boolean pendingRelayout;
    private Runnable requestLayoutTask = new Runnable () {
        @Override
        public void run () {
            KnotenInfoZeile.this.requestLayout ();
        }
    };
    
   
    public KnotenInfoZeile (Context context) {
        this (context, null);
    }

    public KnotenInfoZeile (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }
    
    public KnotenInfoZeile (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        
        TypedArray t =
            context.obtainStyledAttributes (
                attrs, Styleables.KnotenInfoZeile, defStyle, 0
            );
        
        // Reference width that every fraction below is divided by, 100dp when the attribute is
        // absent; e.g. a dimension of 12dp gives 12/100 = 0.12, which layout later multiplies by
        // the row height.
        float breite = t.getDimension (
                1, 
                TypedValue.applyDimension (
                    TypedValue.COMPLEX_UNIT_DIP, 100,
                    getResources ().getDisplayMetrics ()
                )); 
        this.trailingFraction = t.getDimension (
                5, 0.0f
        ) / breite;
        this.iconOffsetFraction = t.getDimension (
            2, 0.0f
        ) / breite;
        this.iconMarginFraction = t.getDimension (
            3, 0.0f
        ) / breite;
        this.lineOffsetFraction = t.getDimension (
            4, 0.0f
        ) / breite;
        
        // The TypedArray has to be handed back once all values have been read.
        t.recycle ();
    }

    /**
     * Builds the names of the node's ancestors, leaving out both the node itself and the topmost
     * node, joined by " / "; for R > A > B > N it adds B, then A in front, and stops at R, giving
     * "A / B". A node with no parent or only the root above it gives an empty string.
     */
    private CharSequence getPfad () {
        if (knoten == null) {
            return null;
        }
        
        List <String> teile = new ArrayList <> ();

        // Pfad ohne den obersten Knoten
        Knoten z = knoten.getParent ();
        while (z != null) {
            Knoten elter = z.getParent ();
            if (elter == null) break;
            teile.add (0, z.getName ());
            z = elter;
        }
        
        return TextUtils.join (" / ", teile);
    }

    /**
     * Used when no node is bound; unlike the icon and path views, headerText is not checked for
     * null here.
     */
    private void clearContent () {
        if (iconView != null)
            iconView.setVisibility (View.GONE);
        if (pathText != null)
            pathText.setText (null);
        headerText.setText (null);
    }
    
    /**
     * Liefert den Versatz des Header-Textes
     */
    @Override
    public float getScrollFor (float width) {
        // Gives the indent less the expander width and half the header height (integer division);
        // e.g. indent 96, expander 48 and header height 40 give 96 - 48 - 20 = 28.
        float indent = this.indent;
        if (expander != null)
            indent -= expander.getMeasuredWidth ();
        indent -= headerText.getMeasuredHeight () / 2;
        return indent;
    }

    @Override
	public void refresh () {
		// Goes through getKnoten so that an invalid node is resolved again before the views are
		// updated.
		Knoten aktKnoten = getKnoten ();

        if (aktKnoten == null)
            clearContent ();
        else {
        	updateHeaderText ();
        	updateSelectionState ();
        
        	if (pathText != null)
        	    updatePathText ();
        	if (iconView != null)
        	    updateIcon ();
        }
    }
    
    protected void notifyHeaderAction () {
        if (getKnoten () == null)
            return;
        
        // Sends the field, which getKnoten may just have replaced with the resolved instance.
        Channels.onEditKnoten.dispatch(this, knoten);
    }
    
    /**
     * Behandelt einen Druck auf das Icon.
     * @return true wenn der Event von uns konsumiert wird, ansonsten false 
     */
    protected boolean onIconLongPress () {
        // The event is consumed only when the node has icon data; the icon is then bound again and
        // a refresh is sent.
        if (knoten == null || knoten.getIconData () == null) return false;
        updateIcon ();
        Channels.onRefresh.dispatch(this, knoten);
        return true;
    }
    
    protected void fireHeaderClicked () {
        // Kein Click im gesperrten Zustand
        if (locked) return;
        if (headerClickListener != null) headerClickListener.run();        
    }
    
    public void readPreferences () {
        // Resets longPressed from the setting; setKnoten calls this whenever a different node is
        // bound.
        longPressed = ParoleSettings.instance.iconLoadOnClick.getValue ();
    }
    
    public void onTap () {
        if (getKnoten () == null) 
            return;

        // Selects the parent view in the nearest enclosing LazyListView, not this view itself.
        LazyListView listView = getListView ();
        if (listView != null)
            listView.selectView ((View) getParent ());
    }
    
    /**
     * Returns null when there is no enclosing list or when its adapter is not a KnotenRowAdapter.
     */
    protected KnotenRowAdapter getZeileList ()
    {
        LazyListView listView = getListView ();
        if (listView == null) return null;

        final LazyListAdapter adapter = listView.getItems ();
        if (!(adapter instanceof KnotenRowAdapter))
            return null;
        
        return ((KnotenRowAdapter) adapter);
    }

    protected BaseListView getAbgleicher () {
        KnotenRowAdapter list = getZeileList ();
        return list == null ? null : list.getBaseListView ();
    }
    
    public KnotenHeaderText getHeaderText () {
		return headerText;
    }
    
    /**
     * When the held node is invalid it is swapped for the instance resolved from knotenRef; if
     * resolving yields null, the stale node is kept and returned.
     */
    public Knoten getKnoten () {
        if (knoten != null && !knoten.isValid ()) {
            final Knoten neu = ObjectDomain.resolve (knotenRef);
            if (neu != null)
                knoten = neu;
        }
        return knoten;
    }

    @Override
    public LayoutParams getLayoutParams () {
        return super.getLayoutParams ();
    }
    
    /**
     * Walks up the parents because the row may be wrapped in other views inside the list.
     */
    protected LazyListView getListView () {
        ViewParent p = getParent ();
        while (p != null) {
            if (p instanceof LazyListView)
                return ((LazyListView) p);
            p = p.getParent ();
        }
        return null;
    }
    
    protected void notifyActivated () {
        if (getKnoten () == null)
            return;
        
        Channels.onOpenKnoten.dispatch(this, knoten);
    }
    
    protected void updateHeaderText () {
        if (getKnoten () == null)
            return;
        
        // A new node whose name is null or empty shows the placeholder string instead.
        final CharSequence text0 = knoten.getName (),
        text = knoten.isNew () && (text0 == null || text0.length () < 1) ?
            getContext ().getString (R.string.neuerKnoten) : text0; 
       
        headerText.setText (text);
        
        // Compares references, so the header is flagged as default text only when the placeholder
        // was put in place of the name.
        headerText.setDefaultText (text != text0);
    }
    
    @Override
    public boolean isChecked () {
        return checked;
    }
    
    @Override
    public boolean isSelected () {
        return selected; 
    }

	public void updateIcon () {
        if (iconView == null) return;
		// The icon is shown only if IconCache.bind reports that it bound something to the view.
		iconVisible =
		    IconCache.bind (knoten, iconView);
		iconView.setVisibility (iconVisible ? View.VISIBLE : View.GONE);
	}

    protected void updatePathText () {
        pathText.setText (getPfad ());
    }
    
    public void updateSelectionState () {
        // Markiere eigenen Knoten
        setChecked (selected);
        
        headerText.setSelectedKnoten (selected);
    }
	
	@Override
    public int [] onCreateDrawableState (int mehrZustaende) {
        // Asks for one extra slot so that state_checked fits when it is merged in.
        final int [] stateSet = super.onCreateDrawableState (mehrZustaende + 1);
        
        if (isChecked ())
            mergeDrawableStates (stateSet, checkedStateSet);
        
        return stateSet;
    }
    
    @Override
    protected void onFinishInflate () {
    	super.onFinishInflate ();
    	
        // In the editor no children are looked up, and onMeasure and onLayout also return early.
        if (isInEditMode ()) return;

        // Header-Text
    	headerText =
    	    (KnotenHeaderText) findViewById (R.id.trl_header);
        OnClickListener headerClickListener = new OnClickListener () {
            @Override
            public void onClick (View v) {
                fireHeaderClicked ();
            }
        };
        
        // Expander
    	expander = (KnotenExpander) findViewById (R.id.trl_expander);

        // OnClick registrieren
    	if (headerText != null)
            headerText.setOnTouchListener (new OnTouchListener () {
                @Override
                public boolean onTouch (View v, MotionEvent event) {
                    // Returns true only for a click it fired itself; every other event goes on to
                    // the header's own handling.
                    switch (event.getActionMasked ()) {
                        case MotionEvent.ACTION_DOWN:
                            // Neuer Tastendruck
                            suppressClick = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Beim Loslassen anhand von suppressClick entscheiden
                            if (event.getPointerCount () == 1 && !suppressClick) {
                                fireHeaderClicked ();
                                return true;
                            }
                            break;
                    }
                    return false;
                }
            });
    	
        // Icon
		iconView = (ImageFitView) findViewById (R.id.trl_icon);
		if (iconView != null) {
            iconView.setOnClickListener (new OnClickListener () {
                // Load oder Header-Klick
                @Override
                public void onClick (View x) {
                    // While longPressed is false the click always goes to the header; otherwise
                    // the icon action is tried first, and the header click is the fallback when it
                    // is not consumed.
                    if (!longPressed || !onIconLongPress ())
                        fireHeaderClicked ();
                }
            });
            iconView.setOnLongClickListener (new OnLongClickListener () {
                @Override
                public boolean onLongClick (View x) {
                    // An unhandled long press returns false, leaving the event to normal click
                    // handling.
                    if (!onIconLongPress ()) return false;
                    longPressed = true;
                    return true;
                }
            });
		}
		
		// Graue Linie
	    lineView = (ImageView) findViewById (R.id.trl_line);
		    
		// Pfad
	    pathText = (AutoSizeText) findViewById (R.id.trl_pfad);
    }
    
    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        // Events im gesperrten Zustand abfangen
        return locked || super.onInterceptTouchEvent (event);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // A disabled row leaves every key to the default handling.
        if (!isEnabled ())
            return super.onKeyDown (keyCode, event);
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Zu Login schalten
                notifyActivated ();
                return true;
            // Tracking is needed for onKeyLongPress to be called for this key.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Für Lang-Druck verfolgen
                event.startTracking ();
                return true;
        }
        
        return super.onKeyDown (keyCode, event);
    }

    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event) {
        // A long press on the centre key opens the header's context menu; if that fails, default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && headerText.showContextMenu ())
            // Menu erfolgreich zeigen 
            return true;
        return super.onKeyLongPress (keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // A canceled up is ignored; otherwise releasing the centre key opens the node, just like
        // Enter on key down.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !event.isCanceled ()) {
            // Zu Login schalten
            notifyActivated ();
            return true;
        }
        return super.onKeyUp (keyCode, event);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        // x starts at the indent measured earlier; the expander is a square of the row height that
        // ends at x, e.g. indent 96 and height 48 place it at 48..96.
        int breite = right-left, hoehe = bottom-top, x = indent;
        
        // Ab hier Positionen innerhalb von 0..breite annehmen!
        x -= scrollOffset;
        
        if (isInEditMode ()) return;
        
        if (expander != null) {
    		expander.getMeasuredWidth ();
            expander.layout (
                x - hoehe,
                0,
                x,
                hoehe
            );
        }

    	if (iconVisible) {
        	// Icon side and top follow the fractions; e.g. height 50, margin 0.1 and trailing 0.1
        	// give side 50·(1 - 0.2 - 0.1) = 35 and top 50·0.2 = 10.
        	int sub = (int) (hoehe * (1.0f - 2f * iconMarginFraction - trailingFraction));
        	if (sub < 0) sub = 0;
        	final int y = (int) (hoehe * (iconMarginFraction + trailingFraction));

        	final int x0 = x + (int) (hoehe * iconOffsetFraction);
            iconView.layout (
                x0,
                y,
                x0 + sub,
                y + sub
            );
            
            // Ohne Versatz vor dem Text um die Breite des Icons einrücken
            if (lineOffsetFraction <= 0)
                x += hoehe;
        }
        
        // Evtl. Linie versetzen
        if (lineOffsetFraction > 0)
            x += (int) (lineOffsetFraction * hoehe);

        final int tx = x;
        
        // The header is at least one row height wide, but its right edge is clipped to the row
        // width.
        x += Math.max (hoehe, headerText.getMeasuredWidth ());
        // Textfeld nicht breiter als bis rechten Rand
        x = Math.min (breite, x);
        
        // Changed header text needs another measure pass; posting defers the request until after
        // this layout has finished.
        boolean requestLayout = headerText.isTextChanged ();
        if (requestLayout && !this.pendingRelayout)
            this.post (requestLayoutTask);
        this.pendingRelayout = requestLayout;
        
        // Text band height from the bottom; e.g. height 50 and trailing 0.1 give y = 45, so the
        // header spans 5..32 and the path 32..50 (45 / 2.5 = 18).
        int y = Math.max (0, (int) (hoehe * (1.0f - trailingFraction)));

        if (pathText == null)
            headerText.layout (tx, hoehe - y, x, hoehe);
        else {
            // Header-Text
            headerText.layout (tx, hoehe - y, x, hoehe - (int) (y / 2.5f));
            
            // Pfad-Text
            x = Math.min (breite, Math.max (x, tx + pathText.getMeasuredWidth ()));
            pathText.layout (tx, hoehe - (int) (y / 2.5f), x, hoehe);
        }
        
        // The line runs along the bottom from the end of the text to the right edge, with the
        // height it was measured to.
        if (lineView != null && x < breite) {
            // Sichtbare Linie vor Breite
            int lineHoehe = lineView.getMeasuredHeight ();
            lineView.layout (x, hoehe-lineHoehe, breite, hoehe);
        }  
    }
    
    @Override 
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
    	measureHelper.setSpecs (widthMeasureSpec, heightMeasureSpec);

    	int hoehe = measureHelper.heightSpec.getSize ();
    	int breite = measureHelper.widthSpec.getSize ();
    	indent = 0;

    	if (isInEditMode ()) {
            // Editor preview measures the row as width hoehe and height 40.
            super.setMeasuredDimension (hoehe, 40);
            return;
        }
    	
    	int zeilenBreite = 0;
        // When a height is given, one row width equals the row height; otherwise indentMultiplier
        // yields no indent.
        if (hoehe > 0)
        	// Breite ist Standard-Zeilen-Breite
        	zeilenBreite = hoehe;
        
        // Evtl. horizontal scrollen
        indent = indentSource == null ? 
            zeilenBreite * indentMultiplier : (int) -indentSource.getOffset ();
        int width = indent; 
       	
    	if (hoehe > 0) {
            // Splits the text band; e.g. height 50 and trailing 0.1 give 45, path height 18 and
            // header height 50 - 18 = 32, both exact.
            int textHoehe = (int) (hoehe * (1 - trailingFraction));
            if (textHoehe < 0) textHoehe = 0;

            if (pathText == null)
        	    headerText.measure (unspecifiedSpec, MeasureSpec.makeMeasureSpec (
    	            textHoehe, MeasureSpec.EXACTLY));
            else {
                int ph = (int) (textHoehe / 2.5f);
                int pw = MeasureSpec.makeMeasureSpec (ph, MeasureSpec.EXACTLY);
                int hw = MeasureSpec.makeMeasureSpec (hoehe - ph, MeasureSpec.EXACTLY);
        	    headerText.measure (unspecifiedSpec, hw);
        	    pathText.measure (unspecifiedSpec, pw);
            }
    	} else {
        	// Standard-Zeilenhöhe aus dem Header übernehmen
        	headerText.measure (unspecifiedSpec, heightMeasureSpec);
            hoehe = headerText.getMeasuredHeight ();
    	}

        // Expander
    	if (expander != null) {
    		// The expander adds one row height to both the indent and the width, so onLayout
    		// places it just before the text.
    		expander.measure (unspecifiedSpec, heightMeasureSpec);
    		indent += hoehe;
    		width += hoehe;
    	}
    	
        if (iconVisible) {
        	int sub = (int) (hoehe * (1.0f - 2f * iconMarginFraction - trailingFraction));
        	if (sub < 0) sub = 0;
        	
        	int s = MeasureSpec.makeMeasureSpec (sub, MeasureSpec.EXACTLY);
            iconView.measure (s, s);
            
            // An icon shifted by lineOffsetFraction shares the offset space and takes no width of
            // its own.
            if (lineOffsetFraction <= 0)
                // Breite des Bildes nur beachten wenn
                // es nicht versetzt wurde
                width += hoehe;
        }
        
        // A fraction of 0 adds nothing; with a positive one the text starts hoehe·fraction further
        // right.
        if (lineOffsetFraction >= 0) {
            // Versatz vor dem Text
            int dx = (int) (hoehe * lineOffsetFraction);
            width += dx;
        }
        
        // Berücksichtige Breite des Headers
        int headerBreiteEinsPixel = headerText.getMeasuredWidth ();
        
        // Rest-Breite unterhalb der Zeile
        int restBreite = breite - width + scrollOffset;

        // The widest of header and path sets the minimum width of the text column.
        int harteSchranke = headerBreiteEinsPixel;
        if (pathText != null)
            harteSchranke = Math.max (harteSchranke, pathText.getMeasuredWidth ());
       
        width += harteSchranke;
        int desiredWidth = width;
        
        // The line gets exactly the space the text leaves over; when nothing is left it is hidden
        // but still takes part in layout.
        if (harteSchranke < restBreite) {
            int s = MeasureSpec.makeMeasureSpec (restBreite - harteSchranke, MeasureSpec.EXACTLY);
            lineView.measure (s, unspecifiedSpec);
            lineView.setVisibility (View.VISIBLE);
        } else
            lineView.setVisibility (View.INVISIBLE);
        
        // bei EXACTLY bleibt die vorgegebene Breite
        if (!measureHelper.widthSpec.isExactly ()) {
            // AT_MOST caps the desired width at the given size; UNSPECIFIED takes the desired
            // width as is.
            if (measureHelper.widthSpec.isAtMost ())  
                // AT MOST
                breite = Math.min (desiredWidth, breite);
            else
                // Kein Wert
                breite = desiredWidth;
        }

        super.setMeasuredDimension (breite, hoehe);
    }

    @SuppressLint ("ClickableViewAccessibility") 
    @Override
    public boolean onTouchEvent (MotionEvent me) {
        // The row is selected on touch down, before the gesture goes on to default handling.
        if (me.getAction () == MotionEvent.ACTION_DOWN) {
            // An Hintergrund: Touch erfolgt
            if (!locked)
                onTap ();
        }

        return super.onTouchEvent (me);
    }

    @Override
    public void beforeMeasure () {
    }

    /**
     * Does nothing when the value is unchanged; otherwise refreshDrawableState runs
     * onCreateDrawableState again.
     */
    @Override
	public void setChecked (boolean s) {
		if (checked == s)
		    return;
		
		checked = s;
		
		refreshDrawableState ();
	}

	/**
	 * Binding a different node resets the expander level to 2, requests layout and rereads
	 * preferences; refresh runs even when the same node is bound again.
	 */
	public void setKnoten (Knoten knoten) {
	    // Unterscheiden sich die zugewiesenen 'Knoten'?
		if (this.knoten != knoten) {
			if (this.expander != null)
			    // Reset Expander-Icon
			    this.expander.setLevel (2);
		}
		
	    // Unterscheiden sich die zugewiesenen 'Knoten'?
		if (this.knoten != knoten) {
            requestLayout ();
    		readPreferences ();
		}

    	this.knoten = knoten;
        knotenRef = ObjectDomain.refOf (knoten);
    	refresh ();
	}
	
    @Override
    public void setLazySelected (boolean selected) {
        if (getKnoten () == null)
            return;
        
        if (this.selected == selected)
            return;

        this.selected = selected;
        
        updateSelectionState ();
    }

    @Override
    public void setListSelected (boolean selected) {
    	// true wenn Zeile ausgewählt ist
        this.selected = selected;
    }
    
    public void setOnHeaderClickedListener (AttachCallback listener) {
        headerClickListener = listener;
    }

	@Override
	public void setScroll (int x) {
        scrollOffset = x;
        
        requestLayout ();
	}

    @Override
    public void toggle () {
        setChecked (!isChecked ());
	}

}
