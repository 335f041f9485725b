/*
 * Other test helpers go through url(). Its first call in the JVM starts the server and records
 * both the URL and the media dir; later calls return the stored URL. mediaDir and pointAppAt both
 * call url() first, so either can be used before anything else.
 */
package com.zalterix.testing;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Starts stubs/backend/server.py once per JVM (port 0, a temp media dir) and points the app at it.
 * The URL is kept in a system property because each Robolectric sandbox loads this class anew.
 */
public class TestBackend {

    public static synchronized String url() {
        // The system property survives across class loaders, so only the first call in the JVM
        // starts a process.
        String url = System.getProperty("testbackend.url");
        if (url != null) {
            return url;
        }
        try {
            File media = Files.createTempDirectory("backend-media").toFile();
            // The server's stderr goes to the test output, and its stdout is read for the port
            // line.
            final Process p = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0", "--media", media.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The process is destroyed when the JVM exits; nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            // The first stdout line must start with "PORT "; end of stream or any other line
            // aborts, with that line in the message.
            if (line == null || !line.startsWith("PORT ")) {
                throw new IllegalStateException("backend stand-in did not start: " + line);
            }
            // The media path is stored before the URL, so by the time url() returns non-null,
            // mediaDir can read its property.
            System.setProperty("testbackend.media", media.getPath());
            url = "http://127.0.0.1:" + line.substring(5).trim();
            System.setProperty("testbackend.url", url);
            return url;
        } catch (Exception e) {
            // Checked failures from the temp dir, process start or read are rethrown unchecked, so
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static File mediaDir() {
        url();
        return new File(System.getProperty("testbackend.media"));
    }

    /**
     * Writes through commit(), so the base URL is stored before the caller builds an activity.
     */
    public static void pointAppAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_base_url", url()).commit();
    }
}
