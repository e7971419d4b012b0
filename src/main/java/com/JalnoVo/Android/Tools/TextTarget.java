package com.JalnoVo.Android.Tools;

import android.content.res.ColorStateList;

/**
 * Something that shows a text with a colour: a TextView (through TextViewWrapper) or a view that
 * draws its own text, such as AutoFitText.
 */
public interface TextTarget
{
  ColorStateList getTextColors();

  void setText(int resid);

  void setText(CharSequence text);

  void setTextColor(ColorStateList colors);
}
