/*
 * Shows a source's progress on a progress bar and a text label. update scales the source's percent
 * onto the bar and builds the label with formatValue, which shows byte sizes, raw counts or the
 * percent alone, depending on the source's kind. computeScaled adds decimal places when the shown
 * percent has not risen for 500 ms and removes them when it rises fast.
 */
package app.ui.poster;

import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import app.threads.TaskManager;
import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Tools.TextViewWrapper;
import com.JalnoVo.Android.Widget.AutoSizeText;
import util.core.FileSizeFormatter;

public class ProgressTextUpdater {

	private ProgressBar bar;
	private TextTarget textView;
	private View view;
    private float scale = 1;
	private int decimals = 0;

    /**
     * Both start at -1, so the first percent counts as a rise.
     */
    private float lastRaw = -1;
	private float lastValue = -1;
    private boolean initialized;
	private long lastChangeTime;
	private long nextAllowedTime;
	private TaskManager.Span.SpanData source;

	public ProgressTextUpdater(TaskManager.Span.SpanData source, ProgressBar bar, TextTarget textView, View view) {
        this.source = source;
		this.bar = bar;
		this.textView = textView;
		this.view = view;
	}

	public ProgressTextUpdater(TaskManager.Span.SpanData source, ProgressBar bar, AutoSizeText textView) {
		this(source, bar, TextViewWrapper.wrapView(textView), textView);
	}


    /**
     * A negative percent means there is no known total, so only the progress count is shown. Kind
     * 1 formats the counts as file sizes; kind 3 returns the percent alone, or "0" when there is
     * none.
     */
    private String formatValue(float percent) {
		String text = formatPercent(percent);
		String result = null;
		switch (source.kind) {
			case 1:
				result = FileSizeFormatter.format(source.progress);
				if (percent >= 0) {
					result += " / " + FileSizeFormatter.format(source.total);
				}
				break;
			case 3:
				if (text == null) {
					text = "0";
				}
                return text;
		}
		if (result == null) {
            result = "" + source.progress;
            if (percent >= 0) {
                result += " / " + source.total;
            }
        }
		if (text != null) {
            result += " (" + text + ")";
        }
		return result;
	}

	private String formatLastValue() {
		String format = Float.toString(lastValue);
		if (decimals <= 0) {
            return format;
        }
		int point = format.indexOf('.');
		if (point < 0) {
			point = format.length();
			format += '.';
		}
		// Pads with zeros up to the set number of decimals but never cuts longer output; for
		// lastValue 10.5 with two decimals, point is 2, so the loop runs 2+2-4+1 = 1 time, giving
		// "10.50".
		for (int i = point + decimals - format.length() + 1; i > 0; i--) {
            format += '0';
        }
		return format;
	}

    private float computeScaled(float value) {
        long now = SystemClock.elapsedRealtime();
        float result = Math.round(scale * value) / scale;
        if (value <= lastRaw) {
            return result;
        }
        // Example at 0 decimals: 10 is shown, and 10.3 arrives more than 500 ms after the last
        // change. 10 is not above 10, so scale becomes 10 and decimals 1, giving 10.3, and
        // precision cannot drop again for 2000 ms.
        if ((lastChangeTime + 500 < now) && (decimals < 3)) {
            if (result <= lastValue) {
                for (int i = decimals; i < 3; i++) {
                    scale *= 10;
                    decimals++;
                    nextAllowedTime = now + 2000;
                    result = Math.round(scale * value) / scale;
                    if (result > lastValue) {
                        lastChangeTime = now;
                        break;
                    }
                }
                return result;
            }
        }
        if ((lastChangeTime > 0) && (now > lastChangeTime) && (decimals > 0)) {
            if (nextAllowedTime < now) {
                // Speed is shown units per second; with one decimal, a rise of 2.0 in 1000 ms
                // gives 2 × 10 = 20 last-digit steps per second, above 10, so one decimal is
                // dropped.
                float speed = (result - lastValue) / (now - lastChangeTime);
                speed *= 1000;
                if (speed * scale > 10) {
                    scale /= 10;
                    decimals--;
                    nextAllowedTime = now + 1000;
                    result = Math.round(value * scale) / scale;
                }
            }
        }
        if (result > lastValue) {
            lastChangeTime = now;
        }
        return result;
    }

	private String formatPercent(float percent) {
		if (percent < 0) {
            return null;
        }
		lastValue = computeScaled(percent);
        lastRaw = percent;
		return formatLastValue() + "%";
	}

    public void update() {
        // Nothing is shown until the source first has progress; after that, updates continue even
        // if it no longer does.
        if ((!source.hasProgress()) && (!initialized)) {
            return;
        }
        float percent = source.percent();
        if (!initialized) {
            initialized = true;
            // Max 1000 with percent × 10 gives tenths of a percent, so 45.6 becomes 456.
            bar.setMax(1000);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (percent >= 0) {
            bar.setVisibility(View.VISIBLE);
            bar.setProgress((int) (percent * 10));
        } else {
            bar.setVisibility(View.GONE);
        }
        try {
            textView.setText(formatValue(percent));
        } catch (Throwable ignored) {
        }
    }
}
