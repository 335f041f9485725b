/*
 * Maps media URLs to files under the app's cache directory and picks unused names for new videos.
 * getPath gives a stable name per URL: the URL's MD5 in hex plus its file extension.
 * getNewVideoName builds a name from the current time and adds a numbered suffix while a file in
 * the folder already uses that name.
 */
package com.zalterix.photos;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.zalterix.app.NVFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps local copies of media.
 */
public class PhotoManager {
    private final Context context;

    public PhotoManager(Activity activity) {
        this.context = activity;
    }

    /**
     * The context is read once here. A fragment that is not yet attached gives null, and getPath
     * then fails.
     */
    public PhotoManager(NVFragment fragment) {
        this.context = fragment.getContext();
    }

    /**
     * The local copy of a media URL: cache/media/ named by the URL's MD5, keeping the URL's file
     * extension. The file exists only once something has stored it there. Null for a null URL.
     */
    public File getPath(String url) {
        if (url == null) return null;
        String name = md5(url);
        String last = Uri.parse(url).getLastPathSegment();
        // The extension starts at the last dot. For example, "a.b.jpg" gives ".jpg", and a segment
        // with no dot gives a bare 32-character hex name.
        int dot = last == null ? -1 : last.lastIndexOf('.');
        if (dot >= 0) {
            name += last.substring(dot);
        }
        return new File(new File(context.getCacheDir(), "media"), name);
    }

    /**
     * A name, without extension, that no file in dir uses with any extension: VID_ and the time,
     * with _1, _2... added when taken.
     */
    public String getNewVideoName(File dir) {
        String base = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = base;
        // For example, if VID_<time> and VID_<time>_1 are both taken with any extension, the
        // result is VID_<time>_2.
        for (int i = 1; isUsed(dir, name); i++) {
            name = base + "_" + i;
        }
        return name;
    }

    private static boolean isUsed(File dir, String name) {
        String[] files = dir.list();
        // A folder that does not exist, or cannot be listed, counts as holding no names.
        if (files == null) return false;
        for (String f : files) {
            // The dot in the prefix stops "VID_x_1.mp4" from marking "VID_x" as used.
            if (f.equals(name) || f.startsWith(name + ".")) return true;
        }
        return false;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Negative bytes are formatted as unsigned, so each byte gives exactly two hex
                // digits, 32 in all.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
