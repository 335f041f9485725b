/*
 * Response type that video-info answers are parsed into; url is a public field with a plain
 * getter.
 */
package com.zalterix.youtube;

import com.zalterix.model.api.ApiResponse;

/**
 * The video-info answer for one YouTube id: the URL of a stream that plays it.
 */
public class YoutubeVideoList extends ApiResponse {
    public String url;

    public String getUrl() {
        return url;
    }
}
