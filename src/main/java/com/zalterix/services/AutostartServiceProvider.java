/*
 * Declares how one service is built from an NVContext and then told about lifecycle steps; each
 * hook receives the instance create returned, so a provider needs no field of its own to hold it.
 */
package com.zalterix.services;

import com.zalterix.app.NVContext;

/**
 * Makes one application service and follows it through the lifecycle. Only create is required, so
 * a plain service can be registered as a constructor reference.
 */
public interface AutostartServiceProvider<T> {
    T create(NVContext nvContext);

    default void start(NVContext nvContext, T service) {
    }

    default void resume(NVContext nvContext, T service) {
    }

    default void pause(NVContext nvContext, T service) {
    }

    default void stop(NVContext nvContext, T service) {
    }

    default void destroy(NVContext nvContext, T service) {
    }
}
