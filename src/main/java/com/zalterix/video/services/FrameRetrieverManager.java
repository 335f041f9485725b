/*
 * Grabs evenly spaced frames of one video on a single worker thread and hands each decoded bitmap
 * to a listener on the main thread. initRetriever must come first: it sets the input file and
 * creates the cache folder. Each loadFrames call raises a shared generation number, so an older
 * run stops at its next frame and its queued deliveries are dropped. The FFMpeg instance doing the
 * current grab is kept so that a new request or release can cancel it mid-grab.
 */
package com.zalterix.video.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalterix.app.NVFragment;
import com.zalterix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import ffmpeg.base.FFMpeg;

/**
 * Grabs frames of one video for the time line, one after another off the main thread, into a
 * cache folder; each frame is delivered on the main thread.
 */
public class FrameRetrieverManager {

    public interface FrameListener {
        void onFrameLoaded(int index, Bitmap frame);
    }

    private final File cacheDir;
    private final ThreadPoolExecutor executor = Utils.createThreadPoolExecutor(1, "FrameRetriever");
    /**
     * Set by initRetriever; loadFrames does nothing while it is null.
     */
    private File input;
    private FFMpeg current;
    /**
     * Counts loadFrames calls. A run whose number no longer matches stops, and any of its frames
     * still waiting for the main thread are not delivered.
     */
    private int generation;
    private boolean released;

    public FrameRetrieverManager(NVFragment fragment) {
        cacheDir = new File(fragment.getContext().getCacheDir(), "timeline_frames");
    }

    public void initRetriever(File input) {
        this.input = input;
        cacheDir.mkdirs();
    }

    /**
     * Loads {@code count} frames spread evenly over {@code durationMs}, each {@code height} px
     * high; a new request drops the frames of the previous one.
     */
    public void loadFrames(final int count, final int durationMs, final int height, final FrameListener listener) {
        if (input == null || released) {
            return;
        }
        cancelCurrent();
        final int run;
        synchronized (this) {
            run = ++generation;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    FFMpeg ffmpeg;
                    synchronized (FrameRetrieverManager.this) {
                        // Checked before every frame, so a newer request or release ends this run
                        // within one grab.
                        if (run != generation || released) {
                            return;
                        }
                        // Stored under the lock so cancelCurrent, called from another thread, can
                        // stop this grab.
                        ffmpeg = current = new FFMpeg();
                    }
                    File file = new File(cacheDir, "frame_" + run + "_" + i + ".jpg");
                    try {
                        // Takes the middle of the i-th of count equal slices, in seconds. For
                        // example, count 8 and durationMs 16000 give 1.0 s, 3.0 s, and so on up to
                        // 15.0 s; the width passed is 0 and the height is the given one.
                        ffmpeg.grabFrame(input, file, (i + 0.5) * durationMs / count / 1000.0, 0, height);
                    } catch (IOException e) {
                        // A failed grab leaves that index undelivered, and the loop goes on to the
                        // next frame.
                        continue;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    // The bitmap is now in memory, so the temporary JPEG is removed at once.
                    file.delete();
                    final int index = i;
                    Utils.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the main thread because a newer request or release may
                            // have come after the grab; a file that could not be decoded gives a
                            // null bitmap, which is not delivered.
                            if (run == generation && !released && bitmap != null) {
                                listener.onFrameLoaded(index, bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    private synchronized void cancelCurrent() {
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Setting released before cancelling makes the running loop quit at its next check instead of
     * starting another grab.
     */
    public void release() {
        synchronized (this) {
            released = true;
        }
        cancelCurrent();
        executor.shutdown();
    }
}
