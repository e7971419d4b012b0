/*
 * Shows a list whose item views come lazily from a LazyListAdapter, each item taking itemSize
 * pixels along the primary axis, with an optional shared scroll across it. Touches go through
 * onInterceptTouchEvent and onTouchEvent to the Scroller and DragHelper, which move the scroll
 * positions and set pressedItem and selectedItem. Changes end in requestLayout, so onMeasure runs
 * MeasurePass and onLayout runs LayoutPass over itemList, and each pass binds every ItemInfo to
 * its slot. In move mode the selected item follows the finger or arrow keys, and leaving the mode
 * commits the move. drawChild adds fade and scale animations, and role-2 children take the list's
 * place while it is empty.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.anim.Interpolators;
import app.util.anim.PairAnimator;
import app.util.anim.TimedAnimator;
import app.util.anim.ValueAnimation;
import app.data.ArrayShadowList;
import app.data.Placeholder;
import app.data.OperationList;
import app.data.PlaceholderList;
import app.data.ValueSource;
import util.func.AttachCallback;
import app.util.views.ViewUtils;

import com.JalnoVo.Android.Tools.Axis;
import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

/**
 * Implements ScrollIndicator.ScrollEdgeProvider through fadeLength and getScrollEdgeSize, which
 * take edge sizes from the scroll bars and from half the item size.
 */
public class LazyListView extends ViewGroup implements Block, ScrollIndicator.ScrollEdgeProvider
{
	/**
	 * Shared by every instance; each constructor, through registerHandlers, creates one
	 * ClickHandler for the new view in each of these lists.
	 */
	public static ClickHandlerList<View> touchHandlers = new ClickHandlerList<>();
	public static ClickHandlerList<View> longPressHandlers = new ClickHandlerList<>();
	public static ClickHandlerList<View> keyHandlers = new ClickHandlerList<>();
	public static ClickHandlerList<View> focusHandlers = new ClickHandlerList<>();

	private final static String LOG_LAZY = "LazyList";

	/**
	 * The low three bits of AutoScroller.scrollMode, read with MODE_MASK, hold the kind:
	 * MODE_AUTOSCROLL scrolls the selection into view and MODE_SCROLL centres it. MODE_DIRECTION
	 * is a separate flag for the immediate variant; MODE_SCROLL with it gives 10, and 10 & 7 is 2
	 * again.
	 */
	private final static int MODE_AUTOSCROLL = 1;
	private final static int MODE_SCROLL = 2;
	private final static int MODE_DIRECTION = 8;
	private final static int MODE_MASK = 7;

	/**
	 * Set for the length of onLayout, so a nested onLayout returns at once and addItemView uses
	 * addViewInLayout instead of requesting a new layout.
	 */
	private boolean layoutInProgress;
	/**
	 * Guards onMeasure against re-entry while a pass is running.
	 */
	private boolean measuring;
	/**
	 * Unrounded item size; itemSize is its rounding, at least 1, and the resizers scale from this
	 * value so that small pinch steps add up.
	 */
	private float scaleItemSize;
	/**
	 * Largest cross-axis extent of the items in the last MeasurePass, used as the cross-axis
	 * content size.
	 */
	private int maxItemSize;
	/**
	 * Item under the last down touch, found by selectItemAtTouch; Scroller.onTap taps it and
	 * onGestureEnd clears it unless a fling goes on.
	 */
	private ItemInfo pressedItem;
	/**
	 * Own copy from MotionEvent.obtain, recycled before each replacement; handleSelectionTouch
	 * replays it to the scroller so that a drag starts where the finger went down.
	 */
	private MotionEvent lastDownEvent;
	/**
	 * Set by disableIntercept to keep handleSelectionTouch from taking the current gesture;
	 * cleared when gestureDetector reports case 0, 2 or 4.
	 */
	private boolean interceptDisabled;
	private ItemInfo selectedItem;
	private MoveModeInformer moveModeInformer;
	private OnScrollStartListener scrollStartListener;
	private View pinnedView;
	/**
	 * Target range from the previous measurePinned; the drop preview and the pinned view's enabled
	 * state are updated only when the new range differs. It is set to null on every move-mode
	 * change, so the first pass after it counts as a change.
	 */
	private ItemRange lastItemRange;
	private OnLeerChangeListener onLeerChangeListener;
	private UnitResizer unitResizer;
	/**
	 * Handed to each LazySelectable view in the next measure pass and cleared in
	 * MeasurePass.onEnd, so a refresh reaches the views once.
	 */
	private boolean needsRefresh;
	private LazyListAdapter<?, ?> items;
	/**
	 * Data set of the current adapter, null while none is set; it maps slots to data indices and
	 * receives the visible range through requestRange.
	 */
	private PlaceholderList<?> itemProvider;

	/**
	 * Pixel size of one item along the primary axis; 64 until the style attribute or a resizer
	 * changes it.
	 */
	private int itemSize = 64;
	private TouchPoint touchPoint = new TouchPoint();

	// True while this view adds its own children, so addView() accepts them without checks.
	private boolean addingInternally = false;

	/**
	 * setSelector(null) falls back to defaultSelector, so selector is never null.
	 */
	private Selector defaultSelector = new DefaultSelector();
	private Selector selector = defaultSelector;
	private boolean supportMove = true;
	/**
	 * Reset at the start of each measure pass; measurePinned records the dragged item's target
	 * with setMove before LayoutPass reads offsetOf for every item.
	 */
	private ItemPositions positionMap = new ItemPositions();
	private boolean moveMode = false;
	private AutoScroller autoScroller = new AutoScroller();
	/**
	 * Milliseconds for fade and offset animations; 0 or less makes offsets jump at once. It is
	 * declared above animators because field initializers run in textual order and Animators reads
	 * it.
	 */
	private long animationDuration = 300L;
	private Animators animators = new Animators();
	private float itemSelectorPadding = 0.0f;
	private SecondaryChildren secondaryChildren = new SecondaryChildren();
	private boolean showEmpty = true;
	private TouchTracker gestureDetector = new TouchTracker();
	private KeyHandler keyHandler = new KeyHandler();
	private Axis orientation = Axis.VERTICAL;
	private int gravity = Gravity.TOP | Gravity.LEFT;

	/**
	 * Posted by postSettle, so scroller.settle runs after the current measure pass instead of
	 * inside it.
	 */
	private Runnable scrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			scroller.settle();
		}
	};

	/**
	 * Drag callback: a long press on the pressed item toggles move mode.
	 */
	private DragHelper.DragCallback scrollListener = new DragHelper.DragCallback()
	{
		// Captured in start() so that the long click acts on the item pressed when the drag began,
		// even if pressedItem changes before the long press fires.
		private ItemInfo item;

		@Override
		public void onLongClick()
		{
			onItemLongPressed(item);
		}

		@Override
		public void start()
		{
			item = pressedItem;
		}
	};

	private LayoutPass layoutPass = new LayoutPass();
	private MeasurePass measurePass = new MeasurePass();
	/**
	 * One ItemInfo per slot of the data set, linked in setItems with a factory; MeasurePass and
	 * LayoutPass walk it and LayoutPass may drop entries.
	 */
	private ArrayShadowList<ItemInfo> itemList = new ArrayShadowList<>();
	/**
	 * Views with a running fade, keyed by view so drawChild can find their ItemInfo; an entry is
	 * added when a fade starts and removed when it ends or the item is dropped.
	 */
	private HashMap<View, ItemInfo> animatingViews = new HashMap<>();
	private RectF scrollPadding = new RectF();
	private Scroller scroller = new Scroller();
	/**
	 * Built from scrollListener, which has to be declared above this line: field initializers run
	 * in textual order, and a later declaration would still be null here.
	 */
	private DragHelper clickHelper = new DragHelper(this, scrollListener);

	/**
	 * When set, the cross-axis content size is just maxItemSize; otherwise it is at least the
	 * view's own cross size.
	 */
	private boolean secondaryFloating;
	/**
	 * When false, items get no cross-axis offset and the cross-axis bar shows a position that
	 * nothing moves.
	 */
	private boolean secondaryScrolling;
	/**
	 * When set, the cross-axis scroll follows only the pressed Scrollable item rather than
	 * applying to all items.
	 */
	private boolean secondaryTouched;

	private ScrollBars scrollBars;
	/**
	 * Primary-axis scroll in pixels; the constructor builds primaryBounds on it with unit
	 * itemSize, and secondaryBounds on the cross-axis position with unit 1.
	 */
	private ScrollPosition primaryScale;
	private MoveScrollHelper moveScroll;
	private SecondaryScrollHelper secondaryScroll;

	private ScrollPosition.ScaleRange primaryBounds;
	private ScrollPosition.ScaleRange secondaryBounds;

	/**
	 * Scroller.applyZoomDelta hands the pinch factor to scale and treats a result of 0 or less as
	 * a rejected zoom. setUnitResizer calls onAttached, and setItemSize and setItemSizeFloat call
	 * onItemSizeChanged after each change of the rounded size.
	 */
	public interface UnitResizer
	{
		float scale(float factor);

		void onItemSizeChanged(int size);

		boolean isEnabled();

		void onAttached(int size);
	}

	/**
	 * Called with true when the role-2 children become visible and with false when they are
	 * hidden, only on a change.
	 */
	public interface OnLeerChangeListener
	{
		void onEmptyChanged(boolean empty);
	}

	public LazyListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LazyListView(Context context)
	{
		this(context, null);
	}

	/**
	 * The order matters: primaryScale exists before primaryBounds is built on it, and
	 * primaryBounds exists before setItemSizeFloat writes its unit size.
	 */
	public LazyListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttributes.LazyListView,
				AttrIds.lazyListViewStyle, defStyle);

		itemSize = a.getDimensionPixelSize(StyleableAttributes.LazyListView_lazyItemSize, itemSize);

		scrollPadding.left = a.getDimensionPixelSize(StyleableAttributes.LazyListView_scrollPaddingLeft, 0);
		scrollPadding.right = a.getDimensionPixelSize(StyleableAttributes.LazyListView_scrollPaddingRight, 0);
		scrollPadding.top = a.getDimensionPixelSize(StyleableAttributes.LazyListView_scrollPaddingTop, 0);
		scrollPadding.bottom = a.getDimensionPixelSize(StyleableAttributes.LazyListView_scrollPaddingBottom, 0);

		supportMove = a.getBoolean(StyleableAttributes.LazyListView_supportMove, true);

		// The default 1 is the platform's vertical orientation value, the same value
		// getOrientation returns for a vertical list.
		orientation = Axis.forFlag(a.getInt(StyleableAttributes.LazyListView_android_orientation, 1));

		int fadeColor = a.getColor(StyleableAttributes.LazyListView_fadeColor, Color.BLACK);

		gravity = a.getInt(StyleableAttributes.LazyListView_android_gravity, Gravity.TOP | Gravity.LEFT);
		secondaryFloating = a.getBoolean(StyleableAttributes.LazyListView_secondaryFloating, false);
		secondaryScrolling = a.getBoolean(StyleableAttributes.LazyListView_secondaryScrolling, true);
		secondaryTouched = a.getBoolean(StyleableAttributes.LazyListView_secondaryTouched, false);

		a.recycle();

		// No unit resizing...
		setUnitResizer(null);

		LayoutInflater inflater = LayoutInflater.from(context);

		// In the layout preview a plain ScrollBars is created instead of inflating the layout
		// resource.
		if (!isInEditMode())
		{
			scrollBars = (ScrollBars) inflater.inflate(LayoutIds.scrollbars, null);
		}
		else
			scrollBars = new ScrollBars(context);

		scrollBars.setFadingEdgeColor(fadeColor);
		// Half the item size in integer pixels: 64 gives 32, and 65 also gives 32.
		scrollBars.setFadingEdgeWidth(itemSize / 2);
		scrollBars.setFadingEdgePadding(scrollPadding);

		ScrollPosition secondary;

		primaryScale = new ScrollPosition(0.0f);
		secondary = new ScrollPosition(0.0f);

		moveScroll = new MoveScrollHelper();
		secondaryScroll = new SecondaryScrollHelper();

		Axis.Pair scrollPair = orientation.pairOf(primaryScale, secondary);

		// The scroller gets both positions in axis order, with primaryScale on the list axis and
		// the other position across it.
		scroller.setAxes((ScrollPosition) scrollPair.first, (ScrollPosition) scrollPair.second);

		if (scrollBars != null)
		{
			// With secondary scrolling off, the cross-axis bar gets the thumb of a fresh position
			// that nothing moves, while the scroller still drives the real one.
			if (!secondaryScrolling)
				scrollPair = orientation.pairOf(primaryScale, new ScrollPosition(0.0f));

			scrollBars.setThumbs(((ScrollPosition) scrollPair.first).thumb, ((ScrollPosition) scrollPair.second).thumb);
		}

		primaryBounds = primaryScale.new ScaleRange(itemSize);
		secondaryBounds = secondary.new ScaleRange(1.0f);

		// itemSize already holds the rounded value here, so the call only sets scaleItemSize and
		// returns false without requesting a layout.
		setItemSizeFloat((float) itemSize);
		updateGravity();

		registerHandlers();

		// super.addView(View) ends in the overridden addView(View, int, LayoutParams), whose
		// acceptChildView check passes only while this flag is set.
		addingInternally = true;

		if (scrollBars != null)
			super.addView(scrollBars);

		addingInternally = false;

		// Focusable in touch mode too, so key events still reach onKeyDown after a touch.
		super.setFocusable(true);
		super.setFocusableInTouchMode(true);
	}

	/**
	 * Creates this view's entries in the shared handler lists.
	 */
	private void registerHandlers()
	{
		// The anonymous subclasses add no behaviour; each is created for this view inside one of
		// the shared lists.
		touchHandlers.new ClickHandler(this)
		{
		};

		longPressHandlers.new ClickHandler(this)
		{
		};

		keyHandlers.new ClickHandler(this)
		{
		};

		focusHandlers.new ClickHandler(this)
		{
		};
	}

	private void setSelectedItemInfo(ItemInfo newItem)
	{
		// The early return keeps the same view from losing and regaining its highlight. The old
		// view loses its highlight before the field changes, because setSelectedHighlight works on
		// selectedItem.
		if (newItem == selectedItem)
			return;

		setSelectedHighlight(false);
		selectedItem = newItem;
		setSelectedHighlight(true);
	}

	private ItemInfo findItem(Placeholder<?> ref)
	{
		if (ref == null)
			return null;

		try
		{
			// ref.position is used as a slot in itemList; a position outside the list raises an
			// exception, which becomes null.
			return itemList.get(ref.position);
		}
		catch (Exception err)
		{
			return null;
		}
	}

	// 0: secondary touch not tracked, 1: pressed item, 2: any other item.
	private int getItemState(ItemInfo item)
	{
		// The result is handed to Scrollable.onScrollChanged.
		if (!secondaryTouched)
			return 0;

		if (pressedItem == item)
			return 1;

		return 2;
	}

	private boolean startMoveMode(ItemInfo item)
	{
		// A negative index marks a removed item, which LayoutPass fades out, so it cannot start a
		// move.
		if ((item != null) && (item.index >= 0))
		{
			if (moveMode)
				return false;

			if (!selectItem(item))
				return false;

			setMoveMode(true);
			// setMoveMode can refuse, for example when supportMove is off, when the source cannot
			// move the item or when the informer says no, so the result is read back from
			// moveMode.
			return moveMode;
		}

		return false;
	}

	private boolean selectItem(ItemInfo item)
	{
		// An item that is already selected passes without asking the selector; a null item skips
		// the index check and reaches the selector with a null value.
		if (selectedItem == item)
			return true;

		if ((item != null) && (item.index < 0))
			return false;

		if (!selector.accepts(item))
			return false;

		setSelectedItemInfo(item);
		return true;
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params)
	{
		// Every public addView overload of ViewGroup ends here, so this is the one place where
		// children are checked.
		if (!acceptChildView(view, params))
			throw new UnsupportedOperationException("addView(View) is not supported in LazyListView");

		super.addView(view, index, params);
		// Keeps the scroll bars last among the children, so they draw over the items.
		scrollBars.bringToFront();
	}

	/**
	 * Determines whether a child view is accepted.
	 *
	 * @param child view
	 * @param params layoutparams
	 * @return true if accepted
	 */
	private boolean acceptChildView(View child, ViewGroup.LayoutParams params)
	{
		// addingInternally is set only while this view adds its own children.
		if (addingInternally)
			return true;

		if (!(params instanceof ItemLayoutParams))
			return false;

		int role = ((ItemLayoutParams) params).autoRole;

		// Only the first role-1 child becomes pinnedView; any later one falls through to the last
		// check.
		if (role == 1)
		{
			if (pinnedView == null)
			{
				pinnedView = child;
				return true;
			}
		}
		else if (role == 2)
		{
			secondaryChildren.add(child);
			return true;
		}

		// Other children are accepted at run time, but in the layout preview they are rejected, so
		// addView throws.
		return !isInEditMode();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return (p instanceof ItemLayoutParams);
	}

	@Override
	protected ItemLayoutParams generateDefaultLayoutParams()
	{
		// Width wraps and height fills, with role 1; addItemView uses these for item views without
		// params, where addingInternally skips the role check.
		return new ItemLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
	}

	@Override
	public ItemLayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new ItemLayoutParams(getContext(), attrs);
	}

	@Override
	protected ItemLayoutParams generateLayoutParams(ViewGroup.LayoutParams params)
	{
		// Copies the sizes of any params and resets the role to 0.
		return new ItemLayoutParams(params);
	}

	/**
	 * Layout parameters of the children.
	 *
	 * XML layout attributes:
	 *
	 * <ul>
	 *     <li>role: 0 list item, 1 pinned view for move mode, 2 view shown while the list is empty</li>
	 *     <li>gravity: alignment of the view shown while the list is empty</li>
	 * </ul>
	 */
	public static class ItemLayoutParams extends ViewGroup.MarginLayoutParams
	{
		public int autoRole;

		/**
		 * Read by SecondaryChildren.layout; 0 centres the view on both axes through
		 * completeGravity.
		 */
		public int gravityValue;

		public ItemLayoutParams(Context context, AttributeSet attrs)
		{
			super(context, attrs);

			TypedArray a = context.obtainStyledAttributes(attrs,
					StyleableAttributes.LazyListView_Layout);

			autoRole = a.getInteger(StyleableAttributes.LazyListView_Layout_role, 0);
			gravityValue = a.getInt(StyleableAttributes.LazyListView_Layout_android_gravity, 0);

			a.recycle();
		}

		public ItemLayoutParams(int width, int height, int kind)
		{
			super(width, height);

			autoRole = kind;
		}

		public ItemLayoutParams(ViewGroup.LayoutParams params)
		{
			super(params);
			autoRole = 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// The scroller sees every event first and the DragHelper second, so dragging and
		// long-press detection get every event, whatever the switch below decides.
		boolean ret = scroller.onTouch(event);

		clickHelper.processTouchEvent(event);

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any automatic scroll before the item under the finger is
				// looked up.
				autoScroller.stop();

				// Select the item at the touch point.
				if (!selectItemAtTouch())
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				touchPoint.update(event);
				break;
		}

		// When selectItemAtTouch fails, which happens only when the selector refuses the item, the
		// down is still claimed with true; otherwise the scroller's answer is returned.
		return ret;
	}

	/**
	 * Determines the item under the touch point and selects it,
	 * then prepares scrolling.
	 *
	 * @return false if the item under the touch point could not be selected
	 */
	private boolean selectItemAtTouch()
	{
		// The touch point is reordered so that width holds the primary-axis coordinate; the object
		// is recycled once the item has been found.
		Axis.FloatSize polar;

		polar = orientation.obtainFloatSize(touchPoint.x, touchPoint.y, true);

		pressedItem = findItemAtOffset(polar.width);
		polar.recycleSelf();

		if (pressedItem == null)
			return beginTouchScroll(false, false);

		// Fake items are not selectable.
		if (pressedItem.index < 0)
			return beginTouchScroll(false, false);

		// In move mode, a touch on the selected item activates the move scroll so the drag carries
		// it. In move mode on another item, or outside move mode on the selected item, the list
		// just scrolls. Otherwise the pressed item is selected first, and a refusing selector ends
		// with false.
		final boolean isTouched = (pressedItem == selectedItem);

		if (moveMode && isTouched)
			return beginTouchScroll(true, true);

		if (moveMode || isTouched)
			return beginTouchScroll(false, true);

		if (!selectItem(pressedItem))
			return false;

		return beginTouchScroll(false, true);
	}

	private void commitMove()
	{
		// The target comes from the selected item's fractional offset: with 10 items an offset of
		// 2.6 gives index 3 with fractional true. ItemSelectable views get drop(true, ...) with
		// the value at that target; other items are moved by the source's moveRange.
		if (selectedItem == null)
			return;

		OperationList<?> provider = items.getSource();

		if (provider == null)
			return;

		ItemRange range = new ItemRange(selectedItem.offset, provider.size());

		if (selectedItem.view instanceof ItemSelectable)
		{
			ItemPosition p = ItemPosition.of(provider.size(), selectedItem.index, range.index, range.fractional);

			if (p != null)
				((ItemSelectable) selectedItem.view).drop(true, provider.get(p.targetIndex), p.placement);
		}
		else
			provider.moveRange(selectedItem.index, range.index, false);
	}

	private ItemInfo findItemAtOffset(float offset)
	{
		// Converts the pixel coordinate to item units. With itemSize 64, a scroll offset of 128
		// and a touch at 40, offset is 2.625, so an item whose offset lies in [1.625, 2.625)
		// matches, such as the one at 2.0. The first match in list order wins.
		offset += primaryBounds.getOffset();
		offset /= itemSize;

		float mn = offset - 1.0f, mx = offset;

		for (ItemInfo c : itemList)
		{
			if ((c.offset >= mn) && (c.offset < mx))
				return c;
		}

		return null;
	}

	/**
	 * Handles touches before the children get them. In move mode
	 * the touched item gets the event forwarded.
	 *
	 * @param event motion event
	 *
	 * @return True, if event is handled
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		switch (gestureDetector.track(event))
		{
			case 0:
				// Case 0 starts a gesture: the intercept block is lifted, any automatic scroll or
				// fling stops, and the down event is stored for handleSelectionTouch.
				interceptDisabled = false;

				autoScroller.stop();

				touchPoint.init(event);

				// Cancel scrolling...
				if (scroller.isFlinging())
					scroller.reset();

				if (lastDownEvent != null)
					lastDownEvent.recycle();

				lastDownEvent = MotionEvent.obtain(event);

				if (moveMode)
				{
					// Pressed the pinned...
					if (isPinnedHit())
					{
						setMoveMode(false);
						return true;
					}

					// Any other touch in move mode ends the move scroll; the selection is held
					// only when the touch lands on the selected item.
					moveScroll.cancel();

					Axis.FloatSize polar = orientation.obtainFloatSize(touchPoint.x, touchPoint.y, true);

					ItemInfo ii = findItemAtOffset(polar.width);

					polar.recycleSelf();

					scroller.setHoldSelection(ii == selectedItem);

					if (ii != null)
					{
						// ItemSelectable views get the gesture through normal dispatch, so the
						// list does not intercept. Other item views get a copy through
						// dispatchToItem while the list takes the gesture.
						if (ii.view instanceof ItemSelectable)
							return false;

						dispatchToItem(ii, event);
					}

					return true;
				}

				break;

			case 1:
				touchPoint.update(event);

				// Once the finger has moved past clickHelper.slop, or at any move in move mode,
				// the list takes the gesture if handleSelectionTouch accepts it.
				if ((moveMode || !(gestureDetector.getDistance() <= clickHelper.slop)) && handleSelectionTouch(event))
					return true;

				break;

			case 2:
			case 4:
				interceptDisabled = false;
				break;

			case 5:
				// With two or more fingers the gesture is taken only for an enabled resizer, which
				// turns the pinch into a change of item size.
				if (gestureDetector.getPointerCount() >= 2)
				{
					if ((unitResizer != null) && unitResizer.isEnabled() && handleSelectionTouch(event))
						return true;
				}
				break;
		}

		// In move mode the later events of a gesture also reach the item under the finger; the
		// down event has already returned above.
		if (moveMode)
		{
			// Pass the event to the item view under the touch point.
			Axis.FloatSize polar = orientation.obtainFloatSize(touchPoint.x, touchPoint.y, true);

			ItemInfo ii = findItemAtOffset(polar.width);

			polar.recycleSelf();

			dispatchToItem(ii, event);
		}

		return super.onInterceptTouchEvent(event);
	}

	private boolean handleSelectionTouch(MotionEvent event)
	{
		// Only a gesture the scroller has not yet started can be taken over.
		if (interceptDisabled)
			return false;

		if (!scroller.isDragging() && !scroller.isFlinging())
		{
			if (event.getActionMasked() != MotionEvent.ACTION_MOVE)
				Log.i("LLV", "late");

			// touchPoint is set back to the down position for selectItemAtTouch, so the item under
			// the start of the gesture is chosen; afterwards the current point is restored.
			TouchPoint p = new TouchPoint(touchPoint);

			touchPoint.init(lastDownEvent);

			boolean hit = selectItemAtTouch();

			touchPoint = new TouchPoint(p);
			autoScroller.stop();

			if (!hit)
				return false;

			// Replaying the down event and then the current one lets the scroller start its drag
			// at the original down point instead of jumping.
			scroller.onTouch(lastDownEvent);
			scroller.onTouch(event);

			return true;
		}

		return false;
	}

	/**
	 * Sets the size that each item occupies in the view, in pixels
	 * along the scrolling orientation.
	 *
	 * @param size	the item's size in pixels
	 */
	public void setItemSize(int size)
	{
		// Sizes below 1 become 1. Unlike setItemSizeFloat, this sets scaleItemSize to the exact
		// integer, which drops any fraction left from scaling.
		size = Math.max(1, size);

		if (size == itemSize)
			return;

		itemSize = size;

		scaleItemSize = itemSize;
		primaryBounds.setUnitSize((float) itemSize);

		if (unitResizer != null)
			unitResizer.onItemSizeChanged(itemSize);

		requestLayout();
	}

	public int getItemSize()
	{
		return itemSize;
	}

	/**
	 * Each public method picks the moving or the normal handler from moveMode at the time of the
	 * call.
	 */
	private class KeyHandler
	{
		private boolean onKeyDownMoving(int keyCode, KeyEvent event)
		{
			// In move mode BACK drops the move without committing it, ENTER leaves the mode with a
			// commit, DPAD_CENTER is tracked so a long press reaches onLongPressMoving, and up and
			// down move the item by one slot.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if (cancelMoveMode())
						return true;
					break;

				case KeyEvent.KEYCODE_DPAD_CENTER:
					event.startTracking();
					return true;

				case KeyEvent.KEYCODE_ENTER:
					setMoveMode(false);
					return true;

				case KeyEvent.KEYCODE_DPAD_UP:
					moveSelectedBy(-1);
					return true;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					moveSelectedBy(+1);
					return true;
			}

			return false;
		}

		private boolean onKeyDownNormal(int keyCode, KeyEvent event)
		{
			if ((selectedItem != null) && (selectedItem.view != null))
			{
				if (selectedItem.view.onKeyDown(keyCode, event))
					return true;
			}

			switch (keyCode)
			{
				// Tracking DPAD_CENTER lets a long press arrive as onKeyLongPress, where it enters
				// move mode.
				case KeyEvent.KEYCODE_DPAD_CENTER:
					event.startTracking();
					return true;

				case KeyEvent.KEYCODE_DPAD_UP:
					if (moveSelection(-1))
						return true;
					break;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (moveSelection(+1))
						return true;
					break;
			}

			return false;
		}

		private boolean onLongPressMoving(int keyCode, KeyEvent event)
		{
			// A long press on DPAD_CENTER leaves move mode with a commit, since setMoveMode does
			// not force the exit.
			if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
				return false;

			setMoveMode(false);
			return true;
		}

		private boolean onLongPressNormal(int keyCode, KeyEvent event)
		{
			if ((selectedItem != null) && (selectedItem.view != null))
			{
				if (selectedItem.view.onKeyLongPress(keyCode, event))
					return true;
			}

			// Of the keys the selected view does not take on a long press, only DPAD_CENTER enters
			// move mode.
			if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
				return false;

			setMoveMode(true);
			return true;
		}

		private boolean onKeyUpNormal(int keyCode, KeyEvent event)
		{
			return (selectedItem != null) && (selectedItem.view != null)
					&& selectedItem.view.onKeyUp(keyCode, event);
		}

		public boolean keyDown(int keyCode, KeyEvent event)
		{
			return moveMode ? onKeyDownMoving(keyCode, event) : onKeyDownNormal(keyCode, event);
		}

		public boolean keyLongPress(int keyCode, KeyEvent event)
		{
			return moveMode ? onLongPressMoving(keyCode, event) : onLongPressNormal(keyCode, event);
		}

		public boolean keyUp(int keyCode, KeyEvent event)
		{
			return moveMode ? onKeyUpMoving(keyCode, event) : onKeyUpNormal(keyCode, event);
		}

		/**
		 * Key ups in move mode are left to the superclass.
		 */
		private boolean onKeyUpMoving(int keyCode, KeyEvent event)
		{
			return false;
		}
	}

	/**
	 * Keys go to the selected item first; only keys it doesn't handle
	 * move the selection or toggle move mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A disabled list passes key downs straight to the superclass.
		if (!isEnabled())
			return super.onKeyDown(keyCode, event);

		if (keyHandler.keyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyHandler.keyUp(keyCode, event))
			return true;

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyHandler.keyLongPress(keyCode, event))
			return true;

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previous)
	{
		super.onFocusChanged(gainFocus, direction, previous);

		// Losing focus asks the auto-scroller to bring the selection into view at once. Gaining
		// focus without a selection picks the last item when focus comes backward and the first
		// when it comes forward; a null previous rect leaves the selection empty.
		if (!gainFocus)
		{
			autoScroller.show(true);
		}
		else if (selectedItem == null)
		{
			if (previous == null)
				return;

			// Select an item if none is selected yet.
			switch (direction & (View.FOCUS_BACKWARD | View.FOCUS_FORWARD))
			{
				case View.FOCUS_BACKWARD:
					moveSelection(-1);
					break;

				case View.FOCUS_FORWARD:
					moveSelection(+1);
					break;
			}
		}
	}

	private boolean moveSelection(int direction)
	{
		// The selection is first rebuilt from the selector's value, so the step starts from the
		// current item.
		updateSelectionFromTouch();
		ItemInfo newSel = new SelectionLoader(direction).load();

		if (newSel == selectedItem)
			return false;

		// The same item, an item without a view, or a refusal by the selector leaves the selection
		// and returns false; on success the new item is scrolled into view.
		if ((newSel != null) && (newSel.view != null))
		{
			if (!selectItem(newSel))
				return false;

			showSelected();
			autoScroller.update();
			return true;
		}

		return false;
	}

	public void setItems(LazyListAdapter<?, ?> items)
	{
		// Move mode is cancelled while the old adapter is still attached, so the move is dropped
		// rather than committed; then the old adapter is detached before the list is cleared.
		if (this.items == items)
			return;

		// Cleanup move mode.
		cancelMoveMode();

		if (this.items != null)
		{
			this.items.attach((LazyListView) null);
			itemProvider.publicList.shareWith(itemList);
		}

		this.items = items;
		selectedItem = null;

		itemList.clear();

		// Only the scroll bars, the pinned view and role-2 children stay; the old item views are
		// removed and the scroll goes back to 0, 0.
		removeUnusedChildren();

		scroller.jumpTo(0.0f, 0.0f);

		if (this.items == null)
		{
			itemProvider = null;
			return;
		}

		itemProvider = this.items.getDataSet();

		this.items.attach(this);

		// Each new slot gets a fresh ItemInfo whose offset is -100, so its first layout places it
		// and may fade it in.
		itemList.linkFrom(itemProvider.publicList, new ValueSource<ItemInfo>()
		{
			@Override
			public ItemInfo get()
			{
				return new ItemInfo();
			}
		});

		requestLayout();
	}

	public LazyListAdapter<?, ?> getItems()
	{
		return items;
	}

	private void removeUnusedChildren()
	{
		int i = 0;

		// The index advances only when a child is kept, because removeViewAt shifts the later
		// children down.
		while (i < getChildCount())
		{
			final View v = getChildAt(i);

			if (!isStaticChild(v))
				removeViewAt(i);
			else
				i += 1;
		}
	}

	private boolean isStaticChild(View view)
	{
		if (view == null)
			return false;

		if (view == scrollBars)
			return true;

		if (view == pinnedView)
			return true;

		return secondaryChildren.contains(view);
	}

	/**
	 * Sets the optional receiver that is asked before move mode starts
	 * and informed when it has changed.
	 *
	 * @param moveModeInformer receiver that implements {@link MoveModeInformer}
	 */
	public void setMoveModeInformer(MoveModeInformer moveModeInformer)
	{
		this.moveModeInformer = moveModeInformer;
	}

	public MoveModeInformer getMoveModeInformer()
	{
		return moveModeInformer;
	}

	public void setOnScrollStartOverSelectedListener(OnScrollStartListener scrollStartListener)
	{
		this.scrollStartListener = scrollStartListener;
	}

	public void setOnLeerChangeListener(OnLeerChangeListener onLeereChangeListener)
	{
		this.onLeerChangeListener = onLeereChangeListener;
	}

	public OnLeerChangeListener getOnLeerChangeListener()
	{
		return onLeerChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (measuring)
			return;

		boolean canLog = true;

		measuring = true;

		// The scroll bars are measured with the full specs, and the bars and the pinned view move
		// to the end of the child order so they draw over the items.
		scrollBars.measure(widthMeasureSpec, heightMeasureSpec);
		scrollBars.bringToFront();

		if (pinnedView != null)
			pinnedView.bringToFront();

		measurePass.widthSpec = widthMeasureSpec;
		measurePass.heightSpec = heightMeasureSpec;

		// e is true when there is no data set or the data set holds no items.
		boolean e = ((itemProvider == null) || (itemProvider.size() < 1));

		// For an empty list whose cross content is positive and differs from the view size, both
		// scroll positions and the cross content size go back to 0.
		if (e && (secondaryBounds.getContentSize() > 0.0f) && (secondaryBounds.getViewSize() != secondaryBounds.getContentSize()))
		{
			primaryBounds.getScroll().setPosition(0.0f);
			secondaryBounds.setContentSize(0.0f);
			secondaryBounds.getScroll().setPosition(0.0f);
		}

		try
		{
			itemList.accept(measurePass);
		}
		catch (Exception err)
		{
			// canLog turns false only after the first Log.e returns; if that call threw
			// OutOfMemoryError, gc runs and canLog stays true, so the retry below logs once more.
			try
			{
				Log.e(LOG_LAZY, "measure", err);
				canLog = false;
			}
			catch (OutOfMemoryError errf)
			{
				System.gc();
			}

			// Retry logging if the first attempt ran out of memory.
			if (canLog)
			{
				try
				{
					Log.e(LOG_LAZY, "measure", err);
				}
				catch (OutOfMemoryError ignored)
				{
				}
			}

			// A failed pass still requests another layout and redraw.
			scroller.onStateChanged();
		}

		maxItemSize = measurePass.maxExtent;
		updateFadeEdge();

		// Uses the non-short-circuit operators; in the layout preview the role-2 children always
		// set the size.
		if ((showEmpty & e) | isInEditMode())
		{
			secondaryChildren.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(secondaryChildren.size.widthParam.size, secondaryChildren.size.heightParam.size);
		}
		else
		{
			secondaryChildren.hide();
			setMeasuredDimension(measurePass.width, measurePass.height);
		}

		measuring = false;
	}

	@Override
	public boolean showContextMenuForChild(View originalView)
	{
		// Cancelling the DragHelper keeps its long press from firing once a child has shown a
		// context menu.
		clickHelper.cancel();
		return super.showContextMenuForChild(originalView);
	}

	/**
	 * Computes the measures for the list item views.
	 */
	private class MeasurePass extends ItemVisitor<ItemInfo>
	{
		// The measured width and height.
		public int height, width;

		// Original measure specification received in onMeasure().
		public int heightSpec, widthSpec;

		// The item width and height specs after orientation has been applied.
		private int itemHeightSpec, itemWidthSpec;

		// The maximum measured size of the items.
		private int maxExtent;

		// The secondary offset when secondary scrolling is active.
		private int secondaryOffset;

		// The primary scroll offset.
		private int scrollOffset;

		/**
		 * Scroll offset and item size at the end of the previous pass, used by measurePinned to
		 * keep the moved item in place; beginTouchScroll resets previousScrollOffset in move mode.
		 */
		private int previousScrollOffset = 0;
		private int previousItemSize;

		// Holds the size from before the pass, to be adjusted after it.
		private Axis.IntSize savedSize;

		private boolean scrolling;

		boolean selectedMeasured = false;

		/**
		 * Updates the offset of the selected item and measures the pinned view in move mode.
		 */
		private void measurePinned()
		{
			if ((selectedItem == null) || !moveMode)
				return;

			// Invalid pinned?
			if (selectedItem.index < 0)
			{
				super.removeCurrent();
				cancelMoveMode();
				return;
			}

			// The moved item's offset comes from the move scroll while that is active, from the
			// index while the offset is still below -2 (a fresh entry holds -100), and otherwise
			// follows the list scroll. With a previous scroll of 128 at size 64 (2 items) and now
			// 192 (3 items), offset 5 becomes 5 - (2 - 3) = 6, so the item keeps its place on
			// screen.
			if (moveScroll.active)
				selectedItem.offset = moveScroll.getSelectedOffset();
			else if (selectedItem.offset < -2.0f)
				selectedItem.offset = selectedItem.index;
			else
			{
				// Follow the scrolling since the last pass.
				double offset = selectedItem.offset;

				selectedItem.offset = (float) (offset - ((double) previousScrollOffset / (double) previousItemSize - (double) scrollOffset / (double) itemSize));
			}

			float offset = selectedItem.offset;
			OperationList<?> provider = items.getSource();
			boolean enable = false;
			int maxPos;

			// With no source the target is clamped to 0.
			if (provider == null)
				maxPos = 0;
			else
				maxPos = provider.size();

			ItemRange newItemOffset = new ItemRange(offset, maxPos);

			// setMove runs before the items are laid out, so their target offsets already take the
			// move into account.
			positionMap.setMove(selectedItem.index, newItemOffset.index);

			boolean changedItem = !newItemOffset.matches(lastItemRange);

			lastItemRange = newItemOffset;

			ItemPosition targetChange = ItemPosition.of(maxPos, selectedItem.index, newItemOffset.index, newItemOffset.fractional);

			// The pinned view's enabled state shows whether a drop at the new target is possible:
			// an ItemSelectable view answers through a drop(false, ...) preview, and other views
			// through the source's canMove. The state is updated only when the target range
			// changes.
			if (changedItem && (targetChange != null))
			{
				if (selectedItem.view instanceof ItemSelectable)
				{
					enable = ((ItemSelectable) selectedItem.view).drop(false, provider.get(targetChange.targetIndex), targetChange.placement);

					// Without an active move scroll the list is settled after the pass, through
					// the posted runnable.
					if (!moveScroll.active)
						postSettle();
				}
				else if ((pinnedView != null) && (provider != null)
						&& provider.canMove(selectedItem.index, newItemOffset.index, false))
				{
					enable = true;
				}
			}

			if (pinnedView != null)
			{
				// selectedMeasured is set only when pinnedView exists, so onEnd can use pinnedView
				// without a null check.
				selectedMeasured = true;

				pinnedView.measure(itemWidthSpec, itemHeightSpec);

				if (changedItem)
					pinnedView.setEnabled(enable);
			}
		}

		@Override
		protected void onStart()
		{
			width = MeasureSpec.getSize(widthSpec);
			height = MeasureSpec.getSize(heightSpec);

			Axis.IntSize polar = orientation.obtainIntSize(width, height, true);
			Axis.IntSize op = orientation.obtainIntSize(widthSpec, heightSpec, true);

			// The sizes are kept in primary/cross order for onEnd, which narrows or widens them by
			// mode.
			savedSize = polar.copy();

			// The primary size is exactly itemSize. With secondary scrolling on, the cross value
			// stays a plain pixel size whose mode bits are 0, which MeasureSpec reads as
			// UNSPECIFIED, so items may measure wider than the view and maxExtent grows to match.
			// With it off, the cross spec keeps the parent's mode.
			polar.width = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);

			if (!secondaryScrolling)
			{
				int orientationMode = MeasureSpec.getMode(op.height);

				polar.height = MeasureSpec.makeMeasureSpec(polar.height, orientationMode);
			}

			polar.toViewCoordinates();

			itemHeightSpec = polar.height;
			itemWidthSpec = polar.width;

			maxExtent = 0;

			selectedMeasured = false;

			// Scroll, move scroll and selection are brought up to date before the visible range is
			// read, so requestRange asks for the indices this pass will show.
			scroller.update();
			moveScroll.apply();
			updateSelectionFromTouch();

			int g = primaryBounds.getFirstIndex();
			int c = primaryBounds.getLastIndex();

			if (itemProvider == null)
				return;

			secondaryOffset = (int) secondaryBounds.getOffset();
			scrollOffset = (int) (orientation.horizontal ? scroller.getScrollPositionX() : scroller.getScrollPositionY()).getPosition();

			itemProvider.requestRange(g, c);

			positionMap.reset();

			measurePinned();

			polar.recycleSelf();
			op.recycleSelf();

			scrolling = scroller.isFlinging();

			if ((pressedItem instanceof Scrollable) && secondaryScrolling)
			{
				boolean touched = secondaryTouched;
			}
		}

		@Override
		protected boolean onItem(ItemInfo item)
		{
			if (item == null)
				return true;

			// index is the visitor's current slot; bind refreshes the item's data index and view
			// for it.
			item.bind(index);

			View v = item.view;

			if (v == null)
				return true;

			v.setVisibility(View.VISIBLE);

			// The cross scroll is handed to each item when it applies to all items, or while a
			// touched item's scroll is captured.
			if (secondaryScrolling
					&& (!secondaryTouched
					|| secondaryScroll.isActive()))
			{
				if (item.view instanceof SeekableReader)
					((SeekableReader) item.view).setScroll(secondaryOffset);

				if (item.view instanceof Scrollable)
					((Scrollable) item.view).onScrollChanged(secondaryBounds.getScroll(), scrolling, getItemState(item));
			}

			// Selection and refresh state are handed over before measure, so the view measures
			// with them.
			if (item.view instanceof ListItemAction)
				((ListItemAction) item.view).setListSelected(item == selectedItem);

			if (item.view instanceof SelectableItem)
				((SelectableItem) item.view).beforeMeasure();

			if (item.view instanceof LazySelectable)
				((LazySelectable) item.view).refresh(needsRefresh);

			item.view.measure(itemWidthSpec, itemHeightSpec);

			// extent is the cross-axis size; the largest becomes maxExtent.
			item.extent = orientation.crossSize(item.view);

			maxExtent = Math.max(maxExtent, item.extent);

			return true;
		}

		@Override
		protected void onEnd()
		{
			// Remember scroll offset and item size for the pinned item offset.
			previousScrollOffset = scrollOffset;
			previousItemSize = itemSize;

			needsRefresh = false;

			if (selectedMeasured)
				pinnedView.setVisibility(View.VISIBLE);
			else if (pinnedView != null)
				pinnedView.setVisibility(View.INVISIBLE);

			// The final size depends on the mode, in primary/cross order. On the cross axis
			// AT_MOST shrinks to maxExtent and UNSPECIFIED grows to it, so with AT_MOST 500 and
			// the widest item at 320 the result is 320. On the primary axis AT_MOST caps the
			// content extent and UNSPECIFIED uses it. EXACTLY keeps the parent's size.
			int om = MeasureSpec.getMode(widthSpec),
					osm = MeasureSpec.getMode(heightSpec);

			Axis.IntSize polar = orientation.obtainIntSize(om, osm, true);

			int orientationMode = polar.height;

			if (orientationMode == MeasureSpec.AT_MOST)
				savedSize.height = Math.min(maxExtent, savedSize.height);
			else if (orientationMode == MeasureSpec.UNSPECIFIED)
				savedSize.height = Math.max(maxExtent, savedSize.height);

			int orientationSize = polar.width;

			if (orientationSize == MeasureSpec.AT_MOST)
				savedSize.width = Math.min((int) primaryScale.getExtent(), savedSize.width);
			else if (orientationSize == MeasureSpec.UNSPECIFIED)
				savedSize.width = (int) primaryScale.getExtent();

			savedSize.toViewCoordinates();

			width = savedSize.width;
			height = savedSize.height;

			savedSize.recycleSelf();
			polar.recycleSelf();
		}
	}

	/**
	 * Computes the sizes and positions for the visible item views.
	 */
	private class LayoutPass extends ItemVisitor<ItemInfo>
	{
		// The size of the view across the scrolling orientation.
		int layoutSize;

		// Stays true while no item is animating.
		boolean animating;

		/**
		 * Visible index range from primaryBounds, read once per pass.
		 */
		private int firstItem, lastVisible;

		// The primary scroll offset.
		private int scrollOffset;

		// The secondary offset when secondary scrolling is active.
		private int secondaryOffset;

		/**
		 * Clock time of the last pass and the milliseconds since it; these drive the offset
		 * animations.
		 */
		private long lastTime;
		private long frameDelta;
		private boolean scrolling;

		private boolean startFadeIn(ItemInfo item)
		{
			// A newly placed item starts at its target offset rather than sliding in.
			item.offset = positionMap.offsetOf(item.index);

			// A fade starts only for slots that bind reported as detached, and only with a
			// positive duration.
			if ((animationDuration > 0L) && item.fadeIn)
			{
				item.animStart = lastTime;
				item.animState = AnimationState.EINBLENDEN;

				animating = false;
				animatingViews.put(item.view, item);

				return true;
			}

			item.animState = AnimationState.NONE;
			return false;
		}

		private boolean isOutOfRange(ItemInfo item)
		{
			// An item stays while its index lies in [firstItem, lastVisible) or its offset in
			// [firstItem - 1, lastVisible]. With firstItem 4 and lastVisible 10, an item of index
			// 2 moving at offset 3.5 is still laid out; the selected item never counts as out of
			// range.
			int ic = item.index;

			if ((ic >= firstItem) && (ic < lastVisible))
				return false;

			float o = item.offset;

			if ((o >= firstItem - 1) && (o <= lastVisible))
				return false;

			return item != selectedItem;
		}

		private boolean animateOffset(ItemInfo item)
		{
			// velocity is in items per millisecond: a difference of 2 items over 300 ms gives
			// about 0.0067, so a 16 ms frame moves about 0.107 items.
			float p = positionMap.offsetOf(item.index);
			float offsetDiff = p - item.offset;

			if ((item == selectedItem) && moveMode)
				return false;

			if (offsetDiff == 0.0f)
				return false;

			// Immediately set new offset.
			if (animationDuration <= 0L)
			{
				item.velocity = 0.0f;
				item.offset = p;
				return false;
			}

			float speed = offsetDiff / animationDuration;

			// Start moving.
			if (item.velocity == 0.0f)
			{
				// The first step only sets the velocity; the item moves from the next pass on.
				item.velocity = speed;

				animating = false;
				return true;
			}

			float moved = frameDelta * item.velocity;

			// Target reached.
			if (Math.abs(moved) >= Math.abs(offsetDiff))
			{
				item.velocity = 0.0f;
				item.offset = p;
				return false;
			}

			// When the target has moved further away or to the other side, the velocity is
			// recomputed from the new distance; while the direction holds it is never lowered.
			if (Math.abs(speed) > Math.abs(item.velocity)
					|| Math.signum(speed) != Math.signum(item.velocity))
			{
				item.velocity = speed;
				moved = frameDelta * item.velocity;
			}

			item.offset += moved;

			animating = false;
			return true;
		}

		private boolean layoutItem(ItemInfo item)
		{
			if (item.view == null)
				return false;

			// Removed items fade out.
			if (item.index < 0)
				return fadeOut(item);

			// A negative offset means the entry was never placed (new entries start at -100), so
			// its fade in starts here.
			if (item.offset < 0.0f)
				startFadeIn(item);
			else if (item.animState == AnimationState.EINBLENDEN)
				updateFadeIn(item);

			if (item.offset != positionMap.offsetOf(item.index))
				animateOffset(item);

			if (isOutOfRange(item))
				return false;

			int start, stop, anti, antiEnd;

			// Pixel span along the primary axis: offset 2.5 with itemSize 64 and scroll 100 gives
			// start 60 and stop 124.
			start = (int) (itemSize * item.offset) - scrollOffset;
			stop = start + itemSize;

			// Across, an item fills the view, except that a plain view (neither SeekableReader nor
			// Scrollable) with a known extent is shifted by the cross scroll and keeps its own
			// width.
			anti = 0;
			antiEnd = layoutSize;

			if (secondaryScrolling && (!secondaryTouched || secondaryScroll.isActive()))
			{
				if (item.view instanceof SeekableReader)
				{
					((SeekableReader) item.view).setScroll(secondaryOffset);
				}
				else if (item.view instanceof Scrollable)
				{
					((Scrollable) item.view).onScrollChanged(secondaryBounds.getScroll(), scrolling, getItemState(item));
				}
				else if (item.extent > 0)
				{
					anti = -secondaryOffset;
					antiEnd = item.extent + anti;
				}
			}

			orientation.layoutChild(item.view, start, anti, stop, antiEnd);

			ViewUtils.requestLayoutIfIdle(item.view);

			return true;
		}

		private boolean updateFadeIn(ItemInfo item)
		{
			// The fade ends after animationDuration ms; the view then leaves animatingViews and
			// draws normally.
			if ((float) (lastTime - item.animStart) >= animationDuration)
			{
				item.animState = AnimationState.NONE;
				animatingViews.remove(item.view);
				return false;
			}

			animating = false;
			return true;
		}

		@Override
		protected void onStart()
		{
			scrollOffset = (int) primaryBounds.getOffset();
			secondaryOffset = (secondaryScrolling ? (int) secondaryBounds.getOffset() : 0);

			firstItem = primaryBounds.getFirstIndex();
			lastVisible = primaryBounds.getLastIndex();

			itemProvider.requestRange(firstItem, lastVisible);

			animating = true;

			// On the first pass lastTime is 0, so frameDelta holds the whole clock value and any
			// item that already has a velocity snaps to its target.
			final long time = AnimationUtils.currentAnimationTimeMillis();

			frameDelta = time - lastTime;
			lastTime = time;

			scrolling = scroller.isFlinging();
		}

		@Override
		protected boolean onItem(ItemInfo item)
		{
			if (item == null)
				return true;

			item.bind(index);

			// A false result drops the entry, except the moved item in move mode; any fade record
			// is removed, and a dropped selection is cleared.
			if (!layoutItem(item))
			{
				// The selected item stays while moving.
				if ((item == selectedItem) && moveMode)
					return true;

				if (item.view != null)
					animatingViews.remove(item.view);

				super.removeCurrent();

				if (item == selectedItem)
					setSelectedItemInfo(null);
			}

			return true;
		}

		@Override
		protected void onEnd()
		{
			// The pinned view is placed after all items, so it uses the final offset of the
			// selected item.
			layoutPinned();
			autoScroller.update();
		}

		/**
		 * Starts or continues fading out a removed item.
		 *
		 * @param item the info object of the item
		 *
		 * @return true while the item is still fading out
		 */
		private boolean fadeOut(ItemInfo item)
		{
			// Items never placed, or more than one slot outside the visible range, are dropped
			// without a fade.
			if (item.offset < 0.0f)
				return false;

			if (item.offset < firstItem - 1)
				return false;

			if (item.offset > lastVisible + 1)
				return false;

			if (item.animState != AnimationState.AUSBLENDEN)
			{
				item.animStart = lastTime;
				item.animState = AnimationState.AUSBLENDEN;

				animating = false;
				animatingViews.put(item.view, item);

				return true;
			}

			// Stays true until the fade has run animationDuration ms; then false drops the item.
			return !((float) (lastTime - item.animStart) >= animationDuration);
		}

		/**
		 * Layout the pinned view.
		 */
		private void layoutPinned()
		{
			if (pinnedView == null)
				return;

			if (selectedItem == null)
				return;

			if (!moveMode)
				return;

			int start, stop, anti, antiEnd, antiSize;

			// The pinned view spans the selected item along the primary axis and sits against the
			// far cross edge, inset by the scroll padding plus itemSelectorPadding items. With
			// layoutSize 400, padding 8, selector padding 0.25 and itemSize 64, m is 24, antiEnd
			// 376, and anti is 376 minus the pinned view's cross size.
			start = (int) (itemSize * selectedItem.offset) - scrollOffset;
			stop = start + itemSize;

			antiSize = orientation.crossSize(pinnedView);

			// Align to edge and user-adjust.
			float m = (orientation.horizontal ? scrollPadding.bottom : scrollPadding.right) + itemSelectorPadding * itemSize;

			antiEnd = layoutSize - (int) m;
			anti = antiEnd - antiSize;

			orientation.layoutChild(pinnedView, start, anti, stop, antiEnd);
		}
	}

	private class SelectionLoader
	{
		private ItemInfo found;
		private int offset;

		public SelectionLoader(int offset)
		{
			this.offset = offset;
		}

		/**
		 * With a selection the target is one step from its index; without one, a backward step
		 * starts at the last item and a forward step at the first.
		 */
		private int targetPosition()
		{
			if (selectedItem != null)
				return selectedItem.index + offset;

			if (offset < 0)
				return itemProvider.size() - 1;

			return 0;
		}

		public ItemInfo load()
		{
			// The lookup runs as a callback queued on itemList; load returns whatever the callback
			// has stored in found, and a data position with a negative slot leaves it null.
			itemList.enqueue(new AttachCallback()
			{
				@Override
				public void run()
				{
					if (itemProvider == null)
						return;

					int position = targetPosition();
					int slot = itemProvider.positionOf(position);

					if (slot < 0)
						return;

					found = itemList.get(slot);

					if (found == null)
						return;

					found.bind(slot);
				}
			});

			return found;
		}
	}

	private void setSelectedHighlight(boolean state)
	{
		if (selectedItem == null)
			return;

		View view = selectedItem.view;

		// SeekableReader and Scrollable views get setLazySelected; any other view falls back to
		// View.setSelected.
		if (view instanceof SeekableReader)
			((SeekableReader) view).setLazySelected(state);
		else if (view instanceof Scrollable)
			((Scrollable) view).setLazySelected(state);
		else if (view != null)
			view.setSelected(state);
	}

	/**
	 * Item resizer that scales the item size by touch gestures
	 * within a minimum and maximum size, multiplied by a scale.
	 */
	public class ScalingUnitResizer implements UnitResizer
	{
		/**
		 * The size bounds are multiplied by scale: with min 40, max 120 and scale 1.5, sizes stay
		 * within 60 to 180.
		 */
		private float scale = 1.0f;

		public final float maxSize;
		public final float minSize;

		private boolean enabled;

		public ScalingUnitResizer(
				float min, float max, boolean usesDP)
		{
			if (usesDP)
			{
				// dp values become pixels through the display density: 48 at density 2 becomes 96.
				float density = getResources().getDisplayMetrics().density;

				min *= density;
				max *= density;
			}

			maxSize = max;
			minSize = min;

			// Enabled only when 0 < min < max; a disabled resizer rejects every pinch.
			enabled = (min < max) && ((max > 0.0f) & (min > 0.0f));
		}

		@Override
		public boolean isEnabled()
		{
			return enabled;
		}

		public int getBaseItemSize()
		{
			// The base size is the scaled size divided back: 120 at scale 2 gives 60. Rounded, as
			// 30 at scale 1.2 comes back just below 30.
			return Math.round(getScaleItemSize() / scale);
		}

		/**
		 * The base size is multiplied by the current scale: 60 at scale 1.5 gives 90.
		 */
		public void setBaseItemSize(int itemSize)
		{
			setItemSizeFloat(itemSize * scale);
		}

		@Override
		public float scale(float factor)
		{
			// Returns 0 when disabled or when clamping leaves the size unchanged, and 1 when only
			// the unrounded size changed. Otherwise it returns the ratio of rounded sizes, such as
			// 80 / 64 = 1.25.
			if (!enabled)
				return 0.0f;

			int oldItemSize = getItemSize();

			// Limit item size in bounds.
			float newItemSize = Math.min(maxSize * scale, Math.max(scale * minSize, scaleItemSize * factor));

			if (newItemSize == scaleItemSize)
				return 0.0f;

			if (setItemSizeFloat(newItemSize))
			{
				scrollBars.setFadingEdgeWidth(itemSize);

				onItemSizeChanged(itemSize);
				return (float) itemSize / oldItemSize;
			}

			return 1.0f;
		}

		public float getScale()
		{
			return scale;
		}

		public void setScale(float toScale)
		{
			// The size is rescaled so that the base size stays: at scale 1 and size 64, a new
			// scale of 1.5 gives 96. A non-positive new scale is taken as 1.
			if (scale == toScale)
				return;

			if (scale <= 0.0f)
				return;

			if (toScale <= 0.0f)
				toScale = 1.0f;

			float newSize = toScale / scale * getScaleItemSize();

			scale = toScale;

			setItemSizeFloat(newSize);
		}

		@Override
		public void onItemSizeChanged(int size)
		{
			throw null;
		}

		@Override
		public void onAttached(int size)
		{
		}
	}

	/**
	 * Like ScalingUnitResizer, but clamps straight to minSize and maxSize without a scale factor.
	 */
	public class BoundedUnitResizer implements UnitResizer
	{
		public final float maxSize;
		public final float minSize;

		private boolean enabled;

		public BoundedUnitResizer(
				float min, float max, boolean usesDP)
		{
			if (usesDP)
			{
				float density = getResources().getDisplayMetrics().density;

				min *= density;
				max *= density;
			}

			maxSize = max;
			minSize = min;

			enabled = (min < max) && ((max > 0.0f) & (min > 0.0f));
		}

		@Override
		public boolean isEnabled()
		{
			return enabled;
		}

		@Override
		public float scale(float f)
		{
			if (!enabled)
				return 0.0f;

			int oldItemSize = getItemSize();

			// Limit item size in bounds.
			float scale = Math.min(maxSize, Math.max(minSize, scaleItemSize * f));

			if (scale == scaleItemSize)
				return 0.0f;

			if (setItemSizeFloat(scale))
			{
				scrollBars.setFadingEdgeWidth(itemSize);
				onItemSizeChanged(itemSize);
				return (float) itemSize / oldItemSize;
			}

			return 1.0f;
		}

		@Override
		public void onItemSizeChanged(int size)
		{
			throw null;
		}

		@Override
		public void onAttached(int size)
		{
		}
	}

	/**
	 * Stores the unrounded size and returns true only when the rounded size changes: with itemSize
	 * 64, 64.4 keeps 64 and returns false, while 64.6 gives 65 and requests a layout.
	 */
	public boolean setItemSizeFloat(float size)
	{
		scaleItemSize = size;

		int newItemSize = Math.max(1, Math.round(scaleItemSize));

		if (newItemSize == itemSize)
			return false;

		itemSize = newItemSize;

		primaryBounds.setUnitSize((float) itemSize);

		if (unitResizer != null)
			unitResizer.onItemSizeChanged(itemSize);

		requestLayout();
		return true;
	}

	/**
	 * Enables or disables move mode.
	 *
	 * @param active true to enable move mode
	 */
	public void setMoveMode(boolean active)
	{
		setMoveModeInternal(active, false);
	}

	private void setMoveModeInternal(boolean active, boolean forced)
	{
		// Enabling needs move support, a selection taken from the selector's value, and a source
		// that can move that item. The informer is asked in both directions but can veto only
		// enabling.
		if (moveMode == active)
			return;

		if (itemList == null)
			return;

		if (active)
		{
			if (!supportMove)
				return;

			updateSelectionFromTouch();

			if (selectedItem == null)
				return;

			OperationList<?> provider = items.getSource();

			if (provider == null)
				return;

			if (!provider.canMove(selectedItem.index, selectedItem.index, false))
				return;
		}

		if (moveModeInformer != null)
		{
			boolean canEdit = moveModeInformer.onMoveModeRequested(active);

			if (active && !canEdit)
				return;
		}

		moveMode = active;

		// The state changes only after every check has passed, with haptic feedback and the
		// move-mode animation started from the current time.
		super.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		long now = AnimationUtils.currentAnimationTimeMillis();

		animators.scrollAnimator.animateTo(moveMode, now);

		lastItemRange = null;

		if (moveMode)
		{
			// The selected view and then the scroll bars go to the end of the child order, so the
			// item draws above the others and the bars above everything.
			super.bringChildToFront(selectedItem.view);
			super.bringChildToFront(scrollBars);

			// An ItemSelectable view's own move scroll drives the cross axis; other views give
			// null.
			ScrollPosition selection = selectedItem.getMoveScroll();

			if (orientation.horizontal)
				scroller.setMoveScrollY(selection);
			else
				scroller.setMoveScrollX(selection);

			// The primary scroll gets a margin of 0.7 pages, 350 pixels for a 500-pixel page.
			primaryScale.setMargin(primaryScale.getPageSize() * 0.7f);
		}
		else
		{
			// cancelMoveMode passes forced, so the move is dropped; every other exit commits it.
			if (!forced)
				commitMove();

			beginTouchScroll(false, false);

			scrollBars.setFadingEdgePadding(scrollPadding);

			scroller.setMoveScrollX(null);
			scroller.setMoveScrollY(null);
			// Taps are blocked for the next two scroller updates, so the finger that left move
			// mode does not also tap an item.
			scroller.suppressTaps();

			primaryScale.setMargin(0.0f);
		}

		if (items != null)
			items.setMoveMode(moveMode);

		scroller.onStateChanged();

		if (moveModeInformer != null)
			moveModeInformer.onMoveModeChanged(moveMode);
	}

	/**
	 * onMoveModeRequested is asked before every change, but its answer matters only when move mode
	 * is being turned on; onMoveModeChanged reports the new state at the end.
	 */
	public interface MoveModeInformer
	{
		void onMoveModeChanged(boolean moveMode);

		boolean onMoveModeRequested(boolean requestedMode);
	}

	/**
	 * Scroll state that follows the selected item while it is moved.
	 */
	private class MoveScrollHelper
	{
		/**
		 * Position in pixels equal to minus the moved item's pixel start, so getSelectedOffset
		 * turns -192 at size 64 into offset 3.
		 */
		ScrollPosition scroll;
		private float startPosition;
		boolean active = false;

		/**
		 * Computes the primary scroll position that keeps the moved item visible.
		 *
		 * @return the new scroll position
		 */
		private float computeOffset()
		{
			// n is the item's pixel start. Above the view start recorded at activation, the view
			// follows it; beyond one page further on, the view moves so the item's end meets the
			// far edge. With start 0, page 500 and the item at 520 with extent 64, edge is 584 and
			// the result 84; otherwise the scroll stays.
			float n = -scroll.getPosition();

			if (n < startPosition)
				return n;

			float d = primaryScale.getPageSize();
			float upperBound = startPosition + d;
			float edge = -scroll.getPosition() + scroll.getExtent();

			if (edge > upperBound)
				return edge - d;

			return primaryScale.getPosition();
		}

		public void apply()
		{
			if (!active)
				return;

			// The computed position is clamped into primaryScale's range before use.
			primaryScale.setPosition(primaryScale.clamp(computeOffset()));
		}

		public void cancel()
		{
			active = false;
		}

		/**
		 * Converts the move scroll to a selected item offset.
		 *
		 * @return the converted offset value
		 */
		public float getSelectedOffset()
		{
			return -scroll.getPosition() / itemSize;
		}

		/**
		 * Returns the scroll state in use.
		 *
		 * @return either the default or the move-mode scroll state
		 */
		public ScrollPosition getActiveScroll()
		{
			return (active ? scroll : primaryScale);
		}

		/**
		 * Activates move scrolling.
		 */
		public void activate()
		{
			if (active)
				return;

			if (scroll == null)
				scroll = new ScrollPosition(0.0f);

			active = true;

			// The move scroll may span the whole list, is one item long, and starts at the
			// selected item; startPosition records where the list was at that moment. A
			// selectedItem is required.
			scroll.setLimit(primaryScale.getExtent());
			scroll.setExtent(itemSize);
			scroll.setPosition(-selectedItem.offset * itemSize);

			startPosition = primaryScale.getPosition();
		}
	}

	public void centerSelection()
	{
		autoScroller.center(true);
	}

	public interface OnScrollStartListener
	{
		boolean onStart();
	}

	/**
	 * Scrolls the selection into view or to the centre on request, waiting while the scroller is
	 * busy in the way the request needs.
	 */
	private class AutoScroller
	{
		private long hideTime;
		private int scrollMode = 0;
		private boolean active = false;
		private boolean wasScrolling = false;

		private void scrollCentered(boolean reverse)
		{
			float selectedPosition = primaryBounds.scrollToCenter(selectedItem.index);
			float start = secondaryBounds.getOffset();

			// If it is seekable, get its position.
			if (selectedItem.view instanceof SeekableReader)
				start = ((SeekableReader) selectedItem.view).getScrollFor(secondaryBounds.getViewSize());

			scrollTo(start, primaryBounds.getOffset() + selectedPosition, reverse);
		}

		private boolean isHolding()
		{
			// Stays true for 800 ms after hold(); the call that finds the time passed clears
			// active but still returns true, so the next call returns false.
			if (!active)
				return false;

			if (AnimationUtils.currentAnimationTimeMillis() >= hideTime)
				active = false;

			return true;
		}

		private void hold()
		{
			active = true;
			hideTime = AnimationUtils.currentAnimationTimeMillis() + 800L;
		}

		public void center(boolean reverse)
		{
			setMode(MODE_SCROLL, reverse);
		}

		public void show(boolean reverse)
		{
			int mode = (scrollMode & MODE_MASK);

			// Keeps any pending kind and only adds the direction; with nothing pending it uses
			// MODE_AUTOSCROLL, so show(true) from idle gives 9.
			setMode(mode == 0 ? MODE_AUTOSCROLL : mode, reverse);
		}

		public void stop()
		{
			setMode(0, false);
		}

		private void setMode(int mode, boolean reverse)
		{
			// A non-reverse request starts an 800 ms hold, and stop clears it. A new mode asks for
			// another layout, where LayoutPass.onEnd calls update.
			if ((mode != 0) && !reverse)
				hold();
			else if (mode == 0)
				active = false;

			if (reverse)
				mode |= MODE_DIRECTION;

			if (scrollMode == mode)
				return;

			scrollMode = mode;

			if (scrollMode != 0)
				scroller.onStateChanged();
		}

		public void restart()
		{
			wasScrolling = false;
			update();
		}

		private void scrollVisible(boolean reverse)
		{
			float start = primaryBounds.scrollToShow(selectedItem.index);
			float opposite = secondaryBounds.getOffset();

			// If it is seekable, get its position.
			if (selectedItem.view instanceof SeekableReader)
				opposite = ((SeekableReader) selectedItem.view).getScrollFor(secondaryBounds.getViewSize());

			if ((start == 0.0f) && (opposite == secondaryBounds.getOffset()))
				return;

			scrollTo(opposite, primaryBounds.getOffset() + start, reverse);
		}

		public void update()
		{
			// Nothing happens after a jump or fling this object started, until restart.
			if (wasScrolling)
				return;

			if (selectedItem == null)
				return;

			if (scrollMode == 0)
				return;

			// The immediate variant is used only while not holding; it waits for a fling to end,
			// and the animated variant waits for any movement.
			boolean reverse = ((scrollMode & MODE_DIRECTION) == MODE_DIRECTION) & !isHolding();

			if ((reverse && scroller.isFlinging()) || (!reverse && scroller.isMoving()))
				return;

			scroller.reset();

			switch (scrollMode & MODE_MASK)
			{
				case MODE_AUTOSCROLL:
					scrollVisible(reverse);
					break;

				case MODE_SCROLL:
					scrollCentered(reverse);
					break;
			}

			// wasScrolling latches once this starts a fling or snaps; further updates do nothing
			// until restart().
			wasScrolling |= scroller.isFlinging();
		}

		private void scrollTo(float opposite, float primary, boolean reverse)
		{
			// The immediate variant jumps and latches wasScrolling. The animated one latches it in
			// update only if the scroller then reports a fling.
			if (reverse)
			{
				scroller.jumpTo(opposite, primary);
				wasScrolling = true;
			}
			else
				scroller.animateTo(opposite, primary, 1.0f);
		}
	}

	@Override
	public int fadeLength(int orientation)
	{
		return scrollBars.getEdgeGlowSize(orientation);
	}

	public ColorStateList getFadingEdgeColor()
	{
		return null;
	}

	@Override
	public float getScrollEdgeSize()
	{
		// Integer division: 65 gives 32.
		return itemSize / 2;
	}

	public void setSelector(Selector sl)
	{
		// A null selector restores the default; a selector belonging to another list is refused by
		// checkOwner with IllegalArgumentException.
		if (sl == null)
			sl = defaultSelector;
		else
			sl.checkOwner(this);

		if (selector == sl)
			return;

		selector = sl;

		scroller.onStateChanged();
	}

	public void disableIntercept()
	{
		interceptDisabled = true;
	}

	void requestRefresh()
	{
		needsRefresh = true;
	}

	public void postSettle()
	{
		post(scrollRunnable);
	}

	private Object getItemValue(ItemInfo item)
	{
		// The value is read by the item's data index; any exception from the provider gives null.
		if (item != null)
		{
			PlaceholderList<?> provider = itemProvider;

			if (provider != null)
			{
				try
				{
					return provider.get(item.index);
				}
				catch (Exception err)
				{
					return null;
				}
			}
		}

		return null;
	}

	public class Selector
	{
		/**
		 * Values are compared by identity, so an equal but distinct object goes through canSelect
		 * again.
		 */
		private Object value;

		public Selector()
		{
		}

		boolean accepts(ItemInfo item)
		{
			return trySelect(getItemValue(item));
		}

		final boolean trySelect(Object value)
		{
			if (value == this.value)
				return true;

			if (!canSelect(value))
				return false;

			this.value = value;

			return true;
		}

		public Selector(Object value)
		{
			this.value = value;
		}

		/**
		 * Checks that the selector belongs to the given list.
		 *
		 * @param list the LazyListView the selector is assigned to
		 */
		void checkOwner(LazyListView list)
		{
			if (list != LazyListView.this)
				throw new IllegalArgumentException("list");
		}

		/**
		 * Returns the value of the selected item.
		 *
		 * @return value of the selected item
		 */
		public final Object getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the item to select.
		 *
		 * @param item the value of the item to get selected
		 */
		public final void setValue(Object item)
		{
			if (item == value)
				return;

			if (!canSelect(item))
				return;

			value = item;

			// Only the selector in use triggers a new layout, where updateSelectionFromTouch moves
			// the selection to the new value.
			if (selector == this)
				scroller.onStateChanged();
		}

		public boolean canSelect(Object value)
		{
			throw null;
		}
	}

	/**
	 * Selector that accepts every item.
	 */
	private class DefaultSelector extends Selector
	{
		public DefaultSelector()
		{
			super();
		}

		@Override
		public boolean canSelect(Object value)
		{
			return true;
		}
	}

	public UnitResizer getUnitResizer()
	{
		return unitResizer;
	}

	public void setUnitResizer(UnitResizer unitResizer)
	{
		this.unitResizer = unitResizer;

		// A null argument installs a disabled resizer whose scale returns the factor unchanged, so
		// unitResizer is never null after this call.
		if (this.unitResizer != null)
			this.unitResizer.onAttached(itemSize);
		else
		{
			this.unitResizer = new UnitResizer()
			{
				@Override
				public float scale(float f)
				{
					return f;
				}

				@Override
				public void onItemSizeChanged(int size)
				{
				}

				@Override
				public boolean isEnabled()
				{
					return false;
				}

				@Override
				public void onAttached(int size)
				{
				}
			};
		}
	}

	/**
	 * Fling and drag handling of this list.
	 */
	private class Scroller extends FlingGestureBase
	{
		// Number of frames during which taps on items are ignored.
		private int tapBlock = 0;

		public Scroller()
		{
			super(LazyListView.this);
		}

		@Override
		protected float applyZoomDelta(float factor, float finger, float position)
		{
			// A result of 0 or less rejects the zoom; an accepted one cancels the DragHelper, so
			// the pinch does not become a long press.
			if ((unitResizer != null) && unitResizer.isEnabled())
			{
				float result = unitResizer.scale(factor);

				if (result <= 0.0f)
					return 0.0f;

				clickHelper.cancel();

				return result;
			}

			return 0.0f;
		}

		@Override
		protected void onDrag(float x, float y)
		{
			super.onDrag(x, y);

			// A drag mainly along the primary axis releases the captured item scroll: in a
			// vertical list, y 30 with x 5 resets it.
			if (secondaryScroll.isActive() && (orientation.horizontal ? Math.abs(x) > Math.abs(y) : Math.abs(y) > Math.abs(x)))
				secondaryScroll.reset();
		}

		@Override
		protected void onGestureEnd(float focusX, float focusY)
		{
			moveScroll.cancel();

			// With velocity the fling goes on and the auto-scroller is re-armed; without, the list
			// settles. pressedItem and the item scroll are kept while a fling runs.
			if (super.hasVelocity())
				autoScroller.restart();
			else
				super.settle();

			if (!isFlinging())
			{
				pressedItem = null;
				secondaryScroll.reset();
			}
		}

		@Override
		protected void onStateChanged()
		{
			// Asks for both a redraw and a new measure and layout; animations call it to get their
			// next frame.
			LazyListView.this.invalidate();

			LazyListView.this.requestLayout();

			scrollBars.invalidate();
		}

		@Override
		public void update()
		{
			super.update();
			scrollBars.invalidate();

			// tapBlock counts down once per update, and MeasurePass.onStart calls update on every
			// pass.
			if (tapBlock > 0)
				tapBlock -= 1;
		}

		public void suppressTaps()
		{
			tapBlock = 2;
		}

		@Override
		protected void onTap(float x, float y)
		{
			// Do not click items right after leaving move mode.
			if (!moveMode && (tapBlock < 1) && (pressedItem != null))
				pressedItem.tap();
		}
	}

	/**
	 * Controls the views that get visible while the list is empty.
	 */
	private class SecondaryChildren
	{
		/**
		 * Role-2 children; the list is created on the first add.
		 */
		private ArrayList<View> headerViews;
		private boolean headerVisible;

		private MeasureSpecs specs = new MeasureSpecs();

		ParamSizes size = new ParamSizes(1, 1);

		/**
		 * Determines if a child view is still attached to the list.
		 *
		 * @param child the view to check
		 * @return true if this list is the view's parent
		 */
		public boolean isAttached(View child)
		{
			// A child removed from the list elsewhere is found here and pruned from headerViews on
			// the next measure.
			return child.getParent() == LazyListView.this;
		}

		public boolean contains(View child)
		{
			return (headerViews != null) && headerViews.contains(child);
		}

		public void add(View child)
		{
			if (child == null)
				return;

			if (headerViews == null)
				headerViews = new ArrayList<>();

			headerViews.add(child);
		}

		public void hide()
		{
			if (!headerVisible)
				return;

			setChildVisibility(View.GONE);
			setVisible(false);
		}

		public void measure(int widthSpec, int heightSpec)
		{
			setVisible(true);

			size.reset();

			if (headerViews == null)
				return;

			specs.setSpecs(widthSpec, heightSpec);

			// EXACTLY specs are relaxed to AT_MOST so each view can take its own size; the
			// original specs are merged in at the end for the list's own size.
			if (specs.heightSpec.isExactly()) specs.heightSpec.setMode(MeasureSpec.AT_MOST);
			if (specs.widthSpec.isExactly()) specs.widthSpec.setMode(MeasureSpec.AT_MOST);

			View c;

			for (int i = 0; i < headerViews.size(); )
			{
				c = headerViews.get(i);

				// Children no longer attached are dropped; i advances only past kept ones, because
				// remove shifts the rest down.
				if (!isAttached(c))
				{
					headerViews.remove(i);
					continue;
				}

				c.setVisibility(View.VISIBLE);

				specs.measureView(c);
				size.setFromView(c);

				++i;
			}

			specs.setSpecs(widthSpec, heightSpec);
			size.mergeSpecs(specs);
		}

		private void setChildVisibility(int visibility)
		{
			if (headerViews == null)
				return;

			for (View c : headerViews)
				c.setVisibility(visibility);
		}

		public void layout(boolean changed, int l, int t, int r, int b)
		{
			if (headerViews == null)
				return;

			// Each view is placed in the full list area by its gravity, centred on any axis the
			// gravity leaves open.
			Rect area = new Rect(0, 0, r - l, b - t);
			Rect child = new Rect();

			for (View c : headerViews)
			{
				if (!isAttached(c))
					continue;

				Gravity.apply(completeGravity(((ItemLayoutParams) c.getLayoutParams()).gravityValue), c.getMeasuredWidth(), c.getMeasuredHeight(), area, child);

				c.setVisibility(View.VISIBLE);
				c.layout(child.left, child.top, child.right, child.bottom);
			}
		}

		private void setVisible(boolean state)
		{
			// The listener fires only on a real change.
			if (state == headerVisible)
				return;

			headerVisible = state;

			if (onLeerChangeListener != null)
				onLeerChangeListener.onEmptyChanged(state);
		}

		public boolean isVisible()
		{
			return headerVisible;
		}

		/**
		 * Centers the child along each axis without a given gravity.
		 *
		 * @param g the suggested android gravity
		 * @return the completed gravity
		 */
		private int completeGravity(int g)
		{
			if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == 0)
				g |= Gravity.CENTER_HORIZONTAL;

			if ((g & Gravity.VERTICAL_GRAVITY_MASK) == 0)
				g |= Gravity.CENTER_VERTICAL;

			return g;
		}
	}

	/**
	 * Scroll handler to interact with secondary scrollable items.
	 */
	private class SecondaryScrollHelper
	{
		private Scrollable touchedView;
		private ScrollPosition touchedScroll;

		private void capture()
		{
			touchedView = null;
			touchedScroll = null;

			// A touched item's scroll is taken only when scrolling follows the touched item and
			// the pressed view is Scrollable.
			if ((pressedItem != null) && secondaryScrolling && secondaryTouched)
			{
				touchedView = (pressedItem.view instanceof Scrollable ? (Scrollable) pressedItem.view : null);
				touchedScroll = (touchedView != null ? touchedView.getScroll() : null);
			}
		}

		public ScrollPosition getScroll()
		{
			return secondaryBounds.getScroll();
		}

		public boolean isActive()
		{
			return (touchedScroll != null);
		}

		public void start()
		{
			Log.i("Secundary", "Start ? ");

			capture();

			// A captured scroll is copied into the cross bounds, so the list scroll starts where
			// the item is; following touches without a capture sets the view size to the content
			// size, so there is nothing to scroll.
			if (isActive())
				secondaryBounds.getScroll().updateFrom(touchedScroll);
			else if (secondaryScrolling && secondaryTouched)
				secondaryBounds.setViewSize(secondaryBounds.getContentSize());
		}

		public void reset()
		{
			touchedView = null;
			touchedScroll = null;
		}
	}

	/**
	 * Animations for move mode, pressing and fading.
	 */
	private class Animators
	{
		/**
		 * All animators except fadeInAnimator run on scrollAnimator, which setMoveModeInternal
		 * animates toward the move-mode state; fadeInAnimator runs on fadeTimer, restarted per
		 * item while drawing. pressAnimator and fadeAnimator shrink and dim the other items, and
		 * sizeAnimator scales the selected one.
		 */
		public TimedAnimator scrollAnimator = new TimedAnimator(animationDuration);

		public ValueAnimation pressAnimator = new ValueAnimation(1.0f, 0.85f, scrollAnimator, new Interpolators.ScaleCurve());
		public ValueAnimation fadeAnimator = new ValueAnimation(255.0f, 160.0f, scrollAnimator, new Interpolators.AlphaCurve());
		public PairAnimator sizeAnimator;
		public TimedAnimator fadeTimer;
		public ValueAnimation fadeInAnimator;

		public Animators()
		{
			ValueAnimation up, down;

			up = new ValueAnimation(1.0f, 1.1f, scrollAnimator, new Interpolators.ScaleCurve());
			down = new ValueAnimation(1.0f, 0.9f, scrollAnimator, new Interpolators.ScaleCurve());

			sizeAnimator = new PairAnimator(up, down);

			fadeTimer = new TimedAnimator(animationDuration);
			fadeInAnimator = new ValueAnimation(0.0f, 255.0f, fadeTimer, new Interpolators.AlphaCurve());
		}
	}

	// Draws a child that is fading in or out.
	private boolean drawFadingChild(Canvas canvas, View child, long drawingTime)
	{
		// Used while scrollAnimator is at its start; views without a running fade draw unchanged.
		ItemInfo ii = animatingViews.get(child);

		if (ii == null)
			return super.drawChild(canvas, child, drawingTime);

		Rect abs = new Rect();

		ii.view.getHitRect(abs);

		RectF aabs = new RectF(abs);

		// fadeTimer is restarted with the item's fade state and start time, then read at
		// drawingTime.
		animators.fadeTimer.restart(ii.animState == AnimationState.EINBLENDEN, ii.animStart);
		animators.fadeTimer.setTime(drawingTime);

		int a = (int) animators.fadeInAnimator.value();

		// Full alpha draws normally. Otherwise a redraw is requested, zero alpha skips the child,
		// and any value between draws through a layer with that alpha.
		if (a >= 255)
			return super.drawChild(canvas, child, drawingTime);

		scroller.onStateChanged();

		if (a <= 0)
			return false;

		canvas.saveLayerAlpha(aabs, a, Canvas.ALL_SAVE_FLAG);

		boolean ret = super.drawChild(canvas, child, drawingTime);

		canvas.restore();

		return ret;
	}

	// Draws a child with the fade, press and size animations.
	private boolean drawAnimatedChild(Canvas canvas, View child, long drawingTime)
	{
		Rect c = new Rect();

		child.getHitRect(c);

		RectF aabs = new RectF(c);
		float scale, fa;
		boolean saved = false;

		// The selected view is scaled around its centre; every other view draws through a layer
		// with alpha from fadeAnimator and is scaled by pressAnimator. Each branch pushes exactly
		// one save, so the single restore below balances either.
		if ((selectedItem != null) && (selectedItem.view == child))
		{
			canvas.save();
			scale = animators.sizeAnimator.value();

			canvas.scale(scale, scale, c.exactCenterX(), c.exactCenterY());
		}
		else
		{
			scale = animators.fadeAnimator.value();

			ItemInfo ii = animatingViews.get(child);

			if (ii != null)
			{
				animators.fadeTimer.restart(ii.animState == AnimationState.EINBLENDEN, ii.animStart);
				animators.fadeTimer.setTime(drawingTime);
				fa = animators.fadeInAnimator.value();

				saved = (fa > 0.0f);
				// A running fade multiplies the alpha: 160 at half fade-in (127.5 of 255) gives
				// 80.
				scale *= fa / 255.0f;
			}

			canvas.saveLayerAlpha(aabs, (int) scale, Canvas.ALL_SAVE_FLAG);

			scale = animators.pressAnimator.value();

			canvas.scale(scale, scale, c.exactCenterX(), c.exactCenterY());
		}

		boolean ret = super.drawChild(canvas, child, drawingTime);

		canvas.restore();

		if (saved || animators.scrollAnimator.isRunning())
		{
			scroller.onStateChanged();
			ret = true;
		}

		return ret;
	}

	public boolean isMoveMode()
	{
		return moveMode;
	}

	/**
	 * Determines whether the touch point is inside the pinned view.
	 *
	 * @return true if inside
	 */
	private boolean isPinnedHit()
	{
		// touchPoint and the hit rect are both in this view's coordinates.
		if (pinnedView == null)
			return false;

		Rect r = new Rect();

		pinnedView.getHitRect(r);

		return r.contains((int) touchPoint.x, (int) touchPoint.y);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Scroll bars and role-2 children skip the animations.
		if ((child == scrollBars) || (child == null) || secondaryChildren.contains(child))
			return super.drawChild(canvas, child, drawingTime);

		animators.scrollAnimator.setTime(drawingTime);
		animators.sizeAnimator.value();

		boolean fading = animators.scrollAnimator.isAtStart();

		try
		{
			if (fading)
				return drawFadingChild(canvas, child, drawingTime);

			return drawAnimatedChild(canvas, child, drawingTime);
		}
		catch (Exception e)
		{
			// A failure in the animated drawing skips the child for this frame instead of
			// propagating.
			return false;
		}
	}

	public View getSelectedItem()
	{
		return (selectedItem == null ? null : selectedItem.view);
	}

	/**
	 * Moves the selected item by the given number of positions in move mode.
	 *
	 * @param positive number of positions
	 * @return true if the item was moved
	 */
	private boolean moveSelectedBy(int positive)
	{
		if (moveMode && (selectedItem != null))
		{
			// The target is clamped to [0, count - 1]. Near the ends, or where primaryBounds says
			// a scroll is needed, the move scroll is activated and the difference negated, since
			// that position runs opposite to the offset; otherwise the list itself scrolls and
			// measurePinned carries the item. Offset 3 moving +1 at size 64 shifts the item by 64
			// pixels either way.
			float lastRangeItem = primaryBounds.getCount() - 1;
			float value = Math.max(0.0f, Math.min(selectedItem.offset + positive, lastRangeItem));
			float current = selectedItem.offset;

			if (value == current)
				return false;

			float diff = (value - current) * itemSize;
			boolean changesItem;

			changesItem = (primaryBounds.needsScroll(value, 0.5f) || (value < 1.0f) || (value > lastRangeItem - 1.0f));

			if (changesItem)
				diff = -diff;

			beginTouchScroll(changesItem, false);

			Axis.FloatSize p = orientation.obtainFloatSize(scroller.getScrollPositionX().getPosition(), scroller.getScrollPositionY().getPosition(), true);

			p.width += diff;

			p.toViewCoordinates();
			scroller.animateTo(p.width, p.height, 0.0f);

			p.recycleSelf();

			return true;
		}

		return false;
	}

	/**
	 * Leaves move mode without committing the move.
	 *
	 * @return true if move mode was cancelled
	 */
	public boolean cancelMoveMode()
	{
		if (!moveMode)
			return false;

		if (selectedItem == null)
			return false;

		// The offset snaps back to the index so the item returns to its old place, and the exit is
		// forced so nothing is committed.
		selectedItem.offset = selectedItem.index;

		setMoveModeInternal(false, true);

		autoScroller.show(true);

		return true;
	}

	private void updateSelectionFromTouch()
	{
		PlaceholderList<?> provider = itemProvider;

		if (provider == null)
			return;

		// Resolves the selector's value to a placeholder; an item that is not loaded or not found
		// clears selectedItem.
		Placeholder<?> ref = provider.placeholderOf(selector.getValue());
		ItemInfo item = findItem(ref);

		if (item != null)
			item.bind(ref.position);

		setSelectedItemInfo(item);
	}

	private enum AnimationState
	{
		NONE, EINBLENDEN, AUSBLENDEN
	}

	public void refresh()
	{
		needsRefresh = true;
		requestLayout();
		invalidate();
	}

	public void setSecondaryScrolling(boolean b)
	{
		if (secondaryScrolling == b)
			return;

		this.secondaryScrolling = b;

		requestLayout();

		if (scrollBars == null)
			return;

		ScrollPosition.Thumb thumb;

		// As in the constructor, without secondary scrolling the cross-axis bar shows a fresh
		// position that nothing moves.
		if (secondaryScrolling)
			thumb = secondaryBounds.getScroll().thumb;
		else
			thumb = new ScrollPosition(0.0f).thumb;

		if (orientation.horizontal)
			scrollBars.setThumbY(thumb);
		else
			scrollBars.setThumbX(thumb);
	}

	public boolean getSecondaryScrolling()
	{
		return secondaryScrolling;
	}

	public void setShowLeere(boolean b)
	{
		if (showEmpty == b)
			return;

		showEmpty = b;

		// Hiding happens at once; showing waits for the next measure, which decides whether the
		// list is empty.
		if (!showEmpty)
			secondaryChildren.hide();
		else
			requestLayout();
	}

	public boolean getShowLeere()
	{
		return showEmpty;
	}

	public float getScaleItemSize()
	{
		return scaleItemSize;
	}

	public void setSecondaryFloating(boolean floating)
	{
		if (secondaryFloating == floating)
			return;

		secondaryFloating = floating;

		updateFadeEdge();
	}

	public boolean getSecondaryFloating()
	{
		return secondaryFloating;
	}

	public void setSecondaryTouched(boolean touched)
	{
		if (secondaryTouched == touched)
			return;

		secondaryTouched = touched;

		invalidate();
		requestLayout();
	}

	public boolean getSecondaryTouched()
	{
		return secondaryTouched;
	}

	public void setSupportMove(boolean supportMove)
	{
		this.supportMove = supportMove;
	}

	/**
	 * Scrolls back to the start of the list.
	 */
	public void scrollToStart()
	{
		if (orientation.horizontal)
			scroller.jumpTo(0.0f, scroller.getScrollPositionY().getPosition());
		else
			scroller.jumpTo(scroller.getScrollPositionX().getPosition(), 0.0f);
	}

	/**
	 * Scrolls to the end of the list.
	 */
	public void scrollToEnd()
	{
		ScrollPosition x = scroller.getScrollPositionX(), y = scroller.getScrollPositionY();
		if (orientation.horizontal)
			scroller.jumpTo(x.getMax(), y.getPosition());
		else
			scroller.jumpTo(x.getPosition(), y.getMax());
	}

	public int getOrientation()
	{
		return orientation.horizontal ? 0 : 1;
	}

	public RectF getScrollPadding()
	{
		return scrollPadding;
	}

	public void setScrollPadding(RectF padding)
	{
		scrollPadding = (padding == null ? new RectF() : padding);
		scrollBars.setFadingEdgePadding(scrollPadding);
	}

	public void setFadingEdgeColor(int color)
	{
		scrollBars.setFadingEdgeColor(color);
	}

	public void setItemSelectorPadding(float padding)
	{
		if (itemSelectorPadding == padding)
			return;

		itemSelectorPadding = padding;

		if (moveMode && (pinnedView != null))
			invalidate();
	}

	public float getItemSelectorPadding()
	{
		return itemSelectorPadding;
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Routes View.scrollTo to the scroller, so the view's own scroll offset stays unused.
		scroller.jumpTo(x, y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (layoutInProgress)
			return;

		// Without an adapter, only the role-2 children are laid out.
		if (items == null)
		{
			if (secondaryChildren.isVisible())
				secondaryChildren.layout(changed, l, t, r, b);

			return;
		}

		layoutInProgress = true;

		int width = r - l;
		int height = b - t;

		Axis.IntSize bounds = orientation.obtainIntSize(width, height, true);

		secondaryBounds.setViewSize((float) bounds.height);
		primaryBounds.setViewSize((float) bounds.width);

		// With secondaryTouched off, the cross content becomes maxItemSize when floating, and
		// otherwise at least the view: a 300-pixel view with items of 420 gives 420.
		if (!secondaryTouched)
		{
			int max = (secondaryFloating ? maxItemSize : Math.max(bounds.height, maxItemSize));

			secondaryBounds.getScroll().resize(max, scroller.isDragging());
		}

		// The primary content size is counted in items, and primaryBounds works in units of
		// itemSize.
		primaryBounds.setContentSize(items.getCount());

		scrollBars.layout(0, 0, width, height);

		layoutPass.layoutSize = bounds.height;

		try
		{
			itemList.accept(layoutPass);

			// animating turns false whenever an item fades or moves, so another layout is
			// requested to continue the animation.
			if (!layoutPass.animating)
				scroller.onStateChanged();
		}
		catch (Exception err)
		{
			Log.e(LOG_LAZY, "layout", err);

			scroller.onStateChanged();
		}

		bounds.recycleSelf();

		if (secondaryChildren.isVisible())
			secondaryChildren.layout(changed, l, t, r, b);

		layoutInProgress = false;
	}

	public int getGravity()
	{
		return gravity;
	}

	public void setGravity(int gravity)
	{
		if (this.gravity == gravity)
			return;

		this.gravity = gravity;

		updateGravity();
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		Axis.FloatSize s = orientation.obtainFloatSize((float) w, (float) h, true);

		secondaryBounds.setViewSize(s.height);
		primaryBounds.setViewSize(s.width);

		// Same rule for the cross content size as in onLayout.
		secondaryBounds.setContentSize(secondaryFloating ? maxItemSize : Math.max(s.height, maxItemSize));

		if (items != null)
			primaryBounds.setContentSize(items.getCount());

		scroller.onStateChanged();
		autoScroller.show(true);

		s.recycleSelf();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return super.onTrackballEvent(event);
	}

	private float getGravityScale(int gravity)
	{
		// Only exact single values match. With the shifted vertical bits, BOTTOM gives 5 like
		// RIGHT and CENTER_VERTICAL gives 1 like CENTER_HORIZONTAL, while TOP and LEFT give 3 and
		// map to 0.
		if (gravity == Gravity.RIGHT)
			return 1.0f;

		if (gravity == Gravity.CENTER_HORIZONTAL)
			return 0.5f;

		return 0.0f;
	}

	private void updateGravity()
	{
		// Use the vertical gravity bits for a horizontal list.
		int naxis = orientation.horizontal ? 4 : 0;
		// The shift happens before the mask, so for a horizontal list the vertical bits move into
		// the horizontal place.
		int g = gravity >> naxis & 7;

		OperationList<?> list = itemProvider;
		boolean empty = ((list == null) || (list.size() < 1));

		secondaryBounds.getScroll().setGravity(getGravityScale(g), empty);
	}

	private void updateFadeEdge()
	{
		// A captured item scroll sets the cross content to that item's extent; when scrolling
		// follows the touched item and nothing is captured, the size is left alone.
		if (secondaryScroll.isActive())
		{
			secondaryBounds.setContentSize(secondaryScroll.touchedScroll.getExtent());
		}
		else if (!secondaryTouched)
		{
			if (secondaryFloating)
				secondaryBounds.setContentSize((float) maxItemSize);
			else if (orientation.horizontal)
				secondaryBounds.setContentSize((float) Math.max(getHeight(), maxItemSize));
			else
				secondaryBounds.setContentSize((float) Math.max(getWidth(), maxItemSize));
		}
	}

	public void showSelected()
	{
		autoScroller.show(true);
	}

	public boolean startMoveMode(View view)
	{
		// null, or the view of the current selection, starts a move of the selection; any other
		// view found in the list is selected first.
		if (moveMode)
			return false;

		if (view == null)
		{
			setMoveMode(true);
			return moveMode;
		}

		if ((selectedItem != null) && (selectedItem.view == view))
			return startMoveMode((View) null);

		for (ItemInfo item : itemList)
		{
			if ((item != null) && (item.view == view))
				return startMoveMode(item);
		}

		return false;
	}

	public void stopAutoScroll()
	{
		autoScroller.stop();
	}

	private void onItemLongPressed(ItemInfo item)
	{
		// In move mode, a long press on the selected item leaves the mode with a commit. Outside
		// it, only a press on the item that is already selected enters move mode and starts the
		// move scroll, so the drag carries the item.
		if (moveMode)
		{
			if (item == selectedItem)
				setMoveMode(false);

			return;
		}

		if ((item != null) && (item.view != null) && (pressedItem == selectedItem))
		{
			setMoveMode(true);
			beginTouchScroll(true, true);
		}
	}

	public void centerSelected(boolean reverse)
	{
		autoScroller.center(reverse);
	}

	public boolean selectView(View view)
	{
		boolean selected = false;

		// Refused in move mode; returns true only if the view is found in the list and the
		// selector accepts it.
		if (moveMode)
			return false;

		if (view == null)
			return false;

		if ((selectedItem != null) && (selectedItem.view == view))
			return true;

		for (ItemInfo item : itemList)
		{
			if ((item == null) || (item.view != view))
				continue;

			if (!selectItem(item))
				return false;

			if ((selectedItem != null) && (selectedItem.view == view))
				selected = true;

			break;
		}

		return selected;
	}

	/**
	 * Prepares scrolling after a touch: the move scroll in move mode,
	 * the scroll of a touched item otherwise.
	 *
	 * @return always true
	 */
	private boolean beginTouchScroll(boolean forMove, boolean fromTouch)
	{
		boolean active = forMove & (selectedItem != null);

		// A touch can switch to move mode when the scroll start listener agrees.
		if (fromTouch && !active)
		{
			if ((scrollStartListener != null) && !moveMode && scrollStartListener.onStart())
			{
				setMoveMode(true);
				active = moveMode;
			}
		}

		if (active)
		{
			if (!moveScroll.active)
				moveScroll.activate();
		}

		// Without a move scroll, previousScrollOffset takes the current position, so measurePinned
		// counts the following scroll from here.
		if (moveMode && !moveScroll.active)
			measurePass.previousScrollOffset = (int) primaryScale.getPosition();

		// The item scroll is captured before the cross scroll is read, and the scroller is reset
		// before both axes and their thumbs are rewired to the primary or move scroll and to the
		// cross scroll.
		secondaryScroll.start();
		scroller.reset();

		ScrollPosition primary = moveScroll.getActiveScroll();
		ScrollPosition secondary = secondaryScroll.getScroll();

		if (orientation.horizontal)
		{
			scroller.setScrollX(primary);
			scrollBars.setThumbX(primary.thumb);
			scroller.setScrollY(secondary);
			scrollBars.setThumbY(secondary.thumb);
		}
		else
		{
			scroller.setScrollY(primary);
			scrollBars.setThumbY(primary.thumb);
			scroller.setScrollX(secondary);
			scrollBars.setThumbX(secondary.thumb);
		}

		updateFadeEdge();
		autoScroller.stop();

		return true;
	}

	void addItemView(View view)
	{
		try
		{
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			ItemLayoutParams lp;

			// Any params are converted to ItemLayoutParams with role 0; a view without params gets
			// the defaults.
			if (layoutParams != null)
				lp = generateLayoutParams(layoutParams);
			else
				lp = generateDefaultLayoutParams();

			addingInternally = true;

			// During onLayout the view is added with addViewInLayout, which requests no new
			// layout, so it is measured here as the measure pass measures items.
			if (layoutInProgress)
			{
				super.addViewInLayout(view, getChildCount(), lp);
				view.measure(measurePass.itemWidthSpec, measurePass.itemHeightSpec);
				scrollBars.bringToFront();
			}
			else
				super.addView(view, getChildCount(), lp);

			addingInternally = false;
		}
		catch (Exception e)
		{
			// On failure the flag is cleared, so later addView calls are checked again.
			addingInternally = false;

			e.printStackTrace();
		}
	}

	private void dispatchToItem(ItemInfo item, MotionEvent event)
	{
		if ((item != null) && (item.view instanceof TouchReceiver))
		{
			// The event is copied and moved into the item's own coordinates; the original is left
			// for normal dispatch, and the copy is recycled.
			MotionEvent local = MotionEvent.obtain(event);

			local.offsetLocation(-item.view.getLeft(), -item.view.getTop());
			((TouchReceiver) item.view).receiveTouch(local);
			local.recycle();
		}
	}

	private class ItemInfo
	{
		/**
		 * index is the data index from the provider, negative for removed items. offset is in item
		 * units and -100 until the item is placed, extent is the cross size and -1 until measured,
		 * and velocity is in items per millisecond.
		 */
		View view;
		int index;
		boolean fadeIn;
		boolean loadView = true;
		float offset = -100.0f;
		public int extent = -1;
		long animStart = -1L;
		AnimationState animState = AnimationState.NONE;
		float velocity = 0.0f;

		public ItemInfo()
		{
		}

		public final void bind(int slot)
		{
			// The data index is refreshed on every bind; the view and the fade-in flag are loaded
			// only while loadView is set.
			index = itemProvider.indexAt(slot);

			if (loadView)
			{
				view = items.getViewAt(slot);
				fadeIn = itemProvider.isDetachedAt(slot);
			}
		}

		public final ScrollPosition getMoveScroll()
		{
			View v = view;

			if (v instanceof ItemSelectable)
				return ((ItemSelectable) v).getMoveScroll();

			return null;
		}

		public final void tap()
		{
			View v = view;

			if (v instanceof ListItemAction)
				((ListItemAction) v).onTap();
		}
	}

	/**
	 * Maps the offset of the moved item to a target position
	 * within the list.
	 */
	private class ItemRange
	{
		final int count;
		final int index;
		final boolean fractional;

		public ItemRange(float value, int count)
		{
			this.count = count;

			// Rounds to the nearest slot and clamps. -0.6 gives 0 with fractional true, 12.2 with
			// 10 items gives 9, and 2.6 gives 3 with fractional true because 2.6 < 3. Lists with
			// one item or none always give 0.
			int index = Math.round(value);

			if ((index < 0) || (count <= 1))
			{
				this.index = 0;
				this.fractional = true;
			}
			else if (index >= count)
			{
				this.index = count - 1;
				this.fractional = false;
			}
			else
			{
				this.index = index;
				this.fractional = (value < index);
			}
		}

		public boolean matches(ItemRange other)
		{
			// Two ranges match only with the same index, flag and count; null never matches.
			if (other == null)
				return false;

			return (other.index == index)
					&& (other.fractional == fractional)
					&& (other.count == count);
		}
	}
}
