/*
 * Builds one request to the video-info path with the id as its video_id parameter. It sends the
 * request through the ApiService the context returns under the name "api". It then relays the
 * outcome to a YoutubeVideoCallback. Success and failure are both tagged with the id that was
 * asked for, so one callback can serve several lookups.
 */
package com.zalterix.youtube;

import com.zalterix.app.NVContext;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * Resolves a YouTube video id to a playable stream URL through the backend's video-info request.
 * The callback runs on the main thread.
 */
public class YoutubeService {
    private final NVContext context;

    public YoutubeService(NVContext context) {
        this.context = context;
    }

    /**
     * Returns before any answer arrives, and the result comes later through the callback. videoId
     * is final so both listener methods can capture it.
     */
    public void exec(final String videoId, YoutubeLoggingStub loggingStub, final YoutubeVideoCallback callback) {
        ApiRequest request = ApiRequest.builder().path("/youtube/video-info").param("video_id", videoId).build();
        ((ApiService) context.getService("api")).exec(request, new ApiResponseListener<YoutubeVideoList>(YoutubeVideoList.class) {
            @Override
            public void onFinish(ApiRequest req, YoutubeVideoList resp) throws Exception {
                // The listener was built for YoutubeVideoList, so the response arrives already
                // parsed into that type.
                callback.onFinish(videoId, resp);
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                // Headers, the parsed error body and any throwable are dropped, so the callback
                // sees only the id, the status code and the message.
                callback.onFail(videoId, statusCode, message);
            }
        });
    }
}
