/*
 * A smoke run rather than a check: it asserts nothing and only prints. It resolves the package's
 * launcher activity through the package manager and drives it through Robolectric's full setup
 * lifecycle. It waits for the progress view to stop showing, then walks the decor view tree
 * depth-first.
 */
package com.zalterix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterix.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the backend stand-in, then the LAUNCHER activity; prints the texts
 * on its screen. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs before the launch so that any request the activity makes uses the test backend's
        // base URL.
        TestBackend.pointAppAt(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View progress = activity.findViewById(com.zalterix.amino.R.id.progress);
        // Polls at most 100 times, 50 ms apart, which is about five seconds. Each pass lets
        // background work finish and then drains the main looper. If the progress view is still
        // showing at the end, the screen is printed anyway.
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Prunes a whole subtree as soon as a view is not VISIBLE, so text inside a GONE or INVISIBLE
     * container is never printed. TextViews with empty text are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
