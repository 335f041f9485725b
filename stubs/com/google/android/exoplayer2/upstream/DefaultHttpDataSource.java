// Stands in for ExoPlayer 2's DefaultHttpDataSource (com.google.android.exoplayer2), which no
// registry here serves.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A DataSource over HTTP: asks for the DataSpec's byte range with a Range header.
 */
public class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesRemaining;

    public DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", userAgent);
        long position = dataSpec.absoluteStreamPosition;
        // Unlike ExoPlayer, which leaves the range open when the length is unset, this stub always
        // asks for a closed range.
        connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + dataSpec.length - 1));
        // A 200 answer past offset 0 throws below, where ExoPlayer accepts it and skips to the
        // position itself.
        int code = connection.getResponseCode();
        // Past offset 0 only a partial answer (206) holds the right bytes.
        if (code < HttpURLConnection.HTTP_OK || code > 299 || (position != 0 && code != HttpURLConnection.HTTP_PARTIAL)) {
            close();
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }
        inputStream = connection.getInputStream();
        bytesRemaining = dataSpec.length;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int n = inputStream.read(buffer, offset, (int) Math.min(length, bytesRemaining));
        if (n > 0) {
            bytesRemaining -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        inputStream = null;
    }
}
