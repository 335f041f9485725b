/*
 * The common access to services and the Android Context, shared by the application, activities and
 * fragments.
 */
package com.zalterix.app;

import android.content.Context;

public interface NVContext {
    Object getService(String name);

    Context getContext();
}
