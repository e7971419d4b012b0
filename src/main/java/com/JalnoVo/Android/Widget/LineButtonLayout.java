package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** a simple LinearLayout that has a method to get notification about drawableStates 
 */
public class LineButtonLayout extends LinearLayout 
{
	private OnDrawableStateChangedListener drawableStateListener;
	
    public LineButtonLayout(Context context, AttributeSet attrs) 
    {
		super(context, attrs);
	} //LineButtonLayout(2)

	public LineButtonLayout(Context context) 
	{
		super(context);
	} //LineButtonLayout(1)

	public interface OnDrawableStateChangedListener
	{
		public void onDrawableStateChanged(int[] newDrawableState);
	} //OnDrawableStateChangedListener

	/**
	 * @return the drawableStateListener
	 */
	public OnDrawableStateChangedListener getOnDrawableStateChangedListener() 
	{ return drawableStateListener;
	} //getOnDrawableStateChangedListener

	/**
	 * @param drawableStateListener the drawableStateListener to set
	 */
	public void setOnDrawableStateChangedListener(OnDrawableStateChangedListener drawableStateListener) 
	{ this.drawableStateListener = drawableStateListener;
	} //setOnDrawableStateChangedListener
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Passes every drawable state change through, with the current state array, after the
		// superclass has updated it.
		if(drawableStateListener != null) 
			drawableStateListener.onDrawableStateChanged(getDrawableState());
	} //drawableStateChanged

} //LineButtonLayout
