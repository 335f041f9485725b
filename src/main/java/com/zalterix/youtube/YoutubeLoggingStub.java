/*
 * Immutable holder whose constructor copies its five arguments into public final fields, so a
 * built stub never changes.
 */
package com.zalterix.youtube;

/**
 * What a YouTube link is being resolved for: the community, feed and object it belongs to, the
 * YouTube id and the logging origin.
 */
public class YoutubeLoggingStub {
    public final int ndcId;
    public final String fid;
    public final int objectType;
    public final String youtubeId;
    public final String origin;

    /**
     * Takes the values in declaration order; the int and String parameters are not checked.
     */
    public YoutubeLoggingStub(int ndcId, String fid, int objectType, String youtubeId, String origin) {
        this.ndcId = ndcId;
        this.fid = fid;
        this.objectType = objectType;
        this.youtubeId = youtubeId;
        this.origin = origin;
    }
}
