/*
 * Wraps ExoPlayer parts for the app's videos. The constructor sets up a cache under the app's
 * cache directory in "exo". The factory method returns data sources that fetch over HTTP, using
 * the app's package name as the user agent.
 */
package com.zalterix.nvplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.zalterix.nvplayer.INVPlayer;

import java.io.File;

/**
 * The ExoPlayer-backed player: video bytes are cached on disk in the app's cache folder.
 */
public class NVExoPlayer implements INVPlayer {
    private final Cache cache;

    public NVExoPlayer(Context context) {
        // The cache folder is inside getCacheDir, so the system may delete it when storage runs
        // low.
        this.cache = new Cache(new File(context.getCacheDir(), "exo"));
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * Data sources that fetch uri over HTTP, the upstream from which the cache is filled.
     */
    public DataSource.Factory createCacheDataSourceFactory(Uri uri, final Context context) {
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // The uri parameter is not read. Every source is a plain HTTP source named by the
                // package name.
                return new DefaultHttpDataSource(context.getPackageName());
            }
        };
    }
}
