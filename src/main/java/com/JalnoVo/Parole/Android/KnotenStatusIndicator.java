/*
 * Shows one status drawable whose level comes from a Knoten: the ordinal of its status, plus 4
 * while it is active. setKnoten stores the knoten and recomputes the level, while setStatusLevel
 * sets a level directly. Layout stretches the drawable over the whole view, and measuring takes
 * the sizes from the specs whatever their mode.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

public class KnotenStatusIndicator
extends View {
  private Drawable levelDrawable;
  private Knoten knoten;
  private boolean active = false;

  public KnotenStatusIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    levelDrawable = context.getDrawable(R.drawable.knoten_status);
  }

  public KnotenStatusIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KnotenStatusIndicator(Context context) {
    this(context, null);
  }

  public void refreshLevel() {
    this.active = false;
    if (this.knoten == null)
      return;
    this.active = this.knoten.isActive();
    // active states use the levels 4 and up
    int level = this.knoten.getStatus().ordinal();
    if (this.active)
      level += 4;
    this.levelDrawable.setLevel(level);
    this.invalidate();
  }

  public Knoten getKnoten() {
    return this.knoten;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (this.levelDrawable == null)
      return;

    this.levelDrawable.draw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (null != this.levelDrawable)
      this.levelDrawable.setBounds(0, 0, right - left, bottom - top);
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onMeasure(int wms, int hms) {
    this.setMeasuredDimension(
        MeasureSpec.getSize(wms),
        MeasureSpec.getSize(hms));
  }

  public void setKnoten(Knoten knoten) {
    this.knoten = knoten;
    this.refreshLevel();
  }

  public void setStatusLevel(int level) {
    if (this.levelDrawable == null)
      return;
    this.levelDrawable.setLevel(level);
    this.invalidate();
  }
}
