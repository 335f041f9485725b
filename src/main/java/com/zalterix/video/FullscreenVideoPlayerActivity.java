/*
 * Plays the video at the launching intent's URI in a SharedVideoView, with a tap-toggled
 * controller overlay, a seek bar, orientation switching, picture-in-picture and a hand-off to
 * YouTube. Playback state callbacks from the view drive the loading indicator, the play icon and
 * the update runnable, which refreshes the seek bar and time labels every 200 ms while playing.
 * Hiding the controller and delaying a pause both run as Runnables on Utils.handler; taps, seeks
 * and lifecycle events cancel and repost them. Along the way it records load timestamps, video
 * size and duration, watched time and furthest progress. When the activity was opened from a
 * headline feed, onStop sends these as a VideoPlayed event. Static intent builders pack the URI,
 * thumbnail, serialized media and parent, and an optional fragment class that onCreate reads back.
 */
package com.zalterix.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterix.app.NVActivity;
import com.zalterix.app.NVApplication;
import com.zalterix.app.NVFragment;
import com.zalterix.lib.R;
import com.zalterix.model.Blog;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.Comment;
import com.zalterix.model.Feed;
import com.zalterix.model.Media;
import com.zalterix.model.NVObject;
import com.zalterix.model.SharedFile;
import com.zalterix.photos.PhotoManager;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.NavigaionUtils;
import com.zalterix.util.Utils;
import com.zalterix.util.YoutubeUtils;
import com.zalterix.util.logging.LoggingService;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.widget.ACMAlertDialog;
import com.zalterix.widget.FontAwesomeView;
import com.zalterix.widget.NVImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class FullscreenVideoPlayerActivity extends NVActivity implements GestureDetector.OnDoubleTapListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, SharedVideoView.OnPlaybackStateChangedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {
    /**
     * A string resource id used as both the menu item id and its title, so the click listener can
     * match the item by id.
     */
    private static final int MENU_OPEN_IN_YOUTUBE = R.string.open_in_youtube;
    /**
     * Shared by every instance: true from onResume until a non-picture-in-picture onPause, onStop
     * or onDestroy clears it.
     */
    public static boolean isPlayingInFullScreen = false;
    FontAwesomeView btnFullscreen;
    ImageView btnPlay;
    View controller;
    private long endLoadingTime;
    GestureDetector gestureDetector;
    /**
     * An uptime deadline in SystemClock.uptimeMillis terms for the pending auto-hide, or 0 when
     * the controller should stay up.
     */
    long hideControllerAfter;
    NVImageView image;
    private boolean isInPIPMode;
    boolean isResumed;
    private long lastDuration;
    private long lastEnterTime;
    /**
     * The furthest fraction of the video the seek bar has reached, kept between 0 and 1 and never
     * lowered.
     */
    private float lastProgress;
    View loading;
    LoggingService logging;
    int orientation;
    /**
     * The user's own play/pause choice, toggled by the play button; it is not read back from the
     * player state.
     */
    boolean paused;
    SeekBar seekBar;
    boolean seekBarTouching;
    private boolean showPIPEntry;
    private long startLoadingTime;
    private String streamUrl;
    TextView timeCurrent;
    TextView timeTotal;
    private int videoDuration;
    private int videoHeight;
    private String videoUrl;
    SharedVideoView videoView;
    /**
     * A width/height pair used only to decide whether the video is vertical; onCreate sets a first
     * guess and onPrepared replaces it.
     */
    private int[] videoWH;
    private int videoWidth;
    private boolean isShowNavigationBar = true;
    private boolean isYoutubeVideo = false;
    private final Runnable pauseDelayed = new Runnable() {
        @Override
        public void run() {
            // Posted 200 ms after a non-picture-in-picture onPause; onResume removes it, so a
            // pause followed quickly by a resume never stops playback.
            videoView.pause();
        }
    };
    private final Runnable hideController = new Runnable() {
        @Override
        public void run() {
            hideController();
        }
    };
    // Refreshes the seek bar and time labels, repeating while the video is playing
    private final Runnable update = new Runnable() {
        public void run() {
            // Both values are in milliseconds; a negative value means the player has none yet and
            // blanks the matching label.
            int current = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            if (videoView.canSeekForward()) {
                seekBar.setEnabled(true);
            }
            if (!seekBarTouching) {
                // While the user drags, the bar is left alone so the thumb is not pulled back to
                // the playing position.
                seekBar.setMax(duration);
                seekBar.setProgress(current);
            }
            if (duration < 0) {
                timeTotal.setText(null);
            } else {
                // Example: 3723500 ms becomes 3723 s, which gives 1 hour, 2 minutes and 3 seconds,
                // shown as "1:02:03"; 95000 ms gives "01:35".
                duration /= 1000;
                int hours = duration / (60 * 60);
                int mins = (duration / 60) % 60;
                int secs = duration % 60;
                if (hours > 0) {
                    timeTotal.setText(String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs));
                } else {
                    timeTotal.setText(String.format(Locale.US, "%02d:%02d", mins, secs));
                }
            }
            if (current < 0) {
                timeCurrent.setText(null);
            } else {
                current /= 1000;
                int hours = current / (60 * 60);
                int mins = (current / 60) % 60;
                int secs = current % 60;
                if (hours > 0) {
                    timeCurrent.setText(String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs));
                } else {
                    timeCurrent.setText(String.format(Locale.US, "%02d:%02d", mins, secs));
                }
            }
            // Only playing reschedules; in any other state the labels are refreshed once and then
            // stop.
            if (videoView.getCurrentState() == SharedVideoView.STATE_PLAYING) {
                Utils.postDelayed(this, 200);
            }
        }
    };

    /**
     * Builds a player intent carrying only the URL as its data URI, with no thumbnail or title
     * extras.
     */
    public static Intent intent(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(NVApplication.instance(), FullscreenVideoPlayerActivity.class);
        intent.setData(uri);
        return intent;
    }

    public static Intent intent(Media media) {
        Uri uri = Uri.parse(media.url);
        Intent intent = new Intent(NVApplication.instance(), FullscreenVideoPlayerActivity.class);
        intent.setData(uri);
        // configVideoInfo reads thumbUrl back; when it is missing there, a YouTube still is looked
        // up from the URL instead.
        intent.putExtra("thumbUrl", media.coverImage);
        intent.putExtra("title", media.caption);
        return intent;
    }

    public static Intent intent(Media media, NVObject parent) {
        Intent intent = intent(media);
        // Media and parent travel as JSON strings; onCreate forwards them unchanged to the option
        // fragment's arguments.
        intent.putExtra("media", JacksonUtils.writeAsString(media));
        intent.putExtra("parent", JacksonUtils.writeAsString(parent));
        // parentClass records which of four concrete types the parent is so the receiver can
        // deserialize it. Any other parent type leaves the extra unset.
        if (parent instanceof Feed) {
            intent.putExtra("parentClass", Feed.class);
        } else if (parent instanceof SharedFile) {
            intent.putExtra("parentClass", SharedFile.class);
        } else if (parent instanceof ChatMessage) {
            intent.putExtra("parentClass", ChatMessage.class);
        } else if (parent instanceof Comment) {
            intent.putExtra("parentClass", Comment.class);
        }
        return intent;
    }

    public static Intent intent(Media media, NVObject parent, Class<? extends NVFragment> clz) {
        Intent intent = intent(media, parent);
        // Only the class name is stored; onCreate instantiates it, and only for a positive
        // community id outside preview.
        intent.putExtra("clz", clz.getName());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_video_player);
        this.loading = findViewById(R.id.loading);
        this.image = findViewById(R.id.image);
        this.videoView = findViewById(R.id.video);
        this.controller = findViewById(R.id.controllers);
        this.btnPlay = findViewById(R.id.play);
        this.btnPlay.setOnClickListener(this);
        this.btnFullscreen = findViewById(R.id.video_fullscreen);
        this.btnFullscreen.setOnClickListener(this);
        this.seekBar = findViewById(R.id.seek_bar);
        this.seekBar.setEnabled(false);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.timeCurrent = findViewById(R.id.time_current);
        this.timeTotal = findViewById(R.id.time_total);
        findViewById(R.id.actionbar_back).setOnClickListener(this);
        View actionbarOps = findViewById(R.id.actionbar_ops);
        // A URL counts as YouTube when a video id can be parsed from it; that decides both the
        // assumed size and whether the ops menu shows.
        this.isYoutubeVideo = YoutubeUtils.getYoutubeVideoIdFromUrl(getIntent().getDataString()) != null;
        if (this.isYoutubeVideo) {
            int width = Utils.getScreenWidth(this);
            // YouTube size is assumed taller than wide: a 1080 px screen gives {1080, 1440}, which
            // isVerticalVideo treats as vertical until onPrepared measures the view.
            this.videoWH = new int[]{width, (width * 4) / 3};
            actionbarOps.setVisibility(View.VISIBLE);
            actionbarOps.setOnClickListener(this);
        } else {
            this.videoWH = Utils.retrieveResolutionFromUrl(getIntent().getDataString());
            actionbarOps.setVisibility(View.GONE);
        }
        this.gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        this.gestureDetector.setOnDoubleTapListener(this);
        // Picture-in-picture needs API 26 and the device feature; without both the mini button is
        // removed from layout.
        this.showPIPEntry = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        findViewById(R.id.mini).setVisibility(this.showPIPEntry ? View.VISIBLE : View.GONE);
        findViewById(R.id.mini).setOnClickListener(this);
        showSystemUI();
        // The listeners are attached before configVideoInfo sets the URI, so the first state
        // change already reaches this activity.
        this.videoView.setScreenOnWhilePlaying(true);
        this.videoView.setOnPlaybackStateChangedListener(this);
        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnErrorListener(this);
        // Load times may arrive from the caller; getVideoLoggingInfo only fills a timestamp that
        // is still 0, so values passed in are kept.
        this.startLoadingTime = getIntent().getLongExtra("startLoadingTime", 0);
        this.endLoadingTime = getIntent().getLongExtra("endLoadingTime", 0);
        getVideoLoggingInfo();
        showController(1000);
        configVideoInfo(getIntent());
        this.logging = (LoggingService) getService("logging");
        // Skipped on recreation after a configuration change or process restore, so one opening
        // counts once.
        if (savedInstanceState == null) {
            ((StatisticsService) getService("statistics")).event("Open Video Player").param("Type", YoutubeUtils.getYoutubeVideoIdFromUrl(getIntent().getDataString()) == null ? "Video" : "Youtube").userPropInc("Open Video Player Total").skipAmplitude();
        }
        NavigaionUtils.setOnNavigationChangedListener(this, new NavigaionUtils.OnNavigationChangedListener() {
            @Override
            public void onNavigationState(boolean hasNavigation, int navigationHeight) {
                // Only a real change re-applies the margins, since the listener may report the
                // same state repeatedly.
                if (isShowNavigationBar != hasNavigation) {
                    isShowNavigationBar = hasNavigation;
                    setupNavbarPadding();
                }
            }
        });
        String clz = getStringParam("clz");
        if (!TextUtils.isEmpty(clz) && !TextUtils.isEmpty(getStringParam("media"))) {
            // The option fragment is added only when a class and serialized media were passed, the
            // community id is positive and the preview flag is off.
            if (getIntParam("__communityId") > 0 && !getBooleanParam("preview", false)) {
                Fragment option = NVFragment.instantiate(this, clz);
                Bundle args = new Bundle();
                args.putString("media", getStringParam("media"));
                args.putString("parent", getStringParam("parent"));
                args.putSerializable("parentClass", getIntent().getSerializableExtra("parentClass"));
                option.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.option_menu_container, option).commit();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new video starts unpaused and outside picture-in-picture; onResume then starts it
        // because paused is false.
        this.paused = false;
        this.isInPIPMode = false;
        configVideoInfo(intent);
    }

    private void configVideoInfo(Intent intent) {
        // The thumbnail comes through getStringParam, while the YouTube fallback image and the
        // video URI come from the intent passed in.
        String url = getStringParam("thumbUrl");
        if (url == null) {
            String videoId = YoutubeUtils.getYoutubeVideoIdFromUrl(intent.getDataString());
            url = videoId != null ? YoutubeUtils.getHQYoutubeImage(videoId) : null;
        }
        this.image.setImageUrl(url);
        this.videoView.setVideoURI(intent.getData());
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isResumed = true;
        isPlayingInFullScreen = true;
        // Playback resumes only if the user had not paused it; the pending delayed pause is
        // cancelled either way.
        if (!this.paused) {
            this.videoView.start();
        }
        Utils.handler.removeCallbacks(this.pauseDelayed);
        this.orientation = getResources().getConfiguration().orientation;
        setupOrientation();
        // Marks the start of this visible stretch; onPause and onStop measure watched time from
        // here.
        this.lastEnterTime = System.currentTimeMillis();
        if (this.videoView != null) {
            this.videoView.setPaused(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Picture-in-picture also pauses the activity while the video stays on screen, so in that
        // mode playback keeps running and no time is recorded.
        this.isInPIPMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode();
        if (!this.isInPIPMode) {
            this.isResumed = false;
            isPlayingInFullScreen = false;
            // Time from the last resume to this pause; onStop reports it unless picture-in-picture
            // was active.
            this.lastDuration = System.currentTimeMillis() - this.lastEnterTime;
            Utils.postDelayed(this.pauseDelayed, 200);
        }
        if (this.videoView != null) {
            this.videoView.setPaused(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPlayingInFullScreen = false;
        // The event is sent only for players opened from a headline with an attached feed in the
        // extras.
        if (getBooleanParam("fromHeadline") && getStringParam("attachFeed") != null) {
            Feed feed = JacksonUtils.readUsing(getStringParam("attachFeed"), new Feed.FeedDeserializer());
            // A zero lastEnterTime means the activity never resumed, giving an elapsed time of 0.
            long elapsed = this.lastEnterTime == 0 ? 0 : System.currentTimeMillis() - this.lastEnterTime;
            // The time up to the pause, or, in picture-in-picture, which skips it, up to now.
            long totalTime = this.isInPIPMode ? elapsed : this.lastDuration;
            logVideoPlayed(feed, totalTime, this.lastProgress, getStringParam("channelId"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPlayingInFullScreen = false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is taken from the new configuration rather than the resources, then the
        // controller layout and fullscreen icon are redone and shown for one second.
        this.orientation = newConfig.orientation;
        setupOrientation();
        showController(1000);
    }

    private void setupOrientation() {
        // The controller takes the layout params of the stub2 view, whose margins
        // setupNavbarPadding keeps in step with the navigation bar.
        this.controller.setLayoutParams(findViewById(R.id.stub2).getLayoutParams());
        setupBtnFullscreen();
    }

    private void setupBtnFullscreen() {
        // In landscape the contract icon always shows. In portrait the expand icon is hidden for
        // vertical videos.
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.btnFullscreen.setText(R.string.ion_android_contract);
            this.btnFullscreen.setVisibility(View.VISIBLE);
            return;
        }
        this.btnFullscreen.setText(R.string.ion_android_expand);
        if (isVerticalVideo()) {
            this.btnFullscreen.setVisibility(View.GONE);
        } else {
            this.btnFullscreen.setVisibility(View.VISIBLE);
        }
    }

    public boolean isControllerVisible() {
        return this.controller.getVisibility() == View.VISIBLE;
    }

    /**
     * A positive timeout schedules an auto-hide; zero or negative leaves the controller up until
     * hideController runs.
     */
    public void showController(long timeout) {
        setupNavbarPadding();
        if (this.controller.getVisibility() != View.VISIBLE) {
            // In picture-in-picture the controller and play button stay gone even when asked to
            // show.
            this.controller.setVisibility(this.isInPIPMode ? View.GONE : View.VISIBLE);
            this.controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            this.btnPlay.setVisibility(this.isInPIPMode ? View.GONE : View.VISIBLE);
            this.btnPlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
        showSystemUI();
        Utils.handler.removeCallbacks(this.hideController);
        if (timeout > 0) {
            // The later deadline wins: with a hide pending at uptime 7000, a 1000 ms call at 5500
            // would give 6500, so 7000 is kept.
            this.hideControllerAfter = Math.max(this.hideControllerAfter, SystemClock.uptimeMillis() + timeout);
            Utils.handler.postAtTime(this.hideController, this.hideControllerAfter);
        } else {
            // Clearing the deadline lets the next timed call start from now instead of an old,
            // later value.
            this.hideControllerAfter = 0;
        }
    }

    public void hideController() {
        if (this.controller.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the layout in place, so showing it again does not
            // shift the video.
            this.controller.setVisibility(View.INVISIBLE);
            this.controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.btnPlay.setVisibility(View.INVISIBLE);
            this.btnPlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
        // Hiding the controller also switches the window to immersive full screen; showController
        // restores the bars.
        hideSystemUI();
        Utils.handler.removeCallbacks(this.hideController);
    }

    boolean isPlaying() {
        int playbackState = this.videoView.getCurrentState();
        // Preparing to playing counts as playing; that decides whether a tap-shown controller
        // auto-hides.
        return playbackState > SharedVideoView.STATE_FETCHING_URL && playbackState <= SharedVideoView.STATE_PLAYING;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (isControllerVisible()) {
            hideController();
        } else {
            // When paused or loading, a tap shows the controller with no timeout, so it stays
            // until tapped again.
            showController(isPlaying() ? 2000 : -1);
        }
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap toggles play/pause exactly as pressing the play button does.
        onClick(this.btnPlay);
        return true;
    }

    private void setupNavbarPadding() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int navbarHeight = NavigaionUtils.getNavigationBarHeight(this);
        boolean hasNavigation = navbarHeight > 0 && NavigaionUtils.isNavigationBarShowing(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.stub2).getLayoutParams();
        // The margin goes on the side the navigation bar occupies. Example: a 126 px bar at
        // ROTATION_90 gives rightMargin 126 and 0 elsewhere; at ROTATION_0 only bottomMargin gets
        // 126.
        params.leftMargin = hasNavigation && this.isShowNavigationBar && rotation == Surface.ROTATION_270 ? navbarHeight : 0;
        params.rightMargin = hasNavigation && this.isShowNavigationBar && rotation == Surface.ROTATION_90 ? navbarHeight : 0;
        params.bottomMargin = (!hasNavigation || !this.isShowNavigationBar || rotation != Surface.ROTATION_0) ? 0 : navbarHeight;
        // The stub2 params object itself is changed and then set on the controller, so both views
        // share these margins.
        this.controller.setLayoutParams(params);
    }

    private boolean isVerticalVideo() {
        // A missing or malformed size counts as horizontal, which keeps the fullscreen button
        // visible in portrait.
        if (this.videoWH == null || this.videoWH.length != 2) {
            return false;
        }
        // Example: {1080, 1920} is vertical; a square size is not.
        return this.videoWH[0] < this.videoWH[1];
    }

    private void hideSystemUI() {
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge; the LAYOUT flags
        // keep the content laid out behind them.
        this.videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        this.videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void finish() {
        super.finish();
        // Making the loading view transparent keeps the spinner from showing while the activity
        // closes.
        this.loading.setAlpha(0.0f);
    }

    @Override
    public void onPlaybackStateChanged(SharedVideoView view, int playbackState) {
        int loadingVisibility;
        // The icon follows the user's paused flag, so it shows pause even while the player is
        // still loading.
        int playIcon = !this.paused ? R.drawable.video_pause : R.drawable.video_play;
        this.btnPlay.setImageResource(playIcon);
        // The states from fetching the URL to prepared always show loading. Playing shows it only
        // until rendering starts, and all other states hide it.
        if (playbackState > SharedVideoView.STATE_IDLE && playbackState <= SharedVideoView.STATE_PREPARED) {
            loadingVisibility = View.VISIBLE;
        } else if (playbackState != SharedVideoView.STATE_PLAYING || view.isRenderingStart()) {
            loadingVisibility = View.INVISIBLE;
        } else {
            loadingVisibility = View.VISIBLE;
        }
        this.loading.setVisibility(loadingVisibility);
        // Removing pending runs before calling update directly keeps one refresh chain; update
        // itself reposts only while playing.
        Utils.handler.removeCallbacks(this.update);
        this.update.run();
        if (playbackState == SharedVideoView.STATE_PREPARED || playbackState == SharedVideoView.STATE_PLAYING) {
            // Prepared and playing are the states where duration, size and the end load time
            // become available.
            getVideoLoggingInfo();
        }
    }

    private void getVideoLoggingInfo() {
        // The start time is taken only before the prepared state and the end time only from it on.
        // Each is captured once, so later state changes don't move them.
        if (this.startLoadingTime == 0 && this.videoView.getCurrentState() < SharedVideoView.STATE_PREPARED) {
            this.startLoadingTime = System.currentTimeMillis();
        }
        if (this.endLoadingTime == 0 && this.videoView.getCurrentState() >= SharedVideoView.STATE_PREPARED) {
            this.endLoadingTime = System.currentTimeMillis();
        }
        // Duration, width and height keep their first usable value; the two URLs are re-read on
        // every call.
        this.videoDuration = this.videoDuration <= 0 ? this.videoView.getDuration() : this.videoDuration;
        this.videoWidth = this.videoWidth == 0 ? this.videoView.getVideoWidth() : this.videoWidth;
        this.videoHeight = this.videoHeight == 0 ? this.videoView.getVideoHeight() : this.videoHeight;
        this.videoUrl = this.videoView.getVideoURI() == null ? null : this.videoView.getVideoURI().toString();
        this.streamUrl = this.videoView.getStreamURI() != null ? this.videoView.getStreamURI().toString() : null;
    }

    /**
     * Runs the measurement through post so it happens on the view's thread, after the view's
     * current layout work.
     */
    public void onPrepared(IMediaPlayer player) {
        if (this.videoView != null) {
            this.videoView.post(new Runnable() {
                @Override
                public void run() {
                    boolean lastVerticalVideo = isVerticalVideo();
                    if (videoWH == null || videoWH.length != 2) {
                        // The stored pair is the view's own size, not the video's, so later
                        // vertical checks follow how the view is laid out.
                        videoWH = new int[]{videoView.getWidth(), videoView.getHeight()};
                    } else {
                        videoWH[0] = videoView.getWidth();
                        videoWH[1] = videoView.getHeight();
                    }
                    // The fullscreen button is rebuilt only when the vertical/horizontal
                    // classification flips.
                    if (lastVerticalVideo != isVerticalVideo()) {
                        setupBtnFullscreen();
                    }
                }
            });
        }
    }

    public boolean onError(IMediaPlayer player, int what, int extra) {
        // A failed stream URL fetch for a YouTube link while resumed hands the link to
        // YouTubeUtils and closes. Returning true marks the error handled, and the toast is
        // skipped.
        if (what == SharedVideoView.ERROR_FETCH_URL && this.isResumed) {
            String url = getIntent().getDataString();
            if (YoutubeUtils.getYoutubeVideoIdFromUrl(url) != null) {
                YoutubeUtils.openYoutubeVideo(this, url);
                finish();
                return true;
            }
        }
        // Any other error is shown with both codes, and false lets the player continue its own
        // error handling.
        NVToast.makeText(this, "MEDIA_ERROR " + what + "," + extra, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_back) {
            finish();
        } else if (v.getId() == R.id.actionbar_ops) {
            final String url = getIntent().getDataString();
            PopupMenu popupMenu = new PopupMenu(this, v);
            if (YoutubeUtils.getYoutubeVideoIdFromUrl(url) != null) {
                // The YouTube entry is added only when a video id can be parsed from the URL.
                popupMenu.getMenu().add(0, MENU_OPEN_IN_YOUTUBE, 0, MENU_OPEN_IN_YOUTUBE);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Any item other than the YouTube one opens the video in an external viewer
                    // chosen by the system.
                    if (item.getItemId() == MENU_OPEN_IN_YOUTUBE) {
                        YoutubeUtils.openYoutubeVideo(FullscreenVideoPlayerActivity.this, url);
                    } else {
                        PhotoManager photoManager = new PhotoManager(FullscreenVideoPlayerActivity.this);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = photoManager.getPath(url);
                        // A locally stored copy is opened through a file URI with read permission
                        // granted. Otherwise the original URL is passed.
                        if (file != null && file.exists()) {
                            intent.setDataAndType(Utils.getUriFromFile(FullscreenVideoPlayerActivity.this, file), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.setDataAndType(Uri.parse(url), "video/*");
                        }
                        try {
                            // Failures such as no app handling the intent are caught and printed,
                            // so the menu click never crashes the player.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false reports the click as not consumed; the action has already
                    // run either way.
                    return false;
                }
            });
            popupMenu.show();
        } else if (v.getId() == R.id.play) {
            // Pausing shows the controller with no timeout; resuming hides it if it is visible.
            this.paused = !this.paused;
            if (this.paused) {
                this.videoView.pause();
            } else {
                this.videoView.start();
            }
            if (!this.paused) {
                if (isControllerVisible()) {
                    hideController();
                }
            } else {
                showController(-1);
            }
        } else if (v.getId() == R.id.video_fullscreen) {
            // Only the orientation is requested here; onConfigurationChanged then updates the
            // controller and icon.
            if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else if (v.getId() == R.id.mini) {
            // When the picture-in-picture app-op is not allowed, a dialog offers to open this
            // app's setting page instead.
            if (isPIPEnabled()) {
                enterPIPMode();
                return;
            }
            ACMAlertDialog dialog = new ACMAlertDialog(getContext());
            dialog.setMessage(R.string.pip_permission);
            dialog.addButton(android.R.string.cancel, null);
            dialog.addButton(android.R.string.ok, new View.OnClickListener() {
                public void onClick(View v) {
                    enterPIPSetting();
                }
            });
            dialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void enterPIPMode() {
        // A runtime guard on top of the annotation, so older releases skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode();
        }
    }

    /**
     * This fires for both user drags and the update runnable's setProgress, so lastProgress
     * follows playback as well as seeking.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.videoView != null && this.videoView.getDuration() != 0) {
            // Example: progress 30000 of 120000 gives 0.25; seeking back to 10000 keeps 0.25, and
            // a zero duration skips the update.
            this.lastProgress = Math.min(1.0f, Math.max(this.lastProgress, (float) progress / this.videoView.getDuration()));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seekBarTouching = true;
        // Showing the controller and then removing its hide callback keeps it up for the whole
        // drag.
        showController(2000);
        Utils.handler.removeCallbacks(this.hideController);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seekBarTouching = false;
        // The seek happens only on release, so dragging does not seek on every step.
        this.videoView.seekTo(seekBar.getProgress());
        // Asks to hide in one second, but the max in showController keeps any later deadline that
        // is still pending.
        showController(1000);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        this.isInPIPMode = isInPictureInPictureMode;
        // In picture-in-picture the controller, play button and cover image are removed; leaving
        // the mode makes all three visible again.
        int visibility = isInPictureInPictureMode ? View.GONE : View.VISIBLE;
        this.controller.setVisibility(visibility);
        this.btnPlay.setVisibility(visibility);
        this.image.setVisibility(visibility);
    }

    /**
     * Parameters are a flat list of alternating keys and values, handed to the logging service as
     * one array.
     */
    public void logVideoPlayed(Feed feed, long duration, float completeness, String tab) {
        ArrayList<Object> params = new ArrayList<>();
        // The community id is added only when positive.
        if (feed.ndcId > 0) {
            params.add("ndcId");
            params.add(feed.ndcId);
        }
        params.add("eventOrigin");
        params.add("Headlines");
        // With no eventSource in the extras, PostDetailView is reported.
        if (!TextUtils.isEmpty(getStringParam("eventSource"))) {
            params.add("eventSource");
            params.add(getStringParam("eventSource"));
        } else {
            params.add("eventSource");
            params.add("PostDetailView");
        }
        params.add("objectId");
        params.add(feed.id());
        params.add("objectType");
        params.add(feed.objectType());
        params.add("duration");
        params.add(duration);
        params.add("likeCount");
        params.add(feed.votesCount);
        params.add("commentCount");
        params.add(feed.commentsCount);
        if (feed instanceof Blog) {
            params.add("blogType");
            params.add(((Blog) feed).type);
        }
        if (feed.getHeadlineStyle() != null) {
            params.add("layout");
            params.add(feed.getHeadlineStyle().layout);
        }
        params.add("url");
        params.add(this.videoUrl);
        params.add("streamUrl");
        params.add(this.streamUrl);
        params.add("playerType");
        params.add("FullScreen");
        params.add("length");
        params.add(this.videoDuration);
        params.add("width");
        params.add(this.videoWidth);
        params.add("height");
        params.add(this.videoHeight);
        params.add("completeness");
        // Completeness goes out as a whole percentage: 0.257 becomes 25.
        params.add((int) (completeness * 100.0f));
        // loadTime is sent only when both timestamps were recorded.
        if (!(this.startLoadingTime == 0 || this.endLoadingTime == 0)) {
            params.add("loadTime");
            params.add(this.endLoadingTime - this.startLoadingTime);
        }
        if (tab != null) {
            params.add("tab");
            params.add(tab);
        }
        if (!TextUtils.isEmpty(getStringParam("hsid"))) {
            params.add("hsid");
            params.add(getStringParam("hsid"));
        }
        this.logging.logEvent("VideoPlayed", params.toArray());
    }

    public boolean isPIPEnabled() {
        // Any mode other than allowed counts as disabled.
        return AppOpsManager.MODE_ALLOWED == ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getPackageName());
    }

    @SuppressLint({"InlinedApi"})
    public void enterPIPSetting() {
        // The package URI points the settings screen at this app's own picture-in-picture switch.
        startActivity(new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, Uri.parse("package:" + getPackageName())));
    }
}
