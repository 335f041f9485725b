/*
 * Sets the status bar of the activity that hosts a fragment from a drawable. Only a ColorDrawable
 * gives a solid colour.
 */
package com.zalterix.util.statusbar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

import com.zalterix.app.NVFragment;

public class StatusBarUtils {

    /**
     * Gives the host window's status bar the colour of a ColorDrawable; any other drawable makes
     * it translucent.
     */
    public static void setTranslucentStatusBar(NVFragment fragment, Drawable drawable) {
        Window window = fragment.getActivity().getWindow();
        if (drawable instanceof ColorDrawable) {
            // A colour shows only with translucency cleared and the window drawing its own bar
            // background; the value comes from the drawable, alpha included.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(((ColorDrawable) drawable).getColor());
        } else {
            // This branch only adds the flag; only a later ColorDrawable call clears it again.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
