/*
 * Holds an integer preference clamped to a min and max, stepped by optional minus and plus buttons
 * in its bound view, and shown as a summary prefix followed by the value. Value changes in this
 * class go through setValue, which clamps, persists, notifies and calls updateViews to refresh
 * button states and summary. Bounds and prefix come from styled attributes; a non-persistent value
 * travels through ValueSavedState.
 */
package com.JalnoVo.Android.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Android.Widget.AttrIds;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.StyleableAttributes;

public class ValuePreference
        extends Preference
{
  private int minValue = 0;
  private int maxValue = Integer.MAX_VALUE;

  private String summaryPrefix = "";

  private View minusButton;
  private View plusButton;

  private boolean initialized;
  protected int value;

  public ValuePreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttributes.ValuePreferenceStyle, defStyle, 0);
    minValue = typedArray.getInt(StyleableAttributes.ValuePreferenceStyle_min, 0);
    // This overrides the field initializer, so without an attribute the max is 100; reversed
    // bounds are swapped below so min never exceeds max.
    maxValue = typedArray.getInt(StyleableAttributes.ValuePreferenceStyle_android_max, 100);

    setSummaryPrefix(typedArray.getString(StyleableAttributes.ValuePreferenceStyle_android_summary));
    typedArray.recycle();

    if (maxValue < minValue)
    {
      int temp = maxValue;
      maxValue = minValue;
      minValue = temp;
    }
  }

  public ValuePreference(Context context, AttributeSet attrs)
  {
    this(context, attrs, AttrIds.valuePreferenceStyle);
  }

  public ValuePreference(Context context)
  {
    this(context, null);
  }

  @Override
  protected void onAttachedToHierarchy(PreferenceManager preferenceManager)
  {
    super.onAttachedToHierarchy(preferenceManager);

    updateViews();
  }

  @Override
  protected void onBindView(View view)
  {
    super.onBindView(view);

    // Listeners are attached each time a view is bound; a layout may omit either button.
    minusButton = view.findViewById(IdRes.btnMinus);
    if (minusButton != null)
      minusButton.setOnClickListener(new StepClickListener(-1));

    plusButton = view.findViewById(IdRes.btnPlus);
    if (plusButton != null)
      plusButton.setOnClickListener(new StepClickListener(1));

    updateViews();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index)
  {
    // A missing default attribute falls back to the minimum.
    return a.getInt(index, minValue);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state)
  {
    if ((state == null) || (!state.getClass().equals(ValueSavedState.class)))
    {
      super.onRestoreInstanceState(state);
      return;
    }

    ValueSavedState s = (ValueSavedState) state;
    super.onRestoreInstanceState(s.getSuperState());
    setValue(s.value);
  }

  @Override
  protected Parcelable onSaveInstanceState()
  {
    Parcelable superState = super.onSaveInstanceState();
    // A persistent value comes back from storage, so only a non-persistent one needs the extra
    // state.
    if (isPersistent())
      return superState;

    ValueSavedState saveState = new ValueSavedState(superState);
    saveState.value = getValue();
    return saveState;
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
  {
    setValue(restorePersistedValue ?
            getPersistedInt(value) :
            (Integer) defaultValue);
  }

  @Override
  public void setSummary(CharSequence summary)
  {
    setSummaryPrefix(summary);
    super.setSummary(buildSummary());
  }

  private String buildSummary()
  {
    return summaryPrefix + value;
  }

  private void setSummaryPrefix(CharSequence prefix)
  {
    summaryPrefix = (prefix == null) ?
            "" :
            prefix.toString();
    // A non-empty prefix gets one trailing space, so "Count" and 5 display as "Count 5"; an empty
    // prefix stays empty.
    if ((summaryPrefix.length() > 0) && (!summaryPrefix.endsWith(" ")))
      summaryPrefix += " ";
  }

  public int getValue()
  {
    return value;
  }

  public void setValue(int value)
  {
    // Clamps first, so with bounds 0..100 a request of 120 stores 100 and -3 stores 0.
    value = Math.min(maxValue, Math.max(minValue, value));
    boolean changed = this.value != value;
    // The first call persists and refreshes even when the clamped value equals the starting zero,
    // but dependents and listeners hear only of real changes.
    if ((changed) || (!initialized))
    {
      this.value = value;
      initialized = true;
      persistInt(this.value);
      if (changed)
      {
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
      }

      updateViews();
    }
  }

  private void updateViews()
  {
    // Each button is disabled at its bound, so it cannot be used to step past the range.
    if (minusButton != null)
      minusButton.setEnabled(value > minValue);

    if (plusButton != null)
      plusButton.setEnabled(value < maxValue);

    // Uses super.setSummary because this class's override would reset the prefix from the built
    // text.
    super.setSummary(buildSummary());
  }

  private class StepClickListener
          implements View.OnClickListener
  {
    private int step;

    public StepClickListener(int step)
    {
      this.step = step;
    }

    @Override
    public void onClick(View view)
    {
      // Steps from the current value by the listener's step; setValue clamps the result.
      setValue(value + step);
    }
  }

  static class ValueSavedState
          extends Preference.BaseSavedState
  {
    public static final Parcelable.Creator<ValueSavedState> CREATOR = new Parcelable.Creator<ValueSavedState>()
    {
      @Override
      public ValuePreference.ValueSavedState createFromParcel(Parcel source)
      {
        return new ValuePreference.ValueSavedState(source);
      }

      @Override
      public ValuePreference.ValueSavedState[] newArray(int size)
      {
        return new ValuePreference.ValueSavedState[size];
      }
    };

    int value;

    public ValueSavedState(Parcelable superState)
    {
      super(superState);
    }

    public ValueSavedState(Parcel source)
    {
      super(source);
      // Reads the value after the superclass part, matching the write order in writeToParcel.
      value = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      super.writeToParcel(dest, flags);
      dest.writeInt(value);
    }
  }
}
