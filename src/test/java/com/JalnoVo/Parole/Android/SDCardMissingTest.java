package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

/**
 * From the start, a second file is created on the SD card (navigation, "Change file", Add, folder
 * "External") and stays open; with the card no longer mounted, the launcher's start brings up
 * ActivitySDCardMissing instead of the video list, and "Quit" there leaves the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SDCardMissingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void fileOnAnUnmountedCardBringsUpTheNotice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityVideoList list = FromStart.setUp();
        list = FromStart.secondFile(list, 2, "Harbor Reels", "Harbor-2026", false);   // folder "External"
        assertTrue("Harbor Reels open", BaumHandler.instance.usesExternalStorage());
        FromStart.leave(list);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        ShadowActivity.IntentForResult notice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivitySDCardMissing.class.getName(), notice.intent.getComponent().getClassName());
        ActivitySDCardMissing screen = Robolectric.buildActivity(ActivitySDCardMissing.class, notice.intent).setup().get();
        screen.findViewById(R.id.sdm_btn_quit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(notice.intent, shadowOf(screen).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
