// Stands in for ExoPlayer 2's Cache (com.google.android.exoplayer2), which no registry here serves.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A cache on disk: one file per key (a URL), holding that resource's bytes from offset 0.
 */
public class Cache {
    private final File dir;

    public Cache(File dir) {
        this.dir = dir;
    }

    /**
     * The file holding key's cached bytes; its length is how many are cached.
     */
    public File getFile(String key) {
        // ExoPlayer's Cache is an interface without getFile; there SimpleCache keeps data in
        // spans.
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
