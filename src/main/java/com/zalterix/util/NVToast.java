/*
 * Builds a standard Android Toast; the caller must still call show, as ProgressDialog does.
 */
package com.zalterix.util;

import android.content.Context;
import android.widget.Toast;

public class NVToast {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
