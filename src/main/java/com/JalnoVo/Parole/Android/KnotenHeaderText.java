/*
 * Header text that adds state_checked while selected and state_checkable while it shows default
 * text, so state-dependent drawables and colors can react to both flags. Each setter refreshes the
 * drawable state only when its flag actually changes.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Android.Widget.AutoSizeText;

public class KnotenHeaderText
extends AutoSizeText {
  private static final int[] CHECKED_STATES = new int[] { android.R.attr.state_checked };
  private static final int[] CHECKABLE_STATES = new int[] { android.R.attr.state_checkable };
  private static final int[] EMPTY_STATES = new int[0];
  private static final int[] CHECKED_CHECKABLE_STATES = new int[] {
    android.R.attr.state_checked,
    android.R.attr.state_checkable };

  private boolean selected = false;
  private boolean defaultText = false;

  public KnotenHeaderText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private int[] getAddStates() {
    if (this.selected)
      return this.defaultText ? CHECKED_CHECKABLE_STATES : CHECKED_STATES;
    else
      return this.defaultText ? CHECKABLE_STATES : EMPTY_STATES;
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    int[] addStates = this.getAddStates();
    // The extra space reserves one slot per added state so mergeDrawableStates has room; with both
    // flags set that is two slots.
    int[] states = super.onCreateDrawableState (extraSpace + addStates.length);
    if (addStates.length > 0)
      View.mergeDrawableStates(states, addStates);
    return states;
  }

  public void setDefaultText(boolean defaultText) {
    if (this.defaultText == defaultText)
      return;
    this.defaultText = defaultText;
    // Makes Android call onCreateDrawableState again, so the new flag shows up in the state set.
    this.refreshDrawableState();
  }

  public void setSelectedKnoten(boolean selected) {
    if (this.selected == selected)
      return;
    this.selected = selected;
    this.refreshDrawableState();
  }
}
