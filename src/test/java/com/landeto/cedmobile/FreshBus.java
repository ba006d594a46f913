package com.landeto.cedmobile;

import com.landeto.downloaderlibrary.utils.BusProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * All test classes run in one JVM, where each test is a fresh start of the app but static fields
 * live on. Robolectric never pauses the screens a test leaves open, so they would stay subscribed to
 * the shared Otto bus and receive the next tests' events: each test starts with a new bus.
 */
public class FreshBus implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = BusProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
