package com.JalnoVo.Parole.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.JalnoVo.Video.R;

import util.func.AttachCallback;

/**
 * The battery's charge as the video player shows it: an icon while the battery runs low and is
 * not charging. Once updated, it follows the system's battery broadcasts and runs the listener
 * on each change.
 */
public class BatteryMonitor
{
    /** Run when the battery's state changed (on the receiving thread). */
    public static AttachCallback listener;

    private static int percent = -1;
    private static boolean charging;
    private static BroadcastReceiver receiver;

    public static synchronized void update(Context context)
    {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    read(intent);
                    AttachCallback l = listener;
                    if (l != null) l.run();
                }
            };
            read(app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
        else
            read(app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    private static synchronized void read(Intent status)
    {
        if (status == null) return;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        percent = (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
        charging = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Known, at most 20 percent, and not charging. */
    public static synchronized boolean shouldShowIcon()
    {
        return percent >= 0 && percent <= 20 && !charging;
    }

    /** The icon for the charge: empty at 5 percent or less, low above; 0 when none is shown. */
    public static synchronized int getIconResource()
    {
        if (!shouldShowIcon()) return 0;
        return percent <= 5 ? R.drawable.battery_empty : R.drawable.battery_low;
    }
}
