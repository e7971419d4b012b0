/*
 * Stacks its children in one shared box and shifts that box along the axis chosen by orientation
 * using a ScrollPosition, so nested containers can follow a scroll driven elsewhere. On its first
 * measure after attach, each container walks up the parent chain and registers with every
 * SelfScrollableContainer ancestor, marking itself nested. Ancestors measure through
 * measureChildren and widen themselves by their descendants' getDelta, while a nested container
 * without descendants measures through measureNested to record content and total sizes. Scroll,
 * checked and lazy-selected changes are forwarded down the registered lists, and ScrollIndicator
 * children are measured and placed apart from the content.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.JalnoVo.Android.Tools.Axis;
import com.JalnoVo.Android.Tools.Axis.IntSize;

import java.util.ArrayList;

public class SelfScrollableContainer extends ViewGroup implements Scrollable, Checkable
		{
		private static final int[] CHECKED_STATE_SET =
			{
				android.R.attr.state_checked
			};

		/**
		 * IntSize values from this helper are handled with width as the scrolling axis, and
		 * toViewCoordinates is applied before they reach View calls.
		 */
		private Axis			   orientationHelper = Axis.HORIZONTAL;
		/**
		 * Cleared while scroll events carry a non-zero mode; while false, each measure writes the
		 * measured width into the scroll end.
		 */
		private boolean			   atRest = true;
		/**
		 * Natural width of the content along the axis, set by measureNested.
		 */
		private int				   contentSize;
		/**
		 * Width measureNested reported for this container along the axis.
		 */
		private int				   totalSize;
		/**
		 * Axis length of this container from the last onLayout, used by getDelta when not nested.
		 */
		private int				   layoutSize;
		/**
		 * Child box size from the last nested layout, reset to 0 by measureNested.
		 */
		private int				   lastLayoutWidth = 0;
		private int				   lastLayoutHeight = 0;
		private ScrollPosition	   scroll;
		private boolean			   parentsRegistered;
		private boolean			   needsRemeasure;
		private boolean			   checked;
		private int				   gravity;
		private boolean			   nested;
		private boolean			   selberOnly;

		/**
		 * Every SelfScrollableContainer descendant that registered here, at any depth, not just
		 * direct children.
		 */
		private ArrayList<SelfScrollableContainer>	childContainers;

		public SelfScrollableContainer (Context context)
			{
			this (context, null);
			}

		public SelfScrollableContainer (Context context, AttributeSet attrs)
			{
			this (context, attrs, 0);
			}

		public SelfScrollableContainer (Context context, AttributeSet attrs, int defStyle)
			{
			super (context, attrs, defStyle);

			TypedArray ta = context.obtainStyledAttributes (attrs,
															StyleableAttributes.SelfScrollableContainer,
															AttrIds.selfScrollableContainerStyle,
															defStyle);

			// The attribute defaults give orientation 0 and gravity left, top and fill.
			int orientation = ta.getInt (StyleableAttributes.SelfScrollableContainer_android_orientation, 0);
			this.gravity = ta.getInt (StyleableAttributes.SelfScrollableContainer_android_gravity,
									  Gravity.LEFT | Gravity.TOP | Gravity.FILL);
			this.selberOnly = ta.getBoolean (StyleableAttributes.SelfScrollableContainer_selberOnly, false);
			ta.recycle ();

			this.orientationHelper = com.JalnoVo.Android.Tools.Axis.forFlag (orientation);
			this.scroll = new ScrollPosition (0f);
			this.childContainers = new  ArrayList<SelfScrollableContainer> ();
			}

		/**
		 * requestLayout makes this ancestor measure again so the new descendant's delta is
		 * included.
		 */
		private void addChildContainer (SelfScrollableContainer child)
			{
			this.childContainers.add (child);
			requestLayout ();
			}

		/**
		 * With registered descendants, returns the largest of their deltas; otherwise a nested
		 * container returns contentSize - totalSize and an unnested one layoutSize - contentSize.
		 * Example: descendants with content 500 measured at 300 and content 420 measured at 300
		 * give deltas 200 and 120, so the ancestor reports 200.
		 */
		public int getDelta ()
			{
			if (this.childContainers.size () > 0)
				{
				int delta = 0;
				for (SelfScrollableContainer container : this.childContainers)
					delta = Math.max (delta, container.getDelta ());
				return (delta);
				}

			return this.nested
				   ? (this.contentSize - this.totalSize)
				   : (this.layoutSize - this.contentSize);
			}

		/**
		 * Only a nested container with no registered descendants uses measureNested; every other
		 * container, top-level ones included, uses measureChildren.
		 */
		private IntSize measureContent (IntSize spec)
			{
			if (this.nested)
				{
				if (this.childContainers.size () < 1)
					return measureNested (spec);
				}

			return measureChildren (spec);
			}

		/**
		 * Measures every visible non-indicator child with the same spec and keeps the largest
		 * width and height. When lastSpec reports a positive width and descendants are registered,
		 * the width becomes an exact spec and the result grows by getDelta, so the container
		 * leaves room for its widest descendant's overflow.
		 */
		private IntSize measureChildren (IntSize spec)
			{
			for (SelfScrollableContainer child : this.childContainers)
				child.needsRemeasure = false;

			IntSize origSpec = spec.copyWithModes ();
			IntSize lastSpec = spec.copyWithSizes ();

			boolean needsNestedScroll = ((lastSpec.width > 0) && (this.childContainers.size () > 0));
			IntSize measureSpec = spec.copy ();

			// measureSpec is converted before spec's width can be replaced, so indicators are
			// measured against the incoming spec.
			measureSpec.toViewCoordinates ();

			if (needsNestedScroll)
				{
				int width = lastSpec.width;
				if (this.nested)
					{
					int offset = (int)this.scroll.getPosition ();
					switch (this.orientationHelper.startOf (this.gravity))
						{
						case Gravity.CENTER_HORIZONTAL:
							break;

						case Gravity.LEFT:
							{
							// For start-gravity the scroll position widens the children's width,
							// for end-gravity it shrinks it. Any other gravity except centre widens
							// it by the scroll span. The result is clamped at zero.
							width += offset;
							}
						break;

						case Gravity.RIGHT:
							{
							width -= offset;
							}
						break;

						default:
							{
							width += (int) (this.scroll.getMax () - this.scroll.getMin ());
							}
						break;
						}
					width = Math.max (0, width);
					}

				// Example: a top-level ancestor given 300 measures its children at exactly 300 and
				// then adds its descendants' delta to its own width.
				spec.width = MeasureSpec.makeMeasureSpec (width, MeasureSpec.EXACTLY);
				}

			spec.toViewCoordinates ();
			int w = 0;
			int h = 0;
			int children = getChildCount ();
			for (int i = 0; i < children; ++i)
				{
				View child = getChildAt (i);
				if (child.getVisibility () == View.GONE)
					continue;

				if (child instanceof ScrollIndicator)
					child.measure (measureSpec.width, measureSpec.height);
				else
					{
					child.measure (spec.width, spec.height);
					w = Math.max (w, child.getMeasuredWidth ());
					h = Math.max (h, child.getMeasuredHeight ());
					}
				}

			IntSize size = this.orientationHelper.obtainIntSize (w, h, true);

			if (needsNestedScroll)
				size.width += getDelta ();

			origSpec.recycleSelf ();
			lastSpec.recycleSelf ();
			measureSpec.recycleSelf ();

			return size;
			}

		/**
		 * Children whose layout width is WRAP_CONTENT are measured twice: against a large AT_MOST
		 * bound to find a natural width, then at an exact width of the available size plus the
		 * gravity offset. The natural size is used unless it reaches the bound; the widest child
		 * becomes contentSize. Example: AT_MOST 300, content 500, offset 0 gives a width of 300,
		 * so getDelta returns 200.
		 */
		private IntSize measureNested (IntSize spec)
			{
			IntSize measureSpec = spec.copy ();
			IntSize orientedSpec = spec.copy ();
			// Mode and size are read before spec.width is overwritten with the bound.
			int measureMode = MeasureSpec.getMode (spec.width);
			int measureSize = MeasureSpec.getSize (spec.width);

			int offset = (int)this.scroll.getPosition ();
			// Centre gravity uses no offset, LEFT adds the position, RIGHT subtracts it, and any
			// other gravity adds the scroll span; with position 40 and 300 available, RIGHT gives
			// an exact width of 260.
			switch (this.orientationHelper.startOf (this.gravity))
				{
				case Gravity.CENTER_HORIZONTAL:
					{
					offset = 0;
					}
				break;

				case Gravity.LEFT:
					break;

				case Gravity.RIGHT:
					{
					offset = -offset;
					}
				break;

				default:
					{
					offset = (int)(this.scroll.getMax () - this.scroll.getMin ());
					}
				break;
				}

			int size = measureSize + offset;
			if (size < 0)
				size = 0;

			// 0xffffff is the bound for this "unbounded" pass. A measured width at or above it is
			// treated as no natural size, and the forced measurement is used instead.
			spec.width = MeasureSpec.makeMeasureSpec (0xffffff, MeasureSpec.AT_MOST);
			orientedSpec.width = MeasureSpec.makeMeasureSpec (size, MeasureSpec.EXACTLY);

			// globals starts with the available width and collects the largest cross size; blocks
			// collects the largest natural width.
			IntSize globals = this.orientationHelper.obtainIntSize (measureSize, 0);
			IntSize blocks = this.orientationHelper.obtainIntSize (0, 0);

			spec.toViewCoordinates ();
			orientedSpec.toViewCoordinates ();

			int children = getChildCount ();
			for (int i = 0; i < children; ++i)
				{
				View child = getChildAt (i);
				if (child.getVisibility () == View.GONE)
					continue;

				// Indicators get the large AT_MOST bound along the axis.
				if (child instanceof ScrollIndicator)
					child.measure (spec.width, spec.height);
				else
					{
					// First measure and remember our content-based relative size -- if the child
					// gives us one.
					//
					IntSize childLayoutParams = this.orientationHelper.measureLayoutParams (child);
					IntSize contentRelativeSize = null;
					if (childLayoutParams.width == LayoutParams.WRAP_CONTENT)
						{
						child.measure (spec.width, spec.height);
						contentRelativeSize = this.orientationHelper.measureView (child);
						if (contentRelativeSize.width >= 0xffffff)
							{
							contentRelativeSize.recycleSelf ();
							contentRelativeSize = null;
							}
						}

					child.measure (orientedSpec.width, orientedSpec.height);
					IntSize forcedRelativeSize = this.orientationHelper.measureView (child);

					if (contentRelativeSize == null)
						{
						globals.height = Math.max (globals.height, forcedRelativeSize.height);
						blocks.width = Math.max (blocks.width, forcedRelativeSize.width);
						}
					else
						{
						globals.height = Math.max (globals.height, contentRelativeSize.height);
						blocks.width = Math.max (blocks.width, contentRelativeSize.width);
						contentRelativeSize.recycleSelf ();
						}

					forcedRelativeSize.recycleSelf ();
					childLayoutParams.recycleSelf ();
					}
				}

			// AT_MOST caps the content plus offset at the available size, UNSPECIFIED takes it as
			// is, and EXACTLY keeps the given size.
			if (measureMode == MeasureSpec.AT_MOST)
				globals.width = Math.min (globals.width, blocks.width + offset);
			else if (measureMode == MeasureSpec.UNSPECIFIED)
				globals.width = blocks.width + offset;
			else
				globals.width = measureSize;

			this.contentSize = blocks.width;
			this.totalSize = globals.width;

			this.lastLayoutWidth = 0;
			this.lastLayoutHeight = 0;

			// globals is returned to onMeasure, which recycles it.
			measureSpec.recycleSelf ();
			blocks.recycleSelf ();

			return globals;
			}

		public int getGravity ()
			{
			return this.gravity;
			}

		public float getPosition ()
			{
			return this.scroll.getPosition ();
			}

		@Override
		public ScrollPosition getScroll ()
			{
			return this.scroll;
			}

		public boolean getSelberOnly ()
			{
			return this.selberOnly;
			}

		@Override
		public boolean isChecked ()
			{
			return this.checked;
			}

		@Override
		protected int[] onCreateDrawableState (int extraSpace)
			{
			if (!this.checked)
				return super.onCreateDrawableState (extraSpace);

			// Asks for one extra slot so state_checked fits next to the inherited states.
			int[] drawableStates = super.onCreateDrawableState (extraSpace + 1);
			mergeDrawableStates (drawableStates, CHECKED_STATE_SET);
			return (drawableStates);
			}

		@Override
		protected void onFinishInflate ()
			{
			super.onFinishInflate ();
			}

		@Override
		protected void onDetachedFromWindow ()
			{
			// Unregistering here lets the next measure after a later attach register again along
			// the new parent chain.
			super.onDetachedFromWindow ();
			unregisterFromParents ();
			}

		private void unregisterFromParents ()
			{
			ViewParent parent = getParent ();
			while (parent != null)
				{
				if (parent instanceof SelfScrollableContainer)
					{
					SelfScrollableContainer parentContainer = (SelfScrollableContainer) parent;
					// An ancestor relays out only if this container was actually in its list.
					if (parentContainer.childContainers.remove (this))
						parentContainer.requestLayout ();
					}
				parent = parent.getParent ();
				}
			this.parentsRegistered = false;
			this.nested = false;
			}

		/**
		 * Places every non-indicator child in one box, the full layout size unless the container
		 * is nested with content. Nested with LEFT gravity, layout 300 and position 40 gives a box
		 * from -40 to 300; RIGHT gives 0 to 260; centre gives 0 to 300; any other gravity widens
		 * the box by the scroll span and starts it at minus the position.
		 */
		@Override
		protected void onLayout (boolean changed, int left, int top, int right, int bottom)
			{
			int children = getChildCount ();
			IntSize topLeft = this.orientationHelper.obtainIntSize (0, 0);
			IntSize bottomRight = this.orientationHelper.obtainIntSize (right - left, bottom - top, true);
			this.layoutSize = bottomRight.width;

			if (this.nested && (this.contentSize > 0))
				{
				int offset = (int)this.scroll.getPosition ();
				int width = this.layoutSize;
				switch (this.orientationHelper.startOf (this.gravity))
					{
					case Gravity.CENTER_HORIZONTAL:
						{
						offset = 0;
						}
					break;

					case Gravity.LEFT:
						{
						width += offset;
						}
					break;

					case Gravity.RIGHT:
						{
						width -= offset;
						offset = 0;
						}
					break;

					default:
						{
						width += (int) (this.scroll.getMax () - this.scroll.getMin ());
						}
					break;
					}
				width = Math.max (0, width);
				topLeft.width = -offset;
				bottomRight.width = topLeft.width + width;
				}

			bottomRight.toViewCoordinates ();
			topLeft.toViewCoordinates ();

			int wDiff = bottomRight.width - topLeft.width;
			int hDiff = bottomRight.height - topLeft.height;
			boolean needsRemeasure = false;
			if (this.nested)
				{
				if ((wDiff != this.lastLayoutWidth) || (hDiff != this.lastLayoutHeight))
					needsRemeasure = true;
				}

			// When nested, the box size is stored and each RelativeLayout or LinearLayout child is
			// measured at exactly that size on every layout, so it is laid out at a measured size
			// matching the box.
			if (this.nested)
				{
				this.lastLayoutWidth = wDiff;
				this.lastLayoutHeight = hDiff;
				needsRemeasure = true;
				}

			for (int i = 0; i < children; ++i)
				{
				View child = getChildAt (i);
				if (child.getVisibility () == View.GONE)
					continue;

				if (child instanceof ScrollIndicator)
					{
					ScrollIndicator shadow = (ScrollIndicator) child;
					// Indicators 0 and 3 anchor at the left, 1 at the right and 2 at the bottom; 1
					// receives the scroll end and 3 the scroll position as values.
					switch (shadow.getPosition ())
						{
						case 0:
							{
							child.layout (0, 0, child.getMeasuredWidth (), bottom - top);
							}
						break;

						case 1:
							{
							child.layout ((right - left) - child.getMeasuredWidth (), 0, right - left, bottom - top);
							shadow.setValue (this.scroll.getEnd ());
							}
						break;

						case 2:
							{
							child.layout (0, (bottom - top) - child.getMeasuredHeight (), right - left, bottom - top);
							}
						break;

						case 3:
							{
							child.layout (0, 0, child.getMeasuredWidth () + right - left, bottom - top);
							shadow.setValue (this.scroll.getPosition ());
							}
						break;
						}
					}
				else
					{
					if (needsRemeasure && isLayoutContainer (child))
						{
						child.measure (MeasureSpec.makeMeasureSpec (this.lastLayoutWidth, MeasureSpec.EXACTLY),
									   MeasureSpec.makeMeasureSpec (this.lastLayoutHeight, MeasureSpec.EXACTLY));
						}

					child.layout (topLeft.width, topLeft.height, bottomRight.width, bottomRight.height);
					}
				}

			topLeft.recycleSelf ();
			bottomRight.recycleSelf ();
			}

		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
			{
			// Registration happens on the first measure after each attach, because the parent chain is only
			// reliable once the view is attached.
			registerWithParents ();
			IntSize spec = this.orientationHelper.obtainIntSize (widthMeasureSpec, heightMeasureSpec, true);
			IntSize size = measureContent (spec);
			// Gets the axis width before conversion, so the scroll end is set in the same axis
			// terms as the measured width.
			applyScrollOffset (size.width);
			size.toViewCoordinates ();
			super.setMeasuredDimension (size.width, size.height);
			size.recycleSelf ();
			spec.recycleSelf ();
			}

		@Override
		public void setChecked (boolean checked)
			{
			if (this.checked == checked)
				return;

			this.checked = checked;
			refreshDrawableState ();

			// Each registered descendant gets the same value; the equality check turns repeat
			// calls reaching it from several ancestors into no-ops.
			for (SelfScrollableContainer container : this.childContainers)
				container.setChecked (checked);
			}

		public void setGravity (int gravity)
			{
			if (this.gravity == gravity)
				return;

			this.gravity = gravity;
			requestLayout ();
			}

		@Override
		public void setLazySelected (boolean selected)
			{
			for (SelfScrollableContainer container : this.childContainers)
				container.setLazySelected (selected);
			}

		public void setSelberOnly (boolean selberOnly)
			{
			if (this.selberOnly == selberOnly)
				return;

			this.selberOnly = selberOnly;
			}

		@Override
		public void toggle ()
			{
			setChecked (!isChecked ());
			}

		/**
		 * While scrolling is active, sets the scroll end to delta and passes the same value to
		 * every registered descendant, each of which applies it only if it is not at rest itself.
		 */
		protected void applyScrollOffset (float delta)
			{
			if (this.atRest)
				return;

			this.scroll.setEnd (delta);
			for (SelfScrollableContainer container : this.childContainers)
				container.applyScrollOffset (delta);
			}

		private boolean isLayoutContainer (View view)
			{
			// instanceof also accepts subclasses of these layouts.
			if (view instanceof RelativeLayout)
				return true;
			else if (view instanceof LinearLayout)
				return true;
			else
				return false;
			}

		// Copies the scroll state of child into parent
		// Return indicates whether/not layout() will be needed _here_ after execution
		//
		protected boolean updateScroll (ScrollPosition parent, ScrollPosition child, int source)
			{
			boolean needsLayout = false;
			if ((child == null) || (parent == null))
				return false;

			// Mode 1 copies only the position and reports a change when it differs, mode 0 leaves
			// the decision to updateFrom, and any other mode reports no change; moveTo with the
			// child's minimum runs afterwards for every mode.
			switch (source)
				{
				case 1:
					{
					if (parent.getPosition () != child.getPosition ())
						{
						parent.setPosition (child.getPosition ());
						needsLayout = true;
						}
					}
				break;
				case 0:
					{
					needsLayout = parent.updateFrom (child);
					}
				break;
				}

			parent.moveTo (child.getMin (), true);

			return needsLayout;
			}

		/**
		 * Runs once per attach because of the flag, and adds this container to every
		 * SelfScrollableContainer ancestor, not only the nearest.
		 */
		private void registerWithParents ()
			{
			if (this.parentsRegistered)
				return;

			this.parentsRegistered = true;
			ViewParent parent = getParent ();
			while (parent != null)
				{
				if (parent instanceof SelfScrollableContainer)
					{
					SelfScrollableContainer parentContainer = (SelfScrollableContainer) parent;
					this.nested = true;
					parentContainer.addChildContainer (this);
					}
				parent = parent.getParent ();
				}
			}

		//------------------------------------------------------------------------------------------------------
		// Scrollable interface
		//------------------------------------------------------------------------------------------------------
		@Override
		public void onScrollChanged (ScrollPosition source, boolean directlyEffectsContentView, int mode)
			{
			if (source == null)
				return;

			// Mode 0 marks the container at rest, which stops later measures from changing the
			// scroll end.
			this.atRest = (mode == 0);

			boolean needsLayout = updateScroll (this.scroll, source, mode);
			if (needsLayout)
				requestLayout ();

			// Forwards the original source rather than this container's scroll; since descendants
			// register with every ancestor, one descendant can receive the same event from several
			// ancestors.
			for (SelfScrollableContainer container : this.childContainers)
				container.onScrollChanged (source, directlyEffectsContentView, mode);
			}
		}
