/*
 * Draws fade bands and glow drawables along the four edges of a padded rectangle, sized from the
 * start and end values of two ScrollRange objects, and hands those ranges' extent, offset and
 * range to View's own scroll-bar drawing. On each draw, onDraw shrinks the view by the padding and
 * fills four offsets in the order top, right, bottom, left. A positive offset is painted as a
 * clamped linear-gradient band, with one OverscrollEdge reconfigured for each edge. A negative
 * offset instead stretches that edge's glow drawable, up to half the fade width.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ScrollBars extends View
		{
		/**
		 * Holds geometry and colours for one edge at a time; onDraw calls setupEdge and then a
		 * draw method before moving on, so every field is overwritten for each edge.
		 */
		private class OverscrollEdge
			{
			float edgeStart;
			float edgeEnd;
			float gradientStart;
			float gradientEnd;
			float edgeSize;
			int startColor;
			int endColor;
			int transparentColor;
			int opaqueColor;
			Paint paint = new Paint();

			/**
			 * Places a band of at most fadingEdgeWidth that starts at front (lower false) or ends
			 * there (lower true), fading between transparent and opaque, and returns false for a
			 * non-positive size so nothing is drawn. The gradient always spans the full fade
			 * width, so a short band shows only part of the ramp: width 40, size 10, front 300,
			 * lower gives band 290..300 and gradient transparent at 290 to opaque at 330, so the
			 * colour at the edge is a quarter of the way to opaque.
			 */
			public boolean setupEdge (float front, float size, boolean lower)
				{
				if (size <= 0)
					return false;

				edgeSize = Math.min (fadingEdgeWidth, size);
				if (lower)
					{
					this.endColor = opaqueColor;
					this.startColor = transparentColor;
					this.edgeEnd = front;
					edgeStart = edgeEnd - edgeSize;

					gradientStart = this.edgeStart;
					gradientEnd = gradientStart + fadingEdgeWidth;
					}
				else
					{
					this.startColor = opaqueColor;
					this.endColor = transparentColor;
					this.edgeStart = front;
					this.edgeEnd = edgeStart + edgeSize;

					gradientEnd = this.edgeEnd;
					gradientStart = gradientEnd - fadingEdgeWidth;
					}
				return true;
				}

			/**
			 * Copies bounds so the shared edgeRect keeps its horizontal extent and only the
			 * vertical span is replaced; CLAMP gives pixels outside gradientStart..gradientEnd the
			 * end colours.
			 */
			public void drawVerticalEdge (RectF bounds, Canvas canvas)
				{
				RectF rect = new RectF (bounds);
				rect.top = this.edgeStart;
				rect.bottom = this.edgeEnd;

				LinearGradient gradient = new LinearGradient (0,
															  gradientStart,
															  0,
															  gradientEnd,
															  startColor,
															  endColor,
															  Shader.TileMode.CLAMP);
				// One Paint is shared by all edges, so the shader must be replaced before every
				// draw.
				this.paint.setShader (gradient);
				canvas.drawRect (rect, paint);
				}

			/**
			 * Horizontal counterpart of drawVerticalEdge: the copy keeps the vertical extent and
			 * the gradient runs along x.
			 */
			public void drawHorizontalEdge (RectF bounds, Canvas canvas)
				{
				RectF rect = new RectF (bounds);
				rect.left = this.edgeStart;
				rect.right = this.edgeEnd;

				LinearGradient gradient = new LinearGradient (gradientStart,
															  0,
															  gradientEnd,
															  0,
															  startColor,
															  endColor,
															  Shader.TileMode.CLAMP);
				this.paint.setShader (gradient);
				canvas.drawRect (rect, paint);
				}

			/**
			 * Both gradient ends share the hue of fadingEdgeColor: for 0x80336699 the transparent
			 * end is 0x00336699 and the opaque end 0xff336699.
			 */
			public void updateColors ()
				{
				transparentColor = stripAlpha (fadingEdgeColor);
				opaqueColor = withOpaqueAlpha (fadingEdgeColor);
				}
			}

		private RectF	   edgeRect = new RectF ();
		private ScrollRange	thumbX, thumbY;
		private int		   fadingEdgeColor;
		private int		   fadingEdgeWidth;
		/**
		 * Upper limit on glow depth, kept equal to fadingEdgeWidth / 2 by setFadingEdgeWidth.
		 */
		private int		   halfEdgeWidth;
		/**
		 * Signed per-edge offsets indexed 0 top, 1 right, 2 bottom, 3 left, refilled by
		 * fillOverscrollOffsets before each use.
		 */
		private float[]	   overscrollOffsets = new float[4];
		/**
		 * Glow drawables in the same edge order; an entry is null when its attribute is absent,
		 * and that edge then draws no glow.
		 */
		private Drawable[]	edgeGlows = new Drawable[4];
		private RectF	   fadingEdgePadding;
		private OverscrollEdge	fadingEdge;

		/**
		 * Delegates to the attribute constructor with no attribute set, then turns on both scroll
		 * bars.
		 */
		public ScrollBars (Context context)
			{
			this (context, null);
			setHorizontalScrollBarEnabled (true);
			setVerticalScrollBarEnabled (true);
			context.obtainStyledAttributes (StyleableAttributes.View).recycle ();
			}

		public ScrollBars (Context context, AttributeSet attrs)
			{
			this (context, attrs, 0);
			}

		/**
		 * fadingEdgeWidth starts at zero, so no bands or glows are drawn until setFadingEdgeWidth
		 * supplies a positive width.
		 */
		public ScrollBars (Context context, AttributeSet attrs, int defStyleAttr)
			{
			super (context, attrs, defStyleAttr);

			TypedArray ta = context.obtainStyledAttributes (attrs,
															StyleableAttributes.ScrollBars,
															AttrIds.scrollBarsStyle,
															defStyleAttr);

			edgeGlows[0] = ta.getDrawable (StyleableAttributes.ScrollBars_magneticGlowTop);
			edgeGlows[1] = ta.getDrawable (StyleableAttributes.ScrollBars_magneticGlowRight);
			edgeGlows[2] = ta.getDrawable (StyleableAttributes.ScrollBars_magneticGlowBottom);
			edgeGlows[3] = ta.getDrawable (StyleableAttributes.ScrollBars_magneticGlowLeft);

			ta.recycle ();

			super.setScrollbarFadingEnabled (true);
			if (getOverScrollMode () != OVER_SCROLL_ALWAYS)
				setOverScrollMode (OVER_SCROLL_ALWAYS);

			this.thumbX = new ScrollRange ();
			this.thumbY = new ScrollRange ();
			this.fadingEdgePadding = new RectF ();
			this.fadingEdge = new OverscrollEdge ();
			}

		/**
		 * The six compute overrides truncate the ranges' float values to int before View uses them
		 * to size and place its scroll bars.
		 */
		@Override
		protected int computeHorizontalScrollExtent ()
			{
			return (int) this.thumbX.getExtent ();
			}

		@Override
		protected int computeHorizontalScrollOffset ()
			{
			return (int) this.thumbX.getOffset ();
			}

		@Override
		protected int computeHorizontalScrollRange ()
			{
			return (int) this.thumbX.getRange ();
			}

		@Override
		protected int computeVerticalScrollExtent ()
			{
			return (int) this.thumbY.getExtent ();
			}

		@Override
		protected int computeVerticalScrollOffset ()
			{
			return (int) this.thumbY.getOffset ();
			}

		@Override
		protected int computeVerticalScrollRange ()
			{
			return (int) this.thumbY.getRange ();
			}

		public int getFadingEdgeColor ()
			{
			return this.fadingEdgeColor;
			}

		/**
		 * Returns a copy, so editing the result does not move the edges.
		 */
		public RectF getFadingEdgePadding ()
			{
			return new RectF (this.fadingEdgePadding);
			}

		public int getFadingEdgeWidth ()
			{
			return this.fadingEdgeWidth;
			}

		/**
		 * Bands are drawn left, right, top, bottom, then glows top, bottom, left, right, so glows
		 * paint over bands.
		 */
		@Override
		protected void onDraw (Canvas canvas)
			{
			super.onDraw (canvas);

			if (fadingEdgeWidth <= 0)
				return;

			this.edgeRect.left = this.fadingEdgePadding.left;
			this.edgeRect.top = this.fadingEdgePadding.top;
			this.edgeRect.right = getWidth () - this.fadingEdgePadding.right;
			this.edgeRect.bottom = getHeight () - this.fadingEdgePadding.bottom;

			fillOverscrollOffsets (this.overscrollOffsets);
			// Padding that uses up the whole view leaves an empty rectangle, and nothing is drawn.
			if (this.edgeRect.height () <= 0 || this.edgeRect.width () <= 0)
				return;

			if (fadingEdge.setupEdge (this.edgeRect.left, this.overscrollOffsets[3], false))
				fadingEdge.drawHorizontalEdge (this.edgeRect, canvas);

			if (fadingEdge.setupEdge (this.edgeRect.right, this.overscrollOffsets[1], true))
				fadingEdge.drawHorizontalEdge (this.edgeRect, canvas);

			if (fadingEdge.setupEdge (this.edgeRect.top, this.overscrollOffsets[0], false))
				fadingEdge.drawVerticalEdge (this.edgeRect, canvas);

			if (fadingEdge.setupEdge (this.edgeRect.bottom, this.overscrollOffsets[2], true))
				fadingEdge.drawVerticalEdge (this.edgeRect, canvas);

			drawEdgeGlow (canvas, 0);
			drawEdgeGlow (canvas, 2);
			drawEdgeGlow (canvas, 3);
			drawEdgeGlow (canvas, 1);
			}

		@Override
		protected void onSizeChanged (int w, int h, int oldw, int oldh)
			{
			super.onSizeChanged (w, h, oldw, oldh);
			}

		public void setFadingEdgeColor (int fadingEdgeColor)
			{
			if (this.fadingEdgeColor == fadingEdgeColor)
				return;

			this.fadingEdgeColor = fadingEdgeColor;
			this.fadingEdge.updateColors ();
			}

		public void setFadingEdgePadding (RectF padding)
			{
			// Keeps the caller's object itself, so later edits to it show on the next draw; null
			// means no padding.
			this.fadingEdgePadding = (padding != null) ? padding : new RectF ();
			invalidate ();
			}

		public void setFadingEdgeWidth (int fadingEdgeWidth)
			{
			if (this.fadingEdgeWidth == fadingEdgeWidth)
				return;

			this.fadingEdgeWidth = fadingEdgeWidth;
			// Integer division: a width of 41 gives a glow cap of 20.
			this.halfEdgeWidth = this.fadingEdgeWidth / 2;
			invalidate ();
			}

		/**
		 * A null range becomes a fresh ScrollRange; a redraw is requested only when the reference
		 * changes, not when the current range is mutated in place.
		 */
		public void setThumbX (ScrollRange range)
			{
			if (range == null)
				range = new ScrollRange ();

			if (range == this.thumbX)
				return;

			this.thumbX = range;
			invalidate ();
			}

		public void setThumbY (ScrollRange range)
			{
			if (range == null)
				range = new ScrollRange ();

			if (range == this.thumbY)
				return;

			this.thumbY = range;
			invalidate ();
			}

		public void setThumbs (ScrollRange x, ScrollRange y)
			{
			if (x == null)
				x = new ScrollRange ();

			if (y == null)
				y = new ScrollRange ();

			if ((x == this.thumbX) && (y == this.thumbY))
				return;

			this.thumbX = x;
			this.thumbY = y;
			invalidate ();
			}

		/**
		 * Uses View's awakenScrollBars, which shows the bars and lets them fade out again since
		 * fading is enabled.
		 */
		public void showScrollBars ()
			{
			super.awakenScrollBars ();
			}

		/**
		 * Non-positive sizes give 0, others are capped at fadingEdgeWidth and truncated: with
		 * width 40, 55.7 gives 40 and 12.9 gives 12.
		 */
		protected int clampGlowSize (float size)
			{
			if (size <= 0)
				return 0;

			return (int) Math.min (this.fadingEdgeWidth, size);
			}

		/**
		 * orientation is an edge index 0 to 3 in the overscrollOffsets order; the array is
		 * refilled first so the result follows the current ranges.
		 */
		public int getEdgeGlowSize (int orientation)
			{
			fillOverscrollOffsets (this.overscrollOffsets);
			return clampGlowSize (this.overscrollOffsets[orientation]);
			}

		/**
		 * Range starts feed the top and left edges and range ends the right and bottom edges.
		 */
		protected void fillOverscrollOffsets (float[] offsets)
			{
			offsets[0] = this.thumbY.getStart ();
			offsets[1] = this.thumbX.getEnd ();
			offsets[2] = this.thumbY.getEnd ();
			offsets[3] = this.thumbX.getStart ();
			}

		private static int withOpaqueAlpha (int color)
			{
			return 0xff000000 | color;
			}

		private static int stripAlpha (int color)
			{
			return 0xffffff & color;
			}

		/**
		 * Only a negative offset draws, clamped to at least -halfEdgeWidth: with width 40, -35
		 * becomes -20 while -8 stays -8. The rounded edgeRect is collapsed to a strip that deep
		 * along the chosen edge, e.g. edge 0 keeps its top and sets bottom to top + 20. Returns
		 * whether a glow was drawn.
		 */
		private boolean drawEdgeGlow (Canvas canvas, int edge)
			{
			int pullOffset = Math.max (-this.halfEdgeWidth, (int) this.overscrollOffsets[edge]);
			if (pullOffset >= 0)
				return false;

			Drawable edgeGlow = this.edgeGlows[edge];
			if (edgeGlow == null)
				return false;

			Rect rect = new Rect ();
			this.edgeRect.round (rect);
			switch (edge)
				{
				case 0:
					{
					rect.bottom = rect.top - pullOffset;
					}
				break;
				case 1:
					{
					rect.left = rect.right + pullOffset;
					}
				break;
				case 2:
					{
					rect.top = rect.bottom + pullOffset;
					}
				break;
				case 3:
					{
					rect.right = rect.left - pullOffset;
					}
				break;
				}

			edgeGlow.setBounds (rect);
			edgeGlow.draw (canvas);
			return true;
			}
		}
