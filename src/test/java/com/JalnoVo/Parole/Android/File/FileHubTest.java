package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

/** The file hub from the start: the main menu's file item opens it while a file is open; its lines go on. */
@RunWith(RobolectricTestRunner.class)
public class FileHubTest {

    /** The hub, laid out on a 480x800 screen: its "File info" line lies inside the screen with its word. */
    @Test
    public void mainMenuFileItemOpensTheFileHub() throws Exception {
        ActivityMain main = FromStart.setUpMain();
        FromStart.follow(main, ActivityVideoList.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_file));
        ActivityFileVerwaltung hub = FromStart.follow(main, ActivityFileVerwaltung.class);
        View root = hub.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View fileInfo = hub.getFragmentManager().findFragmentById(R.id.fv_btn_fileInfo).getView();
        int[] at = new int[2];
        fileInfo.getLocationInWindow(at);
        assertTrue("File info at " + at[1] + ", " + fileInfo.getHeight() + " px high", (fileInfo.getHeight() > 0) && (at[1] + fileInfo.getHeight() <= 800));
        assertEquals(hub.getString(R.string.fv_btn_fileInfo), ((TextView) fileInfo.findViewById(R.id.lb_Header)).getText().toString());
    }

    /**
     * The setup's file, the master, is not offered "Use as master"; a second file with its own
     * password is. Cancelled in its dialog, the setup's file stays the master; confirmed, the
     * second file is the master, the hub stays (no replicas wait) and the line goes.
     */
    @Test
    public void useAsMasterMakesASecondFileTheMaster() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        String setupFile = ParoleSettings.instance.masterFile.getValue();
        FromStart.navi(list, R.id.an_btn_fileSettings);
        View useAsMaster = line(FromStart.follow(list, ActivityFileVerwaltung.class));
        assertEquals("the master", View.GONE, useAsMaster.getVisibility());
        list = FromStart.secondFile(list, -1, "Canyon Takes", "Canyon-2026", false);
        String second = BaumHandler.instance.currentPath;
        FromStart.navi(list, R.id.an_btn_fileSettings);
        ActivityFileVerwaltung hub = FromStart.follow(list, ActivityFileVerwaltung.class);
        useAsMaster = line(hub);
        assertEquals(View.VISIBLE, useAsMaster.getVisibility());
        for (int button : new int[] { R.id.uam_cancel, R.id.uam_ok }) {
            assertEquals(setupFile, ParoleSettings.instance.masterFile.getValue());
            useAsMaster.performClick();
            FromStart.idle();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            FromStart.idle();
        }
        assertEquals(second, ParoleSettings.instance.masterFile.getValue());
        assertEquals(View.GONE, useAsMaster.getVisibility());
        assertFalse(hub.isFinishing());
    }

    /** File info's master line: the setup's file is the master, a file kept in it known, one not kept not added. */
    @Test
    public void fileInfoTellsHowTheFileStandsToTheMaster() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        masterLine(list, R.string.afi_master);
        list = FromStart.secondFile(list, -1, "Kept Reels", "Kept-2026", true);
        masterLine(list, R.string.afi_masterFound);
        list = FromStart.secondFile(list, -1, "Loose Reels", "Loose-2026", false);
        masterLine(list, R.string.afi_masterNoAdd);
    }

    /**
     * Change file's list, a file tapped: after a new process (the master open and unlocked), a
     * second file kept in the master opens through it.
     */
    @Test
    public void changeFileListOpensTheFileTapped() throws Exception {
        ActivityVideoList list = FromStart.restart(FromStart.secondFile(FromStart.setUp(), -1, "Wren Second", "Wren-2026", true));
        assertEquals(ParoleSettings.instance.masterFile.getValue(), BaumHandler.instance.currentPath);
        FromStart.navi(list, R.id.an_btn_changeFile);
        ActivityChangeFile change = FromStart.follow(list, ActivityChangeFile.class);
        LazyListView files = change.findViewById(R.id.tpr_list);
        for (int n = 0; n < files.getItems().getCount(); n++) {
            AutoSizeText name = ((View) files.getItems().getViewAt(n)).findViewById(R.id.fl_name);
            if (name.getText().toString().equals("Wren Second"))
                name.performClick();
        }
        FromStart.idle();
        ActivityMain main = FromStart.follow(change, ActivityMain.class);
        StartVault.draw(main);
        FromStart.follow(main, ActivityVideoList.class);
        assertTrue(BaumHandler.instance.currentPath, BaumHandler.instance.currentPath.endsWith("Wren Second.vault"));
        assertTrue("opened through the master", ParoleActivity.currentMaster.isUnlocked());
    }

    private static View line(ActivityFileVerwaltung hub) {
        return hub.getFragmentManager().findFragmentById(R.id.fv_btn_useAsMaster).getView();
    }

    private static void masterLine(ActivityVideoList list, int text) {
        ActivityFileInfo info = FromStart.hub(list, R.id.fv_btn_fileInfo, ActivityFileInfo.class);
        assertEquals(info.getString(text), ((TextView) info.findViewById(R.id.afi_masterRelationText)).getText().toString());
    }
}
