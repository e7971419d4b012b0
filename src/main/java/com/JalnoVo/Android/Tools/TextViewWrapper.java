/*
 * Adapts views to the TextTarget interface so callers can set text and colors without null or type
 * checks. A TextView is wrapped in a delegate that forwards each call. A view that already
 * implements TextTarget is returned as is. Null or any other view gets a stub whose setters do
 * nothing and whose getTextColors returns null.
 */
package com.JalnoVo.Android.Tools;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

public abstract class TextViewWrapper
    implements TextTarget
{

  /**
   * Wrap a TextView.
   * Null views can be wrapped, and will not have any actal
   * TextView operations performed.
   */
  public static TextTarget wrapTextView(TextView v)
  {
    if (v == null)
      return new EmptyTextView();

    return new TextViewDelegate(v);
  }


  /**
   * Wrap a generic View, identifiing its text target.
   */
  public static TextTarget wrapView(View v)
  {
    // Checked before TextView, so a TextView subclass that implements TextTarget keeps its own
    // behavior rather than being wrapped.
    if (v instanceof TextTarget)
      return (TextTarget)v;
    if (v instanceof TextView)
      return new TextViewDelegate((TextView)v);
    return new EmptyTextView();
  }

  // =========================================================================
  private static class EmptyTextView
      implements TextTarget
  {
    /**
     * Null here means no colors, and callers must handle it.
     */
    @Override
    public ColorStateList getTextColors()
    { return null; }


    @Override
    public void setText(int resid)
    {
    }


    @Override
    public void setText(CharSequence text)
    {
    }


    @Override
    public void setTextColor(ColorStateList colors)
    {
    }

  }


  // =========================================================================
  private static class TextViewDelegate
      implements TextTarget
  {
    public final TextView tv;

    public TextViewDelegate(TextView tv)
    {
      this.tv = tv;
    }


    @Override
    public ColorStateList getTextColors()
    { return tv.getTextColors(); }


    @Override
    public void setText(CharSequence text)
    { tv.setText(text); }


    @Override
    public void setTextColor(ColorStateList colors)
    { tv.setTextColor(colors); }


    @Override
    public void setText(int resid)
    { tv.setText(resid); }

  }

}
