/*
 * Shows the total uploaded and downloaded byte counts from TrafficCounter.totals in a layout that
 * is inflated lazily, once, when onFinishInflate, onMeasure or refresh first needs it. refresh
 * updates the totals and rewrites a label only when its value changed since it was last shown.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Video.R;

import util.core.FileSizeFormatter;

public class TrafficView extends LinearLayout  implements LazySelectable {
  public TrafficView(Context context) {
    this(context, null);
  }

  public TrafficView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TrafficCounter.totals.update();
  }

  private View trafficView;
  private TextView trafficUpText;
  private TextView trafficDownText;
  private long lastUpBytes;
  private long lastDownBytes;

  {
    // Starting at -1 makes any count other than -1 get written on the first refresh.
    lastUpBytes =  -1;
    lastDownBytes = -1;
  }

  /**
   * Returns the current value for the caller to store as the new previous; setText is skipped when
   * the value is unchanged.
   */
  private long updateText(TextView view, long previous, long current)
  {
    if (current == previous)
      return current;
    view.setText(FileSizeFormatter.format(current));
    return  current;
  }
  private void refreshSpeeds() {
    inflateViews();

    TrafficCounter.totals.update();
    long currUp = TrafficCounter.totals.getUpBytes();
    long currDown = TrafficCounter.totals.getDownBytes();

    this.lastUpBytes = updateText(trafficUpText, lastUpBytes, currUp);
    this.lastDownBytes = updateText(trafficDownText, lastDownBytes, currDown);
  }


  @Override
  public void refresh(boolean forceStopPolling) {
    refreshSpeeds();
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    inflateViews();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Inflating before measuring ensures the child layout exists when it is measured.
    inflateViews();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void inflateViews()
  {
    // A non-null trafficView means the views are already built. removeAllViews drops any children
    // declared in XML before the inflated layout is added.
    if (trafficView != null) return;
    this.removeAllViews();

    String inflater = Context.LAYOUT_INFLATER_SERVICE;
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);

    // The layout is inflated with attachToRoot false and then added with addView, so the view is
    // attached exactly once.
    trafficView = li.inflate (R.layout.traffic_control, this, false);
    trafficUpText = (TextView)trafficView.findViewById(R.id.tc_up);
    trafficDownText = (TextView)trafficView.findViewById(R.id.tc_down);

    this.addView(trafficView);
  }


}
