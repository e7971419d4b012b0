package com.JalnoVo.Parole.Android.Attach;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import util.core.FileSizeFormatter;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Video.R;

/**
 * What is known of one attachment (the call's argument, an AttachedPair): thumbnail, name, type,
 * MIME type, size, play time and where it came from; it can be shown or saved to a file.
 */
public class ActivityShowAnhangDetails extends ParoleActivity
{
    private AttachedPair attached;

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
        setContentView(R.layout.activity_show_anhang_details);
        AttachmentInfo info = attached.anhang.getInfo();
        AttachmentFiles files = new AttachmentFiles(this, attached.anhang);

        byte[] thumb = (info == null) ? null : info.getThumbnail();
        ImageView thumbView = (ImageView) findViewById(R.id.asad_thumb);
        if (thumb != null)
            thumbView.setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
        else
            thumbView.setImageResource(AnhangThumb.getIcon(AttachmentFiles.typeOfInfo(info)));

        setText(R.id.asad_name, (info == null) ? null : info.getFileName());
        setText(R.id.asad_type, files.typeLabel(AttachmentFiles.typeOfInfo(info)));
        setText(R.id.asad_mime, (info == null) ? null : info.getMimeType());
        setText(R.id.asad_size, (info == null || info.getSize() <= 0) ? null : FileSizeFormatter.format(info.getSize()));
        int duration = (info == null) ? 0 : info.getDuration();
        setText(R.id.asad_duration, duration > 0 ? FileSizeFormatter.format((long) duration, false) : null);
        FileInfo source = (info == null) ? null : info.getFileInfo();
        setText(R.id.asad_source, (source == null) ? null : source.getPath());

        findViewById(R.id.asad_show).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startCall(ActivityShowAnhang.class, attached);
            }
        });
        findViewById(R.id.asad_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AttachmentFiles(ActivityShowAnhangDetails.this, attached.anhang).launchFileSelect();
            }
        });
    }

    /** A missing value hides its line. */
    private void setText(int id, String value)
    {
        TextView view = (TextView) findViewById(id);
        if (value == null)
            ((View) view.getParent()).setVisibility(View.GONE);
        else
            view.setText(value);
    }
}
