package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

/** The file hub from the start: the main menu's file item opens it while a file is open; its "Change file" goes on. */
@RunWith(RobolectricTestRunner.class)
public class FileHubTest {

    @Test
    public void mainMenuFileItemOpensTheFileHub() throws Exception {
        ActivityMain main = FromStart.setUpMain();
        FromStart.follow(main, ActivityVideoList.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_file));
        ActivityFileVerwaltung hub = FromStart.follow(main, ActivityFileVerwaltung.class);
        ((LineButton) hub.getFragmentManager().findFragmentById(R.id.fv_btn_changeFile)).getView().performClick();
        FromStart.idle();
        FromStart.follow(hub, ActivityChangeFile.class);
    }
}
