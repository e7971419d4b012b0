/*
 * Shows a vertically scrolling window onto an OperationList, creating item views through a
 * LazyItemAdapter and reusing holders from a pool as items leave the window. Each pass runs in two
 * halves: onMeasure folds the drag scroller's offset into every item, then ItemLayout.updateLayout
 * binds and measures the items that cover the view, growing forward and backward from an anchor
 * item. onLayout then calls onScrolled, which eases each item toward its target offset, fades
 * items in and out, recycles finished ones and requests more passes until all are settled.
 * ExtraItems places two optional views beside the first item (top gravity) or the last (bottom
 * gravity), and FadingEdges draws scroll bars and fades over everything. ScrollState.anchor is
 * shared by touch handling, layout and snapping, and decides where the next layout pass starts.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import app.util.anim.Interpolators;
import app.util.anim.TimedAnimator;
import app.util.anim.ValueAnimation;
import app.data.OperationList;
import util.func.AttachCallback;
import app.ui.LayoutUtils;
import com.JalnoVo.Android.Tools.Margins;
import com.JalnoVo.Android.Tools.MeasureSpecs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Children are the item views added by ItemHolder, the two extra views, recycler-role views and
 * the FadingEdges overlay, which is kept in front of the others.
 */
public class LazyItemsView extends ViewGroup {
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The overlay, extra and recycler views are never faded; only item views that have a
		// holder are drawn through their alpha animation.
		if (isInternalView(child)) {
			return super.drawChild(canvas, child, drawingTime);
		}

		ItemHolder holder = itemLayout.getItemForView(child);
		if (holder == null) {
			return super.drawChild(canvas, child, drawingTime);
		}

		// animateAlpha advances the holder's animator to this frame's drawing time and returns
		// 0..255, so fading progresses as frames are drawn.
		int alpha = holder.animateAlpha(drawingTime);

		if (alpha >= 255) {
			return super.drawChild(canvas, child, drawingTime);
		}
		// Any item that is still fading stops the drag scroller for this frame.
		dragScroller.stop();
		// A fully transparent item is not drawn at all.
		if (alpha <= 0) {

			return false;
		}
		Rect rect = new Rect();

		child.getHitRect(rect);
		// An offscreen layer the size of the child's hit rect applies the alpha to the whole child
		// at once; restore composites it back onto the canvas.
		canvas.saveLayerAlpha(new RectF(rect), alpha, Canvas.ALL_SAVE_FLAG);

		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return result;
	}

	/**
	 * Accepts every value; setSelector(null) falls back to this selector.
	 */
	private class DefaultSelector extends Selector {
		@Override
		public boolean accepts(Object object) {
			return true;
		}
	}

	/**
	 * Turns vertical drags into scroll offsets; the offsets are not applied here but picked up by
	 * onMeasure, which is why a scroll change only requests layout.
	 */
	private class DragScroller extends VerticalGestureScroller {
		public DragScroller() {
			super(LazyItemsView.this);

			scroller.setDecay(20.0f);
			LazyItemsView.this.setHorizontalScrollBarEnabled(false);
		}

		public boolean canFling() {
			return true;
		}

		@Override
		protected void onDragEnd() {

			// Sets the scroller's limits from the items now at both edges of the view, so the
			// content settles inside them after release.
			itemLayout.anchorToBounds();
		}

		@Override
		public void onFlingEnd() {
			super.onFlingEnd();
			fadingEdges.showScrollBars();
		}

		public void onOverscroll(float amount, float velocity) {
		}

		@Override
		protected void onScrollChanged() {

			// Both calls are needed: onMeasure applies the new offset to the items and onLayout
			// moves their views.
			LazyItemsView.this.invalidate();
			LazyItemsView.this.requestLayout();

			fadingEdges.showScrollBars();
		}

		@Override
		protected void onTap(float x, float y) {
			ItemHolder item;
			// Hit-tests by offset alone: the first attached holder whose span contains y, with
			// overlapping spans resolved by map order.
			item = LazyItemsView.this.itemLayout.findItemAt(y);
			if (item != null) {
				// A tap only refreshes the item's view; it does not change the selection.
				item.refreshView();
			}
		}
	}

	/**
	 * Holds the two extra views that sit above the first item (or below the last, depending on
	 * gravity). extraHeight is the combined height of footerView plus headerView. headerViewHeight is
	 * headerView's height alone. currentExtra is how much of that space is shown now, between 0
	 * and extraHeight.
	 */
	private class ExtraItems {
		private float currentExtra;
		private int headerViewHeight;
		private View footerView;
		private int extraHeight;
		private Margins headerBounds;
		private View headerView;
		private MeasureSpecs headerMeasurer;
		/**
		 * pinned and targetExtra are set by updateExtras when an edge item exists; while pinned,
		 * getTargetExtra returns the gap measured at that item instead of the expanded or
		 * collapsed size.
		 */
		private boolean pinned;
		private float targetExtra;
		private Rect tempRect;

		/**
		 * expanded picks between the full extraHeight and only headerViewHeight when nothing pins
		 * the extras.
		 */
		private boolean expanded;

		// header
		private float headerOffsetFor(ItemHolder item) {
			// Only the first item can push the extras open. Its offset is clamped to
			// 0..extraHeight. For example, with extraHeight 120 and offset 80, 80 px of extras
			// are shown.
			if (item.position != 0) {
				return 0.0f;
			}
			return Math.max(0.0f, Math.min(extraHeight, item.targetOffset));
		}

		// footer
		private float footerOffsetFor(ItemHolder item) {
			// Mirror of headerOffsetFor for bottom gravity: the gap below the last item, clamped
			// to 0..extraHeight.
			if (item.position != itemLayout.lastIndex) {
				return 0.0f;
			}
			return Math.max(0, Math.min(extraHeight, itemLayout.viewSize
					- item.getBottom()));
		}

		boolean isOffsetInRange(float offset) {
			// Allows 2 px of slack on each side. The range runs from headerViewHeight (the collapsed
			// size) to extraHeight (fully open). For example, with headerViewHeight 40 and
			// extraHeight 120, offsets from 38 to 122 count as in range.
			return (offset <= extraHeight + 2)
					&& (offset >= -2 + headerViewHeight);
		}

		public boolean isExtraView(View view) {
			return (view != null) && (view == footerView || view == headerView);
		}

		public boolean setFooterView(View view) {
			if (view == null) {
				return false;
			}
			// Only the first footer view is kept; a second one is refused, and canAddView then
			// rejects the child outside edit mode.
			if (footerView != null) {
				return false;
			}

			footerView = view;
			return true;
		}

		public boolean setHeaderView(View view) {
			if (view == null) {
				return false;
			}
			// Same rule as setFooterView: the first header view is kept and later ones are
			// refused.
			if (headerView != null) {
				return false;
			}

			headerView = view;
			return true;
		}

		{
			headerMeasurer = new MeasureSpecs();
			headerBounds = new Margins();
			expanded = false;
		}

		public void bringViewsToFront() {
			if (footerView != null) {
				footerView.bringToFront();
			}
			if (headerView != null) {
				headerView.bringToFront();
			}
		}

		public float getTargetExtra() {
			// Example: not pinned, expanded false and headerViewHeight 40 give 40; expanded true
			// with extraHeight 120 gives 120.
			if (pinned) {
				return targetExtra;
			}
			return expanded ? extraHeight : headerViewHeight;
		}

		public void layoutExtras() {
			// Without a footer view measureHeaders leaves extraHeight at 0, so nothing is placed;
			// a header without a footer is never shown.
			if (footerView == null) {
				return;
			}

			if (extraHeight <= 0) {
				return;
			}

			// The layout editor always shows the extras fully open.
			if (isInEditMode()) {
				currentExtra = extraHeight;
			}

			// With top gravity the views stack upward from the top edge shifted by currentExtra.
			// headerView is placed headerViewHeight above that edge and footerView extraHeight above
			// it, so both slide in together as currentExtra grows.
			headerBounds.set(viewport);
			if (scrollState.gravityTop) {
				// Example with viewport top 0, currentExtra 120, headerViewHeight 40 and
				// extraHeight 120: top becomes 120, then 80 where headerView is placed, then 0
				// where footerView is placed.
				headerBounds.top = (int) (currentExtra + headerBounds.top);
				if (headerViewHeight > 0) {
					headerBounds.top -= headerViewHeight;
					tempRect = headerBounds.placeView(headerView, tempRect);
				}
				headerBounds.top -= extraHeight - headerViewHeight;
				tempRect = headerBounds.placeView(footerView, tempRect);
			} else {
				// Bottom gravity: the extras begin currentExtra above the bottom edge, headerView
				// first and footerView from headerView's placed bottom. Example: bottom 800 and
				// currentExtra 120 put headerView at 680.
				headerBounds.top = headerBounds.bottom - (int) currentExtra;
				if (headerViewHeight > 0) {
					tempRect = headerBounds.placeView(headerView, tempRect);
					headerBounds.top = tempRect.bottom;
				}
				tempRect = headerBounds.placeView(footerView, tempRect);
			}
		}

		public void measureHeaders() {
			headerMeasurer.copyFrom(measurer);
			// The height spec is replaced with Integer.MIN_VALUE, the value of
			// MeasureSpec.AT_MOST, and Integer.MAX_VALUE / 2, so the extras' height is not bound
			// by the view's own height.
			headerMeasurer.heightSpec.setRawSpec(Integer.MIN_VALUE, Integer.MAX_VALUE / 2);

			// The old total is kept to detect a change for the listener below.
			int height = extraHeight;
			if (footerView == null) {
				extraHeight = headerViewHeight = 0;
			} else {
				headerMeasurer.measureView(footerView);
				extraHeight = footerView.getMeasuredHeight();
				// A footer that measures 0 px hides the header too: headerViewHeight stays 0 and
				// headerView is not measured.
				if (headerView == null || extraHeight < 1) {
					headerViewHeight = 0;
				} else {
					headerMeasurer.measureView(headerView);
					headerViewHeight = headerView.getMeasuredHeight();
					// extraHeight ends up as the sum of both views, for example 80 + 40 = 120.
					extraHeight += headerViewHeight;
				}
			}
			// The listener fires only when the total actually changes, not on every measure.
			if (height != extraHeight && extraHeightListener != null) {
				extraHeightListener.run();
			}
		}

		/**
		 * Passt die Höhe der Extras an das erste (bzw. letzte) sichtbare Item
		 * an.
		 */
		public void updateExtras(ItemHolder item) {
			if (isInEditMode()) {
				currentExtra = extraHeight;
			} else if (item == null) {
				// No item (empty list or no source): the extras are unpinned and show either the
				// unpinned target size or nothing, depending on showExtrasWhenEmpty.
				pinned = false;
				currentExtra = showExtrasWhenEmpty ? getTargetExtra() : 0;
			} else if (scrollState.gravityTop) {
				// With an item, the extras follow its gap exactly, so dragging the first item down
				// opens them pixel by pixel. Example: first item at offset 70 with extraHeight 120
				// sets currentExtra to 70.
				targetExtra = headerOffsetFor(item);
				currentExtra = targetExtra;
				pinned = true;
			} else {
				targetExtra = footerOffsetFor(item);
				currentExtra = targetExtra;
				pinned = true;
			}
		}

		/**
		 * Klappt die Extras auf oder zu und liefert die Höhenänderung
		 */
		public float toggleExpanded(boolean expand) {
			float diff;
			diff = 0;
			float value = currentExtra;
			// expanded is stored even when the early returns below change nothing, so a later
			// unpinned getTargetExtra already uses the new choice.
			expanded = expand;
			if (expand) {
				if (value == extraHeight) {
					return 0;
				}
				if (extraHeight <= 0) {
					return 0;
				}
				// Example: currentExtra 40 and extraHeight 120 give a diff of 80 on expand;
				// collapsing from 120 gives -120, since collapsing goes to 0 rather than
				// headerViewHeight.
				value = extraHeight;
			} else {
				if (value <= 0) {
					return 0;
				}
				value = 0;
			}
			diff = value - currentExtra;
			currentExtra = value;
			return diff;
		}
	}

	/**
	 * Scroll bar and fading-edge overlay; it covers the viewport minus the shown extras and is
	 * told by updateScrollExtras how far the content runs past each end.
	 */
	private class FadingEdges extends ScrollBars {

		private Rect fadeRect;
		private MeasureSpecs measurer;
		private float offsetX;
		private float offsetY;
		private Margins viewport;

		public FadingEdges(Context context) {
			super(context);

			measurer = new MeasureSpecs();
			viewport = new Margins();
			// ItemLayoutParams are required: the outer constructor's super.addView(fadingEdges)
			// reaches this class's addView, which refuses other params outside edit mode.
			setLayoutParams(new LazyItemsView.ItemLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void fillOverscrollOffsets(float[] outValue) {
			// Only slots 0 and 2 of the base class's array are written; the other slots keep what
			// the caller put there.
			outValue[0] = offsetX;
			outValue[2] = offsetY;
		}

		public void layoutFadingEdges() {
			viewport.set(LazyItemsView.this.viewport);
			if (scrollState.gravityTop) {
				// The extras' side of the viewport is cut off, so bars and fades start where the
				// items start.
				viewport.top = (int) (viewport.top + extraItems.currentExtra);
			} else {
				viewport.bottom = (int) (viewport.bottom - extraItems.currentExtra);
			}
			fadeRect = viewport.getPadding(this, fadeRect);
		}

		public void measureFadingEdges() {
			measurer.copyFrom(LazyItemsView.this.measurer);
			measurer.heightSpec.growTo((int) -extraItems.currentExtra, 0);
			measurer.measureView(this);
		}

		public void setOffset(float left, float top) {
			// Redraws only when an offset actually changes; updateScrollExtras calls this on every
			// layout.
			if ((left == offsetX) && (top == offsetY)) {
				return;
			}
			offsetX = left;
			offsetY = top;
			invalidate();
		}

	}

	/**
	 * role decides how canAddView treats the child: 4 header, 3 footer, 2 recycler; 0 and any
	 * other value are refused outside edit mode.
	 */
	public static class ItemLayoutParams extends MarginLayoutParams {
		public int role;

		public ItemLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray array = context.obtainStyledAttributes(attrs,
					StyleableAttributes.LazyItemsView_Layout);
			this.role = array.getInteger(
					StyleableAttributes.LazyItemsView_Layout_itemsRole, 0);
			array.getInt(StyleableAttributes.LazyItemsView_Layout_android_gravity, 0);

			array.recycle();
		}

		public ItemLayoutParams(int width, int height) {
			this(width, height, 0);
		}

		public ItemLayoutParams(int width, int height, int roleId) {
			super(width, height);

			this.role = roleId;
		}

		public ItemLayoutParams(LayoutParams source) {
			super(source);
			// Converted params always get role 0, so such a child is refused outside edit mode
			// unless isAddingChild is set.
			this.role = 0;
		}
	}

	/**
	 * One reusable slot: a view created once by the adapter, the data object it is bound to, and
	 * two positions, targetOffset where layout wants the view and currentOffset where it is drawn
	 * now, which layoutItem moves toward the target each frame. detached marks an item that is
	 * fading out or unbound; hit tests and edge lookups pass over it.
	 */
	private class ItemHolder {

		private ValueAnimation alphaAnimation;

		private TimedAnimator animator;

		private Object data;
		private int height;
		boolean laidOut;

		int position;

		/**
		 * NaN means not yet placed: the first layoutItem jumps straight to the target instead of
		 * sliding in.
		 */
		private float currentOffset = Float.NaN;
		private boolean detached = true;
		private long lastFrame;
		private boolean selected;
		private float targetOffset;
		public final View view;

		public ItemHolder() {
			// The adapter creates the view once; it becomes a child at once and is registered in
			// viewToItem below so drawChild can find its fade.
			view = ((LazyItemAdapter) LazyItemsView.this.items)
					.createView(null);
			addItemView(this.view);
			this.animator = new TimedAnimator(LazyItemsView.this.animationDuration);
			// Alpha runs from 0 to 255 over animationDuration ms with deceleration; the animator's
			// boolean state picks the fade-in or fade-out end.
			this.alphaAnimation = new ValueAnimation(0.0f, 255.0f,
					this.animator, new Interpolators.Decelerate());
			viewToItem.put(view, this);
		}

		public int animateAlpha(long time) {
			this.animator.setTime(time);
			return (int) alphaAnimation.value();
		}

		/**
		 * Bindet das Item an einen Datensatz; null blendet das Item aus.
		 */
		void bind(Object value) {
			// Identity check: binding the same object again keeps position, selection and
			// animation.
			if (this.data == value) {
				return;
			}
			this.data = value;
			if (this.data != null) {
				this.animator.setState(true, AnimationUtils.currentAnimationTimeMillis());
				this.view.setVisibility(View.VISIBLE);
				this.detached = false;
			} else {
				this.animator.setState(false, AnimationUtils.currentAnimationTimeMillis());
				this.view.setVisibility(View.GONE);
				this.detached = true;
			}
			// Selection is cleared on every rebind; getItemAt restores it from the selector right
			// after binding.
			setSelectedState(false);	
			// Offsets are reset so a reused holder snaps to its new target instead of sliding from
			// the old item's place.
			currentOffset = Float.NaN;
			targetOffset = 0.0f;
			LazyItemsView.this.items.bindView(this.view, this.data);
		}

		public float distanceToViewport(float y) {

			// Detached items report the largest distance, so getItemAtOffset and findItemAt pass
			// over them.
			if (detached) {
				return Float.MAX_VALUE;
			}
			// Example: an item at 100 with height 50 gives 20 for y 80, 20 for y 170 and 0 for any
			// y from 100 to 150.
			if (y < targetOffset) {
				return targetOffset - y;
			}
			if (y > targetOffset + height) {
				return y - targetOffset - height;
			}
			return 0;
		}

		public void detach(long frameTime) {
			if (detached) {
				return;
			}
			detached = true;
			// Starts the fade-out; the holder stays in the map until layoutItem sees the animation
			// end and onScrolled recycles it.
			animator.animateTo(false, frameTime);
		}

		public void startFade(long frameTime) {
			// Called by getItemAt when the adapter reports the bound object as cached.
			animator.restart(true, frameTime);
		}
		
		/**
		 * Verschiebung, um das Item in den sichtbaren Bereich zu bringen
		 */
		public float getAlignOffset(float viewHeight) {
			// Stickt das Item im sichtbaren Bereich, dann schon OK
			if (height <= viewHeight) {
				if (targetOffset >= 0 && getBottom() <= viewHeight) {
					return 0;
				}
			} else {
				if (targetOffset <= 0 && getBottom() >= viewHeight) {
					return 0;
				}
			}
			// Example: viewHeight 500 and an item at 480 with height 60 ending at 540 give -40,
			// lifting it fully into view; an item at -30 gets +30.
			if (targetOffset < 0) {
				return -targetOffset;
			} else {
				return viewHeight - getBottom();
			}
		}

		/**
		 * Position des unteren Randes des Items
		 */
		public float getBottom() {
			return targetOffset + height;
		}

		public float getOffset() {
			return targetOffset;
		}

		boolean isDetached() {
			return detached;
		}
		

		public boolean isSettled() {
			if (data == null) {
				return true;
			}
			// While fading, an item is never settled, which keeps onScrolled scheduling passes
			// until the fade ends; a NaN currentOffset also never equals the target.
			if (animator.isRunning()) {
				return false;
			}
			return targetOffset == currentOffset;
		}

		public boolean isListSelected() {
			return selected;
		}

		/**
		 * Wird vom Layouting gerufen
		 */
		public void measureAndAttach(MeasureSpecs spec, int maxHeight,
				boolean forceUpdate) {
			if (view instanceof LazySelectable) {
				((LazySelectable) view).setForceUpdate(forceUpdate);
			}
			spec.measureView(view);

			// Height is capped at maxHeight, so one tall item cannot take more than the limit its
			// caller passes.
			height = Math.min(view.getMeasuredHeight(), maxHeight);
			// laidOut marks the holder as handled in the current updateLayout pass; layoutForward
			// and layoutBackward do not move holders that have it.
			this.laidOut = true;
		}

		/**
		 * Layoutet das Item an die entsprechende Position. Liefert false, wenn
		 * keine Daten anliegen oder die Ausblendanimation abgelaufen ist.
		 */
		boolean layoutItem(long frameTime, int viewWidth, int height) {

			// Returning false makes onScrolled recycle the holder.
			if (data == null) {
				return false;
			}
			// Holders not measured in this pass are dropped as well.
			if (!laidOut) {
				return false;
			}

			int viewHeight = view.getMeasuredHeight();

			/**
			 * Ende der Ausblendanimation erreicht, dann anhalten
			 */
			this.animator.setTime(frameTime);
			if (detached) {
				// A detached item is still drawn until its fade-out finishes, then dropped.
				if (!this.animator.isRunning()) {
					return false;
				}
			}
			// A zero-height view is kept but not laid out.
			if (viewHeight <= 0) {
				return true;
			}

			/**
			 * Animation auf Zielposition
			 */
			if (Float.isNaN(currentOffset)) {
				currentOffset = targetOffset;
			} else if (currentOffset != targetOffset) {
				// Slides at 0.8 px per elapsed ms, at least 0.8 px per frame, never past the
				// target. Example: 50 ms after the last frame, an item at 0 heading for 100 moves
				// to 40.
				float distance = Math.max(1, frameTime - lastFrame) * 0.8F;
				if (currentOffset < targetOffset) {
					currentOffset = Math.min(currentOffset + distance,
							targetOffset);
				} else {
					currentOffset = Math.max(currentOffset - distance,
							targetOffset);
				}
			}
			// lastFrame is updated every frame so the next step uses only the time since this one.
			lastFrame = frameTime;

			// Position setzen
			this.height = Math.min(viewHeight, height);
			// Offsets are floored to whole pixels; the view spans the full width passed in from
			// the viewport.
			int offset = (int) Math.floor(this.currentOffset);
			this.view.layout(0, offset, viewWidth, offset + this.height);

			return true;
		}

		/**
		 * Verschiebt Ziel- und aktuelle Position um den angegebenen Wert
		 */
		void offset(float offset) {
			// Both offsets move together, so a shift from scrolling or resizing does not start a
			// slide.
			targetOffset = targetOffset + offset;

			if (!Float.isNaN(currentOffset)) {
				currentOffset = currentOffset + offset;
			}
		}

		/**
		 * Refresht den View, sofern dieser eine ListItemAction ist
		 */
		public void refreshView() {
			if (this.detached) {
				return;
			}
			if (this.data == null) {
				return;
			}
			if (this.view instanceof ListItemAction) {
				((ListItemAction) this.view).refresh();
			}
		}

		/**
		 * Setzt die Selektion auf das aktuelle Item
		 */
		void notifySelection(Object value) {
			if (this.data == null) {
				return;
			}
			// Selection is matched by identity against the bound object.
			setSelectedState(value == this.data);
		}

		private void setSelectedState(boolean select) {
			if (selected == select) {
				return;
			}
			selected = select;

			// Only views implementing ListItemAction are told about selection.
			if (view instanceof ListItemAction) {
				((ListItemAction) view).setListSelected(selected);
			}
		}
		
		/**
		 * Setzt die Zielposition des Items
		 */
		public void setOffset(float offset, long frameTime) {
			if (targetOffset == offset) {
				return;
			}

			// When the item was settled, lastFrame restarts here so the first step of the new
			// slide does not use a stale time gap.
			if (targetOffset == currentOffset) {
				lastFrame = frameTime;
			}
			// Before the view has a measured height the target stays where it was, yet the item is
			// still marked attached below.
			if (this.height > 0) {
				targetOffset = offset;
			}

			// An item that comes back while fading out is turned toward fade-in again.
			if (!this.animator.getState()) {
				this.animator.animateTo(true, frameTime);
			}

			this.detached = false;
		}
	}

	/**
	 * Maps bound data objects to holders, keeps unbound holders in a pool for reuse, and holds
	 * per-pass state: the source's lastIndex, selectedIndex, the frame time and a height-capped
	 * copy of the view's measure specs.
	 */
	private class ItemLayout {
		private HashMap<Object, LazyItemsView.ItemHolder> items;
		private int lastIndex;
		private ArrayList<LazyItemsView.ItemHolder> pool;

		/**
		 * selectedIndex is -1 unless updateLayout found the selector's value in the source;
		 * onScrolled scrolls toward it while it is off screen.
		 */
		private int selectedIndex;

		private long frameTime;

		private MeasureSpecs tracker;

		public ItemLayout() {
			this.items = new HashMap<>();
			this.pool = new ArrayList<>();
			this.tracker = new MeasureSpecs();
		}

		/**
		 * Returns false when there is no anchor or no attached item can replace it; updateLayout
		 * then lays out from the start instead.
		 */
		private boolean restoreAnchor() {
			/**
			 * Anchor prüfen
			 */
			ItemHolder anchorItem = scrollState.anchor;
			if (anchorItem == null) {
				return false;
			}
			if (!anchorItem.isDetached()) {
				// An anchor whose data has left the source starts fading out and is swapped below.
				if (source.indexOf(anchorItem.data) < 0) {
					anchorItem.detach(frameTime);
				}
			}

			/**
			 * Setze auf Anchor auf Begrenzungen
			 */
			if (anchorItem.isDetached()) {
				// The nearest attached item to the old anchor's offset takes over.
				anchorItem = getItemAtOffset(anchorItem.getOffset());
				scrollState.anchor = anchorItem;
				if (anchorItem == null) {
					return false;
				}
			}

			// An anchor scrolled past either edge is replaced by the item at that edge, so layout
			// starts from something on screen.
			if (anchorItem.getOffset() < 0) {
				anchorItem = getItemAtOffset(0);
			} else if (anchorItem.getOffset() > viewSize) {
				anchorItem = getItemAtOffset(viewSize);
			}

			/**
			 * Beginne vom Anchor und layoute Vorwärts/Rückwärts
			 */
			int position = source.indexOf(anchorItem.data);
			// The start item keeps its offset; items after it stack downward from there and items
			// before it stack upward so their bottoms meet its top.
			float offset = anchorItem.getOffset();
			layoutForward(position, offset);
			layoutBackward(position - 1, offset);
			/**
			 * Errechne neuen Anchor
			 */
			if (offset < 0) {
				anchorItem = getItemAtOffset(0);
			} else if (offset > viewSize) {
				anchorItem = getItemAtOffset(viewSize);
			}
			// offset is the start item's own offset, so the edge check above repeats the earlier
			// one; its result is the anchor for the next pass.
			scrollState.anchor = anchorItem;
			return true;
		}

		private int maxVisibleCount;

		/**
		 * Maximale Höhe eines Eintrages in px: <0 automatisch, 0 unlimitiert,
		 * >0 Pixel
		 */
		private int computeMaxItems() {
			if (maxItemSize < 0) {
				// Example: viewSize 800 and extraHeight 120 give max(400, 680) = 680.
				return Math.max(viewSize / 2, viewSize
						- extraItems.extraHeight);
			} else if (maxItemSize > 0) {
				return maxItemSize;
			}
			// Unlimited uses half of Integer.MAX_VALUE.
			return Integer.MAX_VALUE / 2;
		}

		public void setAnchorAt(float offset) {
			ItemHolder item = getItemAtOffset(offset);
			// A touch while no item is attached leaves the anchor unchanged.
			if (item == null) {
				return;
			}
			scrollState.anchor = item;
			scrollState.anchorOffset = 0.0f;
		}

		/**
		 * Passing nulls lets snapBack look up the edge items itself.
		 */
		public void snapBackIfNeeded() {
			snapBack(null, null);
		}

		public void anchorToBounds() {
			// Both lookups return null only when no attached item exists, so the second is
			// non-null whenever the first is.
			ItemHolder first = getItemAtOffset(0.0f);
			updateFling(first, getItemAtOffset(viewSize));

		}

		public ItemHolder findItemAt(float y) {

			for (ItemHolder item : this.items.values()) {
				if (!item.isDetached()) {
					if (item.distanceToViewport(y) == 0) {
						return item;
					}
				}
			}
			return null;
		}

		public void updateSelection(Object selectionValue) {
			for (ItemHolder item : this.items.values()) {
				item.notifySelection(selectionValue);
			}
		}

		private void recycleItem(ItemHolder item) {
			if (item == null) {
				return;
			}
			// The anchor is kept while a finger is down, so the drag keeps its reference item.
			if (item == scrollState.anchor && dragScroller.isTracking()) {
				return;
			}
			// The map entry is removed before bind(null) clears data, since data is the key.
			pool.add(item);
			items.remove(item.data);
			item.bind(null);
			item.laidOut = false;
		}

		/**
		 * Offset des Itemlayoutes auf die angegebene Anzahl an px.
		 */
		void offsetLayout(float offset) {
			if (offset == 0.0f) {
				return;
			}

			for (ItemHolder item : items.values()) {
				item.offset(offset);
			}
		}

		public void updateLayout() {
			// height is the size of the height spec that onMeasure set just before.
			int height = LazyItemsView.this.measurer.heightSpec.getSize();
			if (!scrollState.gravityTop) {
				/**
				 * Layout entsprechend der Größendifferenz zum oberen Rand
				 * shiften
				 */
				offsetLayout(height - viewSize);
			}
			// Example with bottom gravity: shrinking from 800 to 700 shifts every item by -100, so
			// items keep their distance to the bottom edge.
			viewSize = height;

			if (source == null) {
				/**
				 * Extras auch ohne Quelle setzen
				 */
				if (showExtrasWhenEmpty) {
					extraItems.updateExtras(null);
				}
				return;
			}

			// Clearing laidOut lets the layout below re-measure every item it reaches; the loop
			// after it handles the rest.
			for (ItemHolder item : items.values()) {
				item.laidOut = false;
			}

			this.tracker.copyFrom(LazyItemsView.this.measurer);
			this.maxVisibleCount = computeMaxItems();
			// Items are measured with computeMaxItems as their height limit.
			this.tracker.heightSpec.setRawSpec(Integer.MIN_VALUE,
					this.maxVisibleCount);
			this.frameTime = AnimationUtils.currentAnimationTimeMillis();

			// keepSelection is copied for use inside the callback.
			boolean keep = keepSelection;
			this.selectedIndex = -1;

			final ArrayList<ItemHolder> obsolete = new ArrayList<>();

			source.enqueue(new AttachCallback() {

				@Override
				public void run() {
					// lastIndex is read from the source inside the callback, alongside every other
					// source access of this pass.
					lastIndex = source.size() - 1;

					// Selektions Index ermitteln
					if (keep) {
						Object selection = selector.getValue();
						selectedIndex = source.indexOf(selection);
					}
					// Without a usable anchor, top gravity starts at index 0 below the target
					// extras, and bottom gravity ends at the last index above them.
					if (!restoreAnchor()) {
						if (scrollState.gravityTop) {
							layoutForward(0, extraItems.getTargetExtra());
						} else {
							layoutBackward(lastIndex, viewSize
									- extraItems.getTargetExtra());
						}
					}
					LazyItemsView.this.items.clearItems();
					for (ItemHolder item : items.values()) {
						if (item.laidOut) {
							continue;
						}
						ItemHolder itemHolder = item;
						// Holders the layout did not reach: data still in the source lies outside
						// the covered range and is recycled, except the anchor during a drag,
						// which is re-measured to keep its height.
						if (source.contains(itemHolder.data)) {
							/**
							 * Den Anchor während des Draggens neu ausmessen
							 */
							if (itemHolder == scrollState.anchor
									&& dragScroller.isTracking()) {
								itemHolder.measureAndAttach(tracker, maxVisibleCount,
										forceReset);
							} else {
								obsolete.add(itemHolder);
							}
						} else if (itemHolder.getOffset() >= viewSize
								|| itemHolder.getBottom() < 0) {
							// Data gone from the source and wholly off screen is recycled at once.
							obsolete.add(itemHolder);
						} else {
							// View können wieder sichtbar sein. deshalb
							// aktualisieren
							if (!itemHolder.isDetached()) {
								itemHolder.detach(frameTime);
							}
							// Data gone from the source but still on screen fades out in place; it
							// is measured with viewSize as its limit so layoutItem keeps drawing
							// it until the fade ends.
							itemHolder.measureAndAttach(tracker, viewSize,
									forceReset);
						}
					}
				}
			});

			// Recycling waits until the callback is done, since recycleItem removes map entries
			// and the callback iterates the map.
			for (ItemHolder item : obsolete) {
				recycleItem(item);
			}
			updateScrollExtras(getItemAtOffset(0), getItemAtOffset(viewSize));
			// forceReset lasts for a single updateLayout pass.
			forceReset = false;
		}

		public ItemHolder getItemForView(View view) {
			return viewToItem.get(view);
		}

		private void layoutForward(int position, float offset) {

			// Fills downward until the view is covered or the source ends. Example with offset 120
			// and 300 px items in an 800 px view: items go to 120, 420 and 720, then offset 1020
			// stops the loop. A holder already laid out this pass keeps its place and adds nothing
			// to offset.
			while (offset < viewSize && position <= lastIndex) {
				ItemHolder item = getItemAt(position++);
				if (item != null) {
					if (item.laidOut) {
						if (position == lastIndex) {
							item.position = position - 1;
						}
					} else {
						item.measureAndAttach(tracker, maxVisibleCount,
								forceReset);
						item.setOffset(offset, frameTime);
						item.position = position - 1;
						offset += item.height;
					}
				}
			}
		}

		private void layoutBackward(int position, float offset) {

			// Mirror of layoutForward: each height is subtracted before placing, so an item's
			// bottom meets the previous top. Example from 800 with 300 px items: 500, 200, -100,
			// then the loop stops.
			while (offset > 0 && position >= 0) {

				ItemHolder item = getItemAt(position--);
				if (item != null) {
					if (item.laidOut) {
						if (position == lastIndex) {
							item.position = position + 1;
						}
					} else {
						item.measureAndAttach(tracker, maxVisibleCount,
								forceReset);
						offset -= item.height;
						item.setOffset(offset, frameTime);
						item.position = position + 1;
					}
				}
			}
		}

		private void snapBack(ItemHolder first, ItemHolder last) {

			// Clears the anchor once the leading item rests within the extras' range, so the next
			// updateLayout lays out from the start with the target extras. Nothing changes while
			// the edge item is not the first (top gravity) or last (bottom gravity) of the source.
			if (scrollState.anchor == null) {
				return;
			}
			if (scrollState.gravityTop) {
				if (first == null) {
					first = getItemAtOffset(0);
				}
				if (first == null) {
					return;
				}

				if (first.position != 0) {
					return;
				}

				if (!extraItems.isOffsetInRange(first.getOffset())) {
					return;
				}
			} else {
				if (last == null) {
					last = getItemAtOffset(viewSize);
				}
				if (last == null) {
					return;
				}

				if (last.position != lastIndex) {
					return;
				}
				if (!extraItems.isOffsetInRange(viewSize - last.getBottom())) {
					return;
				}
			}
			Log.i("Items", "snap back");

			scrollState.anchor = null;
		}

		public ItemHolder getItemAt(int position) {
			if (source == null) {
				return null;
			}
			// Out-of-range and null entries give no holder; the layout loops then skip that index.
			if (position < 0 || position >= source.size()) {
				return null;
			}

			Object object = source.get(position);

			if (object == null) {
				return null;
			}

			// Item auswählen
			ItemHolder item = items.get(object);
			// A holder already bound to this object is returned as is, keeping its offsets and
			// animation.
			if (item != null) {
				return item;
			}

			// Neues Item anfordern
			if (pool.size() > 0) {
				// The pool is used before a new holder is built, since each new holder adds
				// another child view.
				item = pool.remove(0);
			} else {
				item = new ItemHolder();
			}
			item.bind(object);
			item.notifySelection(selector.getValue());
			// Objects the adapter reports as cached restart the fade animation.
			if (LazyItemsView.this.items.containsCached(object)) {
				item.startFade(frameTime);
			}
			items.put(object, item);
			return item;
		}

		public ItemHolder getItemAtOffset(float offset) {
			ItemHolder nearest = null;
			float nearestDistance = 0f;
			// Returns the attached item closest to offset, or null when none is attached; an item
			// containing offset ends the search, and ties keep the first one met in map order.
			for (ItemHolder item : items.values()) {
				if (item.isDetached()) {
					continue;
				}
				float distance = item.distanceToViewport(offset);
				if (nearest == null || distance < nearestDistance) {
					nearest = item;
					if (distance == 0) {
						return nearest;
					}
					nearestDistance = distance;
				}
			}
			return nearest;
		}

		public void onScrolled() {
			// viewport was set by onLayout just before this call.
			int width = viewport.getWidth();
			int height = viewport.getHeight();
			if (!scrollState.gravityTop) {
				/**
				 * Layout entsprechend der Größendifferenz zum oberen Rand
				 * shiften
				 */
				offsetLayout(height - viewSize);
			}
			viewSize = height;

			if (source == null) {
				return;
			}

			this.frameTime = AnimationUtils.currentAnimationTimeMillis();

			boolean selectionCheck;

			/* bleibt true, wenn alle Items gesettelt sind */
			boolean allItemsSettled = true;

			ArrayList<ItemHolder> obsolete = new ArrayList<>();
			float overscrollX = 0.0f;
			// These are handed to the drag scroller's onOverscroll; Y stays 1 unless the selection
			// is off screen.
			float overscrollY = 1.0f;

			selectionCheck = this.selectedIndex >= 0;

			for (ItemHolder item : this.items.values()) {
				// maxVisibleCount also caps each item's laid-out height.
				if (!item.layoutItem(this.frameTime, width, this.maxVisibleCount)) {
					obsolete.add(item);
					continue;
				}

				if (!item.isSettled()) {
					allItemsSettled = false;
				}

				if (selectionCheck) {
					// The first selected item met becomes the anchor, and X is the shift that
					// would bring it fully into view.
					if (item.isListSelected()) {
						overscrollX = item.getAlignOffset(viewSize);
						LazyItemsView.this.scrollState.anchor = item;
						selectionCheck = false;
					}
				}
			}
			// Recycled after the loop, since recycleItem removes entries from the map being
			// iterated.
			for (ItemHolder item : obsolete) {
				recycleItem(item);
			}

			/**
			 * Extras und Scrollindikatoren positionieren
			 */
			ItemHolder firstItem = getItemAtOffset(0);
			ItemHolder lastItem = getItemAtOffset(viewSize);
			updateScrollExtras(firstItem, lastItem);

			/**
			 * Wenn die Selektion nicht sichtbar ist, dann in Richtung der
			 * Selektion scrollen
			 */
			if (selectionCheck) {
				// Selection off screen: X becomes the view height, signed toward the selection and
				// scaled down when it is fewer positions away than are visible. Example: items
				// 10..14 visible (5), selection at 8, viewSize 800: Y = 2 and X = 800 * 2 / 5 =
				// 320; a selection at 20 gives Y = 6 and X = -800.
				if (firstItem != null) {
					int visibleCount = lastItem.position - firstItem.position
							+ 1;
					overscrollX = this.viewSize;
					overscrollY = 1.0f;
					if (firstItem.position > this.selectedIndex) {
						// Position nach unten hin
						overscrollY = firstItem.position - this.selectedIndex;
					} else {
						// Rückwärts
						overscrollX = -this.viewSize;
						overscrollY = this.selectedIndex - lastItem.position;
					}
					if (overscrollY < visibleCount) {
						overscrollX *= overscrollY / visibleCount;
					}

					// Without an anchor, the edge item facing the selection becomes one.
					if (scrollState.anchor == null) {
						scrollState.anchor = firstItem.position <= this.selectedIndex ? lastItem
								: firstItem;
					}

				}
			}
			LazyItemsView.this.dragScroller.onOverscroll(overscrollX, overscrollY);
			allItemsSettled &= LazyItemsView.this.dragScroller.canFling();
			LazyItemsView.this.onItemsChanged();

			/**
			 * Schedule Animation
			 */

			if (!LazyItemsView.this.dragScroller.canFling()) {
				LazyItemsView.this.scheduleLayout(true);

			} else if (!allItemsSettled) {
				// scheduleLayout(false) sets skipRefresh, so the next pass skips updateLayout and
				// only steps the animations in onLayout.
				LazyItemsView.this.scheduleLayout(false);
			}

		}

		public void reset() {
			// Holders are dropped without unbinding; setSource removes their views before calling
			// this.
			pool.clear();
			items.clear();
			lastIndex = -1;
		}

		/**
		 * Sets the scroller's limits for the content shift; since the shift is added to item
		 * offsets, fMin and fMax bound how far items may move up and down. A side not given a
		 * value below is passed as NaN.
		 */
		private void updateFling(ItemHolder first, ItemHolder last) {

			if (first == null) {
				return;
			}
			float fMin;
			float fMax;
			fMax = Float.NaN;
			fMin = fMax;

			// Despite the names, these are the full extras height and the header height, not the
			// amount shown now.
			float currentExtra = extraItems.extraHeight;
			float currentFooterExtra = extraItems.headerViewHeight;

			if (scrollState.gravityTop) {
				if (first.position == 0) {
					float offset = first.getOffset();

					// Drücken auf Footer ist grundsätzlich OK
					if (offset >= currentExtra) {
						// Example: first item at 150, extraHeight 120, headerViewHeight 40: fMax
						// -30 and fMin -110 keep its top between 40 and 120.
						fMax = currentExtra - offset;
						fMin = currentFooterExtra - offset;
					} else if (last.position != lastIndex) {
						fMax = currentExtra - offset;
					} else {
						// Abziehen bis zum unteren Überhang
						float bottomOverhang = viewSize - last.getBottom();
						// Whole list on screen: the upward shift is bounded by the smaller of the
						// header gap and the gap below the last item.
						fMin = Math.min(currentFooterExtra - offset,
								bottomOverhang);
						fMax = currentExtra - offset;
					}
				} else if (last.position == lastIndex) {
					// Ende da?
					float offset = viewSize - last.getBottom();

					// Fix an das untere Element
					if (offset > 0) {
						// offset is the gap under the last item; with a gap, the shift is capped
						// at closing it.
						fMax = offset;
						fMin = Math.min(Math.max(first.height,
								-first.targetOffset), offset);
					} else {
						// No gap: the content may move up only until the last item's bottom meets
						// the view's bottom.
						fMin = offset;
					}
				}
			} else {
				// Ende da?
				if (last.position == lastIndex) {
					// Bottom gravity mirrors the cases above around the last item's bottom and the
					// view height.
					float offset = last.getBottom();

					// Drücken auf Footer ist grundsätzlich OK bis zum letzten
					// Offset
					if (offset <= viewSize - currentExtra) {
						fMin = viewSize - currentExtra - offset;
						fMax = viewSize - currentFooterExtra - offset;
					} else if (first.position == 0) {
						float firstOffset = first.getOffset();

						// Abziehen bis zum oberen Überhang
						fMax = Math.max(viewSize - currentFooterExtra - offset,
								-firstOffset);

						fMin = viewSize - currentExtra - offset;
					} else {
						// Schieben bis zum letzten Element
						fMin = viewSize - currentExtra - offset;
					}
				} else if (first.position == 0) {
					// First item reached with bottom gravity: the shift may not move it down past
					// the top edge.
					float offset = first.getOffset();

					// Fix an das obere Element, (-offset darf oben nicht
					// hineinragen)
					fMax = -offset;
					if (offset > 0) {
						fMin = Math.min(Math.max(last.height, viewSize
								- last.getBottom()), fMax);
					}
				}
			}
			dragScroller.scroller.setLimits(fMin, fMax);
		}

		/**
		 * Reports the scroll position in item units: start is the fractional index at the leading
		 * edge, leading the fractional count of visible items, total the source size.
		 */
		public void updateExtraOffsets(ItemHolder first, ItemHolder last) {
			ScrollPosition scrollPosition = LazyItemsView.this.scrollPosition;

			thumbUpdater.update(viewSize);
			if (first == null) {
				scrollPosition.setLeading(0);
				scrollPosition.setTotal(0);
			} else {
				scrollPosition.setTotal(lastIndex + 1);

				float itemCount = last.position - first.position + 1;

				float firstIndex = first.position;
				float currentExtra = extraItems.currentExtra;

				// Anteil der ersten eingeblendeten Position ausschneiden
				float firstMisplacement = -first.getOffset();
				if (scrollState.gravityTop) {
					firstMisplacement += currentExtra;
				}

				if (firstMisplacement > 0 && first.height > 0) {
					// Example: first item at position 10, height 100, offset -25, top gravity with
					// no extras shown: a quarter of it is hidden, so start is 10.25.
					float firstValue = firstMisplacement / first.height;
					itemCount -= firstValue;
					firstIndex += firstValue;
				}
				// Unteren Überhang ermitteln
				float lastMisplacement = last.getBottom() - viewSize;
				if (!scrollState.gravityTop) {
					lastMisplacement += currentExtra;
				}

				if (lastMisplacement > 0 && last.height > 0) {
					// Example: last item at position 15 ending at 830 in an 800 px view with
					// height 100 removes 0.3; together with the previous example, 6 items give 6 -
					// 0.25 - 0.3 = 5.45.
					itemCount -= lastMisplacement / last.height;
				}
				scrollPosition.setLeading(Math.max(0, itemCount));
				scrollPosition.setStart(firstIndex);
			}
		}

		/**
		 * Positioniere die Extras und Scrollindikatoren
		 */
		public void updateScrollExtras(ItemHolder first,
				ItemHolder last) {
			// The extras follow the first item with top gravity and the last with bottom gravity.
			extraItems.updateExtras(scrollState.gravityTop ? first : last);
			
			updateExtraOffsets(first, last);

			/**
			 * Bestimme Position der Scrollindikatoren
			 */
			if (first == null) {
				fadingEdges.setOffset(0, 0);
				return;
			}

			// An end whose edge item is not reached keeps viewSize as its value.
			float overscrollStart = viewSize;
			float overscrollStop = viewSize;

			boolean showFooter = first.position == 0;
			boolean showHeader = last.position == lastIndex;

			if (scrollState.gravityTop) {
				if (showFooter) {
					// Negated gap between the shown extras and the first item's top. Example:
					// first item at 150 with currentExtra 120 gives -30.
					overscrollStart = -first.getOffset() + extraItems.currentExtra;
				}

				if (showHeader) {
					overscrollStop = last.getBottom() - viewSize;

					/**
					 * Schiebe Footer solange Element in den Bereich des Footers
					 * gezogen wird. Solange die Reserve des Elementes unter dem
					 * letzten Element ausreicht, beibehalten
					 */
					if (overscrollStop < 0 && showFooter) {
						if (overscrollStart > 0) {
							overscrollStop = -overscrollStart;
						} else {
							overscrollStop = 0;
						}
					}
				}
			} else {
				if (showHeader) {
					overscrollStop = last.getBottom() - viewSize + extraItems.currentExtra;
				}

				if (showFooter) {
					overscrollStart = -first.getOffset();
					if (overscrollStart < 0 && showHeader) {

						if (overscrollStop > 0) {
							overscrollStart = -overscrollStop;
						} else {
							overscrollStart = 0;
						}

					}
				}
			}
			fadingEdges.setOffset(overscrollStart, overscrollStop);

			// Limits are refreshed on every layout while dragging, since the edge items change as
			// the content moves.
			if (dragScroller.isDragging()) {

				updateFling(first, last);
			}

		}

		private int viewSize;
	}

	/**
	 * Shared layout state: anchor is the holder updateLayout grows from, set by touch, selection
	 * and edge lookups and cleared by snapBack.
	 */
	private class ScrollState {
		public ItemHolder anchor;
		public float anchorOffset;
		/**
		 * Wenn true, dann oben ausrichten
		 */
		public boolean gravityTop;

		{
			gravityTop = true;
		}
	}

	public interface OnEmptyChangeListener {

	}

	/**
	 * Set by addItemView so canAddView lets item views through.
	 */
	private boolean isAddingChild;
	private AttachCallback extraHeightListener;

	/**
	 * Enthält die Header und Footer Elemente.
	 */
	private ExtraItems extraItems;
	private FadingEdges fadingEdges;

	private ItemLayout itemLayout;
	/**
	 * Passed to LazySelectable views when they are measured; set by invalidateLayout(true) and
	 * cleared at the end of updateLayout.
	 */
	protected boolean forceReset;

	private boolean isLayouting;
	private boolean isMeasuring;

	/**
	 * Set by scheduleLayout(false) to skip updateLayout in the next onMeasure, leaving only the
	 * animation step in onLayout.
	 */
	private boolean skipRefresh;

	private RectF fadingPadding;
	private Selector defaultSelector;
	private Selector selector;

	/**
	 * True, wenn die Extras auch ohne Quelle angezeigt werden sollen
	 */
	private boolean showExtrasWhenEmpty;

	private LazyItemAdapter<?, ?> items;
	private OperationList<?> source;
	private DragScroller dragScroller;

	/**
	 * Maps each holder's view to its holder; filled when a holder is created and read by
	 * drawChild.
	 */
	private HashMap<View, ItemHolder> viewToItem;

	private OnEmptyChangeListener emptyListener;

	private boolean keepSelection;
	private ScrollPosition.Model.ThumbListener thumbUpdater;

	private Rect contentRect;
	private Margins viewport;
	private Runnable layoutRunnable;
	private ScrollState scrollState;
	private ScrollPosition scrollPosition;
	private MeasureSpecs measurer;

	/**
	 * Below 0 automatic, 0 unlimited, above 0 a pixel cap, as read by computeMaxItems; starts at
	 * -1.
	 */
	private int maxItemSize;
	private ViewRecycler recycler;

	/**
	 * Fade duration in ms for each holder's animator, read when the holder is created.
	 */
	private long animationDuration;

	/**
	 * Remembers views added with role 2; they count as internal, so they are drawn without fading
	 * and are kept when setSource clears item views.
	 */
	private class ViewRecycler {
		private ArrayList<View> recycled;

		private ViewRecycler() {
			new MeasureSpecs();
		}

		public void addRecycled(View list) {
			if (list == null) {
				return;
			}
			if (recycled == null) {
				recycled = new ArrayList<>();
			}
			recycled.add(list);
		}

		public boolean isRecycled(View child) {
			return (recycled != null) && recycled.contains(child);
		}
	}

	{

		// Runs before the constructor body, so the helpers built here, such as extraItems and
		// dragScroller, already exist when the constructor reads attributes.
		measurer = new MeasureSpecs();
		viewport = new Margins();
		contentRect = new Rect();

		itemLayout = new ItemLayout();

		/**
		 * Selektor initialisieren
		 */
		defaultSelector = new DefaultSelector();
		selector = defaultSelector;

		/**
		 * Scrollverhalten
		 */

		dragScroller = new DragScroller();

		maxItemSize = -1;

		viewToItem = new HashMap<>();
		recycler = new ViewRecycler();
		animationDuration = 300;

		fadingPadding = new RectF();

		scrollState = new ScrollState();

		extraItems = new ExtraItems();

		scrollPosition = new ScrollPosition(0.0f);
		// Posted by scheduleLayout while a measure or layout pass is in progress.
		layoutRunnable = new Runnable() {
			@Override
			public void run() {
				LayoutUtils.requestLayoutSafely(LazyItemsView.this);
			}
		};
	}

	public LazyItemsView(Context context) {
		this(context, null);
	}

	public LazyItemsView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public LazyItemsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes come from the view's styleable set, with lazyItemsViewStyle as the default
		// style attribute.
		TypedArray array = context.obtainStyledAttributes(attrs,
				StyleableAttributes.LazyItemsView, AttrIds.lazyItemsViewStyle,
				defStyle);

		fadingPadding.left = array.getDimensionPixelSize(
				StyleableAttributes.LazyItemsView_scrollPaddingLeft, 0);
		fadingPadding.right = array.getDimensionPixelSize(
				StyleableAttributes.LazyItemsView_scrollPaddingRight, 0);
		fadingPadding.top = array.getDimensionPixelSize(
				StyleableAttributes.LazyItemsView_scrollPaddingTop, 0);
		fadingPadding.bottom = array.getDimensionPixelSize(
				StyleableAttributes.LazyItemsView_scrollPaddingBottom, 0);

		float fadeSize = array.getDimensionPixelSize(
				StyleableAttributes.LazyItemsView_scrollFadingSize, 0);

		boolean showAllways = array.getBoolean(
				StyleableAttributes.LazyItemsView_showExtras, false);

		showExtrasWhenEmpty = array.getBoolean(
				StyleableAttributes.LazyItemsView_showExtrasWhenEmpty, false);
		int fadeColor = array.getColor(
				StyleableAttributes.LazyItemsView_fadeColor, Color.BLACK);
		scrollState.gravityTop = array.getBoolean(
				StyleableAttributes.LazyItemsView_gravityTop, true);

		array.recycle();

		// The extras start expanded when so configured or in the layout editor.
		if (showAllways || isInEditMode()) {
			extraItems.toggleExpanded(true);
		}

		this.fadingEdges = new FadingEdges(context);
		this.fadingEdges.setFadingEdgeColor(fadeColor);
		this.fadingEdges.setFadingEdgeWidth((int) fadeSize);
		this.fadingEdges.setFadingEdgePadding(fadingPadding);

		// thumbUpdater is an inner instance of the scroll position's model and feeds the overlay's
		// vertical thumb.
		this.thumbUpdater = scrollPosition.model.new ThumbListener();
		this.fadingEdges.setThumbY(thumbUpdater);

		// super.addView(View) still reaches this class's addView override, which accepts
		// fadingEdges through its ItemLayoutParams and the identity check in canAddView.
		super.addView(fadingEdges);
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams layout) {
		// Children refused by canAddView make the add throw.
		if (!canAddView(view, layout)) {
			throw new UnsupportedOperationException(
					"addView(View) is not supported in LazyItemsView");
		}
		super.addView(view, index, layout);

		// Extras and the overlay are moved to the end of the child order after each add, so they
		// draw over the item views.
		extraItems.bringViewsToFront();
		this.fadingEdges.bringToFront();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		// Other params are converted by generateLayoutParams(LayoutParams), which gives role 0.
		return params instanceof ItemLayoutParams;
	}

	public int getExtraHeight() {
		return this.extraItems.extraHeight;
	}

	public boolean getGravityTop() {
		return this.scrollState.gravityTop;
	}

	public LazyItemAdapter<?, ?> getItems() {
		return this.items;
	}

	public int getMaxItemSize() {
		return this.maxItemSize;
	}

	public OnEmptyChangeListener getOnLeerChangeListener() {
		return this.emptyListener;
	}

	public Selector getSelector() {
		return this.selector;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// isLayouting makes addItemView use addViewInLayout and makes scheduleLayout post instead
		// of requesting layout directly.
		this.isLayouting = true;
		try {
			this.viewport.set(l, t, r, b);

			// Order matters: extras are placed from the currentExtra of the last measure,
			// onScrolled then moves items and updates currentExtra, and the fading edges use that
			// updated value.
			this.extraItems.layoutExtras();
			this.itemLayout.onScrolled();
			this.fadingEdges.layoutFadingEdges();

			/**
			 * Anchor auf Bereich anpassen, wenn keine Drag und Fling Aktion
			 * anliegt
			 */
			if (!this.dragScroller.isTracking()) {
				if (!this.dragScroller.isAnimating()) {
					this.itemLayout.snapBackIfNeeded();
				}
			}
		} finally {
			this.isLayouting = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.isMeasuring = true;
		int width;
		int height;
		try {
			// The fling is cancelled and the scroller's offset is moved into every item's offsets
			// before commit, so this pass works from those positions.
			this.dragScroller.cancelFling();
			this.itemLayout.offsetLayout(this.dragScroller.scroller.getOffset());
			this.dragScroller.commit();

			/**
			 * Scrollbereich übernehmen
			 */

			measurer.setSpecs(widthMeasureSpec, heightMeasureSpec);

			// Width and height are the spec sizes, whatever their mode.
			width = measurer.widthSpec.getSize();
			height = measurer.heightSpec.getSize();

			MeasureSpecs.getPadding(this, this.contentRect);

			// Extras are measured before updateLayout, because computeMaxItems and the default
			// start offset use extraHeight.
			this.extraItems.measureHeaders();

			if (!this.skipRefresh) {
				this.itemLayout.updateLayout();
			}
			this.fadingEdges.measureFadingEdges();
			// skipRefresh applies to a single pass.
			this.skipRefresh = false;

		} finally {
			this.isMeasuring = false;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action != MotionEvent.ACTION_DOWN) {
			if (action == MotionEvent.ACTION_UP) {
				// On release, the scroller gets its limits from the items at the edges.
				this.itemLayout.anchorToBounds();
			}
		} else {
			// The item under the finger becomes the anchor, so layout grows from it while
			// dragging.
			this.itemLayout.setAnchorAt(event.getY());

			// Show thumb
			this.fadingEdges.showScrollBars();
		}

		// Every event is passed to the drag scroller, whose result is returned.
		return this.dragScroller.onTouchEvent(event);
	}

	public void setGravityTop(boolean gravityTop) {
		if (gravityTop == scrollState.gravityTop) {
			return;
		}
		// Only the flag changes; no layout is requested here.
		scrollState.gravityTop = gravityTop;
	}

	public void setItems(LazyItemAdapter<?, ?> adapter) {
		if (this.items == adapter) {
			return;
		}
		// An adapter whose listView is already set is refused.
		if (adapter != null) {
			if (adapter.listView != null) {
				throw new IllegalArgumentException("list parent");
			}
		}
		clearPendingSource();
		if (this.items != null) {
			// The old adapter is detached before the new one is attached and its source taken
			// over.
			this.items.attach((LazyItemsView) null);
		}

		this.items = adapter;
		if (this.items == null) {
			setSource(null);
		} else {
			this.items.attach(this);
			setSource(this.items.getSource());
		}
		requestLayout();
	}

	public void setMaxItemSize(int pixelSize) {
		if (this.maxItemSize == pixelSize) {
			return;
		}
		// Takes effect at the next measure through computeMaxItems.
		this.maxItemSize = pixelSize;
		requestLayout();
	}

	public void setOnExtraHeightChangedListener(AttachCallback b) {
		this.extraHeightListener = b;
	}

	public void setOnLeerChangeListener(OnEmptyChangeListener l) {
		this.emptyListener = l;
	}

	public void setSelector(Selector selector) {
		// null restores the accept-all default; a given selector must belong to this view, or
		// attach throws.
		if (selector == null) {
			selector = this.defaultSelector;
		} else {
			selector.attach(this);
		}

		if (this.selector == selector) {
			return;
		}

		this.selector = selector;
		this.dragScroller.stop();
	}

	/**
	 * Header toggeln
	 */
	public void setShowExtra(boolean visible) {
		// Items are shifted by the change in shown extras so they move with them. Example:
		// expanding from 40 to 120 shifts every item down by 80.
		float diff = extraItems.toggleExpanded(visible);
		if (diff == 0) {
			return;
		}

		this.itemLayout.offsetLayout(diff);
		invalidateLayout(true);
	}

	void setSource(OperationList<?> source) {
		if (this.source == source) {
			return;
		}

		this.source = source;
		// Item views are removed and the holder maps cleared, so the new source starts with fresh
		// holders.
		removeUnmanagedChildren();
		/**
		 * Löscht den Cache der Items
		 */
		this.itemLayout.reset();
		invalidateLayout(false);
	}

	/**
	 * Holds the selected value; only values accepted by accepts are stored, and only the view's
	 * active selector pushes changes to the items.
	 */
	public class Selector {
		private Object value;

		public boolean accepts(Object value) {
			// The base accepts throws a NullPointerException, so setValue works only on subclasses
			// that override it, such as DefaultSelector.
			throw null;
		}

		void attach(LazyItemsView list) {
			if (list != LazyItemsView.this) {
				throw new IllegalArgumentException("list");
			}
		}

		public final Object getValue() {
			return this.value;
		}

		public final void setValue(Object newValue) {
			// Identity comparison: an equal but distinct object counts as a new value.
			if (newValue == this.value) {
				return;
			}
			if (!accepts(newValue)) {
				return;
			}
			this.value = newValue;

			if (LazyItemsView.this.selector == this) {
				LazyItemsView.this.dragScroller.stop();
				LazyItemsView.this.itemLayout.updateSelection(newValue);
			}
		}
	}

	private boolean canAddView(View view, LayoutParams lp) {
		// Item views added through addItemView pass without further checks.
		if (this.isAddingChild) {
			return true;
		}

		// Outside the layout editor, a child must carry ItemLayoutParams.
		if (!(lp instanceof ItemLayoutParams)) {
			if (!isInEditMode()) {
				return false;
			}
			return true;
		}

		if (view == fadingEdges) {
			return true;
		}
		// Role 4 takes the header slot and 3 the footer slot, first come only; 2 registers a
		// recycler view. Other roles are refused unless in edit mode.
		switch (((ItemLayoutParams) lp).role) {
		case 4:

			if (this.extraItems.setHeaderView(view)) {
				return true;
			}
			if (!isInEditMode()) {
				return false;
			}
			return true;
		case 3:
			if (this.extraItems.setFooterView(view)) {
				return true;
			}
			if (!isInEditMode()) {
				return false;
			}
			return true;
		case 2:
			// recycler
			this.recycler.addRecycled(view);
			return true;
		}
		if (!isInEditMode()) {
			return false;
		}
		return true;
	}

	@Override
	public ItemLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ItemLayoutParams(getContext(), attrs);
	}

	@Override
	protected ItemLayoutParams generateDefaultLayoutParams() {
		// Role 0, so such params are accepted only through addItemView.
		return new ItemLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
	}

	@Override
	protected ItemLayoutParams generateLayoutParams(
			ViewGroup.LayoutParams source) {
		return new ItemLayoutParams(source);
	}

	/**
	 * Fügt einen Item-View als Kind hinzu
	 */
	void addItemView(View view) {
		try {
			LayoutParams layoutParam = view.getLayoutParams();
			ItemLayoutParams param;
			if (layoutParam != null) {
				param = generateLayoutParams(layoutParam);
			} else {
				param = generateDefaultLayoutParams();
			}
			// Set only around the add, so canAddView lets this view in.
			this.isAddingChild = true;
			// During onLayout, addViewInLayout adds the child without requesting another layout.
			if (isLayouting) {
				super.addViewInLayout(view, getChildCount(), param);
			} else {
				super.addView(view, getChildCount(), param);
			}
			this.isAddingChild = false;
		} catch (Exception localException) {
			// Failures are printed, not thrown.
			localException.printStackTrace();
		}
	}

	public void onItemsChanged() {
	}

	private void removeUnmanagedChildren() {
		// i advances only when a child is kept, since a removal shifts the next child into index
		// i.
		for (int i = 0; i < getChildCount();) {
			if (isInternalView(getChildAt(i))) {
				++i;
			} else {
				removeViewAt(i);
			}
		}
	}

	public void invalidateLayout(boolean reset) {
		if (reset) {
			// forceReset is consumed by the next updateLayout.
			forceReset = true;
		}
		requestLayout();
		invalidate();
	}

	final private boolean isInternalView(View child) {
		if (child == null) {
			return false;
		}
		if (child == fadingEdges) {
			return true;
		}

		if (this.extraItems.isExtraView(child)) {
			return true;
		}
		if (this.recycler.isRecycled(child)) {
			return true;
		}
		return false;
	}

	private void scheduleLayout(boolean layout) {
		// skipRefresh is the inverse of layout: false asks only for another animation pass.
		this.skipRefresh = (!layout);

		if (this.isLayouting || this.isMeasuring) {
			// Während Layout oder Messung per post aktualisieren
			post(this.layoutRunnable);
		} else {
			LayoutUtils.requestLayoutSafely(this);
		}
	}

	private void clearPendingSource() {
	}
}
