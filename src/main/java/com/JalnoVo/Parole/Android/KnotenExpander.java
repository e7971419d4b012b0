/*
 * Draws a two-state expander icon by cross-fading a contracted and an expanded drawable and moving
 * them with a timed transition. setLevel stores the wanted state: the first call from the starting
 * level 2 jumps straight to it, and later calls between 0 and 1 animate. onDraw reads the
 * transition's progress at the current animation time and re-posts a redraw every 30 ms while it
 * runs. Level 2 draws nothing, and the view always measures to the contracted drawable's minimum
 * size.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import app.util.anim.TimedAnimator;
import com.JalnoVo.Video.R;

public class KnotenExpander
extends View {
  /**
   * 2 stands for no state yet; onDraw draws only for levels 0 and 1.
   */
  private int level = 2;
  private TimedAnimator transition = new TimedAnimator(300L);
  private Drawable contractedDrawable;
  private Drawable expandedDrawable;

  public KnotenExpander(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Resources res = context.getResources();
    if (this.contractedDrawable == null)
      this.contractedDrawable = res.getDrawable(R.drawable.expander_c).mutate();
    if (this.expandedDrawable == null)
      this.expandedDrawable = res.getDrawable(R.drawable.expander_e).mutate();
  }

  public KnotenExpander(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KnotenExpander(Context context) {
    this(context, null);
  }

  public int getLevel() {
    return this.level;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (this.level > 1 || this.level < 0)
      return;

    float w = (float) super.getWidth();
    float h = (float) super.getHeight();

    this.contractedDrawable.setBounds(0, 0, (int) w, (int) h);
    this.expandedDrawable.setBounds(0, 0, (int) w, (int) h);

    canvas.save();

    // Progress of the transition: 0 or less shows only the contracted drawable, 1 or more only the
    // expanded one.
    float pos = this.transition.setTime(AnimationUtils.currentAnimationTimeMillis());

    canvas.scale(0.7F, 0.7F, w * 0.8F, h * 0.5F);
    // At progress 1 the scaled icon moves left by 0.4 of the width and down by half the height,
    // and turns 45 degrees about (w, h).
    canvas.translate(-0.4F * w * pos, 0.5F * h * pos);
    canvas.rotate(45 * pos, w, 1 * h * pos);

    if (pos <= 0f) {
      this.contractedDrawable.setAlpha(0xff);
      this.contractedDrawable.draw(canvas);
    } else if (pos >= 1f) {
      this.expandedDrawable.setAlpha(0xff);
      this.expandedDrawable.draw(canvas);
    } else {
      // cross-fade between both states
      int a = (int) (pos * 255f);
      this.contractedDrawable.setAlpha(0xff - a);
      this.expandedDrawable.setAlpha(a);
      this.contractedDrawable.draw(canvas);
      this.expandedDrawable.draw(canvas);
    }

    canvas.restore();

    if (this.transition.isRunning())
      this.postInvalidateDelayed(30);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    int w = right - left;
    int h = bottom - top;
    int x = 0;
    int y = 0;
    // drawable level 1 from a height of 64 on
    int l = h >= 64 ? 1 : 0;

    this.contractedDrawable.setLevel(l);
    this.expandedDrawable.setLevel(l);
    this.contractedDrawable.setBounds(x, y, x + w, y + h);
    this.expandedDrawable.setBounds(x, y, x + w, y + h);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(
        this.contractedDrawable.getMinimumWidth(),
        this.contractedDrawable.getMinimumHeight());
  }

  public void setLevel(int level) {
    if (this.level == level)
      return;
    long now = AnimationUtils.currentAnimationTimeMillis();
    // level 2 means no state yet: set it without animation
    if (this.level == 2)
      this.transition.setState(level == 1, now);
    else if (level != 2)
      this.transition.animateTo(level == 1, now);
    this.level = level;
    this.invalidate();
  }
}
