/*
 * Lets the user choose a cut interval of an input video on a timeline while previewing it in an
 * IJK player, then crops that interval and grabs a cover image through VideoManager, returning the
 * output path, duration and size as the activity result. onActivityCreated checks the parameters
 * and sets up the player; initVideoTimeLine runs at once and again when the player is prepared,
 * checks stream info and codecs, and installs the seek-complete handler. Timeline callbacks share
 * seeking, controllerActive and seekRequestQueue with that handler to throttle seeks. The Next
 * button starts two tasks; their callbacks share inProgressTaskCount, hasFailedTaskInThisShot and
 * cancelled with the progress dialog's dismiss listener.
 */
package com.zalterix.video

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.ijk.IjkVideoView
import com.zalterix.app.NVFragment
import com.zalterix.mediaeditor.R
import com.zalterix.photos.PhotoManager
import com.zalterix.util.Utils
import com.zalterix.util.dialog.AlertDialog
import com.zalterix.util.dialog.ProgressDialog
import com.zalterix.util.statusbar.StatusBarUtils
import com.zalterix.video.services.FrameRetrieverManager
import com.zalterix.video.services.VideoManager
import com.zalterix.video.widget.MediaTimeLineComponent

import ffmpeg.base.FFMpeg

import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Receives drag, controller and replay events from MediaTimeLineComponent as its TimeLineCallback.
 */
class MediaEditorFragment : NVFragment(), MediaTimeLineComponent.TimeLineCallback {
    private lateinit var inputFile: File
    private lateinit var outputFileDir: File
    private var maxOutputLength: Int = 0
    private lateinit var photoManager: PhotoManager
    private lateinit var outputFileName: String
    private lateinit var frameRetrieverManager: FrameRetrieverManager
    private lateinit var inputStreamInfo: FFMpeg.Companion.StreamInfo
    private var videoAutoPlayEndPosInMs = 0
    /**
     * Seek targets in ms that arrive while a seek is in flight; the seek-complete handler takes
     * one per event, and drags keep at most three, the newest ones.
     */
    private val seekRequestQueue = LinkedList<Int>()
    private var outputHeight = 0
    private var outputWidth = 0
    private var outputDuration = 0
    /**
     * Holds -1 until the first onStop; onStart only seeks back when this is above zero, so a stop
     * at position 0 is not restored either.
     */
    private var lastPausedTimeInMs: Int = -1

    private var lastSeekPreviewTime: Int = 0
    /**
     * True from the first delayed seek of a drag until a seek-complete event finds no queued
     * target.
     */
    private var seeking: Boolean = false
    private var controllerActive: Boolean = false
    /**
     * Whether playback should run; flipped by tapping the video container and cleared by the Next
     * button.
     */
    private var autoPlaying = true

    private lateinit var videoManager : VideoManager

    companion object {
        const val TAG_SCREENSHOT_TASK = "screenshot"
        const val TAG_VIDEO_TASK = "video"

        /**
         * Holds the fragment weakly so a running task does not keep it reachable; every callback
         * does nothing once it is gone, and processVideo gives each task its own instance.
         */
        private class DefaultVideoServiceCallback(fragment: MediaEditorFragment) : IVideoServiceCallback {
            private val ref : WeakReference<MediaEditorFragment>? = WeakReference(fragment)

            override fun onActionStarted() {
                ref?.get()?.apply {
                    if (!cancelled) {
                        // Each started task is counted; the progress dialog closes only when the
                        // count returns to zero.
                        inProgressTaskCount++
                        progress.show()
                        progress.updateProgress("0%")
                        hasFailedTaskInThisShot = false
                    }
                }
            }

            override fun onActionFailed(e: Exception?) {
                ref?.get()?.apply {
                    // After a cancel, a failure neither changes the count nor shows a toast.
                    if (cancelled) return
                    hasFailedTaskInThisShot = true
                    inProgressTaskCount--
                    if (inProgressTaskCount == 0) {
                        progress.dismiss()
                        Toast.makeText(context, context?.resources?.getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onProgress(progressRate: Float, tag: String?) {
                // Only progress tagged TAG_VIDEO_TASK reaches the dialog, so the cover task does
                // not move the percentage.
                if (tag != TAG_VIDEO_TASK) return
                ref?.get()?.apply {
                    // Round to integer.
                    val progressToNow = (progressRate * 100 + 0.5f).toInt()
                    progress.updateProgress(progressToNow.toString() + "%")
                }
            }

            override fun onVideoProcessed(path: String) {
                // A finished crop and a loaded cover picture both count as a successful completion
                // through touchDown.
                touchDown()
            }


            override fun onActionCancelled() {
                ref?.get()?.apply {
                    // Unlike the other callbacks, this decrement runs even when cancelled is set.
                    inProgressTaskCount--
                    if (inProgressTaskCount == 0) {
                        progress.dismiss()
                    }
                }
            }

            override fun onFramePicturesLoaded(index: Int, file: File?) {
                touchDown()
            }

            /**
             * Called as each task succeeds; the last one to finish either shows a retry toast, if
             * any task failed, or returns the result and finishes.
             */
            private fun touchDown() {
                ref?.get()?.apply {
                    if (!cancelled) {
                        inProgressTaskCount--
                        if (inProgressTaskCount == 0) {
                            // Read by the dismiss listener so playback is not resumed when the
                            // screen is about to finish.
                            tasksTouchDown = !hasFailedTaskInThisShot
                            // Runs the dismiss listener; with the count at zero it leaves
                            // cancelled false and calls abortAll with no tasks left.
                            progress.dismiss()
                            if (hasFailedTaskInThisShot) {
                                Toast.makeText(context, context?.resources?.getString(R.string.try_again), Toast.LENGTH_SHORT).show()
                            } else {
                                val intent = Intent()
                                // Same file that processVideo passes to cropVideo.
                                intent.putExtra("outputVideoPath", File(outputFileDir, outputFileName + ".mp4").path)
                                intent.putExtra("outputVideoDuration", outputDuration)
                                intent.putExtra("outputVideoWidth", outputWidth)
                                intent.putExtra("outputVideoHeight", outputHeight)
                                // Passed through unchanged from the launch parameters.
                                intent.putExtra("entryInfo", getStringParam("entryInfo"))
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Set by the dismiss listener when tasks are still running, reset by the Next button; while
     * set, the start, failure and success callbacks do nothing.
     */
    internal var cancelled: Boolean = false
    /**
     * Built on first use; dismissing it, by the user or by code, aborts every VideoManager task
     * and resumes playback unless a result is being delivered.
     */
    val progress: ProgressDialog by lazy {
        ProgressDialog(context)
            .apply {
                setOnDismissListener {
                    cancelled = inProgressTaskCount > 0
                    videoManager.abortAll()
                    if (!tasksTouchDown) {
                        changeVideoPlaybackStatus(false)
                        autoPlaying = true
                    }
                }
            }
    }

    /**
     * Shared between the task callbacks and the dismiss listener.
     */
    @Volatile
    var tasksTouchDown: Boolean = false

    @Volatile
    var inProgressTaskCount = 0

    @Volatile
    var hasFailedTaskInThisShot = false

    private var isMute = false

    /**
     * Set when the user takes the timeline controller; while it stays set, seek-complete events
     * keep the player paused and replays with sourceType 1 are ignored.
     */
    override fun onControllerActive() {
        controllerActive = true
    }

    /**
     * Shows the selected length rounded to whole seconds (15400 ms gives 15.9, so 15"), mutes the
     * preview and throttles seeks during a drag.
     */
    override fun onFrameLocatedDuringMove(timeInMs: Int, length: Int) {
        if (length >= 0) {
            findViewById<TextView>(R.id.time_line_controller_length).text = formatCropInterval((length.toFloat() / 1000 + 0.5f).toInt())
        }

        // Repeated reports of the same position cause no new seek.
        if (lastSeekPreviewTime == timeInMs) {
            return
        }
        // Volume comes back in onReplayTriggered.
        if (!isMute) {
            findViewById<IjkVideoView>(R.id.video_view_player)?.player?.setVolume(0f, 0f)
            isMute = true
        }

        lastSeekPreviewTime = timeInMs
        if (!seeking) {
            // The first seek of a drag waits 40 ms; while it is pending, later positions queue and
            // are handled by the seek-complete info event.
            Utils.postDelayed(Runnable {
                findViewById<IjkVideoView>(R.id.video_view_player)?.seekTo(timeInMs)
            }, 40)
            seeking = true
            findViewById<MediaTimeLineComponent>(R.id.video_time_line_component)?.setSeeking(true)
        } else {
            // Drops the oldest target so the queue holds at most three.
            if (seekRequestQueue.size > 2) {
                seekRequestQueue.removeFirst()
            }
            seekRequestQueue.addLast(timeInMs)
        }
    }

    /**
     * Ends a drag or restarts the selected interval: restores sound, clears queued targets and
     * seeks to timeInMs, starting playback only when autoPlaying is set.
     */
    override fun onReplayTriggered(timeInMs: Int, videoEndPosInMs: Int, sourceType: Int) {
        if ((controllerActive || seeking) && sourceType == 1) {
            return
        }
        controllerActive = false
        seekRequestQueue.clear()
        videoAutoPlayEndPosInMs = videoEndPosInMs
        findViewById<IjkVideoView>(R.id.video_view_player)?.player?.setVolume(1f, 1f)
        isMute = false
        // The queue was just cleared, so this target is its only entry.
        if (seeking) {
            // A seek is in flight, so the target joins the queue for the seek-complete handler.
            seekRequestQueue.addLast(timeInMs)
        } else {
            findViewById<IjkVideoView>(R.id.video_view_player)?.seekTo(timeInMs)
            if (autoPlaying) {
                findViewById<IjkVideoView>(R.id.video_view_player)?.start()
            }
        }
    }

    /**
     * Takes whole seconds; 75 gives 1'15", 120 gives 2' and 0 gives "0".
     */
    private fun formatCropInterval(interval:Int): String {
        val seconds = interval %60
        val minutes = interval / 60
        val builder = StringBuilder()
        if (minutes > 0 && seconds > 0) {
            builder.append(String.format(Locale.US, "%d'%d\"", minutes, seconds))
        } else if (minutes > 0) {
            builder.append(String.format(Locale.US, "%d'", minutes))
        } else if (seconds > 0) {
            builder.append(String.format(Locale.US, "%d\"", seconds))
        } else {
            builder.append("0")
        }
        return builder.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setTranslucentStatusBar(this, ColorDrawable(Color.BLACK))
        setTitle(resources.getString(R.string.video_editor))
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_editor, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both managers are set before the parameter check, so onDestroyView can still release
        // them after an early return.
        this.videoManager = getService("videoManager") as VideoManager
        frameRetrieverManager = FrameRetrieverManager(this)
        val videoPath = getStringParam("inputFile")
        val fileDirPath = getStringParam("outputFileDir")
        // Rejects a missing input file, a path containing ';' or a missing output directory before
        // the input's lateinit fields are set.
        if (videoPath == null || !File(videoPath).exists() || videoPath.contains(";") || fileDirPath == null) {
            showInvalidDialog()
            return
        }

        inputFile = File(videoPath)
        outputFileDir = File(fileDirPath)
        maxOutputLength = getIntParam("maxOutputLength")
        // A missing or non-positive parameter falls back to 15.
        if (maxOutputLength <= 0) {
            maxOutputLength = 15
        }

        if (!outputFileDir.exists()) {
            outputFileDir.mkdirs()
        }
        photoManager = PhotoManager(this)
        // Base name without extension; ".mp4" and ".jpg" are added in touchDown and processVideo.
        outputFileName = photoManager.getNewVideoName(outputFileDir)

        // Must run before initVideoTimeLine, which hands frameRetrieverManager to the timeline.
        frameRetrieverManager.initRetriever(inputFile)

        setActionBarRightButton(R.string.next, resources.getDrawable(R.drawable.button_round_blue),
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears a previous cancel, pauses without the play button and stops auto play
                    // before the tasks start.
                    cancelled = false
                    changeVideoPlaybackStatus(true, false)
                    autoPlaying = false
                    processVideo()
                }
            }
        )

        // Runs now and again from onPrepared; each call fetches stream info again and
        // reinitialises the timeline.
        initVideoTimeLine()
        findViewById<IjkVideoView>(R.id.video_view_player).setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: IMediaPlayer?) {
                initVideoTimeLine()
            }
        })

        findViewById<IjkVideoView>(R.id.video_view_player).setOnErrorListener(object : IMediaPlayer.OnErrorListener {
            // Any player error shows the invalid-input dialog; returning true marks it handled.
            override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                showInvalidDialog()
                return true
            }
        })

        findViewById<IjkVideoView>(R.id.video_view_player).setVideoPath(inputFile.absolutePath)

        // The player starts in the playing state, matching autoPlaying.
        findViewById<MediaTimeLineComponent>(R.id.video_time_line_component).playbackStatusChanged(true)
        findViewById<FrameLayout>(R.id.video_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (autoPlaying) {
                    changeVideoPlaybackStatus(true)
                } else {
                    changeVideoPlaybackStatus(false)
                }
                autoPlaying = !autoPlaying
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Returns to where onStop paused and resumes only if the user had not paused.
        if (lastPausedTimeInMs > 0) {
            findViewById<IjkVideoView>(R.id.video_view_player).seekTo(lastPausedTimeInMs)
            if (autoPlaying) {
                changeVideoPlaybackStatus(false, false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Saves the position and pauses without showing the play button.
        lastPausedTimeInMs = findViewById<IjkVideoView>(R.id.video_view_player).currentPosition
        changeVideoPlaybackStatus(true, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is stopped and released before the tasks are aborted and the frame retriever
        // is released.
        findViewById<IjkVideoView>(R.id.video_view_player).stopPlayback()
        findViewById<IjkVideoView>(R.id.video_view_player).release(true)
        videoManager.abortAll()
        frameRetrieverManager.release()
    }

    /**
     * Keeps the play button, the player and the timeline's playback state in step.
     */
    private fun changeVideoPlaybackStatus(paused: Boolean, showPlayBtn: Boolean = true) {
        if (paused) {
            findViewById<ImageView>(R.id.player_button)?.visibility = if (showPlayBtn) View.VISIBLE else View.GONE
            findViewById<IjkVideoView>(R.id.video_view_player).pause()
            findViewById<MediaTimeLineComponent>(R.id.video_time_line_component).playbackStatusChanged(false)
        } else {
            findViewById<ImageView>(R.id.player_button)?.visibility = View.GONE
            findViewById<IjkVideoView>(R.id.video_view_player).start()
            findViewById<MediaTimeLineComponent>(R.id.video_time_line_component).playbackStatusChanged(true)
        }
    }

    /**
     * Cannot be cancelled, so OK is the only way out, and it finishes with RESULT_CANCELED.
     */
    private fun showInvalidDialog() {
        val alertDialog = AlertDialog(context)
        alertDialog.setMessage(R.string.invalid_input)
        alertDialog.addButton(android.R.string.ok, 0, object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Shows the invalid-input dialog when the stream info has an error or a codec is not
     * supported; otherwise installs the info listener and builds the timeline.
     */
    private fun initVideoTimeLine() {
        inputStreamInfo = videoManager.fetchStreamInfo(inputFile)
        if (inputStreamInfo.hasError || !isInputCodecSupported(inputStreamInfo)) {
            showInvalidDialog()
            return
        }

        findViewById<IjkVideoView>(R.id.video_view_player).setOnInfoListener(object : IMediaPlayer.OnInfoListener {
            override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                when (what) {
                    // Buffering finished.
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        mp?.start()
                    }
                    // Frame after a seek has been rendered.
                    IMediaPlayer.MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE -> {
                        // Reads as (!controllerActive && !seeking) || queue empty: seeking ends
                        // when nothing is queued or no drag or seek is active; otherwise the next
                        // queued target is sought after 40 ms.
                        if (!controllerActive && !seeking || seekRequestQueue.isEmpty()) {
                            seeking = false
                            findViewById<MediaTimeLineComponent>(R.id.video_time_line_component)
                                ?.setSeeking(false)
                        } else {
                            Utils.postDelayed(Runnable {
                                // The queue may have been cleared by onReplayTriggered during the
                                // delay.
                                if (seekRequestQueue.isEmpty()) return@Runnable
                                findViewById<IjkVideoView>(R.id.video_view_player)
                                    ?.seekTo(seekRequestQueue.removeFirst())
                            }, 40)
                        }

                        // The frame is shown but playback stays paused while dragging, seeking or
                        // paused by the user.
                        if (controllerActive || seeking || !autoPlaying) {
                            mp?.pause()
                        }
                    }
                }
                return true
            }
        })
        findViewById<MediaTimeLineComponent>(R.id.video_time_line_component)?.apply {
            // The duration is truncated to whole seconds; the returned maximum cut length is in
            // ms, as its division by 1000 for the label shows.
            val maxCutDuration = initTimeLine(this@MediaEditorFragment.findViewById<IjkVideoView>(R.id.video_view_player)!!.player, frameRetrieverManager, inputStreamInfo.durationInSecond.toInt(), maxOutputLength, this@MediaEditorFragment)
            this@MediaEditorFragment.findViewById<TextView>(R.id.time_line_controller_length).text = formatCropInterval((maxCutDuration.toFloat() / 1000 + 0.5f).toInt())
            videoAutoPlayEndPosInMs = maxCutDuration
        }
    }

    /**
     * Accepts the input only when the video codec, and the audio codec if there is one, match a
     * list entry ignoring case.
     */
    private fun isInputCodecSupported(streamInfo: FFMpeg.Companion.StreamInfo): Boolean {
        val vCodec = streamInfo.vCodecType
        if (vCodec == null) {
            return false
        } else {
            val list = "h264,mpeg4,vp9,mp3,aac,ac3,vorbis,yuv4,mjpeg,gif,png,bmp".split(",")
            if (list.isNullOrEmpty()) {
                return false
            }
            var vCodecFound = false
            // A stream with no audio codec needs only a video match.
            var aCodecFound = streamInfo.aCodecType == null

            for (codec in list) {
                if (codec.equals(vCodec, true)) {
                    vCodecFound = true
                } else if (codec.equals(streamInfo.aCodecType, true)) {
                    aCodecFound = true
                }
                if (vCodecFound && aCodecFound) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * curCutPosition holds start and end in ms; for 2300 and 17800, startPosition is 2 (2.8
     * truncated), outputDuration is 16 (15.5 + 0.5) and coverPosition is 2 + 16 * 0.3 = 6.8,
     * truncated to 6.
     */
    private fun processVideo() {
        val curCutPosition = findViewById<MediaTimeLineComponent>(R.id.video_time_line_component).curCutPosition
        val startPosition = (curCutPosition[0].toFloat() / 1000 + 0.5f).toInt()
        val dur = (curCutPosition[1] - curCutPosition[0]).toFloat() / 1000 + 0.5f
        outputDuration = dur.toInt()
        val coverPosition = (startPosition + outputDuration * 0.3).toInt()

        val outputVideo = File(outputFileDir, outputFileName + ".mp4")
        val outputThumbnail = File(outputFileDir, outputFileName + ".jpg")

        videoManager.cropVideo(inputFile, outputVideo, outputDuration,
            startPosition, DefaultVideoServiceCallback(this), TAG_VIDEO_TASK)

        val inputVideoWidth = inputStreamInfo.width
        val inputVideoHeight = inputStreamInfo.height
        // Portrait input gets width 540 with scaled height (1080x1920 gives 540x960); otherwise
        // height is 540 with scaled width (1920x1080 gives 960x540). A zero dimension falls back
        // to 960, and square input takes the landscape branch.
        if (inputVideoHeight > inputVideoWidth) {
            outputWidth = 540
            outputHeight = if (inputVideoWidth > 0) (inputVideoHeight * (540f / inputVideoWidth)).toInt() else 960
            // The 540 goes to the width position here, while the landscape branch passes it as
            // height.
            videoManager.getCoverImage(inputFile, outputThumbnail, coverPosition, 540, callback = DefaultVideoServiceCallback(this))
        } else {
            outputHeight = 540
            outputWidth = if (inputVideoHeight > 0) (inputVideoWidth * (540f / inputVideoHeight)).toInt() else 960
            videoManager.getCoverImage(inputFile, outputThumbnail, coverPosition, height = 540, callback = DefaultVideoServiceCallback(this))
        }
    }

}
