/*
 * Background job that warms a player's cache for one URL by downloading the start of the stream
 * into it. run skips a null URL. cache acts only when the player is an NVExoPlayer, whose cache
 * and cache-backed data source receive the bytes; with any other player the job does nothing.
 */
package com.zalterix.nvplayer.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.zalterix.nvplayer.INVPlayer;

import java.io.IOException;

public class ExoCacheRunnable implements Runnable {

    private Context context;
    private INVPlayer exoPlayer;
    private String url;

    private static final String TAG = "INVPlayer";

    public ExoCacheRunnable(Context context, INVPlayer player, String url) {
        this.context = context;
        this.exoPlayer = player;
        this.url = url;
    }

    @Override
    public void run() {
        if (this.url != null) {
            Log.d(TAG, "exoplayer preload run in thread : " + Thread.currentThread().getId() + url);
            cache(url);
        }
    }

    private void cache(String url) {
        if (this.exoPlayer instanceof NVExoPlayer) {
            NVExoPlayer player = (NVExoPlayer) this.exoPlayer;
            Uri uri = Uri.parse(url);
            try {
                // Requests bytes 0 up to 800 KiB (819,200 bytes) of the stream. I/O errors and
                // interruption, such as cancel(true) on the wrapping FutureTask, are logged and
                // end the job without being rethrown.
                CacheUtil.cache(new DataSpec(uri, 0L, 800L * 1024L, null),
                        player.getCache(),
                        player.createCacheDataSourceFactory(uri, context).createDataSource(),
                        null, null);
                Log.d(TAG, "cache: " + url + " finished");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        return this.url;
    }
}
