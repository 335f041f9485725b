/*
 * Recognises YouTube video links, pulls out the video id, and builds thumbnail and watch URLs from
 * an id. openYoutubeVideo chains the two, so every accepted link form opens as a standard watch
 * link.
 */
package com.zalterix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * YouTube links: youtube.com/watch?v=ID, youtu.be/ID and the app's own ytv://ID.
 */
public class YoutubeUtils {

    public static boolean isYtvScheme(String url) {
        return url != null && url.startsWith("ytv://");
    }

    /**
     * The video id of a YouTube link, null for any other URL.
     */
    public static String getYoutubeVideoIdFromUrl(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String id = null;
        if ("ytv".equals(uri.getScheme())) {
            id = host;
        } else if (host != null && ("youtube.com".equals(host) || host.endsWith(".youtube.com"))) {
            // Only the exact /watch path counts, so /embed/ID or /watch/ gives null.
            if ("/watch".equals(uri.getPath())) {
                id = uri.getQueryParameter("v");
            }
        } else if ("youtu.be".equals(host)) {
            id = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        }
        // An empty id, such as the one from watch?v=, also becomes null.
        return TextUtils.isEmpty(id) ? null : id;
    }

    public static String getHQYoutubeImage(String videoId) {
        return "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }

    /**
     * Hands the video to whatever app views YouTube watch links (the YouTube app or a browser).
     */
    public static void openYoutubeVideo(Context context, String url) {
        String videoId = getYoutubeVideoIdFromUrl(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        // Starting an activity from a non-Activity context, such as the application, needs a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
