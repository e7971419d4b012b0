/*
 * Inflates the main bar layout and exposes its widgets as public fields for the hosting code. The
 * layout resource defaults to classic_bar0 and can be replaced by the first MainBar styleable
 * attribute on the fragment's XML tag. That attribute is read in onInflate, which runs before
 * onCreateView for a fragment declared in XML. The fields are null until onCreateView has run and
 * then refer to the views of the most recently inflated layout.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.JalnoVo.Android.Widget.CropPanel;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.RelativePanelSplitter;
import com.JalnoVo.Android.Widget.TeilSelector;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Video.R;

/** Controls/Teile der Hauptleiste. */
public class MainBar
extends Fragment
{
   private int layoutRes = R.layout.classic_bar0;

   public TeilSelector selector;
   public CropPanel cropPanel;
   public RelativePanelSplitter splitter;
   public ImageFitView imageSplitter;
   public View splitterButton;

   @Override
   public View onCreateView(
         LayoutInflater inflater,
         ViewGroup container,
         Bundle savedInstanceState)
   {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      View view = inflater.inflate(layoutRes, container, false);
      selector = (TeilSelector) view.findViewById(R.id.mainbar_selector);
      ImageView selectorTap = (ImageView)view.findViewById(R.id.mainbar_selector_buttons);
      selectorTap.getDrawable();
      cropPanel = (CropPanel) view.findViewById(R.id.mainbar_crop);
      splitter = (RelativePanelSplitter) view.findViewById(R.id.mainbar_splitter);
      imageSplitter =  (ImageFitView) view.findViewById(R.id.mainbar_imageSplitter);
      splitterButton = view.findViewById(R.id.mainbar_splitterButton);
      return view;
   }

   @Override
   public void onInflate(
         Activity activity,
         AttributeSet attrs,
         Bundle savedInstanceState)
   {
      TypedArray a =
            activity.obtainStyledAttributes(
                  attrs,
                  Styleables.MainBar,
                  0,
                  0);
      // Index 0 of the styleable; when the attribute is absent, the current layoutRes is kept.
      layoutRes = a.getResourceId(0, layoutRes);
      // The TypedArray is recycled after its single read.
      a.recycle();
      super.onInflate(activity, attrs, savedInstanceState);
   }
}
