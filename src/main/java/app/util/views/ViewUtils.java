package app.util.views;

import android.view.View;

/**
 * Helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Requests a layout unless one is running now (a request then would be lost). */
    public static void requestLayoutIfIdle(View view) {
        if (view != null && !view.isInLayout()) view.requestLayout();
    }
}
