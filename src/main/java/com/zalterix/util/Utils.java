/*
 * Small shared helpers: posting to the main thread through one Handler, building named daemon
 * thread pools, and plain URI, screen and equality helpers.
 */
package com.zalterix.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Bound to the main looper, so whatever thread posts, the Runnable runs on the UI thread in
     * posting order.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    /**
     * A fixed pool of daemon threads named name-1, name-2... Idle threads end after a minute.
     */
    public static ThreadPoolExecutor createThreadPoolExecutor(int threads, final String name) {
        // One counter per pool, so names start at 1 for each pool and keep rising as idle threads
        // end and new ones start, e.g. api-3 after the first two timed out.
        final AtomicInteger count = new AtomicInteger();
        // Core and max sizes are equal and the queue is unbounded, so the pool never grows past
        // threads and extra tasks wait; threads must be at least 1.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even core threads end after 60 s idle, so an unused pool holds no threads; the next
        // task starts one again.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The last WIDTHxHEIGHT in the URL's path, e.g. ".../clip_1280x720.mp4" gives {1280, 720};
     * null when there is none.
     */
    public static int[] retrieveResolutionFromUrl(String url) {
        if (url == null) return null;
        String path = Uri.parse(url).getPath();
        // getPath is null for opaque URIs such as mailto:x, which have no path.
        if (path == null) return null;
        Matcher m = RESOLUTION.matcher(path);
        int[] wh = null;
        // Each match overwrites wh, so the last one wins, e.g. /v/640x360/clip_1280x720.mp4 gives
        // {1280, 720}; the query and fragment are not searched.
        while (m.find()) {
            try {
                wh = new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
            } catch (NumberFormatException e) {
                wh = null;
            }
        }
        return wh;
    }

    public static Uri getUriFromFile(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static boolean isEquals(Object a, Object b) {
        // Equality that tolerates null: two nulls count as equal.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isEqualsNotNull(Object a, Object b) {
        // Unlike isEquals, two nulls give false.
        return a != null && b != null && a.equals(b);
    }
}
