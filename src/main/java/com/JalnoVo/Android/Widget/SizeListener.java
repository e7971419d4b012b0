package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.JalnoVo.Android.Tools.SoftKeyboardDetector;

/**
 * Type to capture size change events on a container and report them to a
 * listener, together with a critical state.
 */
public class SizeListener extends FrameLayout {
	
	/** Callback listener. */
	private SizeChangeListener sizeListener;
	
	/** Our critical-size, if we detect software keyboard. */
	private CriticalListener criticalListener;

	/** Storage location for our own critical-mass */
	private boolean critical;
	
	/** Used to examine critical masses */
	private SoftKeyboardDetector criticalChecker;
	
	public SizeListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizeListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeListener(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The field is read once into a local, so one reference is used for both the null check
		// and the call.
		SizeChangeListener client = sizeListener;
		if (null != client) {
			client.onSizeReported(w, h, oldw, oldh);
		}
		
		// The critical state is rechecked on every size change, after the size listener has been
		// told.
		updateCritical(w, h);
	}

	/**
	 * Answers the receiver of size updates.
	 */
	public SizeChangeListener getOnSizeListener() {
		return sizeListener;
	}

	/**
	 * Set a new place to send all size updates. There is ONE receiver.
	 * @param sizeListener The new receiver
	 */
	public void setOnSizeListener(SizeChangeListener sizeListener) {
		this.sizeListener = sizeListener;
	}

	/**
	 * @return The receiver of critical-state changes
	 */
	public CriticalListener getOnCriticalListener() {
		return criticalListener
				;
	}
	
	/**
	 * Specifies who gets our critical-state changes. May be null.
	 */
	public void setOnCriticalListener(CriticalListener sizeListener) {
		// Setting the listener that is already set does nothing.
		if (this.criticalListener == sizeListener)
			return;
		
		this.criticalListener = sizeListener;
	}
	
	/**
	 * Sets the critical state. A change is sent to the listener.
	 * @param orField The new critical state
	 */
	private void setCritical(boolean orField) {
		// Only real changes reach the listener, so repeated states are dropped. Because critical
		// starts false, the first report a listener can get is true.
		if (orField == critical)
			return;

		// Note the change
		critical = orField;
		
		// Set the new state to our client
		CriticalListener client = criticalListener;
		if (null == client)
			return;
		client.onCriticalChanged(critical);
	}
	
	/**
	 * Asks the criticalChecker for the current state and passes it on
	 * to setCritical.
	 */
	private void updateCritical(int woits, int hoi) {
		// The detector is created lazily, on the first size change.
		if (null == criticalChecker) {
			criticalChecker = new SoftKeyboardDetector(this);
		}
		setCritical(criticalChecker.isKeyboardVisible());
	}
	
	/**
	 * 
	 * @return True if we are critical at this instant. 
	 */
	public boolean isCritical() {
		return critical;
	}
	
	/**
	 * The interface used to get size updates.
	 */
	public static interface SizeChangeListener {

		/**
         * @param width the new width
         * @param height the new height
         * @param oldispas_w the old width
         * @param oldispas_h the old height
         */
        public abstract void onSizeReported(int width, int height, int oldispas_w, int oldispas_h);

	}
	
	/**
	 * The interface used to get changes of the critical state.
	 */
	public static interface CriticalListener {

        public abstract void onCriticalChanged(boolean criticalMass);

	}	
}
