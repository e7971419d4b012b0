package com.JalnoVo.Android.Widget;

/**
 * The scroll of a row whose content is a strip of pages (a Flipper): the position on the axis,
 * and bindings that give it as a page value (0 the first page, 1.5 half way from the second to
 * the third) for a given page width.
 */
public class ScrollState extends ScrollPosition {

	/** The axis position; the state itself, named for the callers that hand it on. */
	public final ScrollPosition position = this;
	public final Binding binding = new Binding();

	public ScrollState(float position) {
		super(position);
	}

	public class Binding {

		public Callback create() {
			return new Callback();
		}

		/**
		 * Converts between the position and the page value; values are clamped to the pages.
		 */
		public class Callback {
			private int width;
			private int maxIndex;

			public void setWidth(int width) {
				this.width = width;
			}

			public void setMaxIndex(int maxIndex) {
				this.maxIndex = Math.max(0, maxIndex);
			}

			public void setValue(float value) {
				value = Math.max(0.0f, Math.min(maxIndex, value));
				setPosition(value * width);
			}

			/** The page value of the position; 0 before the width is known. */
			public float value() {
				if (width <= 0) {
					return 0.0f;
				}
				return Math.max(0.0f, Math.min(maxIndex, getPosition() / width));
			}
		}
	}
}
