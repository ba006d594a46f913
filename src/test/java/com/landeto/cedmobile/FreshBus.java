package com.landeto.cedmobile;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.landeto.downloaderlibrary.utils.BusProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * All test classes run in one JVM, where each test is a fresh start of the app but static fields
 * live on. Robolectric never pauses the screens a test leaves open, so they would stay subscribed to
 * the shared Otto bus and receive the next tests' events: each test starts with a new bus. Likewise
 * the process lifecycle starts anew, as in a new process: no activity started, no observers.
 */
public class FreshBus implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // The library's bus singleton is cleared; the field name must match its private
            // static.
            Field instance = BusProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);

            // Zero counters, with pause and stop marked as sent, are the state of a process that
            // has not started an activity.
            Object process = ProcessLifecycleOwner.get();
            set(process, "mStartedCounter", 0);
            set(process, "mResumedCounter", 0);
            set(process, "mPauseSent", true);
            set(process, "mStopSent", true);
            set(process, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
        } catch (ReflectiveOperationException e) {
            // A renamed field then fails every test's setup, instead of letting the tests share
            // state.
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // Fields are looked up on ProcessLifecycleOwner, so the target must be its instance.
        Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
