package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.ShellVault;

/** Notification taps: new mail of another file opens that file at its unread mail. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTargetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    private static ActivityNotificationTarget tap(Intent intent) {
        ActivityNotificationTarget target = Robolectric.buildActivity(ActivityNotificationTarget.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return target;
    }

    @Test
    public void unreadMailOfAnotherFileOpensThatFile() {
        ShellVault.open(tmp.getRoot(), "other");
        ShellVault.close();
        String other = new File(tmp.getRoot(), "other.vault").getPath();
        ShellVault.open(tmp.getRoot(), "current");

        ActivityNotificationTarget target = tap(new Intent("com.JalnoVo.Parole.action.SHOW_UNREAD", Uri.fromFile(new File(other)))
                .setClass(RuntimeEnvironment.getApplication(), ActivityNotificationTarget.class));
        // the tap leads to the main screen, which carries out the navigation
        Intent main = shadowOf(target).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(target.isFinishing());
        Robolectric.buildActivity(ActivityMain.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, BaumHandler.instance.currentPath);
    }
}
