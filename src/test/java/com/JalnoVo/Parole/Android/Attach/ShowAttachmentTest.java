package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/**
 * An attachment's thumb opens ActivityShowAnhang: a type it cannot show goes to another app through
 * AnhangProvider, whose content URI reads the attachment's bytes (a text it shows: NodePageFromStartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAttachmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The thumb of the node's attachment, tapped: the viewer the app starts. */
    private ActivityShowAnhang open(ParoleActivity host, Knoten node, Knoten.Attachment attachment) {
        AnhangThumb thumb = (AnhangThumb) LayoutInflater.from(host).inflate(R.layout.anhang_thumb, null);
        thumb.setAttached(new AttachedPair(node, attachment));
        thumb.findViewById(R.id.at_img).performClick();
        return Robolectric.buildActivity(ActivityShowAnhang.class, AttachScreens.started(host)).setup().get();
    }

    @Test
    public void otherTypesGoToAnotherApp() throws Exception {
        // the provider of the manifest, installed as the system does at the app's start
        Robolectric.setupContentProvider(AnhangProvider.class, "com.JalnoVo.Video.anhang");
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Docs");
        ParoleActivity host = AttachScreens.caller();
        byte[] pdf = "%PDF-1.4 plan".getBytes(StandardCharsets.US_ASCII);
        Knoten.Attachment plan = node.attachBytes(new AttachmentInfo("application/pdf", pdf.length, null, "plan.pdf"), pdf);
        final ActivityShowAnhang other = open(host, node, plan);
        AttachScreens.pump(() -> other.findViewById(R.id.asa_message).getVisibility() == View.VISIBLE);
        Intent viewer = AttachScreens.started(other);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        InputStream in = other.getContentResolver().openInputStream(viewer.getData());
        assertArrayEquals(pdf, in.readAllBytes());
    }
}
