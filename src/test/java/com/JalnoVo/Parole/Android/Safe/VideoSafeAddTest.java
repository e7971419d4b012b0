package com.JalnoVo.Parole.Android.Safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Attach.AttachScreens;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Video.R;

/**
 * The video safe: a video picked with the file selector is kept in a vault file of its own (made
 * with the master file's keys) and listed in the safe under its name.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSafeAddTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedVideoIsKeptInAVaultFileOfTheSafe() throws Exception {
        AttachScreens.openNode(tmp.getRoot(), "Master");
        File video = tmp.newFile("holiday.mp4");
        Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });

        ActivityVideoList safe = Robolectric.buildActivity(ActivityVideoList.class).setup().get();
        BaumHandler.instance.setMasterFlag(true);
        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_selectFile));
        Intent select = AttachScreens.started(safe);
        assertEquals(ActivityFileSelect.class.getName(), select.getComponent().getClassName());
        ActivityFileSelect.SelectionResult picked = new ActivityFileSelect.SelectionResult();
        picked.selected.set(new String[] { video.getPath() });
        picked.lastPath.set(tmp.getRoot().getPath());
        Intent data = new Intent();
        picked.writeTo(data);
        shadowOf(safe).receiveResult(select, Activity.RESULT_OK, data);

        final VideoList list = VideoList.getInstance();
        AttachScreens.pump(() -> list.size() == 1 && list.get(0).isPresent());
        VideoList.VideoItem item = list.get(0);
        assertEquals("holiday.mp4", item.getDisplayName());
        assertTrue(new File(item.getPath()).exists());
        SyncVault kept = ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(item.getPath())));
        Knoten entry = new CardFactory(kept).getFolder(1).getChildren().get(0);
        assertEquals("video/mp4", entry.getAttachments().get(0).getInfo().getMimeType());
    }
}
