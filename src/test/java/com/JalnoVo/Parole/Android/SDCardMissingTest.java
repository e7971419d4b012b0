package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

/**
 * From the start, a second file is created on the SD card ("Change file", Add, folder "External");
 * opened again from the drawer's recent files it opens as it is while the card is mounted, and
 * brings up ActivitySDCardMissing once the card is no longer mounted for writing; "Quit" there
 * leaves the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SDCardMissingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        StartVault.reset();
    }

    /** The app opened again (its master file), then in the drawer the recent file "Second". */
    private ActivityMain openSecondAgain() {
        StartVault.draw(Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started so far
        }
        return FromStart.drawer(R.id.an_btn_filePrev1);
    }

    @Test
    public void fileOnAnUnmountedCardBringsUpTheNotice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the video list is left for the main screen's drawer
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(FromStart.setUp());
        ActivityChangeFile change = FromStart.follow(FromStart.drawer(R.id.an_btn_changeFile), ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        ActivityCreateFile create = Robolectric.buildActivity(ActivityCreateFile.class, shadowOf(change).getNextStartedActivityForResult().intent).setup().get();
        ((Spinner) create.findViewById(R.id.nf_dir)).setSelection(2);   // "External"
        ((EditText) create.findViewById(R.id.nf_name)).setText("Second");
        ((GeheimEingabe) create.getFragmentManager().findFragmentById(R.id.nf_parole)).setText("Second-2026");
        ((CheckBox) create.findViewById(R.id.nf_addToMaster)).setChecked(false);
        create.findViewById(R.id.nf_btn_nok).performClick();
        FromStart.idle();
        String second = BaumHandler.instance.currentPath;
        assertTrue(BaumHandler.instance.usesExternalStorage());

        ActivityMain main = openSecondAgain();
        assertEquals(second, BaumHandler.instance.currentPath);
        assertEquals("card mounted", ActivityVideoList.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        main = openSecondAgain();
        ShadowActivity.IntentForResult notice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivitySDCardMissing.class.getName(), notice.intent.getComponent().getClassName());
        ActivitySDCardMissing screen = Robolectric.buildActivity(ActivitySDCardMissing.class, notice.intent).setup().get();
        screen.findViewById(R.id.sdm_btn_quit).performClick();
        shadowOf(main).receiveResult(notice.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(main.isFinishing());
    }
}
