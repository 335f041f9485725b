/*
 * Wraps one IMediaPlayer and the TextureView surface it draws on, and moves through states via
 * setVideoURI, openVideo and the player callbacks. Plain URIs go straight to openVideo. YouTube
 * links first wait for the youtube service, whose answer is dropped if the URI has since changed.
 * Playback needs startWanted, !paused and prepared at once; startIfWanted re-checks them whenever
 * any of them changes. Surface and player may appear in either order, and whichever comes second
 * attaches the surface. Every state change goes through setState, which also drives keep-screen-on
 * and the state listener.
 */
package com.zalterix.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.zalterix.app.NVApplication;
import com.zalterix.util.YoutubeUtils;
import com.zalterix.youtube.YoutubeLoggingStub;
import com.zalterix.youtube.YoutubeService;
import com.zalterix.youtube.YoutubeVideoCallback;
import com.zalterix.youtube.YoutubeVideoList;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one URI through an IMediaPlayer on a TextureView, sized to the video's aspect ratio.
 * States: -1 error, 0 idle, 1 fetching the stream URL of a YouTube link, 2 preparing,
 * 3 prepared or buffering, 4 playing, 5 paused, 6 completed. Playback runs only while start was
 * asked for and the host is not paused (setPaused).
 */
public class SharedVideoView extends FrameLayout implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_FETCHING_URL = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;
    /**
     * Reported through the OnErrorListener when a YouTube link can't be resolved to a stream.
     */
    public static final int ERROR_FETCH_URL = 600;

    /**
     * Null until the TextureView's texture is available, and again after it is destroyed.
     */
    private Surface surface;
    private IMediaPlayer player;
    private Uri videoUri;
    private Uri streamUri;
    private int currentState = STATE_IDLE;
    /**
     * True from onPrepared until releasePlayer; it guards every call that reads or moves the
     * player's position.
     */
    private boolean prepared;
    /**
     * Set by start, and cleared by pause and on completion.
     */
    private boolean startWanted;
    private boolean paused;
    private boolean mute;
    /**
     * Set when the first frame renders; cleared together with the player.
     */
    private boolean renderingStart;
    private boolean screenOnWhilePlaying;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private OnPlaybackStateChangedListener onPlaybackStateChangedListener;
    private final ArrayList<LoadVideoListener> loadVideoListeners = new ArrayList<>();

    public SharedVideoView(Context context) {
        this(context, null);
    }

    public SharedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                // The texture can arrive after openVideo has already built the player, so the
                // surface is attached here too.
                surface = new Surface(st);
                if (player != null) player.setSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // Detached before release, so the player never draws into a released surface.
                if (player != null) player.setSurface(null);
                surface.release();
                surface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    /**
     * The URI already set is kept as it is (playing, paused or done) unless it failed or was
     * released. A YouTube link is first resolved to its stream URL by the "youtube" service.
     */
    public void setVideoURI(Uri uri, YoutubeLoggingStub loggingStub) {
        // The same URI in any state other than idle or error returns early, so rebinding does not
        // restart it; after onCompletion the state is 6, so setting the same URI again does not
        // replay.
        if (uri != null && uri.equals(videoUri) && currentState != STATE_ERROR && currentState != STATE_IDLE) {
            return;
        }
        // The old player is stopped before the new URI is set up.
        releasePlayer();
        videoUri = uri;
        // Cleared so getStreamURI never reports the previous video's stream while a YouTube link
        // is resolving.
        streamUri = null;
        if (uri == null) {
            setState(STATE_IDLE);
            return;
        }
        final String youtubeId = YoutubeUtils.getYoutubeVideoIdFromUrl(uri.toString());
        if (youtubeId == null) {
            streamUri = uri;
            openVideo();
            return;
        }
        // Iterates over a copy, so a listener may remove itself in the callback without breaking
        // the loop.
        for (LoadVideoListener l : new ArrayList<>(loadVideoListeners)) l.onBeignFetchUrl();
        setState(STATE_FETCHING_URL);
        // Kept to check, when the answer arrives, whether the view still shows this URI.
        final Uri requested = uri;
        ((YoutubeService) NVApplication.instance().getService("youtube")).exec(youtubeId, loggingStub, new YoutubeVideoCallback() {
            @Override
            public void onFinish(String videoId, YoutubeVideoList videoList) {
                // Drops a late answer if another URI was set meanwhile, or if the view was
                // detached (state 0).
                if (requested.equals(videoUri) && currentState == STATE_FETCHING_URL) {
                    streamUri = Uri.parse(videoList.getUrl());
                    openVideo();
                }
            }

            @Override
            public void onFail(String videoId, int code, String message) {
                if (requested.equals(videoUri) && currentState == STATE_FETCHING_URL) {
                    setState(STATE_ERROR);
                    // mp is null because no player exists yet; extra carries the service's code.
                    if (onErrorListener != null) onErrorListener.onError(null, ERROR_FETCH_URL, code);
                }
            }
        });
    }

    private void openVideo() {
        for (LoadVideoListener l : new ArrayList<>(loadVideoListeners)) l.onBeignLoadVideo();
        player = new AndroidMediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        // Applies a mute that was set before the player existed.
        player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
        if (surface != null) player.setSurface(surface);
        try {
            player.setDataSource(getContext(), streamUri);
            // Preparation completes later, in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            // An unreadable source fails right here; onError releases this player and sets state
            // -1, and the return keeps PREPARING from overwriting that.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(STATE_PREPARING);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset together with the player, so the position, duration and start checks never touch a
        // released or missing player.
        prepared = false;
        renderingStart = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
        // Set directly instead of through setState, so the state listener is not told; state 0
        // also lets setVideoURI reopen the same URI after reattach.
        currentState = STATE_IDLE;
    }

    private void setState(int state) {
        currentState = state;
        // The screen stays on only while playing and only when asked; e.g. buffering drops back to
        // state 3 and lets it sleep.
        setKeepScreenOn(screenOnWhilePlaying && state == STATE_PLAYING);
        if (onPlaybackStateChangedListener != null) {
            onPlaybackStateChangedListener.onPlaybackStateChanged(this, state);
        }
    }

    private void startIfWanted() {
        // The state check stops a second start or setPaused(false) during playback from calling
        // player.start again.
        if (startWanted && !paused && prepared && currentState != STATE_PLAYING) {
            player.start();
            setState(STATE_PLAYING);
        }
    }

    public void start() {
        startWanted = true;
        startIfWanted();
    }

    public void pause() {
        // Cleared first, so a video still preparing does not start once it is ready.
        startWanted = false;
        // Before preparation, and in the paused or completed states, nothing changes; state 3 with
        // the player not running still moves to 5.
        if (prepared && (currentState == STATE_PREPARED || currentState == STATE_PLAYING)) {
            if (player.isPlaying()) player.pause();
            setState(STATE_PAUSED);
        }
    }

    /**
     * The host's paused flag: while set, a video that becomes ready waits; clearing it starts the
     * video if start was asked for. Playing video is not stopped by it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        startIfWanted();
    }

    public void seekTo(int msec) {
        if (prepared) player.seekTo(msec);
    }

    public int getCurrentPosition() {
        return prepared ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 means unknown, which canSeekForward and getProgress treat as no duration.
        return prepared ? (int) player.getDuration() : -1;
    }

    public boolean canSeekForward() {
        return prepared && getDuration() > 0;
    }

    /**
     * The played fraction, 0 until the duration is known.
     */
    public float getProgress() {
        int duration = getDuration();
        // e.g. position 15000 of duration 60000 gives 0.25.
        return duration > 0 ? (float) getCurrentPosition() / duration : 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    public boolean isRenderingStart() {
        return renderingStart;
    }

    public int getVideoWidth() {
        // 0 until the player reports a size, which onMeasure treats as unknown.
        return player == null ? 0 : player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player == null ? 0 : player.getVideoHeight();
    }

    public Uri getVideoURI() {
        return videoUri;
    }

    /**
     * The URL actually played: the resolved stream of a YouTube link, else the URI itself.
     */
    public Uri getStreamURI() {
        return streamUri;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        // Both channels are set to 0 or 1, so mute is all or nothing.
        if (player != null) player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
        // Takes effect at once for the current state, not just at the next change.
        setKeepScreenOn(screenOn && currentState == STATE_PLAYING);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPlaybackStateChangedListener(OnPlaybackStateChangedListener listener) {
        onPlaybackStateChangedListener = listener;
    }

    public void setLoadVideoListener(LoadVideoListener listener) {
        // A listener already present is ignored, so registering it twice still calls it once.
        if (!loadVideoListeners.contains(listener)) loadVideoListeners.add(listener);
    }

    public void removeLoadVideoListener(LoadVideoListener listener) {
        loadVideoListeners.remove(listener);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        prepared = true;
        // Asks for a new measure so onMeasure can read the size the player now reports.
        requestLayout();
        // State 3 is set and the listener told before startIfWanted, so the listener may call
        // start or seekTo first.
        setState(STATE_PREPARED);
        if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
        startIfWanted();
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Cleared so a later setPaused(false) does not restart the finished video, since state 6
        // would pass the check in startIfWanted.
        startWanted = false;
        setState(STATE_COMPLETED);
    }

    /**
     * Always handled here, so the player does not go on to report completion.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Any error releases the player, so recovery needs setVideoURI; the same URI is accepted
        // again because the state is then -1.
        releasePlayer();
        setState(STATE_ERROR);
        if (onErrorListener != null) onErrorListener.onError(mp, what, extra);
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            renderingStart = true;
            // The same state is set again only to tell the listener that isRenderingStart changed.
            setState(currentState);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START && currentState == STATE_PLAYING) {
            // Buffering during playback shows as state 3 until it ends.
            setState(STATE_PREPARED);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END && currentState == STATE_PREPARED && player.isPlaying()) {
            setState(STATE_PLAYING);
        }
        // Returning true marks each info event as handled.
        return true;
    }

    /**
     * Fits the video's aspect ratio inside the space given, once its size is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth = getVideoWidth();
        int videoHeight = getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            // getDefaultSize takes the video size under UNSPECIFIED and the given size otherwise.
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            // Cross-multiplying compares aspect ratios without dividing: a 1920x1080 video in
            // 1080x1080 has the wider ratio, so height becomes 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // e.g. a 720x1280 video in 1080x1080 gets width 1080*720/1280 = 607.
                width = height * videoWidth / videoHeight;
            }
            // Exact specs make the full-size TextureView child take the fitted size.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnPlaybackStateChangedListener {
        void onPlaybackStateChanged(SharedVideoView view, int state);
    }

    public interface LoadVideoListener {
        void onBeignFetchUrl();

        void onBeignLoadVideo();
    }
}
