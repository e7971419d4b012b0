package com.JalnoVo.Android.Widget;

/**
 * The drag helper of a list row: while the row is dragged it keeps the row's horizontal offset
 * (its indent) and the level that the offset stands for, within the range of levels the row may
 * take. A row hands it to its list as the scroll of move mode (ItemSelectable.getMoveScroll).
 */
public abstract class IndentScroll extends ScrollPosition {

	protected IndentScroll() {
		super(0f);
	}

	/** Gives the horizontal offset of a row being dragged. */
	public interface Source {
		float getOffset();
	}

	/** An indent in steps of one scale unit (a row height), kept within a level range. */
	public static class Scroller extends IndentScroll implements Source {
		private float offset;
		private float unit;
		private float scale = 1;
		private float min = Float.NEGATIVE_INFINITY, max = Float.POSITIVE_INFINITY;

		/** unit is the offset of one level, negative for indents to the right. */
		public Scroller( float unit ) {
			this.unit = unit;
		}

		public void setScale( float scale ) {
			this.scale = scale;
			offset = unit * clampLevel( scale );
		}

		public void setRange( float min, float max ) {
			this.min = Math.min( min, max );
			this.max = Math.max( min, max );
			offset = unit * getPosition();
		}

		private float clampLevel( float level ) {
			return Math.max( min, Math.min( max, level ) );
		}

		/** Sets the offset of one level; the current level keeps its place. */
		public void setOffset( float unit ) {
			float level = getPosition();
			this.unit = unit;
			offset = unit * level;
		}

		@Override
		public float getOffset() {
			return offset;
		}

		/** The level the offset stands for. */
		public float getPosition() {
			return clampLevel( unit == 0 ? scale : offset / unit );
		}
	}
}
