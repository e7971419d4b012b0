package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Background downloads: the service runs in the foreground with notification 2, whose tap opens
 * ActivityNotificationTarget (SHOW_DOWNLOAD); that ends the foreground state and leads to the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    @Before
    public void reset() {
        StartVault.reset();
    }

    @Test
    public void notificationTapEndsTheForegroundAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ParoleHintergrundService> service = Robolectric.buildService(ParoleHintergrundService.class,
                new Intent(app, ParoleHintergrundService.class).setAction("com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_START"));
        service.create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityNotificationTarget.class.getName(), tap.getComponent().getClassName());
        ActivityNotificationTarget target = Robolectric.buildActivity(ActivityNotificationTarget.class, tap).setup().get();
        assertTrue(target.isFinishing());
        Intent end = shadowOf(app).getNextStartedService();
        assertEquals("com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_END", end.getAction());
        assertEquals(ActivityMain.class.getName(), shadowOf(target).getNextStartedActivity().getComponent().getClassName());

        service.withIntent(end).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2));
    }
}
