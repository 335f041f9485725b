/*
 * Floats one shared video player over a list view and moves it onto whichever tagged cell has its
 * video area nearest 30% down the list, playing only on wifi while the fragment is active. Cells
 * are prepared through the static markVideoCell methods, which store a URL or Media plus logging
 * tags on the cell view. Scroll and overscroll listeners, connectivity broadcasts, activation
 * changes and attaching a list all lead into updateVideo, which picks a cell, starts or keeps
 * playback and places the frame and controls through setVideoGlobalRect. Playback state callbacks
 * set which views are visible, schedule a one-time autoplay statistic and record when loading
 * ended. Load and view times are static fields shared by every instance and passed to the
 * fullscreen player, and a "VideoPlayed" event is logged when the chosen video changes or no video
 * is chosen.
 */
package com.zalterix.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalterix.app.NVActivity;
import com.zalterix.app.NVApplication;
import com.zalterix.app.NVContext;
import com.zalterix.app.NVFragment;
import com.zalterix.lib.R;
import com.zalterix.model.Blog;
import com.zalterix.model.Feed;
import com.zalterix.model.Media;
import com.zalterix.model.NVObject;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Log;
import com.zalterix.util.LruCache;
import com.zalterix.util.Utils;
import com.zalterix.util.YoutubeUtils;
import com.zalterix.util.logging.LoggingOrigin;
import com.zalterix.util.logging.LoggingService;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.widget.NVImageView;
import com.zalterix.widget.NVListView;
import com.zalterix.youtube.YoutubeLoggingStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoOverlayFragment extends NVFragment implements SharedVideoView.LoadVideoListener, SharedVideoView.OnPlaybackStateChangedListener {
    private static final String TAG = VideoOverlayFragment.class.getSimpleName();
    /**
     * The debug status text is shown only when this flag and NVApplication.DEBUG are both true;
     * the load listener callbacks and onPlaybackStateChanged write loading phases into it.
     */
    private static final boolean LOG_VIDEO_STATUS = true;

    /**
     * Static, so every overlay shares one mute setting; it starts muted, the volume icon toggles
     * it, setMuteOff clears it, and onViewCreated and updateVolume apply it to the video view.
     */
    static boolean isMute = true;
    protected SharedVideoView videoView;
    /**
     * Read from the "preview" argument; when true the share icon stays hidden.
     */
    private boolean preview;
    private TextView tvVideoStatus;

    private ImageView shareIcon;
    private View root;
    private View frame;
    private View background;
    private View controls;
    private ImageView volumeIcon;
    private View loadingView;
    /**
     * Scratch output for getLocationInView, reused by every position lookup: index 0 is x, index 1
     * is y.
     */
    private final int[] position = new int[2];
    /**
     * The list whose visible children updateVideo scans; scroll and overscroll listeners are added
     * only when it is an NVListView.
     */
    private ListView hostListView;
    private IVideoOverlayDelegate videoOverlayDelegate;
    private NVImageView imageView;
    /**
     * The hidePlayButton value the current imageView had before the overlay forced it on, written
     * back when the target changes or playback errors.
     */
    private boolean savedHidePlayButton;
    /**
     * Last overscroll amount reported by NVListView, subtracted from the target's y so the overlay
     * follows the shifted cell; normal scrolling and attaching a list set it back to 0.
     */
    private int overscrollY;
    /**
     * Set each time an overlay becomes active, so setMuteOff can reach that overlay; the weak
     * reference does not by itself keep the fragment reachable.
     */
    private static WeakReference<VideoOverlayFragment> activeOverlayRef;
    /**
     * Set when updateVideo runs before the view exists; onViewCreated then repeats the update with
     * fromScroll true.
     */
    private boolean pendingUpdateVideo;
    /**
     * True while a chosen cell holds the overlay; onPlaybackStateChanged shows the surface,
     * controls and volume icon only while it is set.
     */
    private boolean attached;
    /**
     * From the "inBlogDetail" argument; it picks which volume icon view is used, allows the share
     * icon and makes the background white instead of black.
     */
    private boolean inBlogDetail;
    /**
     * URL of the video being timed for logging; updateVideo compares the newly chosen URL against
     * it to detect a change, and getVideoLoggingInfo overwrites it with the view's current URI.
     */
    private String videoUrl;
    private String streamUrl;
    /**
     * Duration and size are cached for logging: set to 0 when a new video begins, and filled from
     * the view by getVideoLoggingInfo only while still unset.
     */
    private int videoDuration;
    private int videoWidth;
    private int videoHeight;
    /**
     * These timing fields are static, so all overlays share them; startLoadingTime of 0 means no
     * video is being timed, and click intents copy start and end into the fullscreen player.
     */
    private static long viewingInterval;
    private static long loadingInterval;
    private static long startLoadingTime;
    private static long endLoadingTime;
    /**
     * Taken from the last chosen cell whose hsid tag is a String; a chosen cell without one leaves
     * the previous value in place.
     */
    private String hsid;
    private static long endViewingTime;
    private static String lastFID;
    LoggingService loggingService;

    private ConnectivityManager connectivityManager;
    /**
     * updateVideo chooses a cell only while this is true; it is refreshed on activation and on
     * each connectivity broadcast, and keeps its old value if the lookup throws.
     */
    private boolean wifiActive;

    /**
     * Registered while the fragment is active; each connectivity change re-reads the wifi state
     * and re-runs the choice with fromScroll false, so a chosen video is set and started again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateWifiActive();
                updateVideo(false);
            }
        }
    };

    /**
     * Counts one "Video Autoplay" event per URI once playback reaches 2000 ms; if it runs early it
     * reposts itself for the remaining time plus 100 ms, e.g. at position 1500 it waits 2000 -
     * 1500 + 100 = 600 ms.
     */
    private final Runnable stat = new Runnable() {
        @Override
        public void run() {
            Uri uri = videoView.getVideoURI();
            long pos = videoView.getCurrentPosition();
            // A URI missing from the cache gives null, which also passes this check, so unseen
            // URIs are counted.
            if (uri != null && statedVideos.get(uri) != Boolean.TRUE) {
                if (pos >= 2000) {
                    // The event type is "Youtube" when a YouTube id can be extracted from the URI,
                    // otherwise "Video".
                    String youtubeid = YoutubeUtils.getYoutubeVideoIdFromUrl(uri.toString());
                    ((StatisticsService) getService("statistics")).event("Video Autoplay")
                            .param("Type", youtubeid == null ? "Video" : "Youtube").userPropInc("Video Autoplay Total").skipAmplitude();
                    statedVideos.put(uri, Boolean.TRUE);
                } else if (pos < 2000) {
                    Utils.postDelayed(this, 2000 - pos + 100);
                }
            }
        }
    };

    /**
     * Static, so a URI counted by one overlay is not counted again by another while the cache
     * still holds it.
     */
    static final LruCache<Uri, Boolean> statedVideos = new LruCache<>(32);

    /**
     * Returns true only when this call switched mute off; the overlay most recently made active,
     * if still reachable, gets its video view and icon updated at once.
     */
    public static boolean setMuteOff() {
        if (isMute) {
            isMute = false;
            VideoOverlayFragment fragment = activeOverlayRef == null ? null : activeOverlayRef.get();
            if (fragment != null) {
                fragment.updateVolume();
            }
            return true;
        }
        return false;
    }

    /**
     * Overscroll moves the cell without a scroll event, so the amount is stored and the choice
     * re-run with fromScroll true, which lets a playing video continue and only moves the overlay.
     */
    NVListView.OnOverscrollListener overscrollListener = new NVListView.OnOverscrollListener() {
        @Override
        public void onOverscroll(NVListView view, final int overscroll) {
            overscrollY = overscroll;
            updateVideo(true);
        }
    };

    /**
     * Every scroll re-runs the choice with fromScroll true; overscroll is cleared because a real
     * scroll means the list is no longer overscrolled.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            overscrollY = 0;
            updateVideo(true);
        }
    };

    /**
     * Posted after a scroll changes the overlay's layout params, asking the video view and
     * controls to lay out again on a later handler turn.
     */
    private final Runnable layoutRunnable = new Runnable() {
        public void run() {
            videoView.requestLayout();
            controls.requestLayout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loggingService = (LoggingService) getService("logging");
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            inBlogDetail = bundle.getBoolean("inBlogDetail", false);
            preview = bundle.getBoolean("preview", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        return inflater.inflate(R.layout.video_overlay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        frame = view.findViewById(R.id.video_overlay_frame);
        background = view.findViewById(R.id.video_overlay_bg);
        videoView = view.findViewById(R.id.video_overlay_video);
        videoView.setOnPlaybackStateChangedListener(this);
        videoView.setLoadVideoListener(this);
        videoView.setMute(isMute);
        controls = view.findViewById(R.id.video_overlay_controls);
        // Blog detail and list pages use different volume icon views in the same layout, and only
        // the found one is wired and updated.
        volumeIcon = view.findViewById(inBlogDetail ? R.id.video_overlay_volume : R.id.video_overlay_right_corner_volume);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isMute = !isMute;
                updateVolume();
            }
        });
        loadingView = view.findViewById(R.id.video_overlay_loading);
        // Replayed here after the frame, video view, controls, volume icon and loading view are
        // found, since updateVideo and the state callback use them.
        if (pendingUpdateVideo) {
            updateVideo(true);
            pendingUpdateVideo = false;
        }
        tvVideoStatus = view.findViewById(R.id.debug_video_status);
        tvVideoStatus.setVisibility(LOG_VIDEO_STATUS && NVApplication.DEBUG ? View.VISIBLE : View.GONE);
        tvVideoStatus.setText("Fetching Url...");
        shareIcon = view.findViewById(R.id.video_overlay_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoOverlayDelegate != null) {
                    videoOverlayDelegate.onShareClicked();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.removeLoadVideoListener(this);
        }
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (!FullscreenVideoPlayerActivity.isPlayingInFullScreen) {
            updateVideo(false);
        }
        if (active) {
            updateWifiActive();
            // Registration and the unregister call below are paired by the active flag, so each
            // deactivation follows a matching activation.
            getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateVolume();
            // Records this overlay as the one setMuteOff updates.
            activeOverlayRef = new WeakReference<>(this);
        } else {
            if (videoView != null) {
                videoView.pause();
                Log.d("VideoViewLog", "updateVideo: pause");
            }
            getContext().unregisterReceiver(receiver);
        }
        if (videoView != null) {
            // Passed to the video view in both directions after the pause above on deactivation.
            videoView.setPaused(!active);
        }
    }

    /**
     * Wifi counts as active only for a network that is connected or connecting and of wifi type;
     * an exception leaves the previous value.
     */
    private void updateWifiActive() {
        try {
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            wifiActive = info != null && info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The video surface is shown only when attached to a cell, playing, with rendering started.
     * Until then alpha 0 hides it while the loading view shows, from fetching the URL to prepared
     * or while playing before the first frame. Completion hides the controls and the volume icon.
     */
    @Override
    public void onPlaybackStateChanged(SharedVideoView videoView, int state) {
        background.setVisibility(attached && state == SharedVideoView.STATE_PLAYING && videoView.isRenderingStart() ? View.VISIBLE : View.INVISIBLE);
        videoView.setAlpha(attached && state == SharedVideoView.STATE_PLAYING && videoView.isRenderingStart() ? 1 : 0);
        // The comparisons rely on the numeric order of the SharedVideoView state constants: the
        // volume icon needs a state past prepared, the controls any state past idle, and both hide
        // on completion.
        boolean showVolume = attached && state > SharedVideoView.STATE_PREPARED && state != SharedVideoView.STATE_COMPLETED;
        controls.setVisibility((attached && state > SharedVideoView.STATE_IDLE && state != SharedVideoView.STATE_COMPLETED) ? View.VISIBLE : View.INVISIBLE);
        boolean showLoading = state > SharedVideoView.STATE_IDLE && state <= SharedVideoView.STATE_PREPARED
                || state == SharedVideoView.STATE_PLAYING && !videoView.isRenderingStart();
        loadingView.setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);
        volumeIcon.setVisibility(showVolume ? View.VISIBLE : View.INVISIBLE);
        // The share icon needs a positive "__communityId" parameter, blog detail, no preview mode
        // and a visible volume icon.
        boolean haveCommunityId = getIntParam("__communityId") > 0;
        shareIcon.setVisibility(haveCommunityId && inBlogDetail && !preview && showVolume ? View.VISIBLE : View.INVISIBLE);
        background.setBackgroundColor(inBlogDetail ? Color.WHITE : Color.BLACK);
        // An error gives the cell back its own play button flag and releases the reference.
        if (state == SharedVideoView.STATE_ERROR) {
            if (imageView != null && imageView.hidePlayButton != savedHidePlayButton) {
                imageView.hidePlayButton = savedHidePlayButton;
                imageView.invalidate();
            }
            imageView = null;
        }
        // Removing the callback first keeps at most one stat pending. It is reposted only while
        // attached and playing with the first frame rendered, and only for a URI not yet counted.
        // The 2100 delay lands just past the 2000 threshold.
        Utils.handler.removeCallbacks(stat);
        if (attached && state == SharedVideoView.STATE_PLAYING && videoView.isRenderingStart()) {
            Uri uri = videoView.getVideoURI();
            if (statedVideos.get(uri) != Boolean.TRUE) {
                Utils.postDelayed(stat, 2100);
            }
        }
        // endLoadingTime is set only once per timed video, when it is first prepared or playing
        // after timing began. updateVideo sets it back to 0 when the video changes or detaches.
        if (endLoadingTime == 0 && startLoadingTime != 0 && (state == SharedVideoView.STATE_PREPARED || state == SharedVideoView.STATE_PLAYING)) {
            endLoadingTime = System.currentTimeMillis();
            if (LOG_VIDEO_STATUS) tvVideoStatus.setText("Loading Finished, Playing...");
        }
    }

    /**
     * Pushes the shared mute flag to the video view and swaps the icon to match it.
     */
    private void updateVolume() {
        videoView.setMute(isMute);
        if (isMute) {
            volumeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_off));
        } else {
            volumeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_on));
        }
    }

    /**
     * Attaching the same list again does nothing; otherwise the old list is released first, which
     * pauses playback, and a plain ListView gets no listeners, so it is re-evaluated only on
     * attach, activation and connectivity changes.
     */
    public void attachToListView(ListView listView) {
        if (listView == hostListView) return;
        detachFromListView();
        hostListView = listView;
        if (hostListView instanceof NVListView) {
            ((NVListView) hostListView).addOnScrollListener(scrollListener);
            ((NVListView) hostListView).addOnOverscrollListener(overscrollListener);
        }
        overscrollY = 0;
        updateVideo(false);
    }

    /**
     * Pauses playback only when a list was attached, then forgets it so updateVideo stops choosing
     * cells.
     */
    public void detachFromListView() {
        if (hostListView != null) {
            if (hostListView instanceof NVListView) {
                ((NVListView) hostListView).removeOnScrollListener(scrollListener);
                ((NVListView) hostListView).removeOnOverscrollListener(overscrollListener);
            }
            videoView.pause();
            Log.d("VideoViewLog", "updateVideo: pause");
            hostListView = null;
        }
    }

    /**
     * Static and overwritten by every call to the full markVideoCell, so the most recently marked
     * cell decides whether logVideoPlayed reports "FeedList".
     */
    private static boolean isFeedListPage = false;

    /**
     * Picks the tagged child whose video target has its vertical centre closest to 30% of the list
     * height, and plays it in the overlay. fromScroll lets a video that is already playing
     * continue without being reset.
     */
    private void updateVideo(boolean fromScroll) {
        // Before onViewCreated there is no video view, so the request is remembered and replayed
        // later.
        if (videoView == null) {
            pendingUpdateVideo = true;
            return;
        }

        // While the fullscreen player runs, the overlay state is left unchanged.
        if (FullscreenVideoPlayerActivity.isPlayingInFullScreen) {
            return;
        }

        String videoUrl = null;
        View targetView = null;
        int closest = Integer.MAX_VALUE;

        int interestY = 0;
        int ndcId = -1;
        int objectType = -1;
        int likeCount = 0;
        int commentCount = 0;
        int blogType = -1;
        int headlineStyle = -1;
        String channelId = null;
        boolean fromHeadline = false;
        String attachFID = null;
        // Without a list, wifi or an active fragment no cell is chosen, and the else branch below
        // detaches and pauses.
        if (hostListView != null && wifiActive && isActive()) {
            closest = hostListView.getHeight();
            // Example: a list 1000 px tall gives interestY 300; a target centred at 350 is 50 away
            // and beats one at 200, 100 away; on equal distance the earlier child stays chosen
            // because the test is strict.
            interestY = hostListView.getHeight() * 3 / 10;
            for (int i = 0, size = hostListView.getChildCount(); i < size; ++i) {
                View child = hostListView.getChildAt(i);
                String childUrl = null;
                // A Media tag takes precedence over a plain URL tag; markVideoCell sets one of
                // them and clears the other.
                Media media = (Media) child.getTag(R.id.video_tag_media);
                if (media != null) {
                    childUrl = media.url;
                } else {
                    childUrl = (String) child.getTag(R.id.video_tag_url);
                }
                if (childUrl != null) {
                    Integer viewId = (Integer) child.getTag(R.id.video_tag_view_id);
                    // Without a view id tag, or when that id is not found, the whole cell is
                    // measured instead.
                    View viewTarget = viewId == null ? null : child.findViewById(viewId);
                    if (viewTarget == null) viewTarget = child;
                    getLocationInView(viewTarget, hostListView, position);
                    int y = position[1] + viewTarget.getHeight() / 2;
                    // Only targets whose centre lies within the list's height are candidates.
                    if (y >= 0 && y <= hostListView.getHeight()) {
                        int distance = Math.abs(y - interestY);
                        if (distance < closest) {
                            videoUrl = childUrl;
                            targetView = viewTarget;
                            closest = distance;
                            attachFID = (String) child.getTag(R.id.video_tag_attach_fid);
                            // lastFID keeps the last chosen non-empty feed id across calls. It is
                            // used for logging when a video ends because nothing is chosen.
                            if (!TextUtils.isEmpty(attachFID)) {
                                lastFID = attachFID;
                            }
                            // Each tag replaces its default only when it has the expected type, so
                            // tags set to null by setLogTagForCell keep the default value.
                            Object tempHsid = child.getTag(R.id.video_tag_hsid);
                            if (tempHsid instanceof String) {
                                hsid = (String) tempHsid;
                            }
                            Object tempNdcId = child.getTag(R.id.video_tag_attach_ndcId);
                            if (tempNdcId instanceof Integer) {
                                ndcId = (Integer) tempNdcId;
                            }
                            Object tempObjectType = child.getTag(R.id.video_tag_attach_objectType);
                            if (tempObjectType instanceof Integer) {
                                objectType = (Integer) tempObjectType;
                            }
                            Object tempLikeCount = child.getTag(R.id.video_tag_attach_voteCount);
                            if (tempLikeCount instanceof Integer) {
                                likeCount = (Integer) tempLikeCount;
                            }
                            Object tempCommentCount = child.getTag(R.id.video_tag_attach_commentCount);
                            if (tempCommentCount instanceof Integer) {
                                commentCount = (Integer) tempCommentCount;
                            }
                            Object tempBlogType = child.getTag(R.id.video_tag_attach_blogType);
                            if (tempBlogType instanceof Integer) {
                                blogType = (Integer) tempBlogType;
                            }
                            Object tempHeadlineStyle = child.getTag(R.id.video_tag_attach_headlineStyle);
                            if (tempHeadlineStyle instanceof Integer) {
                                headlineStyle = (Integer) tempHeadlineStyle;
                            }
                            Object tempChannelId = child.getTag(R.id.video_tag_attach_channelId);
                            if (tempChannelId instanceof String) {
                                channelId = (String) tempChannelId;
                            }
                            Object tempFromHeadline = child.getTag(R.id.video_tag_attach_fromHeadline);
                            if (tempFromHeadline instanceof Boolean) {
                                fromHeadline = (Boolean) tempFromHeadline;
                            }
                        }
                    }
                }
            }
        }
        // The previous cell gets its own play button flag back when the chosen target changes or
        // nothing is chosen.
        if (targetView != imageView && imageView != null) {
            if (imageView.hidePlayButton != savedHidePlayButton) {
                imageView.hidePlayButton = savedHidePlayButton;
                imageView.invalidate();
            }
            imageView = null;
        }
        if (videoUrl != null && targetView != null) {
            // A newly chosen NVImageView hides its play button under the overlay, after saving its
            // original flag.
            if (targetView != imageView && targetView instanceof NVImageView) {
                imageView = (NVImageView) targetView;
                savedHidePlayButton = imageView.hidePlayButton;
                if (!imageView.hidePlayButton) {
                    imageView.hidePlayButton = true;
                    imageView.invalidate();
                }
            }
            attached = true;
            Uri uri = Uri.parse(videoUrl);
            // keep playing when scrolling over the video that is already playing
            if (!fromScroll || !uri.equals(videoView.getVideoURI()) || videoView.getCurrentState() != SharedVideoView.STATE_PLAYING) {
                //update logging info
                if (!Utils.isEqualsNotNull(this.videoUrl, videoUrl)) {
                    // Ends timing of the previous video. Example: start 10000, end 0 because it
                    // was never prepared, now 15000 gives viewingInterval 5000 and loadingInterval
                    // -10000, which logVideoPlayed leaves out; getVideoLoggingInfo reads the view
                    // before setVideoURI below replaces its source, and the feed tags passed are
                    // those just read from the chosen cell.
                    if (startLoadingTime != 0) {
                        viewingInterval = System.currentTimeMillis() - startLoadingTime;
                        loadingInterval = endLoadingTime - startLoadingTime;
                        endLoadingTime = 0;
                        Log.d(TAG, "VideoPlayed --- end video " + this.videoUrl + " with view interval " + viewingInterval + " with loading interval " + loadingInterval);
                        startLoadingTime = 0;
                        this.videoUrl = videoUrl;
                        getVideoLoggingInfo();
                        logVideoPlayed(attachFID, ndcId, objectType, likeCount, commentCount, blogType, headlineStyle, viewingInterval,
                                videoView.getProgress(), channelId, loadingInterval, hsid, fromHeadline);
                    }
                }
                // getVideoLoggingInfo may have replaced this.videoUrl with the view's current URI
                // string, so the comparison is made against that value; a new non-empty URL starts
                // timing.
                if (!TextUtils.isEmpty(videoUrl) && !Utils.isEquals(this.videoUrl, videoUrl)) {
                    this.videoUrl = videoUrl;
                    startLoadingTime = System.currentTimeMillis();
                    // Cached size and duration belong to the previous video, so they are cleared
                    // for getVideoLoggingInfo to refill.
                    videoDuration = videoWidth = videoHeight = 0;
                    Log.d(TAG, "VideoPlayed --- begin video " + this.videoUrl);
                }

                // The stub carries the feed id, community id, object type and any YouTube id; the
                // origin is "Headlines" only for headline cells.
                YoutubeLoggingStub stub = new YoutubeLoggingStub(ndcId, attachFID, objectType, YoutubeUtils.getYoutubeVideoIdFromUrl(uri.toString()),
                        fromHeadline ? LoggingOrigin.Headlines.name() : null);
                // The URI is set again whenever the condition above holds, including the same URI
                // when it is not playing.
                videoView.setVideoURI(uri, stub);
                videoView.start();
            }
            // A null parent walks up to the top of the view tree, giving the target's position in
            // the same space setVideoGlobalRect expects; overscroll is subtracted from y.
            getLocationInView(targetView, null, position);
            final int x = position[0];
            final int y = position[1] - overscrollY;
            setVideoGlobalRect(x, y, x + targetView.getWidth(), y + targetView.getHeight(), fromScroll);
        } else {
            // Only a previously attached overlay needs its views redrawn, since attached is now
            // false and the state callback will hide the surface and controls.
            boolean repaint = attached;
            attached = false;
            // Logs the end of the timed video with lastFID, because no cell was chosen whose tags
            // could supply a feed id.
            if (this.videoUrl != null && startLoadingTime != 0) {
                Log.d(TAG, "VideoPlayed --- end video " + this.videoUrl + " with view interval " + viewingInterval + " with loading interval " + loadingInterval);
                this.videoUrl = null;
                viewingInterval = System.currentTimeMillis() - startLoadingTime;
                loadingInterval = endLoadingTime - startLoadingTime;
                endLoadingTime = 0;
                startLoadingTime = 0;
                getVideoLoggingInfo();
                logVideoPlayed(lastFID, ndcId, objectType, likeCount, commentCount, blogType, headlineStyle, viewingInterval,
                        videoView.getProgress(), channelId, loadingInterval, hsid, fromHeadline);
            }
            videoView.pause();
            Log.d("VideoViewLog", "updateVideo: pause");
            if (repaint) {
                // Re-runs the visibility rules with attached now false and the current state.
                onPlaybackStateChanged(videoView, videoView.getCurrentState());
            }
        }
    }

    /**
     * Converts window positions into the root view's space by subtracting the root's own location;
     * e.g. a target at top 500 with the root at 200 gives a top margin of 300. Params are set only
     * when a value changes, and scroll-driven changes also post one layout request, dropping any
     * pending one first.
     */
    public void setVideoGlobalRect(int globalLeft, int globalTop, int globalRight, int globalBottom, boolean fromScroll) {
        boolean layoutChanged = false;
        getLocationInView(root, null, position);
        globalLeft -= position[0];
        globalTop -= position[1];
        globalRight -= position[0];
        globalBottom -= position[1];
        int width = globalRight - globalLeft;
        int height = globalBottom - globalTop;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        if (lp.leftMargin != globalLeft || lp.topMargin != globalTop || lp.width != width || lp.height != height) {
            lp.leftMargin = globalLeft;
            lp.topMargin = globalTop;
            lp.width = width;
            lp.height = height;
            frame.setLayoutParams(lp);
            layoutChanged = true;
        }
        lp = (FrameLayout.LayoutParams) controls.getLayoutParams();
        if (lp.leftMargin != globalLeft || lp.topMargin != globalTop || lp.width != width || lp.height != height) {
            lp.leftMargin = globalLeft;
            lp.topMargin = globalTop;
            lp.width = width;
            lp.height = height;
            controls.setLayoutParams(lp);
            layoutChanged = true;
        }
        if (layoutChanged && fromScroll) {
            Utils.handler.removeCallbacks(layoutRunnable);
            Utils.post(layoutRunnable);
        }
    }

    /**
     * Marks a cell for a plain URL: the media and title tags are cleared so the URL is used, and
     * with clickToLaunch a non-empty URL opens the fullscreen player while an empty one removes
     * the click handler.
     */
    public static void markVideoCell(View cellView, int videoViewId, final String videoUrl, boolean clickToLaunch) {
        cellView.setTag(R.id.video_tag_url, videoUrl);
        cellView.setTag(R.id.video_tag_media, null);
        cellView.setTag(R.id.video_tag_title, null);
        cellView.setTag(R.id.video_tag_view_id, videoViewId);
        if (clickToLaunch) {
            View cview = cellView.findViewById(videoViewId);
            if (cview != null) {
                if (TextUtils.isEmpty(videoUrl)) {
                    cview.setOnClickListener(null);
                    cview.setClickable(false);
                } else {
                    cview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getContext().startActivity(FullscreenVideoPlayerActivity.intent(videoUrl));
                        }
                    });
                }
            }
        }
    }

    /**
     * Delegates with no channel id, hsid or feed list flag.
     */
    public static void markVideoCell(View cellView, int videoViewId, final Media media, boolean clickToLaunch, final NVObject attachFeed, final boolean fromHeadline, final BlockEnterFullScreenListener listener) {
        markVideoCell(cellView, videoViewId, media, clickToLaunch, attachFeed, fromHeadline, null, false, null, listener);
    }

    /**
     * Delegates with no attached feed or block listener as well.
     */
    public static void markVideoCell(View cellView, int videoViewId, final Media media, boolean clickToLaunch, final boolean fromHeadline) {
        markVideoCell(cellView, videoViewId, media, clickToLaunch, null, fromHeadline, null, false, null, null);
    }

    /**
     * Also overwrites the static isFeedListPage; logging tags are written in both branches, and a
     * non-video media gets null URL tags and view id 0, so updateVideo skips the cell.
     */
    public static void markVideoCell(View cellView, int videoViewId, final Media media, boolean clickToLaunch,
                                     final NVObject attachFeed, final boolean fromHeadline,
                                     final String channelId, final boolean isfeedListPage, final String hsid,
                                     final BlockEnterFullScreenListener listener) {
        isFeedListPage = isfeedListPage;
        if (media != null && media.isVideo()) {
            cellView.setTag(R.id.video_tag_url, null);
            cellView.setTag(R.id.video_tag_media, media);
            cellView.setTag(R.id.video_tag_title, media.caption);
            cellView.setTag(R.id.video_tag_view_id, videoViewId);
            setLogTagForCell(cellView, attachFeed, channelId, hsid, fromHeadline);
            if (clickToLaunch) {
                View cview = cellView.findViewById(videoViewId);
                if (cview != null) {
                    cview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener can veto opening fullscreen for this feed.
                            if (listener != null && listener.shouldBlockEnter(attachFeed)) return;
                            Intent intent = FullscreenVideoPlayerActivity.intent(media);
                            if (attachFeed instanceof Feed) {
                                intent.putExtra("attachFeed", JacksonUtils.writeAsString(attachFeed));
                            }
                            intent.putExtra("fromHeadline", fromHeadline);
                            // The static timing values are read at click time and handed to the
                            // fullscreen player.
                            intent.putExtra("startLoadingTime", startLoadingTime);
                            intent.putExtra("endLoadingTime", endLoadingTime);
                            intent.putExtra("channelId", channelId);
                            intent.putExtra("hsid", hsid);
                            v.getContext().startActivity(intent);
                            // Only an Activity context can override the transition, which is set
                            // to none.
                            if (v.getContext() instanceof Activity) {
                                ((Activity) v.getContext()).overridePendingTransition(0, 0);
                            }
                        }
                    });
                }
            }
        } else {
            cellView.setTag(R.id.video_tag_url, null);
            cellView.setTag(R.id.video_tag_media, null);
            cellView.setTag(R.id.video_tag_title, null);
            cellView.setTag(R.id.video_tag_view_id, 0);
            setLogTagForCell(cellView, null, channelId, hsid, fromHeadline);
            if (clickToLaunch) {
                View cview = cellView.findViewById(videoViewId);
                if (cview != null) {
                    cview.setOnClickListener(null);
                    cview.setClickable(false);
                }
            }
        }
    }

    /**
     * Sums getLeft and getTop from the view up through its ancestors until it reaches parent, e.g.
     * a child at top 40 in a parent at top 100 gives 140; with a null parent it climbs to the top
     * of the tree.
     */
    public static void getLocationInView(View view, final View parent, final int[] xy) {
        int x = 0;
        int y = 0;
        View p = view;
        while (p != null && p != parent) {
            x += p.getLeft();
            y += p.getTop();
            final ViewParent parentPar = p.getParent();
            // The climb stops at the first parent that is not a View, or one that is the view
            // itself.
            if (parentPar instanceof View && parentPar != p) {
                p = (View) parentPar;
            } else {
                p = null;
            }
        }
        xy[0] = x;
        xy[1] = y;
    }

    public static VideoOverlayFragment quickSetup(NVContext host, ListView listView, int containerId) {
        return quickSetup(host, listView, containerId, null);
    }

    /**
     * Uses the default overlay container id.
     */
    public static VideoOverlayFragment quickSetup(NVContext host, ListView listView) {
        return quickSetup(host, listView, R.id.video_overlay);
    }

    /**
     * Finds the fragment manager from an NVFragment host (its own manager when root, else its
     * child manager) or an NVActivity; any other host throws.
     */
    public static VideoOverlayFragment quickSetup(NVContext host, ListView listView, int containerId, Bundle bundle) {
        FragmentManager fm;
        if (host instanceof NVFragment) {
            NVFragment frag = (NVFragment) host;
            fm = frag.isRootFragment() ? frag.getFragmentManager() : frag.getChildFragmentManager();
        } else if (host instanceof NVActivity) {
            fm = ((NVActivity) host).getSupportFragmentManager();
        } else {
            throw new RuntimeException("unsupported host " + host);
        }
        // The fixed tag means repeated calls on one manager reuse a single overlay.
        VideoOverlayFragment fragment = (VideoOverlayFragment) fm.findFragmentByTag("video_overlay");
        if (fragment == null) {
            fragment = new VideoOverlayFragment();
            // The commit is not run immediately, so the view may not exist yet; attachToListView
            // then sets pendingUpdateVideo and onViewCreated replays the choice.
            fm.beginTransaction().add(containerId, fragment, "video_overlay").commitAllowingStateLoss();
        }
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (listView != null) {
            fragment.attachToListView(listView);
        }
        return fragment;
    }

    public void logVideoPlayed(String attachFID, int ndcId, int objectType,
                               int likeCount, int commentCount, int blogType, int layout, long interval,
                               float completeness, String channelId, long loadingInterval, String hsid, boolean fromHeadline) {
        // Only headline videos with a feed id are logged.
        if (attachFID == null) return;
        if (!fromHeadline) return;
        // Keys and values alternate in one flat list, which becomes the argument array for
        // logEvent.
        ArrayList<Object> key_values = new ArrayList<Object>();
        if (ndcId > 0) {
            key_values.add("ndcId");
            key_values.add(ndcId);
        }
        key_values.add("eventOrigin");
        key_values.add("Headlines");
        // The event source is the "eventSource" parameter when non-empty, else "FeedList" or
        // "PostDetailView" by the static flag.
        if (!TextUtils.isEmpty(getStringParam("eventSource"))) {
            key_values.add("eventSource");
            key_values.add(getStringParam("eventSource"));
        } else if (isFeedListPage) {
            key_values.add("eventSource");
            key_values.add("FeedList");
        } else {
            key_values.add("eventSource");
            key_values.add("PostDetailView");
        }
        key_values.add("objectId");
        key_values.add(attachFID);
        // The -1 defaults from updateVideo mean unknown, and those fields are left out.
        if (objectType != -1) {
            key_values.add("objectType");
            key_values.add(objectType);
        }
        key_values.add("duration");
        key_values.add(interval);
        key_values.add("likeCount");
        key_values.add(likeCount);
        key_values.add("commentCount");
        key_values.add(commentCount);
        if (blogType != -1) {
            key_values.add("blogType");
            key_values.add(blogType);
        }
        if (layout != -1) {
            key_values.add("layout");
            key_values.add(layout);
        }
        key_values.add("url");
        // url, streamUrl, length, width and height come from the fields getVideoLoggingInfo filled
        // just before.
        key_values.add(videoUrl);
        key_values.add("streamUrl");
        key_values.add(streamUrl);
        key_values.add("playerType");
        key_values.add("Inline");
        key_values.add("length");
        key_values.add(videoDuration);
        key_values.add("width");
        key_values.add(videoWidth);
        key_values.add("height");
        key_values.add(videoHeight);
        key_values.add("completeness");
        // Completeness is a fraction turned into a whole percent, e.g. 0.456 becomes 45.
        key_values.add((int) (completeness * 100));
        // A negative loading interval, which comes from an end time of 0, is left out.
        if (loadingInterval >= 0) {
            key_values.add("loadTime");
            key_values.add(loadingInterval);
        }
        if (channelId != null) {
            key_values.add("tab");
            key_values.add(channelId);
        }
        if (hsid != null) {
            key_values.add("hsid");
            key_values.add(hsid);
        }
        loggingService.logEvent("VideoPlayed", key_values.toArray());
    }

    /**
     * Fills duration and size from the view only while unset, and reads URL and stream URL from
     * the view's current source.
     */
    private void getVideoLoggingInfo() {
        videoDuration = videoDuration > 0 ? videoDuration : videoView.getDuration();
        videoWidth = videoWidth == 0 ? videoView.getVideoWidth() : videoWidth;
        videoHeight = videoHeight == 0 ? videoView.getVideoHeight() : videoHeight;
        this.videoUrl = videoView.getVideoURI() == null ? null : videoView.getVideoURI().toString();
        this.streamUrl = videoView.getStreamURI() != null ? videoView.getStreamURI().toString() : null;
    }

    /**
     * Without a Feed every feed tag is null, so updateVideo's type checks keep their defaults;
     * blog type and headline layout need a Blog, the latter also a headline style.
     */
    private static void setLogTagForCell(View view, NVObject object, String videoChannelId, String hsid, boolean fromHeadline) {
        if (view == null) return;
        Feed feed = object instanceof Feed ? (Feed) object : null;
        view.setTag(R.id.video_tag_attach_fid, feed == null ? null : feed.id());
        view.setTag(R.id.video_tag_attach_ndcId, feed == null ? null : feed.ndcId);
        view.setTag(R.id.video_tag_attach_objectType, feed == null ? null : feed.objectType());
        view.setTag(R.id.video_tag_attach_voteCount, feed == null ? null : feed.votesCount);
        view.setTag(R.id.video_tag_attach_commentCount, feed == null ? null : feed.commentsCount);
        view.setTag(R.id.video_tag_attach_blogType, feed instanceof Blog ? ((Blog) feed).type : null);
        view.setTag(R.id.video_tag_attach_headlineStyle, feed instanceof Blog && feed.getHeadlineStyle() != null ? feed.getHeadlineStyle().layout : null);
        view.setTag(R.id.video_tag_attach_channelId, videoChannelId);
        view.setTag(R.id.video_tag_hsid, hsid);
        view.setTag(R.id.video_tag_attach_fromHeadline, fromHeadline);
    }

    /**
     * The delegate receives share icon clicks.
     */
    public void setVideoOverlayDelegate(IVideoOverlayDelegate videoOverlayDelegate) {
        this.videoOverlayDelegate = videoOverlayDelegate;
    }

    @Override
    public void onBeignLoadVideo() {
        if (LOG_VIDEO_STATUS && tvVideoStatus != null) {
            tvVideoStatus.setText("Url fetched, loading Video...");
        }
    }

    @Override
    public void onBeignFetchUrl() {
        if (LOG_VIDEO_STATUS && tvVideoStatus != null) {
            tvVideoStatus.setText("Fetching Url...");
        }
    }

    /**
     * Receives share icon clicks from the overlay.
     */
    public interface IVideoOverlayDelegate {
        void onShareClicked();
    }

    /**
     * Returning true keeps a cell click from opening the fullscreen player for that feed.
     */
    public interface BlockEnterFullScreenListener {
        boolean shouldBlockEnter(NVObject attachFeed);
    }
}
