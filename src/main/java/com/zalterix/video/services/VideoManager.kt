/*
 * Runs FFMpeg tasks on a two-thread pool, each task with its own FFMpeg instance held in a shared
 * set while it runs, so abortAll can cancel it. submit posts onActionStarted, runs the work, and
 * posts a single final report. That report is the Runnable the work returned on success, or
 * onActionFailed if the work threw; onActionCancelled replaces either whenever the instance was
 * cancelled. cropVideo and getCoverImage only describe their work and its success report.
 */
package com.zalterix.video.services

import com.zalterix.app.NVContext
import com.zalterix.util.Utils
import com.zalterix.video.IVideoServiceCallback

import ffmpeg.base.FFMpeg

import java.io.File
import java.util.Collections

/**
 * Runs video tasks off the main thread through FFMpeg; each task reports to its callback on the
 * main thread: started when submitted, then progress, its result, failed or cancelled.
 */
class VideoManager(ctx: NVContext) {
    companion object {
        /** The short side of a cropped video. */
        const val OUTPUT_SHORT_SIDE = 540
    }

    private val executor = Utils.createThreadPoolExecutor(2, "VideoManager")
    /**
     * Touched from the caller's thread and the pool threads; abortAll and submit's final step also
     * lock it as a whole.
     */
    private val running = Collections.synchronizedSet(HashSet<FFMpeg>())

    fun fetchStreamInfo(file: File): FFMpeg.Companion.StreamInfo = FFMpeg.probe(file)

    /**
     * Writes [durationSec] seconds of [input] from [startSec] to [output], scaled so its short side
     * is [OUTPUT_SHORT_SIDE].
     */
    fun cropVideo(input: File, output: File, durationSec: Int, startSec: Int, callback: IVideoServiceCallback?, tag: String?) {
        submit(callback) { ffmpeg ->
            val info = FFMpeg.probe(input)
            // A portrait source such as 1080×1920 gets 540 in the first size argument and 0 in the
            // second. A landscape or square source gets the reverse, so the short side becomes
            // 540.
            val portrait = info.height > info.width
            ffmpeg.crop(input, output, startSec, durationSec, if (portrait) OUTPUT_SHORT_SIDE else 0,
                if (portrait) 0 else OUTPUT_SHORT_SIDE) { rate ->
                Utils.post { callback?.onProgress(rate, tag) }
            }
            // Returned rather than posted, so submit can still swap it for a cancel report.
            Runnable { callback?.onVideoProcessed(output.path) }
        }
    }

    /**
     * Writes the frame at [positionSec] to [output]; a given [width] or [height] sets that side and
     * the other keeps the aspect.
     */
    fun getCoverImage(input: File, output: File, positionSec: Int, width: Int = 0, height: Int = 0,
                      callback: IVideoServiceCallback? = null) {
        submit(callback) { ffmpeg ->
            ffmpeg.grabFrame(input, output, positionSec.toDouble(), width, height)
            // Index 0 is passed to onFramePicturesLoaded for the single grabbed frame.
            Runnable { callback?.onFramePicturesLoaded(0, output) }
        }
    }

    /** Cancels every submitted task that has not reported yet. */
    fun abortAll() {
        // The set is locked while iterating, so submit's removal cannot change it mid-loop.
        synchronized(running) {
            for (ffmpeg in running) {
                ffmpeg.cancel()
            }
        }
    }

    private fun submit(callback: IVideoServiceCallback?, work: (FFMpeg) -> Runnable) {
        val ffmpeg = FFMpeg()
        running.add(ffmpeg)
        Utils.post { callback?.onActionStarted() }
        executor.execute {
            var report: Runnable
            try {
                report = work(ffmpeg)
            } catch (e: Exception) {
                report = Runnable { callback?.onActionFailed(e) }
            }
            // Removal and the cancelled check share the lock with abortAll. An instance is either
            // cancelled while still in the set and reports cancelled, or removed first and keeps
            // its own report.
            synchronized(running) {
                running.remove(ffmpeg)
                if (ffmpeg.cancelled) {
                    report = Runnable { callback?.onActionCancelled() }
                }
            }
            Utils.post(report)
        }
    }
}
