/*
 * Checks that ExoCacheUtil's preload writes exactly the first HEAD bytes of each URL into the
 * player's cache. It also checks that a new batch cancels or cuts off the previous one. Media
 * files are written into the test backend's media dir and served under base, and each test polls
 * the cache file until it holds HEAD bytes or ten seconds pass.
 */
package com.zalterix.nvplayer.exoplayer;

import android.os.Looper;

import com.zalterix.app.FragmentHostActivity;
import com.zalterix.list.NVListFragment;
import com.zalterix.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExoCacheUtilTest {
    /**
     * 800 × 1024 = 819200 bytes, the amount a preload is expected to cache per URL; the raw 206
     * response below claims this same length.
     */
    private static final int HEAD = 800 * 1024;
    private FragmentHostActivity activity;
    private NVExoPlayer player;
    private String base;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.intent(RuntimeEnvironment.getApplication(), NVListFragment.class)).setup().get();
        TestBackend.pointAppAt(activity);
        player = new NVExoPlayer(activity);
        base = TestBackend.url() + "/media/";
    }

    /** Writes a media file and returns its first HEAD bytes. */
    private static byte[] media(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded by the name's hash, so the same name always gives the same bytes; every size here
        // is at least HEAD, so the copy is pure file content.
        new Random(name.hashCode()).nextBytes(data);
        Files.write(new File(TestBackend.mediaDir(), name).toPath(), data);
        return Arrays.copyOf(data, HEAD);
    }

    private byte[] cached(String url) throws Exception {
        // The cache file for a URL is named by the player's cache and can be checked before any
        // download starts.
        File file = player.getCache().getFile(url);
        // Loops until the file holds HEAD bytes or ten seconds pass; the whole file is returned,
        // so the equality checks also fail if more than HEAD bytes were cached.
        for (long until = System.currentTimeMillis() + 10000; file.length() < HEAD && System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void preloadCachesTheHeadOfEachUrlAndOfResolvedYtvLinks() throws Exception {
        // Each size exceeds HEAD by a different margin (4000 bytes, a second HEAD, and a single
        // byte), so any over-read would show as a length mismatch.
        byte[] a = media("preload-a.mp4", HEAD + 4000);
        byte[] b = media("preload-b.mp4", 2 * HEAD);
        byte[] y = media("preloadyt.mp4", HEAD + 1);
        ExoCacheUtil.getInstance().preload(activity, player,
                new String[]{base + "preload-a.mp4", base + "preload-b.mp4", "ytv://preloadyt"});
        assertArrayEquals(a, cached(base + "preload-a.mp4"));
        assertArrayEquals(b, cached(base + "preload-b.mp4"));
        assertArrayEquals(y, cached(base + "preloadyt.mp4"));
    }

    @Test
    public void newBatchCancelsQueuedTasksAndInterruptsRunningOnes() throws Exception {
        byte[] e = media("preload-e.mp4", HEAD + 10);
        media("preload-c.mp4", HEAD);
        media("preload-d.mp4", HEAD);
        // Port 0 takes any free port; this socket accepts connections but sends nothing until the
        // test writes, which holds up whoever connects.
        try (ServerSocket stalling = new ServerSocket(0)) {
            String stalled = "http://127.0.0.1:" + stalling.getLocalPort() + "/stalled";
            ExoCacheUtil.getInstance().preload(activity, player,
                    new String[]{stalled + 1, stalled + 2, base + "preload-c.mp4", base + "preload-d.mp4"});
            // Both pool threads wait on the stalling server; c and d are queued.
            Socket s1 = stalling.accept();
            Socket s2 = stalling.accept();
            // The second batch is issued while both threads are still blocked, before any byte is
            // sent to them.
            ExoCacheUtil.getInstance().preload(activity, player, new String[]{base + "preload-e.mp4"});
            for (Socket s : new Socket[]{s1, s2}) {
                OutputStream out = s.getOutputStream();
                // Answers the stalled requests only after the new batch: a 206 that claims HEAD
                // bytes but sends two, so a write by an interrupted task would leave a nonzero
                // length.
                out.write("HTTP/1.1 206 Partial\r\nContent-Length: 819200\r\n\r\nxx".getBytes());
                out.flush();
            }
            // Waiting for e first gives the new batch time to run, so the later checks on c and d
            // come after they could have been fetched.
            assertArrayEquals(e, cached(base + "preload-e.mp4"));
            assertEquals(0, player.getCache().getFile(stalled + 1).length());
            assertEquals(0, player.getCache().getFile(stalled + 2).length());
            // File.exists() separates the queued tasks from the stalled ones: c and d never even
            // created a cache file.
            assertFalse(player.getCache().getFile(base + "preload-c.mp4").exists());
            assertFalse(player.getCache().getFile(base + "preload-d.mp4").exists());
            s1.close();
            s2.close();
        }
    }
}
