package core.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Switches the controls of a screen's title bar on and off together: a disabled title bar is
 * dimmed and takes no touches.
 */
public class TitleBarHelper {

    private final Activity activity;
    private final View container;

    public TitleBarHelper(Activity activity, View container) {
        this.activity = activity;
        this.container = container;
    }

    public void setEnabled(boolean enabled) {
        if (container == null || activity.isFinishing()) return;
        setEnabled(container, enabled);
        container.setAlpha(enabled ? 1f : 0.5f);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }
}
