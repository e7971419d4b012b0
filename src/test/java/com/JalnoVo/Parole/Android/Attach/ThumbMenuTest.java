package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.hydrate.ByteArrayStream;
import app.hydrate.LazyStream;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/**
 * The context menu of an attachment's thumb: "first" moves it to the front of its node, "to the
 * stack" puts it on the app's stack, "details" opens ActivityShowAnhangDetails with its data.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Knoten.Attachment attach(Knoten node, String name, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        LazyStream stream = node.attachStream(new AttachmentInfo("text/plain", data.length, null, name), new ByteArrayStream(data, true));
        stream.commit();
        return node.getAttachments().get(node.getAttachments().size() - 1);
    }

    @Test
    public void thumbMovesFirstGoesToTheStackAndShowsDetails() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Letters");
        attach(node, "a.txt", "first letter");
        Knoten.Attachment second = attach(node, "b.txt", "second letter");
        ParoleActivity host = AttachScreens.caller();
        AnhangThumb thumb = (AnhangThumb) LayoutInflater.from(host).inflate(R.layout.anhang_thumb, (ViewGroup) host.findViewById(android.R.id.content), false);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(thumb);
        thumb.setAttached(new AttachedPair(node, second));

        assertTrue(thumb.findViewById(R.id.at_img).performLongClick());
        assertTrue(host.onContextItemSelected(new RoboMenuItem(R.id.menuItemThumb_first)));
        assertSame(second.getStream(), node.getAttachments().get(0).getStream());

        BaumHandler.instance.attachCache.clear();
        assertTrue(host.onContextItemSelected(new RoboMenuItem(R.id.menuItemThumb_toStack)));
        assertFalse(BaumHandler.instance.attachCache.isEmpty());

        assertTrue(host.onContextItemSelected(new RoboMenuItem(R.id.menuItemThumb_details)));
        Intent details = AttachScreens.started(host);
        ActivityShowAnhangDetails shown = Robolectric.buildActivity(ActivityShowAnhangDetails.class, details).setup().get();
        assertEquals("b.txt", ((TextView) shown.findViewById(R.id.asad_name)).getText().toString());
        assertEquals("text/plain", ((TextView) shown.findViewById(R.id.asad_mime)).getText().toString());
    }
}
