/*
 * Stand-in for the ijkplayer library, which no registry serves: its IMediaPlayer implementation
 * over android.media.MediaPlayer. Listeners get this wrapper. Besides the platform's own info
 * events it reports, as ijkplayer does: 3 (rendering start) once after the first start, 701 when a
 * seek begins, and 702 (buffering end) then 10008 when the seek completes.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

public class AndroidMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private boolean renderingStarted;

    private final Runnable renderingStart = new Runnable() {
        @Override
        public void run() {
            if (!renderingStarted) {
                renderingStarted = true;
                notifyInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    };

    public AndroidMediaPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (onPreparedListener != null) onPreparedListener.onPrepared(AndroidMediaPlayer.this);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) onCompletionListener.onCompletion(AndroidMediaPlayer.this);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
                    // Reported once, whether the platform or the start below says it first.
                    if (renderingStarted) return true;
                    renderingStarted = true;
                }
                return notifyInfo(what, extra);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                notifyInfo(MEDIA_INFO_BUFFERING_END, 0);
                notifyInfo(MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE, 0);
            }
        });
    }

    private boolean notifyInfo(int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        renderingStarted = false;
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
        // Rendering start is reported as soon as playback is asked to begin, posted to the main
        // looper, whereas android.media.MediaPlayer reports it only once a first video frame is
        // rendered; the flag, reset by setDataSource, keeps it to one report per data source.
        if (!renderingStarted) {
            handler.post(renderingStart);
        }
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void release() {
        handler.removeCallbacks(renderingStart);
        mediaPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        // Buffering start is reported before every seek, where android.media.MediaPlayer itself
        // reports nothing; the matching buffering end comes only from its seek-complete callback.
        notifyInfo(MEDIA_INFO_BUFFERING_START, 0);
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
