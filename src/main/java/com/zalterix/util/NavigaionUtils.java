/*
 * Works out whether a navigation bar takes screen space and how much. It does this either once
 * from the current root insets or on every insets pass through a listener. Both paths use the
 * largest of the bottom, left and right system insets, so 0 means no bar. getNavigationBarHeight
 * instead reads the system dimension, which says nothing about whether the bar is showing now.
 */
package com.zalterix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowInsets;

/**
 * Navigation bar facts read from the window insets of an activity's decor view.
 */
public class NavigaionUtils {

    public interface OnNavigationChangedListener {
        void onNavigationState(boolean hasNavigation, int navigationHeight);
    }

    /**
     * Reports the navigation bar each time the window insets are applied to the decor view.
     */
    public static void setOnNavigationChangedListener(Activity activity, final OnNavigationChangedListener listener) {
        // Replaces any insets listener already on the decor view, so only the latest caller of
        // this method is told.
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int height = navigationInset(insets);
                listener.onNavigationState(height > 0, height);
                // Setting a listener replaces the view's own insets handling, so calling
                // onApplyWindowInsets here keeps the default fitting.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * The system's navigation bar height, 0 when the system has none.
     */
    public static int getNavigationBarHeight(Context context) {
        // getIdentifier gives 0 when the platform has no such dimension, and that becomes a height
        // of 0.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static boolean isNavigationBarShowing(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // getRootWindowInsets is null until the decor view is attached, which counts as no bar.
        return insets != null && navigationInset(insets) > 0;
    }

    // The bar sits at the bottom, or at a side in landscape; the status bar only takes the top.
    private static int navigationInset(WindowInsets insets) {
        return Math.max(insets.getSystemWindowInsetBottom(),
                Math.max(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()));
    }
}
