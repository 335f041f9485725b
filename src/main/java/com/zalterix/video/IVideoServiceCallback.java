/*
 * Callbacks for one VideoManager task: a start signal, progress updates, results as a processed
 * path or a file per frame index, and an end by failure or cancellation.
 */
package com.zalterix.video;

import java.io.File;

/**
 * Reports of one VideoManager task, delivered on the main thread.
 */
public interface IVideoServiceCallback {
    void onActionStarted();

    /**
     * @param progressRate the done fraction, 0 to 1
     * @param tag          the tag the task was started with
     */
    void onProgress(float progressRate, String tag);

    void onVideoProcessed(String path);

    void onFramePicturesLoaded(int index, File file);

    void onActionFailed(Exception e);

    void onActionCancelled();
}
