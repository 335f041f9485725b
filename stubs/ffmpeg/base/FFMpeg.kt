/*
 * Stand-in for the FFmpeg binding library (package ffmpeg.base), which no registry serves: probes,
 * trims and grabs frames by running the system's ffprobe and ffmpeg processes.
 */
package ffmpeg.base

import java.io.File
import java.io.IOException
import java.util.LinkedList

/**
 * One ffmpeg job at a time; [cancel] stops the running process from any thread.
 */
class FFMpeg {
    companion object {
        class StreamInfo(val hasError: Boolean, val vCodecType: String?, val aCodecType: String?,
                         val durationInSecond: Double, val width: Int, val height: Int)

        /**
         * Reads the codec of the first video and audio stream, the video size and the duration;
         * hasError when ffprobe cannot read the file.
         */
        @JvmStatic
        fun probe(file: File): StreamInfo {
            try {
                val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,codec_name,width,height:format=duration", file.absolutePath)
                    .redirectErrorStream(true).start()
                val lines = process.inputStream.bufferedReader().readLines()
                if (process.waitFor() != 0) {
                    return StreamInfo(true, null, null, 0.0, 0, 0)
                }
                var vCodec: String? = null
                var aCodec: String? = null
                var width = 0
                var height = 0
                var duration = 0.0
                var section = HashMap<String, String>()
                for (line in lines) {
                    when {
                        line == "[/STREAM]" -> {
                            if (section["codec_type"] == "video" && vCodec == null) {
                                vCodec = section["codec_name"]
                                width = section["width"]?.toIntOrNull() ?: 0
                                height = section["height"]?.toIntOrNull() ?: 0
                            } else if (section["codec_type"] == "audio" && aCodec == null) {
                                aCodec = section["codec_name"]
                            }
                            section = HashMap()
                        }
                        line.startsWith("duration=") -> duration = line.substring(9).toDoubleOrNull() ?: 0.0
                        line.contains('=') -> section[line.substringBefore('=')] = line.substringAfter('=')
                    }
                }
                return StreamInfo(vCodec == null && aCodec == null, vCodec, aCodec, duration, width, height)
            } catch (e: IOException) {
                return StreamInfo(true, null, null, 0.0, 0, 0)
            }
        }

        private fun scale(width: Int, height: Int): String =
            "scale=" + (if (width > 0) width else -2) + ":" + (if (height > 0) height else -2)
    }

    private var process: Process? = null

    @Volatile
    var cancelled = false
        private set

    /**
     * Writes [durationSec] seconds from [startSec] as an H.264/AAC mp4, scaled to [width] x
     * [height] (0 keeps the aspect for that side; both 0 keep the size). [progress] gets the
     * written fraction.
     */
    @Throws(IOException::class)
    fun crop(input: File, output: File, startSec: Int, durationSec: Int, width: Int, height: Int,
             progress: ((Float) -> Unit)?) {
        val args = mutableListOf("-ss", startSec.toString(), "-i", input.absolutePath, "-t", durationSec.toString())
        if (width > 0 || height > 0) {
            args += listOf("-vf", scale(width, height))
        }
        args += listOf("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-movflags", "+faststart", output.absolutePath)
        run(args, durationSec * 1000000L, progress)
    }

    /**
     * Writes the frame at [positionSec] as an image, scaled like [crop].
     */
    @Throws(IOException::class)
    fun grabFrame(input: File, output: File, positionSec: Double, width: Int, height: Int) {
        val args = mutableListOf("-ss", positionSec.toString(), "-i", input.absolutePath, "-frames:v", "1")
        if (width > 0 || height > 0) {
            args += listOf("-vf", scale(width, height))
        }
        args += listOf("-q:v", "3", output.absolutePath)
        output.delete()
        run(args, 0, null)
        if (!cancelled && !output.exists()) {
            throw IOException("no frame at " + positionSec + "s in " + input)
        }
    }

    fun cancel() {
        synchronized(this) {
            cancelled = true
            process?.destroy()
        }
    }

    private fun run(args: List<String>, durationUs: Long, progress: ((Float) -> Unit)?) {
        val command = listOf("ffmpeg", "-nostdin", "-y", "-v", "error", "-nostats", "-progress", "pipe:1") + args
        val started: Process
        synchronized(this) {
            if (cancelled) return
            started = ProcessBuilder(command).redirectErrorStream(true).start()
            process = started
        }
        val messages = LinkedList<String>()
        started.inputStream.bufferedReader().forEachLine { line ->
            if (line.startsWith("out_time_us=")) {
                val us = line.substring(12).toLongOrNull()
                if (progress != null && durationUs > 0 && us != null) {
                    progress(Math.min(1f, Math.max(0f, us.toFloat() / durationUs)))
                }
            } else if (!line.contains('=')) {
                messages.add(line)
                if (messages.size > 5) messages.removeFirst()
            }
        }
        val code = started.waitFor()
        synchronized(this) { process = null }
        if (code != 0 && !cancelled) {
            throw IOException("ffmpeg exited with " + code + ": " + messages.joinToString("\n"))
        }
    }
}
