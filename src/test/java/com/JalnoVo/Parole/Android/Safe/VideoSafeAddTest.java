package com.JalnoVo.Parole.Android.Safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.hydrate.BlockFileStore;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Attach.AttachScreens;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Video.R;

/**
 * The video safe from the start: "Add file" opens the file chooser in the external folder, which
 * lists the video there once its loader ran; the video picked is kept in a vault file of its own
 * (made with the master file's keys) and listed in the safe under its name.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSafeAddTest {

    @Test
    public void videoPickedInTheChooserIsKeptInTheSafe() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the phone's storage
        ActivityVideoList safe = FromStart.setUp();
        File folder = new File(ParoleSettings.instance.attachPath.getValue());
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "holiday.mp4").toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] { 'n' });

        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_selectFile));
        ActivityFileSelect chooser = FromStart.follow(safe, ActivityFileSelect.class);
        LazyListView rows = chooser.findViewById(R.id.dds_fileList);
        AttachScreens.pump(() -> rows.getItems().getCount() > 0);
        FromStart.idle();
        assertEquals("only the video is offered", 1, rows.getItems().getCount());
        assertEquals("holiday", ((AutoSizeText) rows.getChildAt(0).findViewById(R.id.ddf_name)).getText().toString());
        rows.getChildAt(0).performClick();
        chooser.findViewById(IdRes.tb_icon).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(safe).receiveResult(shadowOf(safe).getNextStartedActivityForResult().intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        final VideoList list = VideoList.getInstance();
        AttachScreens.pump(() -> list.size() == 1 && list.get(0).isPresent());
        VideoList.VideoItem item = list.get(0);
        assertEquals("holiday.mp4", item.getDisplayName());
        SyncVault kept = ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(item.getPath())));
        Knoten entry = new CardFactory(kept).getFolder(1).getChildren().get(0);
        assertEquals("video/mp4", entry.getAttachments().get(0).getInfo().getMimeType());
    }
}
