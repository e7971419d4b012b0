package com.JalnoVo.Android.Widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import util.core.AppLog;
import util.core.FileSizeFormatter;

/**
 * Video view with zoom and pan support.
 * <p>
 * Media player operations can be controlled by a {@link MediaController} attached via
 * {@link #setMediaController(MediaController)}, otherwise built-in controls are shown.
 */
public class VideoZoomView extends ViewGroup implements MediaController.MediaPlayerControl
{
    private static final String TAG = "VideoZoomView";

    private int layoutWidth, layoutHeight;               // layout size, based on aspect ratio
    private int videoWidth, videoHeight;             // size of stream
    private float contentWidth, contentHeight;      // media dimensions (latest orientation)
    private float contentAspect;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private int cachedDuration;
    private int surfaceWidth, surfaceHeight;         // current size of player surface
    private boolean canPauseFlag;
    private boolean canSeekBackwardFlag;
    private boolean canSeekForwardFlag;
    private int bufferPercentage;
    private ZoomSupport.ZoomLimits zoomScale = new ZoomSupport.ZoomLimits();
    private ScrollPosition panX, panY;
    private ShowControlsListener controlsListener;
    private Context context;
    private Uri videoUri;
    private MediaController mediaController;     // if null, use ControllerView
    private ControllerProxy controlsHelper;
    private PlaybackState savedState;
    private int pendingSeekPosition;
    private GestureHandler gestureHandler;
    private ControllerView controller;
    private boolean initialFit = true;                  // initial zoom/pan not yet computed
    private boolean needsRefit = true;                  // zoom/pan should be auto-adjusted to fit
    private boolean moveMode;                           // true if moving at non-fit zoom

    // player states
    private static final int state_error = -1;
    private static final int state_idle = 0;
    private static final int state_preparing = 1;
    private static final int state_prepared = 2;
    private static final int state_playing = 3;
    private static final int state_paused = 4;
    private static final int state_playback_complete = 5;
    private int playState = state_idle;
    private int targetState = state_idle;            // requested state
    private MediaPlayer.OnCompletionListener userCompletionListener;
    private MediaPlayer.OnPreparedListener userPreparedListener;
    private MediaPlayer.OnErrorListener userErrorListener;
    private MediaPlayer.OnInfoListener userInfoListener;

    // auto show/hide controls
    protected static final int controls_hidden = 0;
    protected static final int controls_showing = 1;
    protected static final int controls_stay = 2;
    private int controlsState = controls_stay;

    // additional state variables for auto-hiding controls
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Polling stops as soon as controls are hidden, set to stay, or playback is paused.
            // start() runs this task again to re-arm it.
            if (controlsState != controls_showing)
                return;

            // don't hide controls while paused
            if (playState == state_paused)
                return;

            // Re-posts itself on every frame until the deadline passes.
            if (controlsHideTime <= SystemClock.elapsedRealtime())
                setShowControls(controls_hidden);
            else
                post(hideControlsTask);
        }
    };
    private long controlsHideTime;

    /**
     * Saved player state, valid while view remains loaded.
     */
    private static class PlaybackState
    {
        public boolean restorable;
        public boolean wasPlaying;
        public int position;
    }

    /**
     * Saved state for view persistence.
     */
    private static class SavedState extends BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel p) { return new SavedState(p); }

            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        public PlaybackState state;

        SavedState(Parcelable superState, PlaybackState state) {
            super(superState);
            this.state = state;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: restorable, wasPlaying,
         * position.
         */
        private SavedState(Parcel in) {
            super(in);
            state = new PlaybackState();
            state.restorable = (in.readByte() > 0);
            state.wasPlaying = (in.readByte() > 0);
            state.position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte)(state.restorable ? 1 : 0));
            dest.writeByte((byte)(state.wasPlaying ? 1 : 0));
            dest.writeInt(state.position);
        }
    }

    /**
     * Construct view and single-step initialization.
     *
     * @param context context
     */
    public VideoZoomView(Context context) {
        this(context, null);
    }

    /**
     * Construct view and single-step initialization.
     *
     * @param context context
     * @param attrs attribute set
     */
    public VideoZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct view and single-step initialization.
     *
     * @param context context
     * @param attrs attribute set
     * @param defStyle style resource
     */
    public VideoZoomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Must be assigned before initViews, because SurfaceView, ControllerView and PanScroller
        // all use it.
        this.context = context;
        initViews();
    }

    /**
     * Get current surface holder for MediaPlayer output.
     *
     * @return surface holder
     */
    private SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    /**
     * Set new show controls mode (hidden, showing with auto-hide, or stay).
     * Notifies the listener when visibility changes.
     *
     * @param viewed new viewed state
     */
    private void setShowControls(int viewed)
    {
        if (controlsState == viewed)    // no state change
            return;
        // The old visibility must be read before the state is overwritten. Otherwise the listener
        // would never see a change.
        boolean oldVisible = controlsState > controls_hidden;
        controlsState = viewed;

        boolean newVisible = controlsState > controls_hidden;
        if (oldVisible != newVisible && controlsListener != null)
            controlsListener.onControlsVisibilityChanged(newVisible);

        if (controlsState == controls_showing)  // "showing" sets an auto-hide timer
        {
            // Showing auto-hides after 3000 ms. The stay state has no timer.
            controlsHideTime = SystemClock.elapsedRealtime() + 3000;
            post(hideControlsTask);
        }
    }

    /**
     * Check if playing can be paused.
     *
     * @return true if video supports pause
     */
    @Override
    public boolean canPause() {
        return canPauseFlag;
    }

    /**
     * Check if playing can skip backward.
     *
     * @return true if video supports skip backward
     */
    @Override
    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    /**
     * Check if playing can skip forward.
     *
     * @return true if video supports skip forward
     */
    @Override
    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    /**
     * Get audio session id for audio effects, or zero if there is no active audio.
     *
     * @return audio session id if active
     */
    @Override
    public int getAudioSessionId() {
        return isInPlaybackState() ? mediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Get buffer percentage available for with preloaded video.
     *
     * @return percentage buffered
     */
    @Override
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    /**
     * Get current position from {code MediaPlayer}.
     *
     * @return current position
     */
    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState())
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Get duration from {code MediaPlayer}, caching last value.
     *
     * @return duration
     */
    @Override
    public int getDuration()
    {
        // The cache is reset whenever the player is not ready. Only positive durations are cached,
        // so zero or unknown values are queried again on each call.
        if (!isInPlaybackState()) {
            cachedDuration = -1;
            return cachedDuration;
        }

        if (cachedDuration > 0)
            return cachedDuration;
        cachedDuration = mediaPlayer.getDuration();
        return cachedDuration;
    }

    /**
     * Check if is playing.
     *
     * @return true if 'playing' state
     */
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Configuration change callback.
     *
     * @param newConfig new configuration
     */
    @Override
    @SuppressLint("NewApi")
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Callback when {@link View#inflate} has completed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are discarded. The surface is added before the controller, so
        // the controller is drawn over the video.
        removeAllViews();
        addView(surfaceView);
        addView(controller.rootView);
    }

    /**
     * Respond to keyboard events, forwarding to active media controller (system default
     * or custom).
     *
     * @param keyCode key pressed
     * @param event all event data
     * @return true if processed event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!isInPlaybackState())
            return super.onKeyDown(keyCode, event);
        if (!isEnabled())
            return super.onKeyDown(keyCode, event);

        // leave back, volume, menu and call keys to the system
        boolean stopKey = !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL);

        if (!stopKey)
            return super.onKeyDown(keyCode, event);

        // Headset hook and play/pause toggle playback. The controls are shown while paused and
        // hidden while playing.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mediaPlayer.isPlaying()) {
                pause();
                controlsHelper.show();
            }
            else {
                start();
                controlsHelper.hide();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (!mediaPlayer.isPlaying())
                start();
            else
                pause();
            controlsHelper.hide();
            return true;
        }

        // stop key pauses playback
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (mediaPlayer.isPlaying()) {
                pause();
                controlsHelper.show();
            }
            return true;
        }

        // pass other buttons to view and let event bubble up for any user-assigned callback
        controlsHelper.toggleVisibility();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Layout controller at bottom, then the surface (panned and zoomed if the video
     * size is known, else centered).
     *
     * @param changed whether size or position changed
     * @param left left coordinate
     * @param top top coordinate
     * @param right right coordinate of bounding box
     * @param bottom bottom coordinate of bounding
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // layout controller at bottom
        int width = right - left;
        int height = bottom - top;
        if (controller.isControllerVisible()) {
            View controller = this.controller.rootView;
            int h = controller.getMeasuredHeight();
            controller.layout(0, height - h, width, height);
        }

        if (applyPanZoom())
            return;                     // surface already placed by pan & zoom

        // layout surface
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;
        surfaceView.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
    }

    /**
     * Measure all children, then use those sizes to determine this size without gaps.
     * Constraints the size to view size, using largest size that keeps aspect ratio (letter- or
     * pillar-boxing as required).
     *
     * @param widthMeasureSpec width contraint
     * @param heightMeasureSpec height constraint
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // sets size that contains video
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        layoutWidth = width;
        layoutHeight = height;
        // Until the stream reports a non-zero size, the surface fills the full default size.
        if (videoWidth > 0 && videoHeight > 0)
        {
            // determine size to keep video ratio
            if (videoWidth * height > width * videoHeight) {
                //surface view is taller than video
                layoutHeight = videoHeight * width / videoWidth;
            }
            else if (videoWidth * height < width * videoHeight) {
                //surface view is fatter than video
                layoutWidth = videoWidth * height / videoHeight;
            }
        }

        // measure view size, but let layout() update for positioning
        int widthMode = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY);
        int heightMode = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY);
        surfaceView.measure(widthMode, heightMode);

        if (controller.isControllerVisible())
        {
            // The controller may be at most as tall as the video area, so it can sit over the
            // bottom of the picture.
            int h = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST);
            controller.rootView.measure(widthMeasureSpec, h);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Restore any added state.
     *
     * @param genericState superclass state
     */
    @Override
    protected void onRestoreInstanceState(Parcelable genericState)
    {
        if (!(genericState instanceof SavedState))
            super.onRestoreInstanceState(genericState);
        else {
            SavedState ss = (SavedState)genericState;
            super.onRestoreInstanceState(ss.getSuperState());
            restorePlaybackState(ss.state);
        }
    }

    /**
     * Save any state, including the playback state if one was recorded.
     *
     * @return additional saved state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        if (savedState == null)
            return state;
        else
            return new SavedState(state, savedState);
    }

    /**
     * Recenter or refit the display when view changes size.
     *
     * @param w new width
     * @param h new height
     * @param oldw old width before change
     * @param oldh old height before change
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // in two cases we need to impose initial auto-zoom and match
        boolean fit = initialFit || needsRefit;

        // done unless we need to auto-fit
        if (!fit)
            centerOnSize(w, h);

        // new sizes for scroll checks
        panX.setExtent(w);
        panY.setExtent(h);

        if (fit)
            updateZoomLimits();

        // reined-in any runaway pan
        gestureHandler.settleScroll();

        // update layout to match new view size
        requestLayout();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Custom zoom & pan handler to adjust view position.
     *
     * @param me motion data
     * @return true if consumed event
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureHandler.handleTouch(me);
    }

    /**
     * Handle trackball events by toggling controller visibility.
     *
     * @param ev data describing trackball event
     * @return always false
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        if (isInPlaybackState() && isEnabled())
            controlsHelper.toggleVisibility();
        // Returns false so the trackball event keeps propagating.
        return false;
    }

    /**
     * Save position when the window is hidden. Restore position when
     * made visible again.
     *
     * @param visibility new visibility
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        if (visibility != View.VISIBLE) {
            // A state object exists while hidden even if nothing could be recorded. In that case
            // restorable stays false and the restore does nothing.
            if (savedState == null)
                savedState = new PlaybackState();
            if (isInPlaybackState()) {
                savedState.restorable = true;
                savedState.position = getCurrentPosition();
                savedState.wasPlaying = isPlaying();
            }
            // The position is read before the base call, while the player is still usable.
            super.onWindowVisibilityChanged(visibility);
        }
        else {
            super.onWindowVisibilityChanged(visibility);
            // Restoring clears savedState, so onSaveInstanceState only adds the playback state
            // while the window is hidden.
            restorePlaybackState(savedState);
            savedState = null;
        }
    }

    /**
     * Check for playing and pause notification (external action).
     */
    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playState = state_paused;
        }
        // Also recorded when not playing, so that a later prepare does not auto-start.
        targetState = state_paused;
    }

    /**
     * Request a seek to position. If pending (not ready), record so we can
     * apply on load.
     *
     * @param position position to seek to (msec)
     */
    @Override
    public void seekTo(int position)
    {
        // Only prepared, playing, paused or completed players accept a seek. Any earlier request
        // is kept and applied in onPrepared or surfaceChanged. A pending value of 0 means no seek,
        // so an early seek to 0 is not kept.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);
            pendingSeekPosition = 0;
        }
        else
            pendingSeekPosition = position;     // when ready
    }

    /**
     * Set the custom media controller.
     *
     * @param controller to attach, or null to show default controls
     */
    public void setMediaController(MediaController controller) {
        // The current controls are hidden before the swap, so they are not left on screen once the
        // other controller takes over.
        controlsHelper.hide();
        mediaController = controller;
        attachMediaController();
    }

    public boolean isMoveMode() {
        return moveMode;
    }

    public void setMoveMode(boolean enabled)
    {
        if (moveMode == enabled)
            return;
        moveMode = enabled;
    }

    /**
     * Register a callback to be invoked when video playback completes.
     *
     * @param l the callback that will be run
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        userCompletionListener = l;
    }

    /**
     * Register a callback to be invoked when an error occurs during playback.
     *
     * @param l the callback that will be run
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        userErrorListener = l;
    }

    /**
     * Register a callback to be invoked when an informational event occurs during playback.
     *
     * @param l the callback that will be run
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        userInfoListener = l;
    }

    /**
     * Register a callback to be invoked when the media file is loaded and ready to go.
     *
     * @param l the callback that will be run
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        userPreparedListener = l;
    }

    /**
     * Set listener for controls visibility changes.
     *
     * @param l the callback to run
     */
    public void setOnShowControlsListener(ShowControlsListener l) {
        controlsListener = l;
    }

    /**
     * Use simple path string to set playback path.
     *
     * @param path media location
     */
    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Use URI to set playback path.
     *
     * @param uri playback media location
     */
    public void setVideoURI(Uri uri) {
        setVideoUriWithHeaders(uri, null);
    }

    /**
     * Request that playback start.  If requested before ready, playback starts once
     * the player is prepared.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            playState = state_playing;
            // Restarts the auto-hide polling that a pause stopped.
            hideControlsTask.run();
        }
        // Recorded even when the player is not ready. onPrepared and surfaceChanged start playback
        // once both the player and the surface are ready.
        targetState = state_playing;
    }

    /**
     * Update & verify scroll position.
     *
     * @return true if the surface was laid out for pan and zoom
     */
    private boolean applyPanZoom()
    {
        // if initial view, layout as usual
        if (contentAspect <= 0)
            return false;

        // incremental zoom or pan
        gestureHandler.updateScrollState();

        // content size
        float wx = panX.getContentSize();
        float wy = panY.getContentSize();

        // compute visible area -- align start edge with screen (negative)
        float x = -panX.getPosition();
        // Offsets are negated to become the surface's left and top. With offset 200 and content
        // 2160 wide, the surface spans -200 to 1960. Parts outside the view are clipped, because
        // setClipChildren(true) is set in initViews.
        float y = -panY.getPosition();
        float right = -panX.getPosition() + wx;
        float bottom = -panY.getPosition() + wy;

        // reapply updated scroll (scale already done)
        surfaceView.layout((int)x, (int)y, (int)right, (int)bottom);
        return true;
    }

    /**
     * Start new video playback, attaching a surface holder to receive the output.
     */
    private void openVideo()
    {
        if (videoUri == null || surfaceHolder == null)
            return;
        {
            // request that any background music service pause for duration of
            // our playback
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
        }

        // false keeps targetState, so a start() requested before the surface existed still takes
        // effect once the player is prepared.
        resetPlayer(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            {
                // Forces getDuration to query the new player.
                cachedDuration = -1;
            }
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // Must be set after prepareAsync and before attachMediaController, which reads the
            // playback state to enable the controller.
            playState = state_preparing;
            // we don't set the target state here either, but preserve the
            // target state that was there before.
            attachMediaController();
        } catch (IOException ex) {
            AppLog.warnWithThrowable(TAG, "Unable to open content: " + videoUri, ex);
            playState = state_error;
            targetState = state_error;
            // Goes through the same path as player errors, so user listeners and the error dialog
            // behave alike whether the player failed to open or failed later.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            AppLog.warnWithThrowable(TAG, "Unable to open content: " + videoUri, ex);
            playState = state_error;
            targetState = state_error;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Update surface size and zoom limits when the video size changes.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener()
            {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                {
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // A zero size is still passed to updateVideoSize, which then clears the aspect
                    // and disables pan, zoom and drag seeking.
                    if (videoWidth != 0 && videoHeight != 0) {
                        getHolder().setFixedSize(videoWidth, videoHeight);
                        requestLayout();
                    }
                    updateVideoSize();
                    updateZoomLimits();
                }
            };

    /**
     * Prepare controls for new player content, and preserve state.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener =
            new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Must be set first. The seekTo and start calls below only act once
                    // isInPlaybackState is true.
                    playState = state_prepared;

                    // enable all seek controls, unless proven otherwise
                    canPauseFlag = canSeekBackwardFlag = canSeekForwardFlag = true;
                    if (userPreparedListener != null)
                        userPreparedListener.onPrepared(mediaPlayer);
                    controlsHelper.setEnabledState(true);

                    // mark playback position & size (full, no pan & zoom)
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    int seekToPosition = pendingSeekPosition;
                    // seekTo also clears pendingSeekPosition, so the seek is applied only once.
                    if (seekToPosition != 0)
                        seekTo(seekToPosition);
                    updateVideoSize();
                    // New content always refits, discarding any zoom the user set on the previous
                    // video.
                    needsRefit = true;
                    updateZoomLimits();

                    // start now if the surface already matches the video size
                    if (videoWidth != 0 && videoHeight != 0) {
                        getHolder().setFixedSize(videoWidth, videoHeight);
                        // Starts here only if the surface already has the video size. Otherwise
                        // surfaceChanged starts playback when the fixed size takes effect.
                        if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                            if (targetState == state_playing) {
                                start();
                                controlsHelper.show();
                            }
                            else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0))
                                controlsHelper.showFor(0);
                        }
                    }
                    else if (targetState == state_playing)
                        start();

                    updateZoomLimits();
                    setShowControls(controls_hidden);
                }
            };

    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    playState = state_playback_complete;
                    targetState = state_playback_complete;
                    controlsHelper.hide();
                    if (userCompletionListener != null)
                        userCompletionListener.onCompletion(mediaPlayer);

                    // after playback, keep controls visible so we can rewind & return
                    setShowControls(controls_stay);
                }
            };

    private MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
                {
                    AppLog.debug(TAG, "Error: " + framework_err + "," + impl_err);
                    playState = state_error;
                    targetState = state_error;
                    controlsHelper.hide();

                    // let user handle error
                    if (userErrorListener != null) {
                        if (userErrorListener.onError(mediaPlayer, framework_err, impl_err))
                            return true;
                    }

                    // alert an error happened
                    if (getWindowToken() != null)
                    {
                        int messageId;
                        if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                            messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
                        else
                            messageId = android.R.string.VideoView_error_text_unknown;
                        try {
                            new AlertDialog.Builder(context).setMessage(messageId)
                                    .setPositiveButton(android.R.string.VideoView_error_button,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    if (userCompletionListener != null) {
                                                        userCompletionListener.onCompletion(mediaPlayer);
                                                    }
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();
                        }
                        catch (Throwable t) {
                            AppLog.warnWithListener(TAG, "errorDialog", t);
                        }
                    }
                    // Returning true tells MediaPlayer the error was handled, so it does not call
                    // OnCompletionListener itself. The dialog button calls the completion listener
                    // instead.
                    return true;
                }
            };

    private MediaPlayer.OnInfoListener internalInfoListener =
            new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra)
                {
                    // not seekable media disables pause and seek controls
                    if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
                        canSeekForwardFlag = canSeekBackwardFlag = canPauseFlag = false;
                    }
                    if (userInfoListener != null && userInfoListener.onInfo(mp, what, extra))
                        return true;
                    return false;
                }
            };

    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener =
            new MediaPlayer.OnBufferingUpdateListener()
            {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent)
                {
                    bufferPercentage = percent;
                    controller.updateSecondaryProgress();
                }
            };

    /**
     * Surface callback: opens the video on creation, starts playback when the surface
     * matches the video size, and releases the player on destruction.
     */
    SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback()
            {
                @Override
                public void surfaceChanged(SurfaceHolder h, int fmt, int w, int h2)
                {
                    surfaceWidth = w;
                    surfaceHeight = h2;
                    boolean isValidState = (targetState == state_playing);
                    // Playback waits until the surface has been resized to the video's fixed size,
                    // set in onPrepared and onVideoSizeChanged.
                    boolean hasValidSize = (videoWidth == w && videoHeight == h2);
                    if (mediaPlayer != null && isValidState && hasValidSize) {
                        if (pendingSeekPosition != 0)
                            seekTo(pendingSeekPosition);
                        start();
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder h) {
                    surfaceHolder = h;
                    openVideo();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // after we return from this we can't use the surface any more
                    surfaceHolder = null;
                    controlsHelper.hide();
                    // true also drops any requested play state. A new surface opens the video
                    // again, but does not auto-play unless start() is called again.
                    resetPlayer(true);
                }
            };

    /**
     * Update zoom limits for the new viewing size, fitting the whole frame into the view.
     */
    private void updateZoomLimits()
    {
        //  if initial view, just do simple scroll
        if (contentAspect <= 0)
            return;
        // Cleared only once a real content size exists, so a size change before the video is known
        // still forces a fit later.
        initialFit = false;

        float scrLeft = panX.getExtent();
        float scrTop = panY.getExtent();
        // With a 1080x1920 view and 1920x1080 content, zoom = min(0.5625, 1.78) = 0.5625. So
        // maxZoom = 4, minZoom = 0.5625, and the content becomes 1080x607.5. maxZoom is never
        // below the fit zoom, and minZoom is never above 1.
        zoomScale.zoom = Math.min(scrLeft / contentWidth, scrTop / contentHeight);     // zoom to fit
        zoomScale.maxZoom = Math.max(4f, zoomScale.zoom);                              // maximum zoom
        zoomScale.minZoom = Math.min(1f, zoomScale.zoom);                              // minimum zoom

        panX.setContentSize(zoomScale.zoom * contentWidth);
        panY.setContentSize(zoomScale.zoom * contentHeight);
        panX.clampOffset();
        panY.clampOffset();
    }

    /**
     * Initialize & signal us for input, controller, and surface updates.
     */
    private void initViews()
    {
        videoWidth = videoHeight = 0;
        contentAspect = 0;

        surfaceView = new SurfaceView(context);
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClipChildren(true);
        // Focus is needed so that onKeyDown receives media keys.
        requestFocus();

        // set initial player states & control defaults
        playState = state_idle;
        targetState = state_idle;
        controlsHelper = new ControllerProxy();
        // The pan positions must exist before GestureHandler, whose PanScroller takes them.
        panX = new ScrollPosition(0);
        panY = new ScrollPosition(0);
        gestureHandler = new GestureHandler();
        controller = new ControllerView();
    }

    /**
     * Check if in some state where calls are valid.
     *
     * @return true if decoding, paused or done
     */
    private boolean isInPlaybackState() {
        return (
                mediaPlayer != null && playState != state_error &&
                playState != state_idle && playState != state_preparing);
    }

    /**
     * Attach {@code MediaController} to player.
     */
    private void attachMediaController()
    {
        if (mediaPlayer != null && mediaController != null) {
            // if parent is view, use it, otherwise use self
            View view;
            if (getParent() instanceof View)
                view = (View)getParent();
            else
                view = this;
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(view);
            // Enabled only once the player is prepared. onPrepared enables it through the proxy.
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Update internal video dimensions and aspect ratio.
     */
    private void updateVideoSize()
    {
        // A zero aspect is the marker for an unknown video size. Zoom, pan, centring and drag
        // seeking all check it.
        if (videoHeight > 0 && videoWidth > 0) {
            contentWidth = videoWidth;
            contentHeight = videoHeight;
            // A 1920x1080 video gives 0.5625.
            contentAspect = contentHeight / contentWidth;
        }
        else {
            contentHeight = 0;
            contentWidth = 0;
            contentAspect = 0;
            zoomScale.zoom = 0f;
        }
    }

    /**
     * Check if controls are visible.
     *
     * @return true if controls visible
     */
    public boolean isControlsVisible() {
        return controlsState > controls_hidden;
    }

    /**
     * Stop and release the media player, if any.
     */
    public void releasePlayer()
    {
        if (mediaPlayer != null) {
            // Unlike resetPlayer, this always returns targetState to idle and calls stop before
            // release.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = state_idle;
            targetState = state_idle;
        }
    }

    /**
     * Update playback state after returning to a view.
     *
     * @param state saved playback state
     */
    private void restorePlaybackState(PlaybackState state) {
        // A null or unrecorded state is ignored. The seek is kept as pending if the player is not
        // ready yet.
        if (state != null && state.restorable) {
            seekTo(state.position);
            if (state.wasPlaying)
                start();
        }
    }

    /**
     * Reset all playback state information to idle state.  Optionally
     * clears the target state to discard user requests.
     *
     * @param clearTargetState flag indicating if target should be cleared
     */
    private void resetPlayer(boolean clearTargetState)
    {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = state_idle;

            if (clearTargetState)
                targetState = state_idle;
        }
    }

    /**
     * Set the URI to the media asset to view.
     *
     * @param videoURI resolved media location
     * @param headers headers (not used)
     */
    public void setVideoUriWithHeaders(Uri videoURI, Map<String, String> headers)
    {
        videoUri = videoURI;
        pendingSeekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Show the controls, either with auto-hide timeout or staying visible.
     *
     * @param visible true to auto-hide after a timeout, false to stay visible
     */
    public void setControlsShown(boolean visible)
    {
        controlsHelper.show();
        setShowControls(visible ? controls_showing : controls_stay);
    }

    /**
     * Shift scrolling positions to keep the view centered after a size change.
     *
     * @param w view area width
     * @param h view area height
     */
    private void centerOnSize(int w, int h)
    {
        // no video to view, skip
        if (contentAspect <= 0)
            return;

        // shift to center on size change
        float scrLeft = panX.getExtent();
        float scrTop = panY.getExtent();

        // we want the calculated offset at the old zoom
        float shiftX = (w - scrLeft) / 2;
        float shiftY = (h - scrTop) / 2;
        panX.setPosition(panX.getPosition() - shiftX);
        panY.setPosition(panY.getPosition() - shiftY);
    }

    public interface ShowControlsListener {
        void onControlsVisibilityChanged(boolean visible);
    }

    /**
     * Proxy for mediating visible state changes between system and custom controller.
     * The system controller is used when set.
     */
    private class ControllerProxy
    {
        /**
         * Make visible for a timeout, or until exit.
         *
         * @param timeout timeout
         */
        public void showFor(int timeout)
        {
            if (mediaController != null)
                mediaController.show(timeout);
            else
                controller.showFor(timeout);
        }

        public boolean isShowing() {
            if (mediaController != null)
                return mediaController.isShowing();
            else
                return controller.isControllerVisible();
        }

        /**
         * Show using default timeout.
         */
        public void show()
        {
            if (mediaController != null)
                mediaController.show();
            else
                controller.showDefault();
        }

        /**
         * Toggle visibility.
         */
        public void toggleVisibility()
        {
            if (mediaController != null) {
                if (mediaController.isShowing())
                    mediaController.hide();
                else
                    mediaController.show();
            }
            else {
                if (controller.isControllerVisible())
                    controller.hide();
                else
                    controller.showDefault();
            }
        }

        public void setEnabledState(boolean enabled)
        {
            if (mediaController != null)
                mediaController.setEnabled(enabled);
            else
                controller.setEnabledState(enabled);
        }

        /**
         * Make invisible.
         */
        public void hide()
        {
            if (mediaController != null)
                mediaController.hide();
            else
                controller.hide();
        }
    }

    /**
     * View for the default controls.  Supports playback, pause, seek and zoom.
     * This is used if the view's {@link #mediaController} is null.
     */
    private class ControllerView
    {
        public final View rootView;     // hide or show this view unless using custom controller
        private View buttonsLayout;
        private ImageView fastForwardButton, rewindButton, playPauseButton;
        private TextView positionText, lengthText;
        private ValueSelector seekBar;
        private boolean controlsVisible, resumePlayback;
        private boolean seeking;
        private long hideAt;
        private int autoHideTimeout;

        public boolean isControllerVisible() {
            return controlsVisible;
        }

        /**
         * Constructor inflates controller view and enables live updates.
         */
        public ControllerView()
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Not attached here. onFinishInflate adds the controller view as a child.
            rootView = inflater.inflate(LayoutIds.media_zoom_controller, VideoZoomView.this, false);
            rootView.setVisibility(GONE);

            buttonsLayout = rootView.findViewById(IdRes.mzc_buttons);
            fastForwardButton = (ImageView)rootView.findViewById(IdRes.mzc_ff);
            rewindButton = (ImageView)rootView.findViewById(IdRes.mzc_rew);
            playPauseButton = (ImageView)rootView.findViewById(IdRes.mzc_play);
            seekBar = (ValueSelector)rootView.findViewById(IdRes.mzc_seek);
            positionText = (TextView)rootView.findViewById(IdRes.mzc_position);
            lengthText = (TextView)rootView.findViewById(IdRes.mzc_length);

            // keep controls showing while touched
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ee) {
                    extendHideTimer();
                    // Returns false so the buttons still receive the touch.
                    return false;
                }
            });
            seekBar.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
                @Override
                public void onValueChanged(ValueSelector selector, float value, boolean fromUser, boolean idle) {
                    if (!fromUser)
                        return;

                    // pause as we adjust position, resume when done
                    if (!resumePlayback && canPauseFlag && playState == state_playing) {
                        resumePlayback = true;
                        pause();
                    }
                    seekTo((int)value);
                    updatePosition();
                }
            });
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // While seeking, updatePosition leaves the seek bar alone, so the bar
                            // does not fight the finger.
                            seeking = true;
                            resumePlayback = false;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            seeking = false;
                            if (resumePlayback)
                                start();
                            break;
                    }
                    return false;
                }
            });
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == state_paused)
                        start();
                    else if (playState == state_playback_complete) {
                        seekTo(0);
                        start();
                    }
                    else if (playState == state_prepared)
                        start();
                    else if (playState == state_playing)
                        pause();

                    // keep controls visible after button press
                    extendHideTimer();
                    updatePlayButton();
                }
            });
            fastForwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seekRelative(0.1f);
                }
            });
            rewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seekRelative(-0.1f);
                }
            });
            rootView.findViewById(IdRes.mzc_fit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needsRefit = true;
                    updateZoomLimits();
                }
            });
        }

        /**
         * Seek by a fraction of the length.
         *
         * @param percent position change direction and relative magnitude
         */
        protected void seekRelative(float percent)
        {
            if (!isInPlaybackState())
                return;

            float length = getDuration();
            if (length <= 0)
                return;

            // limit to min & max
            float current = mediaPlayer.getCurrentPosition();
            // Steps are a tenth of the length, clamped to the range 0 to length. At 58000 of 60000
            // ms, +0.1 gives 64000, clamped to 60000.
            float pos = Math.max(0, Math.min(length, percent * length + current));
            if (pos == current)
                return;

            seekTo((int)pos);
            extendHideTimer();
        }

        public void setEnabledState(boolean enabled) {
            rootView.setEnabled(enabled);
        }

        /**
         * Update length, buttons and position display.
         */
        private void updateControls()
        {
            if (!isInPlaybackState())
                return;

            lengthText.setText(FileSizeFormatter.format(getDuration(), false));
            boolean isVisible = canPauseFlag || canSeekBackwardFlag || canSeekForwardFlag;
            setViewVisible(buttonsLayout, isVisible);
            if (isVisible)
            {
                buttonsLayout.setVisibility(VISIBLE);
                setViewVisible(fastForwardButton, canSeekForwardFlag);
                setViewVisible(rewindButton, canSeekBackwardFlag);
                updatePlayButton();
            }
            seekBar.setMaxValue(getDuration());
            updatePosition();
            updateSecondaryProgress();
        }

        public void updateSecondaryProgress()
        {
            // Buffering updates arriving while the controls are hidden are dropped. updateControls
            // refreshes the mark when the controls are shown.
            if (!controlsVisible)
                return;
            // 40 percent buffered of a 200000 ms video puts the buffered mark at 80000.
            float buff = getDuration() / 100f * bufferPercentage;
            seekBar.setIstValue(buff);
        }

        private void updatePosition()
        {
            if (seeking)
                return;

            if (mediaPlayer == null)
                return;
            try {
                int position = mediaPlayer.getCurrentPosition();
                positionText.setText(FileSizeFormatter.format(position, true));
                seekBar.setValue(position);
            }
            catch (Exception ignored) {}
        }

        private void updatePlayButton()
        {
            boolean isPlay = playState == state_paused || playState == state_playback_complete ||
                    playState == state_prepared;
            // The play icon appears in any state where a press would start playback. If pause is
            // not supported, the next icon appears instead.
            if (isPlay)
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            else if (!canPauseFlag)
                playPauseButton.setImageResource(android.R.drawable.ic_media_next);
            else
                playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        }

        private void setViewVisible(View v, boolean yes) {
            v.setVisibility(yes ? VISIBLE : GONE);
        }

        public void showDefault() {
            showFor(3000);
        }

        public void setVisibleState(boolean visible)
        {
            if (!visible)
                hideAt = 0;
            if (visible == controlsVisible)
                return;
            if (visible && !isInPlaybackState())
                return;

            controlsVisible = visible;
            rootView.setVisibility(controlsVisible ? VISIBLE : GONE);
            requestLayout();
            if (controlsVisible) {
                updateControls();
                rootView.post(updateTask);
            }
        }

        /**
         * Make visible for a timeout, or until exit.
         *
         * @param timeout timeout in msec, or 0 to stay visible
         */
        public void showFor(int timeout)
        {
            // A timeout of 0 or less clears hideAt and keeps the controls visible until hidden.
            if (timeout > 0) {
                hideAt = SystemClock.elapsedRealtime() + timeout;
                autoHideTimeout = timeout;
            }
            else
                hideAt = 0;
            setVisibleState(true);
        }

        /**
         * Make invisible.
         */
        public void hide() {
            setVisibleState(false);
        }

        /**
         * Refresh the auto-hide timeout, if one is running.
         */
        protected void extendHideTimer() {
            // A hideAt of 0 means stay visible, so it is not turned into a timeout here.
            if (hideAt > 0)
                hideAt = SystemClock.elapsedRealtime() + autoHideTimeout;
        }

        private Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                if (!controlsVisible)
                    return;

                updatePosition();
                autoHide();

                // re-run while still visible
                if (controlsVisible)
                    rootView.post(updateTask);
            }

            private void autoHide()
            {
                if (hideAt <= 0)
                    return;

                // keep visible if scrolling to seek
                if (seeking) {
                    extendHideTimer();
                    return;
                }

                // keep visible while paused
                if (playState == state_paused) {
                    extendHideTimer();
                    return;
                }

                // hide if time expired
                if (SystemClock.elapsedRealtime() >= hideAt)
                    setVisibleState(false);
            }
        };
    }

    private class GestureHandler
    {
        private TouchTracker scaleDetector;     // scale/translate detector
        private GestureTracker gestureDetector;
        private boolean scrollerActive;
        private Runnable layoutRunnable;        // layout runner
        private boolean layoutPending;
        private VelocityTracker velocityTracker;    // momentum tracker
        private boolean resumeAfterScroll;
        private boolean showControlsAfterScroll;
        private PanScroller panner;

        /**
         * Construct handler, initializing runnables (should be one-time).
         */
        public GestureHandler()
        {
            scaleDetector = new TouchTracker();
            gestureDetector = new GestureTracker();

            // layout requests are posted to the view
            layoutRunnable = new Runnable() {
                @Override
                public void run() {
                    layoutPending = false;
                    requestLayout();
                }
            };

            panner = new PanScroller(context, panX, panY);
        }

        /**
         * Force a re-scroll if any movement to fix min/max position.
         */
        public void settleScroll()
        {
            if (panner.springBack())
                postLayout();
        }

        public void postLayout()
        {
            if (layoutPending)
                return;
            // post returns false when the runnable could not be queued. In that case the flag
            // stays false, so a later call retries instead of being blocked forever.
            layoutPending = VideoZoomView.this.post(layoutRunnable);
        }

        /**
         * Custom touch processor to handle panning, zooming, seeking by horizontal drag,
         * and flinging after the gesture ends.
         *
         * @param me custom touch data
         * @return true if an event consumed
         */
        public boolean handleTouch(MotionEvent me)
        {
            if (!isEnabled())
                return false;

            // detect scrolling movement, scaling, etc...
            gestureDetector.track(me);

            // track velocity (used for fling scrolling)
            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(me);

            // check scale/span and adjust position (if needed, relayout)
            switch (scaleDetector.track(me))
            {
                // Stops any running fling and clears the drag-seek resume flags, so a new gesture
                // starts clean.
                case 0: {

                    // if was moving, stop
                    panner.stop();
                    scrollerActive = false;

                    resumeAfterScroll = false;
                    showControlsAfterScroll = false;
                    break;
                }
                case 1:
                    if (!handleZoom())
                        seekByScroll();
                    break;
                case 2: {
                    if (gestureDetector.isTap())
                        revealControls();
                    else
                        gestureDetector.reset();
                    settleFling();
                    break;
                }
                case 3: {
                    if (velocityTracker != null)
                        velocityTracker.clear();
                    break;
                }
                case 4:
                    settleFling();
                    break;
                default:
                    break;      // ignore other events
            }
            // Always true while enabled, so this view receives the whole gesture stream, including
            // the up event that triggers fling and tap handling.
            return true;
        }

        private void settleFling()
        {

            // resume playback paused by drag seeking
            if (resumeAfterScroll) {
                start();
                if (showControlsAfterScroll)
                    controlsHelper.show();
            }

            // read and release the velocity tracker
            float vx = 0, vy = 0;
            if (velocityTracker != null) {
                velocityTracker.computeCurrentVelocity(1000);
                vx = velocityTracker.getXVelocity();
                vy = velocityTracker.getYVelocity();
                // The tracker is recycled at the end of each gesture. handleTouch obtains a new
                // one on the next event.
                velocityTracker.recycle();
                velocityTracker = null;
            }

            // fling only along movable axes
            if (!moveMode)
                vx = 0;
            if (!moveMode && panY.isFixed())
                vy = 0;
            panner.fling(-vx, -vy);

            if (!panner.isFinished())
                postLayout();
        }

        private void seekByScroll()
        {
            // Horizontal panning only happens in move mode. Vertical panning is allowed unless
            // panY is fixed outside move mode. settleFling keeps the same axis rules.
            scrollBy(moveMode ? scaleDetector.deltaX : 0, !moveMode && panY.isFixed() ? 0 : scaleDetector.deltaY);

            // if moving in zoom, don't seek at the same time via drag
            if (moveMode)
                return;

            // if not very horizontal, then scroll through pan&zoom rather than video
            if (!gestureDetector.isHorizontal())
                return;
            if (contentAspect <= 0)     // no seeking if not valid size info
                return;

            // convert drag distance to progress
            int change = (int)((scaleDetector.deltaX) * 100);
            if (change == 0)
                return;

            // no seeking if that mode unsupported
            if (change > 0 && !canSeekForwardFlag)
                return;
            if (change < 0 && !canSeekBackwardFlag)
                return;

            if (mediaPlayer == null)
                return;

            // adjust seek position
            int pos = mediaPlayer.getCurrentPosition();
            // Playback is paused only for the first drag step. settleFling resumes it when the
            // gesture ends, and re-shows the controls if they were visible.
            if (playState == state_playing && canPauseFlag) {
                resumeAfterScroll = true;
                pause();
                if (controlsHelper.isShowing()) {    // only stop if visible
                    showControlsAfterScroll = true;
                    controlsHelper.showFor(0);
                }
            }
            mediaPlayer.seekTo(pos + change);
        }

        private boolean handleZoom()
        {
            if (scaleDetector.scale <= 0)
                return false;
            float factor = scaleDetector.scale;
            float wantZoom = applyZoom(factor, scaleDetector.focusX, scaleDetector.focusY);
            if (wantZoom <= 0)
                return true;        // event processed, but no change
            zoomBy(wantZoom);
            return true;
        }

        /**
         * Apply a scale factor within the zoom limits and resize the content.
         *
         * @param wantScale wanted scale factor
         * @param focusX zoom focus x
         * @param focusY zoom focus y
         * @return scale factor actually applied
         */
        protected float applyZoom(float wantScale, float focusX, float focusY)
        {
            if (contentAspect <= 0)
                return 0;
            float zoom = zoomScale.applyScale(wantScale);
            // A factor of 1 means no change, and 0 or less means none could be applied. In both
            // cases content sizes and needsRefit stay as they are.
            if (zoom == 1 || zoom <= 0)
                return zoom;

            panX.setContentSize(panX.getContentSize() * zoom);
            panY.setContentSize(panY.getContentSize() * zoom);
            // Once the user has zoomed, later size changes recentre rather than refit.
            needsRefit = false;
            return zoom;
        }

        private void scrollBy(float dx, float dy)
        {
            if (dx == 0 && dy == 0)
                return;

            panner.scrollBy(-dx, -dy);
            // The same rule applies after the user pans.
            needsRefit = false;
            postLayout();
        }

        private void zoomBy(float zoomBy)
        {
            if (zoomBy <= 0)
                return;

            // align the position to the event, then scale
            float wantX = panner.getHorizontal().getPosition() + scaleDetector.focusX;
            float wantY = panner.getVertical().getPosition() + scaleDetector.focusY;
            wantX = wantX * zoomBy - wantX;
            wantY = wantY * zoomBy - wantY;
            if (panner.scrollBy(wantX, wantY))
                postLayout();
        }

        public void updateScrollState()
        {
            scrollerActive = false;
            // While the scroller is still moving, another layout is posted. Because onLayout calls
            // back into this, it acts as an animation loop until the scroller finishes.
            if (panner.computeScrollOffset())
                scrollerActive = true;

            // if moving, update offset
            if (scrollerActive)
                postLayout();
        }

        private void revealControls()
        {
            // The controller is only toggled once playback is possible, but the auto-hide state is
            // set in every case.
            if (isInPlaybackState())
                controlsHelper.toggleVisibility();
            setShowControls(controls_showing);
        }
    }
}
