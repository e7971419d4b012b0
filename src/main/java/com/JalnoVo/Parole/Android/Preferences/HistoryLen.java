/*
 * A dialog preference storing the history length as an int, with default 3. The dialog's
 * ValueSelector is loaded from the persisted value when the dialog opens and written back only on
 * a positive close. The summary is recomputed on attach and after each save.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Video.R;

/** Setting for the length of the history.
 */
public class HistoryLen extends DialogPreference {

  private ValueSelector valueSelector;

  public HistoryLen (Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.pref_history_len);
    }

  private String getResString (int resId) {
    return getContext().getResources().getString(resId);
    }

  @Override
  protected void onAttachedToHierarchy (PreferenceManager preferenceManager) {
    super.onAttachedToHierarchy(preferenceManager);
    updateSummary();
    }

  /** Called when the dialog opens. */
  @Override
  protected void onBindDialogView (View view) {
    super.onBindDialogView(view);
    // If the layout has no selector, valueSelector stays null and onDialogClosed then saves
    // nothing.
    valueSelector = (ValueSelector)view.findViewById(R.id.pref_histLen);
    if (valueSelector == null)
      return;
    // 3 is the default for both the dialog and the summary when nothing has been saved yet.
    int value = getPersistedInt(3);
    valueSelector.setValue(value);
    valueSelector.setHintProvider(ValueSelector.defaultHintFormatter());
    }

  @Override
  protected void onBindView (View view) {
    super.onBindView(view);
    }

  @Override
  protected void onDialogClosed (boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // Cancelling keeps the old persisted value and summary.
    if (!positiveResult)
      return;
    if (valueSelector != null) {
      // The selector value is cast to int before it is stored.
      persistInt((int)valueSelector.getValue());
      updateSummary();
      }
    }

  private void updateSummary () {

    int value = getPersistedInt(3);

    // Values 0 and below use the "none" text, and 1 uses the singular text. Values of 2 and more
    // are formatted into the plural text, for example the default 3 fills the pattern with 3.
    if (value <= 0)
      setSummary(getResString(R.string.pref_plugin_history_len_summary_0));
    else if (value < 2)
      setSummary(getResString(R.string.pref_plugin_history_len_summary_1));
    else
      setSummary(String.format(getResString(R.string.pref_plugin_history_len_summary_n), value));
    }
}
