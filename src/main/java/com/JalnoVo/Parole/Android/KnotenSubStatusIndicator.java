/*
 * Shows a Knoten's main status in its top drawable and, when a sub-status applies, a second
 * drawable in the bottom half under a zigzag line. A StatusHolder owns the SubStatus for the
 * current knoten; its callback posts onStatusChanged to the UI thread, which recomputes the levels
 * and applies them only if the holder still belongs to the shown knoten. Touch down and up record
 * which half was hit, and performClick passes that to the ClickListener. Without exact sizes the
 * view is one list line wide and two lines tall.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import core.app.threads.Step;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.KnotenStatus;
import com.JalnoVo.Parole.SubStatus;
import com.JalnoVo.Video.R;

public class KnotenSubStatusIndicator
extends View {
  public static interface ClickListener {
    public void onClick(KnotenSubStatusIndicator view, boolean lowerHalf);
  }

  private Drawable topDrawable;
  private Drawable bottomDrawable;
  private Knoten knoten;
  private ZigzagLine zigzag = new ZigzagLine();
  private int height;
  private int width;
  // 0 = outside, 1 = upper half, 2 = lower half
  private int touchZone;
  private int listLineHeight;
  private StatusHolder statusHolder;
  private ClickListener clickListener;

  public KnotenSubStatusIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.topDrawable = context.getDrawable(R.drawable.knoten_status);
    this.bottomDrawable = context.getDrawable(R.drawable.knoten_status);
    this.topDrawable.setLevel(3);
    this.bottomDrawable.setLevel(5);
    // Line height from the settings; values of 0 or less fall back to 40.
    this.listLineHeight = ParoleSettings.instance.zeileSize.getValue().intValue();
    if (this.listLineHeight <= 0)
      this.listLineHeight = 40;
    super.setClickable(true);
    this.statusHolder = new StatusHolder();
    // load returns early while the knoten is null, so this holder keeps base level 100 and has no
    // main status.
    this.statusHolder.baseLevel = 100;
    this.statusHolder.load();
  }

  public KnotenSubStatusIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KnotenSubStatusIndicator(Context context) {
    this(context, null);
  }

  public Knoten getKnoten() {
    return this.knoten;
  }

  public KnotenStatus getMainStatus() {
    return this.statusHolder.mainStatus;
  }

  public SubStatus.State getSubStatus() {
    return this.statusHolder.subStatus.getState();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    this.topDrawable.draw(canvas);
    if (this.zigzag.isVisible()) {
      this.bottomDrawable.draw(canvas);
      this.zigzag.draw(canvas);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    this.height = bottom - top;
    this.width = right - left;
    if (this.zigzag.isVisible()) {
      this.zigzag.updatePath(this.width, this.height);
      // The top part takes the rounded-up half: a height of 41 gives offY 21, the top drawable 0
      // to 21 and the bottom one 22 to 41.
      int offY = this.height - this.height / 2;
      this.topDrawable.setBounds(0, 0, this.width, offY);
      this.bottomDrawable.setBounds(0, offY + 1, this.width, this.height);
    } else
      this.topDrawable.setBounds(0, 0, this.width, this.height);

    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onMeasure(int wms, int hms) {
    int w = MeasureSpec.getSize(wms);
    int h = MeasureSpec.getSize(hms);

    // AT_MOST caps at the line height, UNSPECIFIED uses it and EXACTLY keeps the spec; with a line
    // height of 40 and a height of AT_MOST 300 the height becomes 80.
    switch (MeasureSpec.getMode(wms)) {
      case MeasureSpec.AT_MOST:
        w = Math.min(this.listLineHeight, w);
        break;
      case MeasureSpec.UNSPECIFIED:
        w = this.listLineHeight;
        break;
    }
    switch (MeasureSpec.getMode(hms)) {
      case MeasureSpec.AT_MOST:
        h = Math.min(2 * this.listLineHeight, h);
        break;
      case MeasureSpec.UNSPECIFIED:
        h = 2 * this.listLineHeight;
        break;
    }

    this.setMeasuredDimension(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only down and up update the zone, so the position at release decides which half a click
    // reports; the superclass still detects the click and calls performClick.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
        this.updateTouchZone(event.getX(), event.getY());
    }

    return super.onTouchEvent(event);
  }

  @Override
  public boolean performClick() {
    // A zone of 0, the start value or a release outside the view, sends nothing to the listener.
    if (this.clickListener != null && this.touchZone != 0)
      this.clickListener.onClick(this, this.touchZone == 2);
    return super.performClick();
  }

  public void setKnoten(Knoten knoten) {
    this.knoten = knoten;
    // A new holder is built only when the knoten changes, and the old SubStatus is released before
    // its holder is dropped.
    if (this.statusHolder.subStatus.knoten != this.knoten) {
      this.statusHolder.subStatus.release();
      this.statusHolder = new StatusHolder();
      this.statusHolder.load();
    }
    this.applyStatus(this.statusHolder);
  }

  public void setListLineHeight(int listLineHeight) {
    if (this.listLineHeight == listLineHeight)
      return;
    this.listLineHeight = listLineHeight;
    this.requestLayout();
  }

  public void setOnClickListener(ClickListener listener) {
    this.clickListener = listener;
  }

  public void setStatusLevel(int level) {
    this.topDrawable.setLevel(level);
    // The bottom level follows the parity of the given level: 3 gives 5, and 2 gives 4.
    this.bottomDrawable.setLevel((level & 1) + 4);
    this.zigzag.setVisible(true);
    this.invalidate();
  }

  private void applyStatus(StatusHolder holder) {
    // A holder left over from an earlier knoten changes nothing.
    if (holder.subStatus.knoten != this.knoten)
      return;
    // A relayout is needed only when the zigzag's visibility changes, since that decides how the
    // drawable bounds are split.
    boolean layout = holder.enabled != this.zigzag.isVisible();

    this.topDrawable.setLevel(holder.baseLevel);
    this.bottomDrawable.setLevel(holder.levelOffset);
    this.invalidate();
    if (layout) {
      this.zigzag.setVisible(holder.enabled);
      this.requestLayout();
    }
  }

  private void updateTouchZone(float x, float y) {
    if (x < 0f || x >= this.width || y < 0f || y >= this.height)
      this.touchZone = 0;
    else if (!this.zigzag.isVisible())
      this.touchZone = 1;
    else
      this.touchZone = y > this.height / 2 ? 2 : 1;
  }

  private class ZigzagLine {
    float strokeWidth = 5f;
    float centerY;
    float segmentWidth;
    int segmentCount = 2;
    private Path path;
    private Paint paint = new Paint();
    public boolean visible;

    public ZigzagLine() {
      this.paint.setColor(Color.BLACK);
      this.paint.setStrokeWidth(this.strokeWidth);
      this.paint.setStyle(Paint.Style.STROKE);
      this.visible = true;
    }

    public void setVisible(boolean visible) {
      if (this.visible == visible)
        return;
      this.visible = visible;
      // Visibility decides whether layout splits the view in two, so the bounds must be
      // recomputed.
      KnotenSubStatusIndicator.this.requestLayout();
    }

    public boolean isVisible() {
      return this.visible;
    }

    public void updatePath(int width, int height) {
      // The line is centered vertically with room for the stroke; sw divides as ints, so a width
      // of 41 gives segments of 20.
      float cy = (height - this.strokeWidth) / 2f;
      float sw = width / this.segmentCount;
      // An unchanged size keeps the cached path.
      if (cy == this.centerY && sw == this.segmentWidth)
        return;

      this.centerY = cy;
      this.segmentWidth = sw;
      float by = this.centerY + this.strokeWidth;
      float x = 0f;
      float xi = this.segmentWidth / 2;
      this.path = new Path();
      this.path.moveTo(0, this.centerY);
      // With width 40 and height 80, cy is 37.5 and by 42.5, so the path runs through (0,37.5),
      // (10,42.5), (20,37.5), (30,42.5), (40,37.5).
      for (int i = 0; i < this.segmentCount; i++) {
        this.path.lineTo(x += xi, by);
        this.path.lineTo(x += xi, cy);
      }
    }

    public void draw(Canvas canvas) {
      if (this.visible && this.path != null)
        canvas.drawPath(this.path, this.paint);
    }
  }

  private class StatusHolder {
    public SubStatus subStatus;
    public KnotenStatus mainStatus;
    public int baseLevel;
    public boolean enabled;
    public int levelOffset;

    private void computeLevels() {
      // Marked adds 1, Locked adds 2 and Mixed adds 4, so a marked Mixed status gives 5; any other
      // sub-state disables the bottom half.
      this.levelOffset = this.mainStatus.isMarked() ? 1 : 0;
      this.enabled = true;
      switch (this.subStatus.getState()) {
        case Notlocked:
          break;
        case Locked:
          this.levelOffset += 2;
          break;
        case Mixed:
          this.levelOffset += 4;
          break;
        default:
          this.enabled = false;
      }
    }

    protected void onStatusChanged() {
      // Updates arriving after the view switched to another knoten are dropped.
      if (this.subStatus.knoten != KnotenSubStatusIndicator.this.knoten)
        return;
      this.computeLevels();
      KnotenSubStatusIndicator.this.applyStatus(this);

    }

    public void load() {
      // The callback runs the update through post, so onStatusChanged runs on the view's UI
      // thread.
      this.subStatus = new SubStatus(KnotenSubStatusIndicator.this.knoten, new Step() {
        @Override
        public Step next() {
          KnotenSubStatusIndicator.this.post(new Runnable(){
            @Override
            public void run() {
              StatusHolder.this.onStatusChanged();
            }
          });
          return null;
        }
      });
      if (KnotenSubStatusIndicator.this.knoten == null)
        return;
      this.mainStatus = KnotenSubStatusIndicator.this.knoten.getStatus();
      KnotenSubStatusIndicator.this.knoten.refreshState();
      this.baseLevel = this.mainStatus.ordinal();
      this.computeLevels();
    }
  }
}
