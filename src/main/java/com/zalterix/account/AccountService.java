/*
 * Gives each install a lasting random id: getDeviceId reads it from the default shared preferences
 * and, on the first call only, makes a UUID and stores it there.
 */
package com.zalterix.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalterix.app.NVContext;

import java.util.UUID;

public class AccountService {
    static final String PREF_DEVICE_ID = "device_id";

    private final NVContext context;

    public AccountService(NVContext context) {
        this.context = context;
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same for this
     * install.
     */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getContext());
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // next call reads this same id. Being synchronized keeps two threads from each making
            // a different id.
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }
}
