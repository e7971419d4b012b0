package com.JalnoVo.Android.Widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Tools.TextViewWrapper;

/**
 * A 2line button (which can be clicked)
 */
public class LineButton extends Fragment   
{
	private TextTarget headerView;
	private TextTarget subTextView;
	private ColorStateList headerColors;
	private ColorStateList subTextColors;
	private ImageCheck iconView; 
	private CharSequence headerText;
	private CharSequence subText;
	private View.OnClickListener clickListener;
	private int iconRes;
	private View rootView;
	private int layoutRes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Falls back to the default layout when onInflate did not run.
		if(layoutRes == 0) layoutRes = LayoutIds.linebutton;
		rootView = inflater.inflate(layoutRes, container, false);
		if(rootView instanceof LineButtonLayout) 
		{
			((LineButtonLayout)rootView).setOnDrawableStateChangedListener(new LineButtonLayout.OnDrawableStateChangedListener() 
			{
				@Override
				public void onDrawableStateChanged(int[] drawableState) 
				{ 
					// Passes the button's pressed or focused state to the texts and icon, so they
					// follow the row's state.
					applyColors(headerView, headerColors, drawableState);
					applyColors(subTextView, subTextColors, drawableState);
					applyDrawableState(iconView, drawableState);
				} //onDrawableStateChanged
			});
		} //if instanceof LineButtonLayout

		rootView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(clickListener != null) clickListener.onClick(v);
			} //onClick
		});
		// Each text field is applied when the view is created, so texts read in onInflate appear
		// then.
		headerView = TextViewWrapper.wrapView(rootView.findViewById(IdRes.lb_Header));
		headerView.setText(headerText);
		// The colors are captured once from the inflated layout. applyColors resolves them per
		// state.
		headerColors = headerView.getTextColors();
		
		subTextView = TextViewWrapper.wrapView(rootView.findViewById(IdRes.lb_subText));
		subTextView.setText(subText);
		subTextColors = subTextView.getTextColors();
		
		iconView = (ImageCheck)rootView.findViewById(IdRes.lb_icon);
		if(iconView != null) 
		{
			if(iconRes == 0) iconView.setImageDrawable(null);
			else iconView.setImageResource(iconRes);
		} //if
		return rootView;
	} //onCreateView

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) 
	{
	    super.onInflate(activity, attrs, savedInstanceState);
	    TypedArray ta = activity.obtainStyledAttributes(attrs, StyleableAttributes.LineButton);
	    headerText = ta.getText(StyleableAttributes.LineButton_headerText);
	    subText = ta.getText(StyleableAttributes.LineButton_subText);
	    iconRes = ta.getResourceId(StyleableAttributes.LineButton_icon, 0);
	    // A missing layout attribute falls back to the default layout.
	    layoutRes = ta.getResourceId(StyleableAttributes.LineButton_layout, LayoutIds.linebutton);
	    ta.recycle();
	} //onInflate
	
	public View getRootView() { return rootView; }
	
	public void refreshSubText()
	{
		if(subTextView != null) subTextView.setText(subText);
	} //refreshSubText

	protected void applyDrawableState(ImageView view, int[] drawableState) 
	{
		if(view == null) return;
		view.setImageState(drawableState, false);
	} //applyDrawableState
	
	/** set the subtext
	 * @param s to set
	 */
	public void setSubText(CharSequence s)
	{
		// The text is stored, so it is applied when the view is created or refreshed.
		subText = s;
		if(subTextView != null) subTextView.setText(s);
	} //setSubText

	private void applyColors(TextTarget view, ColorStateList colors, int[] drawableState) 
	{
		if(view == null) return;
		if(colors == null) return;
		// When no state matches, the two fallbacks differ. In that case the full state list is kept.
		int color = colors.getColorForState(drawableState, -1);
		if(color == -1 && colors.getColorForState(drawableState, 0) != -1) view.setTextColor(colors);
		else view.setTextColor(ColorStateList.valueOf(color));
	} //applyColors
	

	/** set the subtext
	 * @param resId of the text to set
	 */
	public void setSubTextRes(int resId)
	{
		if(getActivity() != null) setSubText(getActivity().getText(resId));
	} //setSubTextRes

	public void setClickListener(View.OnClickListener clickListener) 
	{
		this.clickListener = clickListener;
	} //setClickListener
	
	/** set the header text
	 * @param s to set
	 */
	public void setHeaderText(CharSequence s)
	{
		headerText = s;
		if(headerView != null) headerView.setText(s);
	} //setHeaderText
	
	/** set the header text
	 * @param resId to set
	 */
	public void setHeaderTextRes(int resId)
	{
		if(headerView != null) headerView.setText(resId);
	} //setHeaderTextRes
	
	/** @return the icon view in this button */
	public ImageCheck getIcon() { return iconView; } //getIcon
} //LineButton
