/*
 * Receives a video-info lookup's outcome, either the parsed list or a status code with a message,
 * each tagged with the requested id.
 */
package com.zalterix.youtube;

public interface YoutubeVideoCallback {
    void onFinish(String videoId, YoutubeVideoList videoList);

    void onFail(String videoId, int code, String message);
}
