// Stands in for ExoPlayer 2's DataSource (com.google.android.exoplayer2), which no registry here serves.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Reads the bytes of a DataSpec.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the range; returns its length in bytes.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Reads up to length bytes into buffer; returns the count read, or -1 at the end of the range.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * ExoPlayer 2's DataSource also declares getUri, which this stub lacks.
     */
    void close() throws IOException;
}
