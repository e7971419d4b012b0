package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * Recording from ActivityAttach: the audio button starts ActivityRecordAudio (request 1213), record
 * and stop hand back a .3gp with its duration and a title, and the recording is attached to the node
 * under that title as audio/3gpp.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachRecordingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordingIsAttachedWithItsTitle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Memo");
        final ActivityAttach attach = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
        attach.findViewById(R.id.aa_audio).performClick();
        Intent toRecorder = AttachScreens.started(attach);
        assertEquals(ActivityRecordAudio.class.getName(), toRecorder.getComponent().getClassName());

        ActivityRecordAudio recorder = Robolectric.buildActivity(ActivityRecordAudio.class, toRecorder).setup().get();
        recorder.findViewById(R.id.ara_record).performClick();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3));
        recorder.findViewById(R.id.ara_record).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        File take = new File(result.getData().getPath());
        assertTrue(take.getName().endsWith(".3gp"));
        assertEquals(3000, result.getIntExtra("duration", 0));
        String title = result.getStringExtra("title");
        assertNotNull(title);
        Files.write(take.toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });

        shadowOf(attach).receiveResult(toRecorder, Activity.RESULT_OK, result);
        AttachScreens.pump(attach::isFinishing);
        assertEquals(1, node.getAttachments().size());
        assertEquals("audio/3gpp", node.getAttachments().get(0).getInfo().getMimeType());
        assertEquals(title, node.getAttachments().get(0).getInfo().getTitle());
    }
}
