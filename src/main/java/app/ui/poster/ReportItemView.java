/*
 * Renders one Span's progress as a row added to a parent container: an optional message, a bar,
 * and a text of sizes or counts with a percentage. update reads the SpanData captured in the
 * constructor each time it is called. The percentage text adapts its precision: computeValue adds
 * decimals when the rounded value stalls and drops them when progress moves fast, and formatValue
 * pads the number to that many decimals. scale, decimals, lastValue and the timestamps carry over
 * between calls, so each instance tracks one span.
 */
package app.ui.poster;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.threads.TaskManager.Span;
import app.threads.TaskManager.Span.SpanData;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LayoutIds;

import util.core.FileSizeFormatter;

/**
 * Show progress information about a
 * {@link Span}
 *
 */
public class ReportItemView
{
	public final Span item;

	private View itemView;
	private long lastUpdateTime;
	private long holdUntil;
	private boolean initialized;
	private SpanData info;
	private Context context;

	/**
	 * scale is 10 to the power of decimals, which stays between 0 and 3; lastValue and
	 * lastRequested start at -1 so any first value of 0 or more counts as progress.
	 */
	private float scale = 1.0f;
	private int decimals = 0;
	private float lastValue = -1.0f;
	private float lastRequested = -1.0f;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView messageText;
	//─────────────────────────────────────────────────────────────────────────


	public ReportItemView(LayoutInflater inflater, ViewGroup parent, Span item)
	{
		super();
		this.item = item;
		info = item.getPrevious();
		setup(inflater, parent);
	}
	//─────────────────────────────────────────────────────────────────────────


	private void setup(LayoutInflater inflater, ViewGroup parent)
	{
		context = inflater.getContext();
		itemView = inflater.inflate(LayoutIds.bericht_view, parent, false);
		parent.addView(itemView);
		progressBar = (ProgressBar)itemView.findViewById(IdRes.wbf_progress);
		progressText = (TextView)itemView.findViewById(IdRes.wbf_progressText);
		messageText = (TextView)itemView.findViewById(IdRes.wbf_msg);
		messageText.setVisibility(View.GONE);
		// Percent is multiplied by 10 into this range, so the bar resolves tenths of a percent:
		// 37.5% becomes 375.
		progressBar.setMax(1000);

		progressText.setText("");
		messageText.setText("");
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		initialized = false;
	}
	//─────────────────────────────────────────────────────────────────────────


	private float computeValue(float value)
	{
		long now = SystemClock.elapsedRealtime();

		// Math.round gives the integer nearest value*scale; dividing back yields the value rounded
		// to the current decimals, e.g. 42.37 at scale 10 gives 42.4.
		float scaled = Math.round(value * scale);
		float result = scaled / scale;

		// The value did not rise since the last call, so precision is left unchanged.
		if (value <= lastRequested)
		{
			// No progress, display current value.
			return result;
		}

		// Example: decimals 0, lastValue 42, 600 ms since the last visible change, value 42.3:
		// result 42 is not above 42, so scale grows to 10 and 42.3 is returned with one decimal,
		// and that precision is held for 2 s.
		if (((lastUpdateTime + 500 < now) && (decimals < 3)) && (result <= lastValue))
		{
			// No visible change for more than 500 ms:
			// increase number of displayed digits.
			while (decimals < 3)
			{
				scale *= 10.0f;
				decimals++;
				holdUntil = now + 2000;
				scaled = Math.round(value * scale);
				result = scaled / scale;
				if (result > lastValue)
				{
					lastUpdateTime = now;
					return result;
				}
			}
			return result;
		}

		// Precision is only reduced after at least one visible change was recorded and the hold
		// time set by the last precision change has passed.
		if ((lastUpdateTime > 0) && (now > lastUpdateTime) && (decimals > 0) && (holdUntil < now))
		{
			// There is (progress movement)/(time)
			float speed = (result - lastValue) / (float)(now - lastUpdateTime);
			speed *= 1000.0f;	// in seconds

			// speed is in percent per second; multiplied by scale it counts steps of the last
			// shown digit per second. Example: scale 10, 42.3 rising to 44.0 within 500 ms gives
			// 3.4/s, and 34 > 10, so one decimal is dropped and 44 is shown.
			if ((speed * scale) > 10.0f)
			{
				scale /= 10.0f;
				decimals--;
				holdUntil = now + 1000;
				scaled = Math.round(value * scale);
				result = scaled / scale;
			}
		}

		// lastUpdateTime marks the last visible change, which the 500 ms stall test measures from.
		if (result > lastValue)
		{
			lastUpdateTime = now;
		}
		return result;
	}
	//-----------------------------------------------------------------------------


	private String getMessage()
	{
		// A label takes precedence over the resource id in limit; null leaves the previous message
		// on screen.
		if (info.label != null)
		{
			return info.label;
		}
		if (info.limit != 0)
		{
			return getString(info.limit);
		}
		return null;
	}
	//─────────────────────────────────────────────────────────────────────────


	private void updateProgress()
	{
		// Nothing is shown until the span first reports progress; after that the row keeps
		// updating even if the span stops reporting progress.
		if (!info.hasProgress() && !initialized)
		{
			return;
		}

		float percent = info.percent();

		// A negative percent hides the bar while the text can still show counts.
		if (percent >= 0.0f)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress((int)(10 * percent));
		}
		else
		{
			progressBar.setVisibility(View.GONE);
		}

		if (!initialized)
		{
			initialized = true;
			progressText.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.VISIBLE);
		}

		// If formatting fails, the previous text stays in place.
		try
		{
			progressText.setText(formatProgress(percent));
		}
		catch (Throwable t)
		{
			//
		}
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Update this view for the associated {@link #item}.
	 */
	public void update()
	{
		String message = getMessage();
		if (message != null)
		{
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(message);
		}
		updateProgress();
	}
	//─────────────────────────────────────────────────────────────────────────


	private String formatPercent(float result)
	{
		if (result < 0.0f)
		{
			return null;
		}

		// lastValue only changes for non-negative input, so a missing percentage leaves the
		// precision state untouched.
		lastValue = computeValue(result);
		lastRequested = result;
		return formatValue() + "%";
	}
	//─────────────────────────────────────────────────────────────────────────


	public View getView()
	{
		return itemView;
	}
	//─────────────────────────────────────────────────────────────────────────


	private String getString(int id)
	{
		String message;
		try
		{
			Resources res = context.getResources();
			message = res.getString(id);
		}
		catch (Exception e)
		{
			// A missing or invalid resource id yields null, which getMessage passes on.
			message = null;
		}
		return message;
	}
	//─────────────────────────────────────────────────────────────────────────


	private String formatProgress(float value)
	{
		String progress = null;
		// Called before the switch so the precision state advances for every kind.
		String result = formatPercent(value);
		switch (info.kind)
		{
			// Kind 1 shows byte sizes, and shows the total only when a percentage exists.
			case 1:
				progress = FileSizeFormatter.format(info.progress);
				if (value >= 0.0f)
				{
					progress += " / " + FileSizeFormatter.format(info.total);
				}
				break;

			case 3:
				// Kind 3 shows only the percentage, or "0" when there is none.
				return (result == null)? "0" : result;

			default:
				break;
		}

		if (progress == null)
		{
			progress = "" + info.progress;
			if (value >= 0.0f)
			{
				progress += " / " + info.total;
			}
		}

		if (result != null)
		{
			progress += " (" + result + ")";
		}
		return progress;
	}
	//─────────────────────────────────────────────────────────────────────────


	private String formatValue()
	{
		String result = Float.toString(lastValue);
		if (decimals > 0)
		{
			int indexAfterDot = result.indexOf('.');
			if (indexAfterDot < 0)
			{
				indexAfterDot = result.length();
				result += ".";
			}

			// Counts the zeros needed for exactly decimals digits after the dot: "42.3" with 2
			// decimals has the dot at index 2, so 2+2-4+1 = 1 zero gives "42.30".
			int dotsMissing = (indexAfterDot + decimals) - result.length() + 1;
			for (/*none*/ ; dotsMissing-- > 0; /*none*/)
			{
				result += "0";
			}
		}
		return result;
	}
	//─────────────────────────────────────────────────────────────────────────
}
