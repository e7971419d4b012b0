/*
 * Edits the text of one TagList.TagEntry inside a FieldView. setFeld loads the entry: it copies
 * the entry store's write state into a WriteGuard, turns the tag's flags into view flags, and
 * fills in the hint and text. The shown text is the entry's name, or a ParoleToken's text when the
 * tag has flag 1024; in that case the view is forced read-only. User edits flow back into the
 * entry's name only while the guard is not enabled and no setFeld is running. The guard's callback
 * reaches the view through applyReadOnly, which ignores changes raised during setFeld.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.util.AttributeSet;

import util.core.StringUtils;
import app.hydrate.BaseStream;

import com.JalnoVo.Android.Widget.FieldView;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.TagList;

/**
 * Edits the text of a single field.
 * {@link #getPwdGeneratorInfo()} and {@link #setPwdGeneratorInfo(ActivityPasswordGenerator.GeneratorResult)}
 * map to the password generator UI.
 */
public class FeldTextControl extends FieldView {
  private TagList.TagEntry feld;
  private ParoleToken overlay; // supplies the shown text for linked fields
  /**
   * Suppresses both the write-back in onTextChangedInternal and applyReadOnly while setFeld fills
   * the view. It is cleared in a finally block, so an exception from the tag or store cannot leave
   * it set.
   */
  private boolean updating; // set during field update (for OnTextChange events)
  private boolean focusRequested; // set by updateWrap(); lets canEdit() skip the selection check

  public FeldTextControl(Context context) {
    super(context);
  }

  public FeldTextControl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private WriteGuard lockState = new WriteGuard(false) {

    @Override
    public void onWritableChanged(boolean readOnly) {
      applyReadOnly(readOnly);
    }
  };

  public void setPwdGeneratorInfo(ActivityPasswordGenerator.GeneratorResult state) {
    if (state != null) {
      state.applyView(edit);
    }
  }

  /**
   * Returns null when read-only. getKey on a null feld throws, and the catch swallows it, so the
   * result then just lacks a title.
   */
  public ActivityPasswordGenerator.GeneratorResult getPwdGeneratorInfo() {
    if (isReadOnly()) {
      return null;
    }
    ActivityPasswordGenerator.GeneratorResult state = new ActivityPasswordGenerator.GeneratorResult();
    state.captureView(edit);

    state.singleLineSetting.set(!isMultiLine());
    try {
      state.titleSetting.set(feld.getKey());
    } catch (Exception ignore) {
    }

    return state;
  }


  /**
   * Overlay and focusRequested are reset first, so nothing from the previous entry survives. A
   * null entry only clears the text and disables the view.
   */
  public void setFeld(TagList.TagEntry feld) {
    this.feld = feld;
    overlay = null;
    focusRequested = false;

    if (feld == null) {
      setText("");
      setEnabled(false);
      return;
    }
    try {
      updating = true;
      CardField tag = feld.getTag();
      lockState.updateFrom((BaseStream) this.feld.getStore());

      // Each matching tag flag or state sets one view flag bit. For example, a selected entry
      // whose store leaves lockState enabled gets 8 | 2 = 10.
      int flags = 0;
      if (tag.hasFlag((short) 4)) {
        flags |= 1;
      }
      if (tag.hasFlag((short) 1)) {
        flags |= 4;
      }
      if (tag.hasFlag((short) 2)) {
        flags |= 0x10;
      }
      if (feld.isSelected()) {
        flags |= 8;
      }
      // The overlay is assigned before setReadOnlyMode, so that method's overlay != null branch
      // forces the override to true.
      if (tag.hasFlag((short) 1024)) {
        overlay = ParoleToken.fromEntry(getContext(), this.feld);
        setReadOnlyMode(true);
      }
      if (lockState.enabled) {
        flags |= 2;
      }
      setFlags(flags);

      setHint(tag.getHint());
      // The text is read after the overlay is set, so getFeldOutputText returns the overlay's text
      // when there is one.
      setText(StringUtils.nullToEmpty(getFeldOutputText()));
    } finally {
      updating = false;
    }
  }

  public TagList.TagEntry getFeld() {
    return feld;
  }

  /**
   * A true argument or an existing overlay sets the override to true. Otherwise the override is
   * cleared with null.
   */
  public void setReadOnlyMode(boolean readOnly) {
    // Nothing changes while the guard reports read-only; only a writable guard takes an override.
    if (!lockState.isWritable()) {
      return;
    }
    if (readOnly || overlay != null) {
      lockState.setOverride(true);
    } else {
      lockState.setOverride(null);
    }
  }

  public void updateAutoLink() {
    // no-op
  }

  @Override
  protected void onContentChanged() {
    if (feld != null && feld.isSelected() && !feld.isEdited()
            && feld.getStore().isNew()) {
      edit.selectAll();
    }
  }

  @Override
  protected void onReadClick() {
    if (overlay != null) {
      overlay.perform();
    }
  }

  @Override
  protected void onTextChangedInternal(CharSequence text) {
    // Without the updating check, setText inside setFeld would write the loaded text back as a
    // rename.
    if (feld != null && updateHeaderSpan() && !updating) {
      feld.setName(text.toString());
    }
  }

  public boolean updateHeaderSpan() {
    return !lockState.enabled;
  }

  public void updateHeader() {
    if (canEdit()) {
      edit.requestFocus();
    }
  }

  /**
   * Marks focus as requested, so canEdit returns true until the next setFeld. If the editor
   * already has focus, input is restarted instead.
   */
  public void updateWrap() {
    if (feld != null && !lockState.enabled) {
      focusRequested = true;
      if (edit.hasFocus()) {
        edit.restartSip();
      } else {
        edit.requestFocus();
      }
    }
  }

  /**
   * Checks in order: an entry exists, the guard is not enabled, focus was requested; otherwise the
   * entry must be selected and its store new.
   */
  @Override
  public boolean canEdit() {
    if (feld == null) {
      return false;
    }
    if (!updateHeaderSpan()) {
      return false;
    }
    if (focusRequested) {
      return true;
    }
    return feld.isSelected() && feld.getStore().isNew();
  }

  private void applyReadOnly(boolean readOnly) {
    if (updating) {
      return; // ignore events caused by myself.
    }
    setReadOnly(readOnly);
  }

  /**
   * Returns null only without an entry; setFeld turns that into an empty string.
   */
  private String getFeldOutputText() {
    if (feld == null) {
      return null;
    }
    return overlay == null ? feld.getNameOrNull() : overlay.getText();
  }
}
