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
 * ActivityAttach, called with a node: a file picked with the system's document picker is attached to the
 * node (moved when the move switch is on), and the screen closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedFileIsAttachedToTheNode() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Receipts");
        File file = tmp.newFile("note.txt");
        byte[] bytes = "paid 12 EUR".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        final ActivityAttach attach = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
        attach.findViewById(R.id.aa_file).performClick();
        Intent picker = AttachScreens.started(attach);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(attach).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachScreens.pump(attach::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(attach).getResultCode());
        assertEquals(1, node.getAttachments().size());
        Knoten.Attachment attached = node.getAttachments().get(0);
        assertEquals("text/plain", attached.getInfo().getMimeType());
        assertArrayEquals(bytes, AttachScreens.bytesOf(attached));
        assertTrue("copied, not moved", file.exists());
    }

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
}
