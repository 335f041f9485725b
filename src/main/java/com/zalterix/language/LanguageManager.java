/*
 * Gives the device's current language code; the context is not used.
 */
package com.zalterix.language;

import com.zalterix.app.NVContext;

import java.util.Locale;

public class LanguageManager {

    public LanguageManager(NVContext context) {
    }

    /**
     * The device's language code, e.g. "en".
     */
    public String getLocalCode() {
        return Locale.getDefault().getLanguage();
    }
}
