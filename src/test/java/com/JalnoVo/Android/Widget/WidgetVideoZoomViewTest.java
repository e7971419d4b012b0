package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WidgetVideoZoomViewTest {

    @Test
    public void playsAPausesAndSeeksALocalVideo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Uri uri = Uri.parse("file:///sdcard/Movies/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(6000, 0));

        VideoZoomView video = new VideoZoomView(new ContextThemeWrapper(activity, StyleIds.TerraTheme));
        video.onFinishInflate();
        root.addView(video, new FrameLayout.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView surface = null;
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof SurfaceView) surface = (SurfaceView) video.getChildAt(i);
        }
        assertNotNull(surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        video.setVideoURI(uri);
        video.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, video.getDuration());
        assertTrue(video.isPlaying());

        video.pause();
        assertFalse(video.isPlaying());
        video.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, video.getCurrentPosition());
    }
}
