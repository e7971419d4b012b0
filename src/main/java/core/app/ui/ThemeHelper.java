package core.app.ui;

import android.app.Activity;
import android.content.res.TypedArray;

/**
 * Applies what the activity's theme asks of its window: the status bar takes the theme's dark
 * primary colour when the theme has one.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void apply(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.colorPrimaryDark});
        try {
            if (a.hasValue(0)) activity.getWindow().setStatusBarColor(a.getColor(0, 0));
        } finally {
            a.recycle();
        }
    }
}
