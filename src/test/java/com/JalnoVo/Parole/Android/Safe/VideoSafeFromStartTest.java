package com.JalnoVo.Parole.Android.Safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import android.app.Instrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Attach.ActivityShowAnhang;
import com.JalnoVo.Parole.Android.Attach.AttachScreens;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Video.R;

/**
 * The video safe from the start: "Add file" opens the file chooser in the external folder, which
 * lists the video there (and not the text file beside it); the video picked and a recorded video each go into a vault file of
 * their own and stay listed under their names, with their sizes under them, once the list has loaded them; a tap plays one, the
 * row menu deletes the other. A cancelled recording adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSafeFromStartTest {

    private static final byte[] MP4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };

    @Test
    public void addedVideosStayListedPlayAndDelete() throws Exception {
        // the camera app writes through the FileProvider of the manifest, installed as at the app's start
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.JalnoVo.Video", PackageManager.GET_META_DATA));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the phone's storage
        ActivityVideoList safe = FromStart.setUp();
        VideoList list = VideoList.getInstance();
        list.clear();
        // the chooser starts in the external folder and lists its video once its loader ran and its row is laid out
        File folder = new File(ParoleSettings.instance.attachPath.getValue());
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "holiday.mp4").toPath(), MP4);
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] { 'n' });
        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_selectFile));
        ActivityFileSelect chooser = FromStart.follow(safe, ActivityFileSelect.class);
        LazyListView rows = chooser.findViewById(R.id.dds_fileList);
        AttachScreens.pump(() -> rows.getItems().getCount() > 0 && rows.getChildAt(0).findViewById(R.id.ddf_name) != null);
        FromStart.idle();
        assertEquals("only the video is offered", 1, rows.getItems().getCount());
        assertEquals("holiday", ((AutoSizeText) rows.getChildAt(0).findViewById(R.id.ddf_name)).getText().toString());
        assertTrue("the size line under the name has a height", rows.getChildAt(0).findViewById(R.id.ddf_info).getHeight() > 0);
        rows.getChildAt(0).performClick();
        chooser.findViewById(IdRes.tb_icon).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(safe).receiveResult(shadowOf(safe).getNextStartedActivityForResult().intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AttachScreens.pump(() -> list.size() == 1 && list.get(0).isPresent());

        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_record));
        Intent capture = shadowOf(safe).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = safe.getContentResolver().openOutputStream(out)) {
            o.write(MP4);
        }
        shadowOf(safe).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_record));
        shadowOf(safe).receiveResult(shadowOf(safe).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // the list's loader reads the videos' vault files for their sizes (before, it dropped them),
        // the recorded one last
        AttachScreens.pump(() -> {
            StartVault.draw(safe);
            return list.size() == 2 && list.get(0).isPresent() && list.get(1).isPresent()
                    && list.get(0).getSizeText() != null;
        });
        String recorded = list.get(0).getDisplayName();
        // taken now: playing reorders the list
        File kept = new File(list.get(0).getPath());
        assertTrue(recorded, recorded.endsWith(".mp4"));
        assertEquals("holiday.mp4", list.get(1).getDisplayName());
        // under the name, its size line shows the size
        StartVault.draw(safe);
        AutoSizeText size = ((View) row(safe, "holiday.mp4").getParent()).findViewById(R.id.asvll_info);
        assertEquals("12 B", size.getText().toString());
        assertTrue("the size line has a height", size.getHeight() > 0);

        row(safe, "holiday.mp4").performClick();
        Intent play = StartVault.next(safe);
        assertEquals(ActivityShowAnhang.class.getName(), play.getComponent().getClassName());
        ActivityShowAnhang player = Robolectric.buildActivity(ActivityShowAnhang.class, play).setup().get();
        View videoView = player.findViewById(R.id.asa_video);
        AttachScreens.pump(() -> videoView.getVisibility() == View.VISIBLE);

        assertTrue(row(safe, recorded).showContextMenu());
        assertTrue(safe.onContextItemSelected(new RoboMenuItem(R.id.menuItemFile_delete)));
        safe.finish();
        new Instrumentation().callActivityOnPause(safe);
        assertEquals(1, list.size());
        assertEquals("holiday.mp4", list.get(0).getDisplayName());
        assertFalse(kept.exists());
    }

    /** A video that the gallery hands over by a content address without a file path attaches nothing, and the safe stays. */
    @Test
    public void galleryVideoWithoutPathAddsNothing() throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.JalnoVo.Video", PackageManager.GET_META_DATA));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityVideoList safe = FromStart.setUp();
        VideoList list = VideoList.getInstance();
        list.clear();
        File video = new File(safe.getExternalCacheDir(), "beach.mp4");
        Files.write(video.toPath(), MP4);
        assertTrue(shadowOf(safe).clickMenuItem(R.id.menuItem_gallery));
        Intent pick = shadowOf(safe).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(safe).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(safe, "com.JalnoVo.Video", video)));
        FromStart.idle();
        assertEquals(0, list.size());
        assertFalse(safe.isFinishing());
    }

    /** The row's name view showing name. */
    private static View row(ActivityVideoList safe, String name) {
        for (int i = 0; i < safe.videoList.getChildCount(); i++) {
            AutoSizeText text = safe.videoList.getChildAt(i).findViewById(R.id.asvll_name);
            if ((text != null) && name.contentEquals(text.getText()))
                return text;
        }
        throw new AssertionError("no row " + name);
    }
}
