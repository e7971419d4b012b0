package com.JalnoVo.Parole.Android.Attach;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.poster.ReportTask;
import lib.core.android.args.IntentArgs;
import util.core.AppLog;

import com.JalnoVo.Android.Widget.VideoZoomView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Video.R;

import java.io.File;

/**
 * Shows one attachment (the call's argument, an AttachedPair): an image, a video or audio that
 * plays from its last bookmark, a text, an HTML page; any other type is offered to other apps.
 * The data is copied into a temporary file that is wiped when the screen closes.
 */
public class ActivityShowAnhang extends ParoleActivity
{
    /** Arguments: whether the video comes from the safe's cache. */
    public static class Settings extends IntentArgs
    {
        public final BooleanField fromCache = new BooleanField("fromCache", false);
    }

    private AttachedPair attached;
    private MediaType type;
    private File tempFile;
    private VideoZoomView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Object argument = getCallArgument();
        attached = (argument instanceof AttachedPair) ? (AttachedPair) argument : null;
        if (attached == null || attached.anhang == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_show_anhang);
        AttachmentInfo info = attached.anhang.getInfo();
        type = AttachmentFiles.typeOfInfo(info);
        String name = (info == null) ? null : info.getFileName();
        if (name != null) setTitle(name);

        if (type == MediaType.Html)
        {
            AttachedHtmlView html = (AttachedHtmlView) findViewById(R.id.asa_html);
            html.setVisibility(View.VISIBLE);
            html.setAnhang(attached);
            return;
        }
        new ReportTask(menuHelper, R.string.anhang_msg_load)
        {
            @Override
            protected void doWork() throws Exception
            {
                File dir = getCacheDir();
                String ext = AttachmentFiles.getExtensionForMime(info == null ? null : info.getMimeType());
                File file = File.createTempFile("anhang", "." + (ext == null ? "dat" : ext), dir);
                tempFile = file;
                new AttachmentFiles(ActivityShowAnhang.this, attached.anhang).saveToFile(file, false);
            }

            @Override
            protected void onAutoDismiss()
            {
                showContent();
            }
        }.start();
    }

    private void showContent()
    {
        if (isFinishing() || tempFile == null || !tempFile.exists())
            return;
        if (type == MediaType.Image)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            ImageView image = (ImageView) findViewById(R.id.asa_image);
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        }
        else if (type == MediaType.Video || type == MediaType.Audio)
        {
            videoView = (VideoZoomView) findViewById(R.id.asa_video);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(tempFile.getAbsolutePath());
            int position = VideoBookmarks.getBookmark(attached.anhang);
            if (position > 0) videoView.seekTo(position);
            videoView.requestFocus();
            videoView.start();
        }
        else if (type == MediaType.Text)
        {
            TextView text = (TextView) findViewById(R.id.asa_text);
            try
            {
                text.setText(new AttachmentFiles(this, attached.anhang).readAsText(null));
            }
            catch (Exception e)
            {
                AppLog.errorWithThrowable("ShowAnhang", "text", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            findViewById(R.id.asa_textPanel).setVisibility(View.VISIBLE);
        }
        else
            openExternal();
    }

    /** Offers the file to another app; without one the screen only tells so. */
    private void openExternal()
    {
        AnhangProvider.Attachment share = AnhangProvider.create(attached.anhang);
        share.setSource(new AnhangProvider.FileSource(tempFile));
        tempFile = null;
        Intent intent = share.buildIntent(2, Intent.ACTION_VIEW, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean started;
        try
        {
            started = startExternal(this, intent);
        }
        catch (android.content.ActivityNotFoundException e)
        {
            started = false;
        }
        if (!started)
            Toast.makeText(this, R.string.anhang_msg_noViewer, Toast.LENGTH_LONG).show();
        TextView message = (TextView) findViewById(R.id.asa_message);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause()
    {
        // The position reached is kept as the video's bookmark (the end clears it).
        if (videoView != null && attached != null)
        {
            int position = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            VideoBookmarks.setBookmark(attached.anhang, (duration > 0 && position >= duration) ? 0 : position);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (videoView != null) videoView.releasePlayer();
        if (tempFile != null) AttachmentFiles.purgeAsync(tempFile);
        super.onDestroy();
    }
}
