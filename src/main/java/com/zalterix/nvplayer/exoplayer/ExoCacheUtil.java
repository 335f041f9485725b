/*
 * Process-wide singleton that schedules cache preloading for a batch of video URLs. Each batch
 * call cancels the previous batch's tasks and records the new URLs in urlList. It then wraps one
 * ExoCacheRunnable per URL in a FutureTask, keeps it in preloadTasks and runs it on a shared
 * executor. YouTube-scheme URLs are first resolved to a playable URL through the youtube service,
 * and the callback queues work only if the original URL is still in the current batch.
 */
package com.zalterix.nvplayer.exoplayer;

import android.content.Context;

import com.zalterix.app.NVActivity;
import com.zalterix.nvplayer.INVPlayer;
import com.zalterix.util.Utils;
import com.zalterix.util.YoutubeUtils;
import com.zalterix.youtube.YoutubeService;
import com.zalterix.youtube.YoutubeVideoCallback;
import com.zalterix.youtube.YoutubeVideoList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class ExoCacheUtil {
    private ThreadPoolExecutor preloadExecutor;
    private WeakHashMap<String, FutureTask> preloadTasks;
    private List<String> urlList = new ArrayList<>();
    private static ExoCacheUtil exoCacheUtil;

    private ExoCacheUtil(){}

    /**
     * Creates the instance lazily on the first call; init has to run before any preload, because
     * preloadTasks is null until then.
     */
    public static ExoCacheUtil getInstance() {
        if (exoCacheUtil == null) {
            exoCacheUtil = new ExoCacheUtil();
            exoCacheUtil.init();
        }
        return exoCacheUtil;
    }

    public void preload(Context context, INVPlayer player, String[] videos) {
        // cancel(true) interrupts tasks that are already running and keeps queued ones from
        // starting.
        for(Map.Entry<String, FutureTask> entry : preloadTasks.entrySet()) {
            entry.getValue().cancel(true);
        }
        preloadTasks.clear();
        urlList.clear();
        for(String videoUrl : videos) {
            // A duplicate URL queues a second task, and its map entry replaces the first one.
            urlList.add(videoUrl);
            preload(context, player, videoUrl);
        }
    }

    private void preload(final Context context, final INVPlayer exoPlayer, final String url) {
        if(YoutubeUtils.isYtvScheme(url)) {
            // For YouTube URLs, context must be an NVActivity; a failed resolution leaves that URL
            // without a preload.
            YoutubeService youtubeService = (YoutubeService) ((NVActivity) context).getService("youtube");
            youtubeService.exec(YoutubeUtils.getYoutubeVideoIdFromUrl(url),
                    null, new YoutubeVideoCallback() {
                @Override
                public void onFinish(String videoId, YoutubeVideoList youtubeVideoList) {
                    // A later batch clears urlList, so a result that arrives after it is dropped;
                    // the task is keyed by the resolved URL, not the YouTube one.
                    if (urlList.contains(url)) {
                        String videoUrl = youtubeVideoList.getUrl();
                        ExoCacheRunnable exoCacheRunnable = new ExoCacheRunnable(context, exoPlayer, videoUrl);
                        FutureTask futureTask = new FutureTask(exoCacheRunnable, null);
                        preloadTasks.put(videoUrl, futureTask);
                        preloadExecutor.execute(futureTask);
                    }
                }

                @Override
                public void onFail(String videoId, int code, String message) {

                }
            });
        } else {
            ExoCacheRunnable exoCacheRunnable = new ExoCacheRunnable(context, exoPlayer, url);
            FutureTask futureTask = new FutureTask(exoCacheRunnable, null);
            preloadTasks.put(url, futureTask);
            preloadExecutor.execute(futureTask);
        }

    }

    private void init() {
        preloadExecutor = Utils.createThreadPoolExecutor(2, "exo-preload");
        preloadTasks = new WeakHashMap<>();
    }
}
