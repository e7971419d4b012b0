package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Android.Setup.ActivitySetup2a;

/**
 * The app started as a phone's launcher does: the Application from the manifest, then the launcher
 * intent's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private ActivityMain launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    @Test
    public void newInstallLeadsToTheSetupsFirstScreen() {
        ActivityMain main = launch();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        // the video safe's setup (PremiumAdManager) names its first screen
        assertEquals(ActivitySetup2a.class.getName(), next.getComponent().getClassName());
    }
}
