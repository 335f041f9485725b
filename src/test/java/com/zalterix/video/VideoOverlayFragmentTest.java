/*
 * Robolectric tests check how VideoOverlayFragment picks a list cell, plays its video over that
 * cell, toggles mute, opens fullscreen and logs plays. ListHost lays a 400 px NVListView under a
 * container with the R.id.video_overlay id. open fills the list with six 100 px cells, each marked
 * as a video cell with its own URL and Feed, and then calls quickSetup. network swaps the active
 * connection between mobile and Wi-Fi and broadcasts the change, since in these tests playback
 * starts only on Wi-Fi. Results are read from the fragment's videoView, the newest
 * ShadowMediaPlayer, the next started activity and the Statistics and Logging log tags.
 */
package com.zalterix.video;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.zalterix.app.NVActivity;
import com.zalterix.lib.R;
import com.zalterix.model.Feed;
import com.zalterix.model.Media;
import com.zalterix.widget.NVImageView;
import com.zalterix.widget.NVListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static com.zalterix.video.FullscreenVideoPlayerActivityTest.addMedia;
import static com.zalterix.video.FullscreenVideoPlayerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayFragmentTest {
    /**
     * Every shadow player in the order it was created; the last one belongs to the video that
     * started most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private String prefix;

    /** A 400 px list of 100 px cells over the overlay container. */
    public static class ListHost extends NVActivity {
        /**
         * The container is added after the list, so it is drawn over it. The list is 400 px tall,
         * which makes the 30% point 120 px.
         */
        NVListView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            list = new NVListView(this);
            // With no divider, cell i spans exactly i*100 to (i+1)*100 px, which the topMargin
            // check and the scroll traces rely on.
            list.setDividerHeight(0);
            root.addView(list, new FrameLayout.LayoutParams(-1, 400));
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.video_overlay);
            root.addView(container, -1, -1);
            setContentView(root);
        }
    }

    private String url(int position) {
        return "http://127.0.0.1:9/" + prefix + position + ".mp4";
    }

    private ListHost open(String prefix) {
        this.prefix = prefix;
        // Records each new shadow player, so a test can reach the one the overlay is using.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Starts on mobile, so nothing plays until a test switches to Wi-Fi; the first test checks
        // state 0 at this point.
        network(ConnectivityManager.TYPE_MOBILE);
        final ListHost host = Robolectric.buildActivity(ListHost.class).setup().get();
        // Six 100 px cells make 600 px of content in a 400 px list, so the list can scroll by 100
        // px twice.
        host.list.setAdapter(new BaseAdapter() {
            public int getCount() { return 6; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = new FrameLayout(host);
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
                cell.addView(new NVImageView(host), -1, -1);
                cell.getChildAt(0).setId(android.R.id.icon);
                Media media = new Media();
                media.url = url(position);
                // Registers the cell's URL with (position + 1) * 10000, for example 20000 for
                // position 1.
                addMedia(media.url, (position + 1) * 10000);
                Feed feed = new Feed();
                feed.id = "feed-" + position;
                // The icon's id is passed to markVideoCell, and clicking that icon later opens the
                // fullscreen player.
                VideoOverlayFragment.markVideoCell(cell, android.R.id.icon, media, true, feed, true, null);
                return cell;
            }
        });
        VideoOverlayFragment.quickSetup(host, host.list);
        idle(0);
        return host;
    }

    private static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the shadow ConnectivityManager's active network to a connected network of the given
        // type, then broadcasts CONNECTIVITY_ACTION so that receivers learn of the change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    private static VideoOverlayFragment overlay(ListHost host) {
        // Gives null if no fragment with the tag video_overlay has been added.
        return (VideoOverlayFragment) host.getSupportFragmentManager().findFragmentByTag("video_overlay");
    }

    @Test
    public void playsTheCellNearestThirtyPercentOnWifiMutesAndOpensFullscreen() {
        ListHost host = open("cell");
        VideoOverlayFragment overlay = overlay(host);
        assertEquals(0, overlay.videoView.getCurrentState());

        network(ConnectivityManager.TYPE_WIFI);
        idle(1000);
        // 30% of 400 px is 120: the cell spanning 100..200 is nearest.
        assertEquals(4, overlay.videoView.getCurrentState());
        assertEquals(url(1), overlay.videoView.getVideoURI().toString());
        View frame = overlay.getView().findViewById(R.id.video_overlay_frame);
        // The overlay frame is moved down to cell 1's top edge, 100 px.
        assertEquals(100, ((FrameLayout.LayoutParams) frame.getLayoutParams()).topMargin);

        ShadowMediaPlayer player = players.get(players.size() - 1);
        // isMute is static and can carry over from an earlier test, so it is read first and both
        // outcomes are checked. A muted player has left volume 0 and an unmuted one 1, and the
        // click must flip both the flag and the volume.
        boolean muted = VideoOverlayFragment.isMute;
        assertEquals(muted ? 0 : 1, player.getLeftVolume(), 0);
        overlay.getView().findViewById(R.id.video_overlay_right_corner_volume).performClick();
        assertEquals(!muted, VideoOverlayFragment.isMute);
        assertEquals(muted ? 1 : 0, player.getLeftVolume(), 0);

        // Clicking the icon of the playing cell must start FullscreenVideoPlayerActivity with that
        // cell's URL as the intent's data.
        host.list.getChildAt(1).findViewById(android.R.id.icon).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FullscreenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url(1), started.getDataString());
    }

    @Test
    public void autoplayIsCountedOncePerUri() {
        ListHost host = open("stat");
        network(ConnectivityManager.TYPE_WIFI);
        idle(3000);
        // The first Wi-Fi start of a URI logs a single "Video Autoplay" event.
        assertEquals(1, autoplayEvents());

        network(ConnectivityManager.TYPE_MOBILE);
        // Going back to mobile changes the state at once, before any further idling.
        assertEquals(5, overlay(host).videoView.getCurrentState());
        network(ConnectivityManager.TYPE_WIFI);
        idle(3000);
        assertEquals(4, overlay(host).videoView.getCurrentState());
        // Playback of the same URI starts again, but no second autoplay event is logged.
        assertEquals(1, autoplayEvents());
    }

    @Test
    public void eachLoggedPlayHasTheChosenCellsFeedAndItsOwnLength() {
        ListHost host = open("log");
        network(ConnectivityManager.TYPE_WIFI);
        idle(1000);
        // Each 100 px scroll moves the 120 px point one cell down: first into cell 2 (content
        // 200..300), then into cell 3.
        host.list.scrollListBy(100);
        idle(1000);
        host.list.scrollListBy(100);
        idle(1000);
        List<String> played = new ArrayList<>();
        // ShadowLog keeps android.util.Log calls by tag; only the messages that start with
        // "VideoPlayed" are counted as plays.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logging")) {
            if (item.msg.startsWith("VideoPlayed")) played.add(item.msg);
        }
        // Three cells are chosen in turn, yet exactly two plays are expected in the log, for
        // feed-2 and feed-3.
        assertEquals(2, played.size());
        assertTrue(played.get(0), played.get(0).contains("objectId=feed-2,") && played.get(0).contains("length=20000,"));
        assertTrue(played.get(1), played.get(1).contains("objectId=feed-3,") && played.get(1).contains("length=30000,"));
    }

    /**
     * Counts Statistics log entries that start with "Video Autoplay".
     */
    private static int autoplayEvents() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Statistics")) {
            if (item.msg.startsWith("Video Autoplay")) count++;
        }
        return count;
    }
}
