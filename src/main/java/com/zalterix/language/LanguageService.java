/*
 * Reads the content language the user chose, kept in the default shared preferences.
 */
package com.zalterix.language;

import android.preference.PreferenceManager;

import com.zalterix.app.NVContext;

import java.util.Locale;

public class LanguageService {
    static final String PREF_LANGUAGE = "content_language";

    private final NVContext context;

    public LanguageService(NVContext context) {
        this.context = context;
    }

    /**
     * The content language chosen in the preferences, the device's language until one is chosen.
     */
    public String getPrefLanguageCode() {
        // The default is read on every call, so it follows the device language until a choice is
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(context.getContext())
                .getString(PREF_LANGUAGE, Locale.getDefault().getLanguage());
    }
}
