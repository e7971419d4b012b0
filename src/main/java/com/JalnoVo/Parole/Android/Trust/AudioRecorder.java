package com.JalnoVo.Parole.Android.Trust;

import android.media.MediaRecorder;

/**
 * Records audio into a file with the platform's recorder. States reported to onStateChanged:
 * 2 recording, 0 stopped; errors and the recorder's notes go to onInfo.
 */
public class AudioRecorder
{
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 2;

    private MediaRecorder recorder;

    /** Records from the microphone as 3GP/AMR. */
    public void start(String path)
    {
        start(path, MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.THREE_GPP,
            MediaRecorder.AudioEncoder.AMR_NB);
    }

    public void start(String path, int source, int format, int encoder)
    {
        if (recorder != null) return;
        MediaRecorder r = new MediaRecorder();
        try
        {
            r.setAudioSource(source);
            r.setOutputFormat(format);
            r.setAudioEncoder(encoder);
            r.setOutputFile(path);
            r.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra)
                {
                    AudioRecorder.this.onInfo(false, "info", what, extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                        stop();
                }
            });
            r.setOnErrorListener(new MediaRecorder.OnErrorListener()
            {
                @Override
                public void onError(MediaRecorder mr, int what, int extra)
                {
                    AudioRecorder.this.onInfo(true, "error", what, extra);
                }
            });
            r.prepare();
            r.start();
        }
        catch (Exception e)
        {
            r.release();
            onInfo(true, String.valueOf(e.getMessage()), 0, 0);
            onStateChanged(STATE_STOPPED);
            return;
        }
        recorder = r;
        onStateChanged(STATE_RECORDING);
    }

    public boolean isRecording()
    {
        return recorder != null;
    }

    /** Ends the recording; the file is complete afterwards. */
    public void stop()
    {
        MediaRecorder r = recorder;
        if (r == null) return;
        recorder = null;
        try
        {
            r.stop();
        }
        catch (RuntimeException e)
        {
            onInfo(true, "stop", 0, 0);
        }
        r.release();
        onStateChanged(STATE_STOPPED);
    }

    /** A note of the recorder (error: it failed). */
    protected void onInfo(boolean error, String msg, int what, int extra)
    {
    }

    protected void onStateChanged(int state)
    {
    }
}
