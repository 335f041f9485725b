/*
 * Plays videos in FullscreenVideoPlayerActivity on the paused main looper, with ShadowMediaPlayer
 * supplying the duration and preparation delay for registered URLs. The first test steps time by
 * hand through preparation, playback, a pause, controller taps and stop, then checks the
 * VideoPlayed log line. The second test resolves YouTube links through the test backend: a known
 * id plays its media URL, and an unknown one sends the user to the YouTube watch page.
 */
package com.zalterix.video;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalterix.model.Feed;
import com.zalterix.testing.TestBackend;
import com.zalterix.util.JacksonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's video classes are instrumented so their clock is Robolectric's.
@Config(instrumentedPackages = "com.zalterix.video")
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerActivityTest {

    static void addMedia(String url, int durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the URL with the given duration and a 300 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(durationMs, 300));
    }

    static void idle(long ms) {
        // Advances the main looper's clock and runs what falls due; no real time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 400 × 25 ms, which is ten seconds of real time, for work done off the
        // main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void tap(FullscreenVideoPlayerActivity a) {
        long t = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down at the same point, which makes a single tap.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The 400 ms of looper time lets a pending tap decision run before the caller checks
        // visibility.
        idle(400);
    }

    @Test
    public void playsPausesTogglesControllerAndLogsTimeViewed() {
        // Media info is registered under this URL, so playback uses the registered duration and
        // delay.
        String url = "http://127.0.0.1:9/fullscreen.mp4";
        addMedia(url, 125000);
        Feed feed = new Feed();
        feed.id = "feed-1";
        Intent intent = FullscreenVideoPlayerActivity.intent(url).putExtra("fromHeadline", true)
                .putExtra("attachFeed", JacksonUtils.writeAsString(feed));
        long beforeResume = SystemClock.uptimeMillis();
        ActivityController<FullscreenVideoPlayerActivity> c = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent).setup();
        long afterResume = SystemClock.uptimeMillis();
        FullscreenVideoPlayerActivity a = c.get();
        // Right after setup the video is in state 2 and the loading view is shown.
        assertEquals(2, a.videoView.getCurrentState());
        assertEquals(View.VISIBLE, a.loading.getVisibility());

        // 3800 ms covers the 300 ms preparation plus about 3.5 s of playback, so the current time
        // reads 00:03 and progress is at least 3000.
        idle(3800);
        assertEquals(4, a.videoView.getCurrentState());
        assertEquals(View.INVISIBLE, a.loading.getVisibility());
        // 125000 ms is 125 s, shown as 02:05; the seek bar's maximum is the duration in
        // milliseconds.
        assertEquals("02:05", a.timeTotal.getText().toString());
        assertEquals("00:03", a.timeCurrent.getText().toString());
        assertEquals(125000, a.seekBar.getMax());
        assertTrue(a.seekBar.isEnabled() && a.seekBar.getProgress() >= 3000);
        assertEquals(View.INVISIBLE, a.controller.getVisibility());

        // The play button moves the video to state 5, and the controller shows while paused.
        a.btnPlay.performClick();
        assertEquals(5, a.videoView.getCurrentState());
        assertEquals(View.VISIBLE, a.controller.getVisibility());
        tap(a);
        assertEquals(View.INVISIBLE, a.controller.getVisibility());
        tap(a);
        assertEquals(View.VISIBLE, a.controller.getVisibility());

        // Playback began between beforeResume and afterResume, so the logged duration must lie in
        // [stop − afterResume, stop − beforeResume]. The 1000 ms idled after the pause must not be
        // added.
        long stop = SystemClock.uptimeMillis();
        c.pause();
        idle(1000);
        c.stop();
        String logged = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logging")) {
            // Keeps the last VideoPlayed line in the log.
            if (item.msg.startsWith("VideoPlayed")) logged = item.msg;
        }
        assertTrue(logged, logged.contains("objectId=feed-1") && logged.contains("playerType=FullScreen") && logged.contains("length=125000"));
        // The time viewed up to the pause, counted once.
        Matcher m = Pattern.compile("duration=(\\d+)").matcher(logged);
        assertTrue(m.find());
        long duration = Long.parseLong(m.group(1));
        assertTrue(logged, duration >= stop - afterResume && duration <= stop - beforeResume);
    }

    @Test
    public void youtubeLinkPlaysItsStreamAndAnUnknownOneGoesToYoutube() throws Exception {
        TestBackend.pointAppAt(RuntimeEnvironment.getApplication());
        // The media file must exist so the stream URL resolves to a real path on the backend.
        new File(TestBackend.mediaDir(), "ytKnown.mp4").createNewFile();
        String stream = TestBackend.url() + "/media/ytKnown.mp4";
        addMedia(stream, 60000);
        // An empty thumbUrl is passed so the activity does not load a thumbnail.
        Intent intent = FullscreenVideoPlayerActivity.intent("https://youtu.be/ytKnown").putExtra("thumbUrl", "");
        final FullscreenVideoPlayerActivity a = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent).setup().get();
        // Resolving the link goes through a network reply, so the test polls in real time before
        // stepping the clock 500 ms past preparation.
        await(() -> a.videoView.getCurrentState() > 1);
        idle(500);
        assertEquals(4, a.videoView.getCurrentState());
        // The link is played through the resolved media URL, not through the youtu.be address.
        assertEquals(stream, a.videoView.getStreamURI().toString());

        intent = FullscreenVideoPlayerActivity.intent("ytv://ytUnknown").putExtra("thumbUrl", "");
        final FullscreenVideoPlayerActivity b = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent).setup().get();
        // An unknown id fails to resolve, leaves the video in state −1 and finishes the activity.
        await(b::isFinishing);
        assertTrue(b.isFinishing());
        assertEquals(-1, b.videoView.getCurrentState());
        // Afterwards an intent for the id's YouTube watch page is started.
        assertEquals("https://www.youtube.com/watch?v=ytUnknown", shadowOf(b).getNextStartedActivity().getDataString());
    }
}
