/*
 * Draws a strip of eight video thumbnails with a cut window over it and turns touches on that
 * window into new start and end times. initTimeLine sets the video length and the longest allowed
 * cut, resets the window to the start, and asks the FrameRetrieverManager for frames, which arrive
 * one by one into the frames array and each trigger a redraw. Drags move the whole window or one
 * edge, reporting each step through TimeLineCallback and a replay when the touch ends. While
 * playbackStatusChanged reports playing, a 100 ms loop redraws the playhead and asks for a replay
 * once the position reaches the window's end.
 */
package com.zalterix.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalterix.video.services.FrameRetrieverManager;

import java.util.Arrays;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The video's time line: a strip of frames with the cut window over it. The user drags the
 * window, or one of its edges to change its length (up to the longest output); while the video
 * plays, passing the window's end replays it from its start.
 */
public class MediaTimeLineComponent extends View {
    /**
     * Number of thumbnail cells; it is also the frames array size and the count asked of the
     * retriever.
     */
    private static final int FRAME_COUNT = 8;
    /**
     * Shortest cut an edge drag allows, unless maxCutMs is shorter still.
     */
    private static final int MIN_CUT_MS = 1000;
    private static final int CHECK_INTERVAL_MS = 100;
    /**
     * DRAG_NONE also makes later MOVE and UP events go unconsumed until the next accepted DOWN.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_WINDOW = 1;
    private static final int DRAG_START = 2;
    private static final int DRAG_END = 3;

    public interface TimeLineCallback {
        /** The user touched the cut window. */
        void onControllerActive();

        /**
         * The window moved: {@code timeInMs} is the position to preview, {@code length} the new cut
         * length in ms, or -1 when only its place changed.
         */
        void onFrameLocatedDuringMove(int timeInMs, int length);

        /**
         * Playback should go back to {@code timeInMs} and run to {@code videoEndPosInMs};
         * {@code sourceType} 1 when the playback passed the cut end, 0 when the user let go.
         */
        void onReplayTriggered(int timeInMs, int videoEndPosInMs, int sourceType);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    /**
     * 16 dp in pixels: the touch margin around each edge, with a quarter of it used as the
     * window's stroke width.
     */
    private final float handleWidth;
    private IMediaPlayer player;
    private FrameRetrieverManager frameRetrieverManager;
    private TimeLineCallback callback;
    private int durationMs;
    /**
     * Longest cut, never above the video length.
     */
    private int maxCutMs;
    private int startMs;
    private int endMs;
    private boolean seeking;
    private boolean playing;
    private int dragMode = DRAG_NONE;
    private float downX;
    /**
     * The window as it was at touch-down. Each MOVE is computed from these values and downX rather
     * than step by step, so rounding does not build up.
     */
    private int downStartMs;
    private int downEndMs;

    private final Runnable playbackCheck = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            // No replay while setSeeking(true) is in force or a drag is active, so playback is not
            // pulled back mid-gesture.
            if (!seeking && dragMode == DRAG_NONE && player != null && callback != null
                    && player.getCurrentPosition() >= endMs) {
                callback.onReplayTriggered(startMs, endMs, 1);
            }
            invalidate();
            // Reposts itself every 100 ms; the repost is removed in playbackStatusChanged and
            // onDetachedFromWindow.
            postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public MediaTimeLineComponent(Context context) {
        this(context, null);
    }

    public MediaTimeLineComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 16 * getResources().getDisplayMetrics().density;
    }

    /**
     * @return the length of the first cut in ms: the whole video, at most maxOutputSec
     */
    public int initTimeLine(IMediaPlayer player, FrameRetrieverManager frameRetrieverManager, int durationSec,
                            int maxOutputSec, TimeLineCallback callback) {
        this.player = player;
        this.frameRetrieverManager = frameRetrieverManager;
        this.callback = callback;
        durationMs = durationSec * 1000;
        // For example, a 90 s video with maxOutputSec 60 gives a 0–60000 ms window and returns
        // 60000, while a 30 s video gives its whole 30000 ms.
        maxCutMs = Math.min(durationMs, maxOutputSec * 1000);
        startMs = 0;
        endMs = maxCutMs;
        // Does nothing until the view has a height; onSizeChanged loads the frames then.
        loadFrames();
        invalidate();
        return endMs - startMs;
    }

    /**
     * @return {start, end} of the cut in ms
     */
    public int[] getCurCutPosition() {
        return new int[]{startMs, endMs};
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public void playbackStatusChanged(boolean playing) {
        this.playing = playing;
        // Removing first keeps a repeated true from starting a second loop.
        removeCallbacks(playbackCheck);
        if (playing) {
            postDelayed(playbackCheck, CHECK_INTERVAL_MS);
        }
    }

    private void loadFrames() {
        // Frames are sized to the view's height, so there is nothing to ask for before layout or
        // before initTimeLine.
        if (frameRetrieverManager == null || durationMs <= 0 || getHeight() <= 0) {
            return;
        }
        // Old frames are cleared so the cells show grey until the new request's frames arrive.
        Arrays.fill(frames, null);
        frameRetrieverManager.loadFrames(FRAME_COUNT, durationMs, getHeight(), new FrameRetrieverManager.FrameListener() {
            @Override
            public void onFrameLoaded(int index, Bitmap frame) {
                // The index is within 0..FRAME_COUNT-1 because exactly FRAME_COUNT frames were
                // requested.
                frames[index] = frame;
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadFrames();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the playback loop so it does not keep posting after the view is detached.
        removeCallbacks(playbackCheck);
    }

    private float toX(int ms) {
        // Maps a time to a pixel linearly: 5000 ms in a 20000 ms video on a 400 px view is x 100.
        return durationMs <= 0 ? 0 : (float) ms * getWidth() / durationMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < FRAME_COUNT; i++) {
            // Integer division spreads the leftover pixels over the cells: a width of 1001 gives
            // edges 0, 125, 250, and so on up to 1001.
            dst.set(width * i / FRAME_COUNT, 0, width * (i + 1) / FRAME_COUNT, height);
            Bitmap frame = frames[i];
            if (frame != null && frame.getHeight() > 0) {
                // Centre crop to the cell.
                int srcWidth = Math.min(frame.getWidth(), frame.getHeight() * dst.width() / height);
                // A 200×100 frame in a 50 px cell of height 100 keeps srcWidth 50 and starts at
                // (200 − 50) / 2 = 75.
                int left = (frame.getWidth() - srcWidth) / 2;
                src.set(left, 0, left + srcWidth, frame.getHeight());
                canvas.drawBitmap(frame, src, dst, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.DKGRAY);
                canvas.drawRect(dst, paint);
            }
        }
        // Without a length there is no window to draw, but the cells are still shown.
        if (durationMs <= 0) {
            return;
        }
        float startX = toX(startMs);
        float endX = toX(endMs);
        paint.setStyle(Paint.Style.FILL);
        // Translucent black dims the parts outside the cut.
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, startX, height, paint);
        canvas.drawRect(endX, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handleWidth / 4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(startX, 0, endX, height, paint);
        if (playing && player != null) {
            float x = toX((int) player.getCurrentPosition());
            canvas.drawLine(x, 0, x, height, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (durationMs <= 0 || callback == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float startX = toX(startMs);
                float endX = toX(endMs);
                // The start handle wins only on the left half of the window, so when a narrow
                // window's handle areas overlap, a touch picks the edge on its side.
                if (Math.abs(x - startX) <= handleWidth && x < (startX + endX) / 2) {
                    dragMode = DRAG_START;
                } else if (Math.abs(x - endX) <= handleWidth) {
                    dragMode = DRAG_END;
                } else if (x > startX && x < endX) {
                    dragMode = DRAG_WINDOW;
                } else {
                    // Touches outside the window and its handles are not consumed, so they go
                    // elsewhere.
                    return false;
                }
                downX = x;
                downStartMs = startMs;
                downEndMs = endMs;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the gesture over during the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                callback.onControllerActive();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                // Pixel distance from touch-down converted to ms: 50 px on a 400 px view of a
                // 20000 ms video is 2500 ms.
                int delta = (int) ((event.getX() - downX) * durationMs / getWidth());
                // When maxCutMs is under 1000, the minimum shrinks to it so the clamp bounds below
                // do not cross.
                int minCut = Math.min(MIN_CUT_MS, maxCutMs);
                if (dragMode == DRAG_WINDOW) {
                    int length = downEndMs - downStartMs;
                    // The length is kept, and the window stays inside 0..durationMs; -1 tells the
                    // callback the length did not change.
                    startMs = clamp(downStartMs + delta, 0, durationMs - length);
                    endMs = startMs + length;
                    callback.onFrameLocatedDuringMove(startMs, -1);
                } else if (dragMode == DRAG_START) {
                    // The start may move left only until the cut reaches maxCutMs, and right only
                    // until the cut is minCut long. For example, downEndMs 40000 and maxCutMs
                    // 30000 bound the start to 10000..39000.
                    startMs = clamp(downStartMs + delta, Math.max(0, downEndMs - maxCutMs), downEndMs - minCut);
                    callback.onFrameLocatedDuringMove(startMs, endMs - startMs);
                } else {
                    // For example, downStartMs 10000, maxCutMs 30000 and durationMs 35000 bound
                    // the end to 11000..35000; the end time is sent as the preview position.
                    endMs = clamp(downEndMs + delta, downStartMs + minCut, Math.min(durationMs, downStartMs + maxCutMs));
                    callback.onFrameLocatedDuringMove(endMs, endMs - startMs);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                dragMode = DRAG_NONE;
                // sourceType 0 marks a replay caused by releasing the window, after the drag mode
                // is reset.
                callback.onReplayTriggered(startMs, endMs, 0);
                return true;
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        // max is applied first and min last, so if max were below min the result would be min.
        return Math.max(min, Math.min(max, value));
    }
}
