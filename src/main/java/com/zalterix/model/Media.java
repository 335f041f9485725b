/*
 * Holds one media attachment, decoded from JSON, and tells video from picture by its URL.
 */
package com.zalterix.model;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalterix.util.YoutubeUtils;

/**
 * A picture or video attached to an object.
 */
public class Media {
    public String url;
    public String coverImage;
    public String caption;

    /**
     * A YouTube link, or a URL whose path ends in a video file extension.
     */
    @JsonIgnore
    public boolean isVideo() {
        if (url == null) return false;
        if (YoutubeUtils.getYoutubeVideoIdFromUrl(url) != null) return true;
        // getPath leaves out the query and fragment, so a trailing query does not hide the
        // extension.
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        // Lowercasing makes the test ignore case. For example, a path "/a/Clip.MP4" counts as a
        // video.
        path = path.toLowerCase();
        return path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".mov")
                || path.endsWith(".m4v") || path.endsWith(".3gp") || path.endsWith(".mkv")
                || path.endsWith(".m3u8");
    }
}
