/*
 * Lays out its children in one row. Leading ImageView children are placed from the left edge and
 * trailing ImageView children from the right edge, while the remaining children fill the gap
 * between them from left to right, clipped to the space left. onMeasure measures the non-image
 * children first so that the height collected in paramSizes can size the images as squares. The
 * bar's own size comes from paramSizes merged with the parent specs, and every child is placed at
 * the top.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.ParamSizes;

@Deprecated 
public class LinearImageLayout extends ViewGroup 
{
	private MeasureSpecs parentSpecs = new MeasureSpecs();
	private MeasureSpecs imageSpecs = new MeasureSpecs();
	private ParamSizes paramSizes = new ParamSizes(2, 1);
	
	public LinearImageLayout(Context context) 
	{
		this(context, null);
	} //LinearImageLayout

	public LinearImageLayout(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	} //LinearImageLayout

	public LinearImageLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	} //LinearImageLayout(3)

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int count = getChildCount();
		int imageCount = 0;
		MeasureSpecs specs;
		parentSpecs.setSpecs(widthMeasureSpec, heightMeasureSpec);
		paramSizes.reset();
		// Sized to the child count so every child fits; non-GONE images are kept in order to be
		// measured after all other children.
		ImageView images[] = new ImageView[count];

		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if(child.getVisibility() == GONE) continue;
			if(child instanceof ImageView) 
			{
				images[imageCount] = (ImageView)child;
				imageCount++;
			} //if 
			else 
			{
				parentSpecs.measureView(child);
				paramSizes.setFromView(child);
			} //else
		} //for

		if(imageCount > 0)
		{
			// images are measured as squares of the height the other children need
			int eh = paramSizes.heightParam.size;
			specs = parentSpecs;
			// If the other children gave no positive height, images are measured with the parent
			// specs instead.
			if(eh > 0)
			{
				imageSpecs.setSpecs(eh, eh);
				specs = imageSpecs;
				specs.widthSpec.setMode(MeasureSpec.EXACTLY);
				specs.heightSpec.setMode(MeasureSpec.EXACTLY);
			} //if heightParam
			for(int i = 0; i < imageCount; i++)
			{
				View child = images[i];
				specs.measureView(child);
				paramSizes.setFromView(child);
			} //for images
		} //if images
		
		paramSizes.mergeSpecs(parentSpecs);
		ParamSizes ps = paramSizes;
		setMeasuredDimension(ps.widthParam.size, ps.heightParam.size);
	} //onMeasure

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int count = getChildCount();
		int edge = 0;
		int endEdge = r - l;
		int i;
		int last;
		
		for(i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if(child.getVisibility() == GONE) continue;
			// The first non-image child ends the left run; i then marks where the middle part
			// starts.
			if(!(child instanceof ImageView)) break;
			
			// found a image to display left 
			int etop = 0;
			int ebot = etop + child.getMeasuredHeight();
			int eright = edge + child.getMeasuredWidth();
			
			child.layout(edge, etop, eright, ebot);
			edge = eright;
			// Once the left images reach the right edge, nothing further is placed.
			if(edge >= endEdge) return;
		} //for leftmost images

		// Scanning back stops at i, so no child is placed both left and right; for image, text,
		// image, index 0 goes left, index 2 right, and the text in between.
		for(last = count-1; last >= i; last--)
		{
			View child = getChildAt(last);
			if(child.getVisibility() == GONE) continue;
			if(!(child instanceof ImageView)) break;
			
			// found a image to display 
			int etop = 0;
			int ebot = etop + child.getMeasuredHeight();
			int eleft = endEdge - child.getMeasuredWidth();
			
			child.layout(eleft, etop, endEdge, ebot);
			// When this right image reaches the left run, the middle children get no layout.
			if(edge >= eleft) return;
			endEdge = eleft;
		} //for rightmost images
		
		for(; i <= last; i++)
		{
			View child = getChildAt(i);
			if(child.getVisibility() == GONE) continue;
			
			int etop = 0;
			int ebot = etop + child.getMeasuredHeight();
			int eright = edge + child.getMeasuredWidth();
			// Middle children are clipped to the right images, e.g. edge 100, endEdge 250,
			// measured width 200 gives right 250.
			eright = Math.min(endEdge, eright);
			if(eright <= edge) return;
			
			child.layout(edge, etop, eright, ebot);
			edge = eright;
		} //for rest
	} //onLayout

} //LinearImageLayout
