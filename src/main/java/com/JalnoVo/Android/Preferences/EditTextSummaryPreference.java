/*
 * Shows an EditTextPreference's current text in bold after the summary set on it, keeping that
 * summary as a prefix. onAttachedToHierarchy captures the declared summary as prefix and builds
 * the first display; later setSummary calls replace the prefix, and setText calls rebuild the
 * display once attached.
 */
package com.JalnoVo.Android.Preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

public class EditTextSummaryPreference
        extends EditTextPreference
{
  private CharSequence prefix;

  private boolean summaryReady;

  public EditTextSummaryPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public EditTextSummaryPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public EditTextSummaryPreference(Context context)
  {
    super(context);
  }

  private void updateSummary()
  {
    String value = getText();
    if (value == null)
      value = "";
    SpannableStringBuilder text = new SpannableStringBuilder(value);
    CharSequence summary = text;
    // The bold span covers only the value; the prefix is joined afterward with TextUtils.concat,
    // which keeps spans.
    text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (prefix != null)
    {
      text.insert(0, " ");
      summary = TextUtils.concat(prefix, summary);
    }
    // Calls the superclass directly because the override below would take the composed text as a
    // new prefix.
    super.setSummary(summary);
  }

  @Override
  protected void onAttachedToHierarchy(PreferenceManager preferenceManager)
  {
    super.onAttachedToHierarchy(preferenceManager);

    prefix = getSummary();
    updateSummary();
    summaryReady = true;
  }

  @Override
  public void setSummary(CharSequence summary)
  {
    prefix = summary;
    updateSummary();
  }

  @Override
  public void setText(String text)
  {
    super.setText(text);
    // Before attachment the prefix is not captured yet; rebuilding here would make getSummary
    // return composed text that onAttachedToHierarchy would then take as its prefix.
    if (summaryReady)
      updateSummary();
  }
}
