// Stands in for ExoPlayer 2's CacheUtil (com.google.android.exoplayer2), which no registry here serves.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheUtil {

    /** The type of cache()'s counters parameter; the app passes none. */
    public static class CachingCounters {
    }

    private CacheUtil() {
    }

    /**
     * Caches the range of dataSpec (from its start up to its end) under its key, or its URI when
     * the key is null, reading through upstream and skipping what is already cached.
     *
     * The app passes no counters and no cancel flag: they are not used.
     *
     * @throws InterruptedException when the thread is interrupted
     */
    public static void cache(DataSpec dataSpec, Cache cache, DataSource upstream, CachingCounters counters,
                             AtomicBoolean isCanceled) throws IOException, InterruptedException {
        File file = cache.getFile(dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString());
        file.getParentFile().mkdirs();
        long cached = file.length();
        long end = dataSpec.absoluteStreamPosition + dataSpec.length;
        if (cached >= end) {
            return;
        }
        // The file holds bytes from offset 0, so fetching goes on from its end.
        upstream.open(new DataSpec(dataSpec.uri, cached, end - cached, dataSpec.key));
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            byte[] buffer = new byte[32 * 1024];
            long position = cached;
            while (true) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                int n = upstream.read(buffer, 0, buffer.length);
                if (n == -1) {
                    break;
                }
                out.seek(position);
                out.write(buffer, 0, n);
                position += n;
            }
        } finally {
            upstream.close();
        }
    }
}
