/*
 * Plays the video Uri from the launching intent in a zoomable video view, and closes at once when
 * there is no Uri or no stored master key. Showing the video controls leaves fullscreen, hides the
 * battery icon and shows the download button; hiding them returns to fullscreen, updates the
 * battery icon and hides the download button, possibly after a delay. The download button stops
 * playback, starts a loader that saves the video as a temporary attachment into the video list,
 * and closes the activity shortly after the loader's work begins. The battery listener is
 * registered in onResume and cleared in onPause; onStop saves the list after a download.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.Toast;

import util.func.AttachCallback;
import util.core.StringUtils;
import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.VideoZoomView;
import com.JalnoVo.Parole.Android.BatteryMonitor;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleHintergrundService;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Attach.AttachmentLoader;
import com.JalnoVo.Parole.Android.Attach.TempAttachment;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

import java.io.File;

/**
 * Show a video from a file or network Uri
 */
public class ActivityVideoPlayer extends ParoleActivity {
    /** show this video data */
    private Uri videoUri;

    // nodes
    private VideoZoomView videoView;
    private DialogActivity.TitleBar overlayController;
    private ImageView batteryIcon;
    private View downloadButton;

    /** download of this video was started */
    private boolean downloadStarted;

    /**
     * get video item for given Uri, create on demand
     * @return null without Uri
     */
    private VideoList.VideoItem findVideoItem() {
        // Without a Uri there is nothing to look up.
        if (videoUri == null) return null;
        VideoList itemList = VideoList.getInstance(this);
        // For file Uris the encoded part after "file:" is decoded into a path, so "%20" becomes a
        // space.
        if (StringUtils.equal("file", videoUri.getScheme())) {
            File file = new File(Uri.decode(videoUri.getEncodedSchemeSpecificPart()));
            return itemList.addFile(file);
        } else {
            // Any other scheme is added by its Uri, with an empty second argument.
            return itemList.addUri(videoUri, "");
        }
    }

    /** download the video as temporary attachment */
    private void startDownload() {
        // Playback is released and the view hidden before the download begins.
        videoView.releasePlayer();
        videoView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.avp_startDownload, Toast.LENGTH_LONG).show();
        // Looked up before the loader starts; the item is created in the list if needed.
        final VideoList.VideoItem item = findVideoItem();
        // The cookie sync manager is created before the cookie manager is queried; any failure
        // while reading cookies is ignored.
        CookieSyncManager.createInstance(getBaseContext());
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.getCookie(videoUri.toString());
            }
        } catch (Exception e) { }
        // Makes onStop save the video list and start the background service when the activity
        // finishes.
        downloadStarted = true;
        // Download as temporary attachment
        AttachmentLoader loader = new AttachmentLoader(menuHelper, R.string.task_attachDownload) {
            // Set at the start of doWork; getActiveSession and getConfig read the attachment
            // through it.
            private TempAttachment temp = null;

            @Override
            protected void onAutoDismiss() {
                super.onAutoDismiss();
                // anyLoaded is inherited from the loader; it also marks the result as OK when the
                // dialog dismisses itself.
                if (anyLoaded)
                    ActivityVideoPlayer.this.setResult(RESULT_OK);
            }

            @Override
            protected void doWork() throws Exception {
                // Closes the activity 100 ms after the work starts, while the loading goes on in
                // the loader.
                videoView.postDelayed(new Runnable() {
                    @Override public void run() {
                        ActivityVideoPlayer.this.finish();
                    }
                }, 100);
                setUserAgent(ParoleSettings.instance.userAgent.getValue());
                temp = new TempAttachment();
                // The item follows the loader's progress until it is detached in the finally
                // block.
                item.attachTask(progressReporter);
                boolean result = false;
                try {
                    result = loadUri(videoUri, null);
                } finally {
                    // On success the temp attachment is committed to the item. On failure or an
                    // exception the temp data is deleted and the item is removed from the list. An
                    // exception still propagates after this.
                    if (result) {
                        ActivityVideoPlayer.this.setResult(RESULT_OK);
                        temp.commit(item);
                    } else {
                        temp.deleteTemp();
                        item.remove();
                    }
                    item.attachTask(null);
                }
             }

            @Override protected ObjectDomain getConfig() {
                BaseStream activeSession = getActiveSession();
                return activeSession == null ? null : activeSession.getDomain();
            }

            @Override protected Knoten getActiveSession() {
                return temp.getAttachment();
            }

            @Override protected boolean isTempStorage() {
                return true;
            }
        };
        // The loader is started with startHeadless rather than through a dialog.
        loader.startHeadless();
    }

    /** show battery icon */
    private void updateBattery() {
        // While the controls are shown the icon stays hidden, so no update is needed.
        if (controlsShown) return;
        BatteryMonitor.update(this);
        if (!BatteryMonitor.shouldShowIcon()) {
            batteryIcon.setVisibility(View.GONE);
        } else {
            int resId = BatteryMonitor.getIconResource();
            // A resource id of 0 keeps the image already set but still shows the icon.
            if (resId != 0)
                batteryIcon.setImageResource(resId);
            batteryIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override protected boolean isDialogAllowed() { return false; }
    @Override protected boolean usesB38Lock() { return false; }

    /** hide the download button after this time, 1 while the controls are shown */
    private long controlsHideTime;

    /** the video's controls are shown */
    private boolean controlsShown;

    /** listen to battery level changes */
    private AttachCallback batteryListener;

    // --------------------------------------------------------------------
    // Activity
    // --------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // read initial values
        videoUri = getIntent().getData();
        String key = ParoleSettings.instance.masterFile.getValue();
        // Either value missing ends the activity before any view is set up.
        if (videoUri == null || key == null) {
            finish();
            return;
        }
        overlayController = getActiveTitleBar();
        // setup display
        videoView = (VideoZoomView) findViewById(R.id.av_video);
        videoView.setOnShowControlsListener(new VideoZoomView.ShowControlsListener() {
            @Override public void onControlsVisibilityChanged(boolean showControls) {
                controlsShown = showControls;
                overlayController.setHelperEnabled(showControls);
                // Vollbild umschalten
                if (showControls) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Battery icon verbergen
                if (showControls)
                    batteryIcon.setVisibility(View.GONE);
                else
                    updateBattery();
                setDownloadButtonVisible(showControls); // show/hide download button
            }
        });
        // Posting through the video view runs updateBattery on the view's UI thread.
        batteryListener = new AttachCallback() { @Override public void run() {
            videoView.post(new Runnable() {@Override public void run() {
                updateBattery();
            }});
        }};
        batteryIcon = (ImageView) findViewById(R.id.av_battery);
        // Hidden until the first battery update.
        batteryIcon.setVisibility(View.GONE);
        // set action listeners
        downloadButton = findViewById(R.id.av_download);
        downloadButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startDownload();
        }});
        // start playing
        try {
            // Playback errors are swallowed, so the activity stays open with its download button.
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();
        } catch (Exception e) {
            // nothing to do
        }
    }

    /** stop listening to battery callbacks */
    @Override protected void onPause() {
        super.onPause();
        // BatteryMonitor.listener is static, so clearing it stops callbacks to a paused activity.
        BatteryMonitor.listener = null;
    }

    /** resume listening to battery callbacks */
    @Override protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        BatteryMonitor.listener = batteryListener;
        // A value below 1 means no deadline has been set yet, so the first resume sets the
        // deadline 10 s ahead. The value 1 (controls shown) is not reset.
        if (controlsHideTime < 1) controlsHideTime = SystemClock.elapsedRealtime() + 10000;
    }

    @Override protected void onStop() {
        // Only a finishing activity that started a download saves the list and starts the
        // background service.
        if (isFinishing() && downloadStarted) {
            VideoList.saveIfLoaded();
            ParoleHintergrundService.startBackgroundService(this);
        }
        super.onStop();
    }

    /** show or hide the download button */
    private void setDownloadButtonVisible(boolean show) {
        if (show) {
            downloadButton.setVisibility(View.VISIBLE);
            // 1 marks the controls as shown and lies in the past for any deadline check.
            controlsHideTime = 1;
        } else {
            // If the deadline has passed, the button hides at once; otherwise a check runs 10 s
            // later. For example, resuming at 100000 ms sets the deadline to 110000; hiding at
            // 103000 schedules a check at 113000, which hides the button only if controlsHideTime
            // is still above 1, that is, if the controls were not shown in between. After the
            // controls have been shown once, later hides happen at once.
            if (controlsHideTime <= SystemClock.elapsedRealtime()) {
                downloadButton.setVisibility(View.GONE);
            } else {
                videoView.postDelayed(new Runnable() {@Override public void run() {
                    if (controlsHideTime > 1) downloadButton.setVisibility(View.GONE);
                }}, 10000);
            }
        }
    }
}
