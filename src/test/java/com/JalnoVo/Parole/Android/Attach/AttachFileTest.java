package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Android.Widget.ImageCheck;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * ActivityAttach, called with a node (a picked file copied: NodePageFromStartTest): with the move
 * switch on the picked file is moved; a camera photo is attached with a thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movedFileIsGoneAndCameraPhotoGetsAThumbnail() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Receipts");
        final File file = tmp.newFile("scan.txt");
        Files.write(file.toPath(), "moved".getBytes(StandardCharsets.UTF_8));
        final ActivityAttach attach = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
        ((ImageCheck) attach.findViewById(R.id.aa_moveOrCopy)).setChecked(true);
        attach.findViewById(R.id.aa_file).performClick();
        Intent picker = AttachScreens.started(attach);
        shadowOf(attach).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachScreens.pump(() -> attach.isFinishing() && !file.exists());
        assertEquals(1, node.getAttachments().size());

        final ActivityAttach camera = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
        camera.findViewById(R.id.aa_image).performClick();
        Intent capture = AttachScreens.started(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue("nothing written: the gallery is offered", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, node.getAttachments().size());

        camera.findViewById(R.id.aa_image).performClick();
        capture = AttachScreens.started(camera);
        photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        AttachScreens.pump(camera::isFinishing);
        assertEquals(2, node.getAttachments().size());
        AttachmentInfo info = node.getAttachments().get(1).getInfo();
        assertEquals("image/jpeg", info.getMimeType());
        assertTrue(info.getThumbnail() != null && info.getThumbnail().length > 0);
    }

    /** A picked file whose name has a space (%20 in its URI) is attached, and copied: it stays. */
    @Test
    public void pickedFileWithASpaceInItsNameIsAttached() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Trips");
        File file = tmp.newFile("beach trip.txt");
        Files.write(file.toPath(), "sand".getBytes(StandardCharsets.UTF_8));
        final ActivityAttach attach = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
        attach.findViewById(R.id.aa_file).performClick();
        Intent picker = AttachScreens.started(attach);
        shadowOf(attach).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachScreens.pump(attach::isFinishing);
        assertEquals(1, node.getAttachments().size());
        assertArrayEquals("sand".getBytes(StandardCharsets.UTF_8), AttachScreens.bytesOf(node.getAttachments().get(0)));
        assertTrue(file.exists());
    }
}
