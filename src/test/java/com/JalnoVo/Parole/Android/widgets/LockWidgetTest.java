package com.JalnoVo.Parole.Android.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

/**
 * The lock widget on the home screen, from the start: it shows the setup's unlock and, once
 * placed, the lock of "Lock and exit"; unlocked with the password saved and the lock on screen off
 * ticked, it shows the lock once the screen turns off; a click unlocks with the saved password only.
 */
@RunWith(RobolectricTestRunner.class)
public class LockWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void close() {
        StartVault.reset();
        LockWidgetProvider.refresh(app);
    }

    private boolean showsUnlocked(int id) {
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.lw_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.lockkey_v0;
    }

    private void click(int id) {
        widgets.getViewFor(id).findViewById(R.id.lw_icon).performClick();
        FromStart.idle();
    }

    /** The launcher again, and in the main screen's drawer "Lock and exit". */
    private void lockAndExit() {
        FromStart.drawer(R.id.an_btn_lockAndExit);
        assertTrue(BaumHandler.instance.isLocked());
    }

    @Test
    public void widgetShowsTheOpenFileAndUnlocksWithTheSavedPassword() throws Exception {
        int id = widgets.createWidget(LockWidgetProvider.class, R.layout.widget_lock_b38_aus);
        FromStart.setUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the setup's unlock", showsUnlocked(id));

        lockAndExit();
        assertFalse("placed now", showsUnlocked(widgets.createWidget(LockWidgetProvider.class, R.layout.widget_lock_b38_aus)));
        click(id);
        assertTrue("no saved password", BaumHandler.instance.isLocked());
        assertFalse(showsUnlocked(id));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        ActivityVideoList videos = FromStart.follow(main, ActivityVideoList.class);
        ActivityB38Create unlock = FromStart.follow(videos, ActivityB38Create.class);
        GeheimEingabe input = (GeheimEingabe) unlock.getFragmentManager().findFragmentById(R.id.b38d_parole);
        input.getPasswordField().setText(FromStart.PASSWORD);
        ((CompoundButton) unlock.findViewById(R.id.b38_saveLocal)).setChecked(true);
        ((CompoundButton) unlock.findViewById(R.id.b38_lockOnScreenOff)).setChecked(true);
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(showsUnlocked(id));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());   // the re-check 30 s on, still unlocked
        FromStart.idle();
        assertNotNull("the next re-check", alarms.peekNextScheduledAlarm());

        FromStart.leave(unlock, videos, main);   // the home screen, then the screen turns off
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        FromStart.idle();
        assertTrue(BaumHandler.instance.isLocked());
        assertFalse(showsUnlocked(id));
        click(id);
        assertTrue("the saved password", BaumHandler.instance.isUnlocked());
        assertTrue(showsUnlocked(id));
    }
}
