// Stands in for ExoPlayer 2's DataSpec (com.google.android.exoplayer2), which no registry here serves.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * A byte range of a URI: from absoluteStreamPosition, length bytes; key names it
 * in a cache (null: the URI).
 */
public final class DataSpec {
    public final Uri uri;
    public final long absoluteStreamPosition;
    /**
     * A length of -1 means unbounded in ExoPlayer, not here.
     */
    public final long length;
    public final String key;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.length = length;
        this.key = key;
    }
}
