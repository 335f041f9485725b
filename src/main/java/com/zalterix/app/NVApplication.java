/*
 * Runs the app-wide service registry. onCreate stores the singleton instance, sets DEBUG and maps
 * each service name to its provider. getService makes a service on its first request, stores it,
 * then starts it, and returns the same object for every later call. Activities and fragments reach
 * this registry through NVApplication.instance().
 */
package com.zalterix.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zalterix.account.AccountService;
import com.zalterix.language.LanguageManager;
import com.zalterix.master.language.MasterLanguageServiceProvider;
import com.zalterix.services.AutostartServiceProvider;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.logging.LoggingService;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.video.services.VideoManager;
import com.zalterix.youtube.YoutubeService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the service registry: each service is made by its provider on first request, then started.
 */
public class NVApplication extends Application implements NVContext {
    /**
     * True only for debuggable builds. It is set in onCreate, so it reads false before that runs.
     */
    public static boolean DEBUG;
    private static NVApplication instance;

    private final Map<String, AutostartServiceProvider<?>> providers = new HashMap<>();
    private final Map<String, Object> services = new HashMap<>();

    public static NVApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Providers are only registered here; no service is built until something asks for it by
        // name.
        providers.put("account", AccountService::new);
        providers.put("language", LanguageManager::new);
        providers.put("master_language", new MasterLanguageServiceProvider());
        providers.put("api", ApiService::new);
        providers.put("statistics", StatisticsService::new);
        providers.put("logging", LoggingService::new);
        providers.put("youtube", YoutubeService::new);
        providers.put("videoManager", VideoManager::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object getService(String name) {
        // A name with no provider and no service gives null. Services are never removed, so each
        // one lives as long as the process.
        Object service = services.get(name);
        AutostartServiceProvider<Object> provider = (AutostartServiceProvider<Object>) providers.get(name);
        if (service == null && provider != null) {
            service = provider.create(this);
            // The service is stored before start is called. If start asks for the same name, the
            // call re-enters the lock and gets this object back instead of making a second one.
            services.put(name, service);
            provider.start(this, service);
        }
        return service;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
