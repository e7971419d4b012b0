package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.Attach.ActivityAttach;
import com.JalnoVo.Parole.Android.Attach.ActivityShowAnhang;
import com.JalnoVo.Parole.Android.Attach.AttachScreens;
import com.JalnoVo.Video.R;

/**
 * The node page of the tree editor from the start: a new node, its attachments page with a file
 * attached through ActivityAttach, drawn on a small and a large phone; the thumb opens the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class NodePageFromStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nodePageDrawsAndItsThumbOpensTheAttachment() throws Exception {
        ActivityClassic classic = FromStart.tree(FromStart.setUp());
        draw(classic);
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        Knoten node = classic.currentKnoten;
        // the main bar's selector, one page on: the attachments
        classic.mainBar.selector.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        draw(classic);
        assertEquals(2, classic.mainBar.selector.getTeil());

        File file = tmp.newFile("note.txt");
        Files.write(file.toPath(), "paid 12 EUR".getBytes(StandardCharsets.UTF_8));
        classic.findViewById(R.id.kav_btnAttach).performClick();
        Intent call = StartVault.next(classic);
        new Instrumentation().callActivityOnPause(classic);
        ActivityAttach attach = Robolectric.buildActivity(ActivityAttach.class, call).setup().get();
        attach.findViewById(R.id.aa_file).performClick();
        Intent picker = shadowOf(attach).getNextStartedActivity();
        shadowOf(attach).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachScreens.pump(attach::isFinishing);
        shadowOf(classic).receiveResult(call, shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());
        new Instrumentation().callActivityOnResume(classic);
        draw(classic);
        assertEquals(1, node.getAttachments().size());

        classic.findViewById(R.id.at_img).performClick();
        ActivityShowAnhang shown = FromStart.follow(classic, ActivityShowAnhang.class);
        TextView text = shown.findViewById(R.id.asa_text);
        AttachScreens.pump(text::isShown);
        assertEquals("paid 12 EUR", text.getText().toString());
    }

    /** Draws the screen as a 480x800 and a 1080x1920 phone do. */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int[] size : new int[][] { { 480, 800 }, { 1080, 1920 } }) {
            root.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
            root.layout(0, 0, size[0], size[1]);
            root.draw(new Canvas(Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)));
            FromStart.idle();
        }
    }
}
