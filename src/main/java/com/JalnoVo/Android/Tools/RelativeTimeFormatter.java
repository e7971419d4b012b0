package com.JalnoVo.Android.Tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;

import com.JalnoVo.Video.R;

import java.util.Date;

/**
 * Formats points in time relative to now ("5 minutes ago", "in 2 hours") or as date and time, and
 * calls {@link #onUpdate()} when a text that it gave would read differently, so the owner can set
 * it anew. Bound to a view, it runs while the view is attached; else between start and stop.
 * <p>
 * Flags: {@link #RELATIVE} distance in the largest unit; {@link #TIME} time of day; {@link #DATE}
 * the date (for points a week or more away when RELATIVE is set too); {@link #TENSE} "in ..." and
 * "... ago"; {@link #SINCE} "for ..." for the past.
 */
public abstract class RelativeTimeFormatter
{
	public static final int RELATIVE = 1;
	public static final int TIME = 2;
	public static final int DATE = 8;
	public static final int TENSE = 16;
	public static final int SINCE = 32;

	private static final long[] UNITS = {1000L, 60000L, 3600000L, 86400000L, 604800000L,
		2629800000L, 31557600000L};
	private static final long WEEK = 604800000L;

	private final Context context;
	private final int flags;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			nextChange = Long.MAX_VALUE;
			if (running) onUpdate();
		}
	};
	private boolean running;
	private long nextChange = Long.MAX_VALUE;
	/** Put between the date and the time, and after the time, of an absolute point. */
	protected String separator = " ";
	protected String suffix = "";

	public RelativeTimeFormatter(View view, int flags)
	{
		this(view.getContext(), flags);
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View v)
			{
				start();
			}

			@Override
			public void onViewDetachedFromWindow(View v)
			{
				stop();
			}
		});
		if (view.isAttachedToWindow()) running = true;
	}

	public RelativeTimeFormatter(Context context, int flags)
	{
		this.context = context;
		this.flags = flags;
	}

	public int getFlags()
	{
		return flags;
	}

	/** Called when a text given by {@link #format(long)} is due to change. */
	protected abstract void onUpdate();

	/** Runs the updates from now on and updates at once. */
	public void start()
	{
		if (running) return;
		running = true;
		refresh();
	}

	/** Stops the updates. */
	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
		nextChange = Long.MAX_VALUE;
	}

	/** Updates at once; a stopped formatter is started. */
	public void refresh()
	{
		running = true;
		handler.removeCallbacks(tick);
		nextChange = Long.MAX_VALUE;
		onUpdate();
	}

	public String format(Date date)
	{
		return date == null ? "" : format(date.getTime());
	}

	/** Formats the point in time, in milliseconds since 1970. */
	public String format(long millis)
	{
		long now = System.currentTimeMillis();
		long delta = millis - now;
		long distance = Math.abs(delta);
		boolean relative = (flags & RELATIVE) != 0 && ((flags & (DATE | TIME)) == 0 || distance < WEEK);
		if (!relative) return formatAbsolute(millis);

		int unit = 0;
		while (unit + 1 < UNITS.length && distance >= UNITS[unit + 1]) unit++;
		long count = distance / UNITS[unit];
		// The text changes when the count does, or when a larger unit takes over.
		long untilChange = delta >= 0 ? distance % UNITS[unit] + 1 : UNITS[unit] - distance % UNITS[unit];
		schedule(now + untilChange);

		Resources res = context.getResources();
		String[] names = res.getStringArray(count == 1 ? R.array.zeitSingular : R.array.zeitPlural);
		String text = count + " " + names[unit];
		if (delta > 0 && (flags & (TENSE | SINCE)) != 0) return res.getString(R.string.zeitFutur, text);
		if (delta <= 0 && (flags & SINCE) != 0) return res.getString(R.string.zeitImperfektSeit, text);
		if (delta <= 0 && (flags & TENSE) != 0) return res.getString(R.string.zeitImperfekt, text);
		return text;
	}

	private String formatAbsolute(long millis)
	{
		Date date = new Date(millis);
		String d = (flags & DATE) != 0 || (flags & TIME) == 0 ? DateFormat.getDateFormat(context).format(date) : null;
		String t = (flags & TIME) != 0 ? DateFormat.getTimeFormat(context).format(date) : null;
		if (d == null) return t + suffix;
		return t == null ? d : d + separator + t + suffix;
	}

	private void schedule(long when)
	{
		if (!running || when >= nextChange) return;
		nextChange = when;
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, Math.max(0, when - System.currentTimeMillis()));
	}
}
