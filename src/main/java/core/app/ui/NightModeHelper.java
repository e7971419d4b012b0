package core.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Forces the night or day resources on a context, whatever the system's setting is.
 */
public final class NightModeHelper {

    private NightModeHelper() {
    }

    public static void applyNightMode(Context ctx) {
        apply(ctx, Configuration.UI_MODE_NIGHT_YES);
    }

    public static void applyDayMode(Context ctx) {
        apply(ctx, Configuration.UI_MODE_NIGHT_NO);
    }

    private static void apply(Context ctx, int night) {
        Resources res = ctx.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        if ((conf.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return;
        conf.uiMode = (conf.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
