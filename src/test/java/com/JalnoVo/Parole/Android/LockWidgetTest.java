package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Video.R;

/** The lock widget shows whether the open file is unlocked, checks again while it is, and shows it locked once its unlock ended. */
@RunWith(RobolectricTestRunner.class)
public class LockWidgetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        ShellVault.close();
        LockWidgetProvider.refresh(app);
    }

    private int shownIcon(ShadowAppWidgetManager widgets, int id) {
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.lw_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetFollowsTheUnlockOfTheOpenFile() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LockWidgetProvider.class, R.layout.widget_lock_b38_aus);
        SyncVault vault = ShellVault.open(tmp.getRoot(), "locked");
        assertTrue(vault.setPassword("secret pass"));
        assertTrue(vault.isUnlocked());

        LockWidgetProvider.refresh(app);
        assertEquals(R.drawable.lockkey_v0, shownIcon(widgets, id));
        assertNotNull("checks again in a while", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        vault.getSyncStatus().lock();
        LockWidgetProvider.refresh(app);
        assertEquals(R.drawable.lockkeynoad_v0, shownIcon(widgets, id));
    }
}
