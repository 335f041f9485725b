/*
 * Robolectric tests drive MediaEditorFragment inside FragmentHostActivity, which is opened by an
 * intent carrying inputFile, outputFileDir and maxOutputLength. The input clips are real files
 * that the system ffmpeg binary writes into a temporary folder, and the outputs are measured with
 * ffprobe, so both tools must be on the PATH. Each test opens the editor, clicks or cancels
 * through its views, and then reads the activity's result code and intent, the time line or the
 * player. Work that does not end at once, such as the cut, is awaited by waitFor, which sleeps and
 * drains the main looper until a condition holds.
 */
package com.zalterix.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ijk.IjkVideoView;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentHostActivity;
import com.zalterix.video.widget.MediaTimeLineComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Robolectric's media player decodes nothing, so every source is reported as 17000 ms
        // long, matching the generated clips, and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(17000, 0));
    }

    /**
     * Merges stderr into stdout and reads the whole output before waiting, so a process that
     * writes a lot cannot stall on a full pipe. A non-zero exit fails the test with that output as
     * the message. Otherwise the output is returned trimmed, for example "8.012" or "960,540".
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out.trim();
    }

    /** A 17 s 160x90 video with audio. */
    private File video(String name, String codec) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Two lavfi inputs give a 160x90, 10 fps test picture and a sine tone, both 17 s long;
        // codec picks the video encoder, and -shortest ends the file with the shorter stream.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10:duration=17", "-f", "lavfi",
                "-i", "sine=duration=17", "-c:v", codec, "-c:a", "aac", "-shortest", file.getPath());
        return file;
    }

    private static void idle() {
        // Runs every task already posted to the main looper. Without it, posted callbacks such as
        // dialog or result handling would never run in the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept so that invalidInputShowsTheDialogAndCancels can tear down each activity before it
     * opens the next one.
     */
    private ActivityController<FragmentHostActivity> controller;

    private Activity open(String input, int maxOutputLength) {
        Intent intent = FragmentHostActivity.intent(RuntimeEnvironment.getApplication(), MediaEditorFragment.class)
                .putExtra("inputFile", input)
                .putExtra("outputFileDir", new File(tmp.getRoot(), "out").getPath())
                .putExtra("maxOutputLength", maxOutputLength);
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // has its views before the test touches them.
        controller = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // A wall-clock deadline of 30 s, because the cut runs as real ffmpeg processes whose time
        // the looper does not control.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Draining the looper after each sleep delivers what background work posted back;
            // without it, isFinishing would never turn true.
            idle();
        }
    }

    @Test
    public void nextReturnsTheCutVideoAndCover() throws Exception {
        // A 17 s clip with maxOutputLength 8, so the cut expected below is 8 s long.
        Activity activity = open(video("in.mp4", "libx264").getPath(), 8);
        activity.findViewById(R.id.actionbar_right).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String path = result.getStringExtra("outputVideoPath");
        assertTrue(path, path.endsWith(".mp4"));
        assertEquals(8, result.getIntExtra("outputVideoDuration", 0));
        // The real duration of the written file must be within 0.3 s of 8 s.
        assertEquals(8.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path)), 0.3);
        // The cover sits beside the video with a .jpg extension, and it must be 960x540 even
        // though the source is 160x90.
        assertEquals("960,540", run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0",
                path.replace(".mp4", ".jpg")));
    }

    @Test
    public void invalidInputShowsTheDialogAndCancels() throws Exception {
        // One path names no file at all, and the other holds an mpeg2video stream; both must make
        // the editor refuse the input.
        String[] inputs = {new File(tmp.getRoot(), "missing.mp4").getPath(), video("mpeg2.mp4", "mpeg2video").getPath()};
        for (String input : inputs) {
            Activity activity = open(input, 8);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(input, dialog.isShowing());
            ArrayList<View> ok = new ArrayList<>();
            // The OK button is found by its label, and get(0) throws if the dialog shows no view
            // with that text.
            dialog.getWindow().getDecorView().findViewsWithText(ok, activity.getString(android.R.string.ok),
                    View.FIND_VIEWS_WITH_TEXT);
            ok.get(0).performClick();
            assertTrue(input, activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            // Tears this activity down before the next input opens its own.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void zeroMaxOutputLengthCutsFifteenSeconds() throws Exception {
        Activity activity = open(video("in.mp4", "libx264").getPath(), 0);
        MediaTimeLineComponent timeLine = activity.findViewById(R.id.video_time_line_component);
        // With maxOutputLength 0 the cut defaults to 0..15000 ms of the 17 s clip, and the length
        // label reads 15".
        assertArrayEquals(new int[]{0, 15000}, timeLine.getCurCutPosition());
        assertEquals("15\"", ((TextView) activity.findViewById(R.id.time_line_controller_length)).getText().toString());
    }

    @Test
    public void dismissingTheProgressCancelsTheTasksAndResumesPlayback() throws Exception {
        Activity activity = open(video("in.mp4", "libx264").getPath(), 8);
        MediaEditorFragment fragment = (MediaEditorFragment) ((FragmentHostActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        IjkVideoView player = activity.findViewById(R.id.video_view_player);
        // The player is already playing after open, because the shadow player prepares at once.
        assertTrue(player.getPlayer().isPlaying());

        activity.findViewById(R.id.actionbar_right).performClick();
        idle();
        // While the cut runs, a progress dialog is shown and playback is paused.
        assertTrue(fragment.getProgress().isShowing());
        assertFalse(player.getPlayer().isPlaying());

        // cancel() rather than dismiss(), so the dialog's cancel listener fires.
        fragment.getProgress().cancel();
        idle();
        assertTrue(player.getPlayer().isPlaying());
        // Whether a task ended before the cancel or reports later, no result is returned.
        for (int i = 0; i < 20; i++) {
            // About 1 s in total (20 × 50 ms) for any late task report to reach the main thread
            // before the result is checked.
            Thread.sleep(50);
            idle();
        }
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
