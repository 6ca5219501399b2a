/*
 * The runner starts each test class under Robolectric and leaves package server to the normal
 * class loader. As a result, the HTTP servers started in its constructor and the test code share
 * one set of static state. Its helpers give the current App, log in a new account, pump the main
 * looper until a condition holds, and create the services the app asked for.
 */
package com.evtavik.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host: the stand-in servers are up before App is created, and tests
 * see the same server state (package server is shared with the sandbox).
 */
public class TrackerRunner extends RobolectricTestRunner {
    public TrackerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server.Stubs.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without this, Robolectric's sandbox loader would load its own copy of the server
        // classes, and tests would see TrackerServer statics without the users the running servers
        // hold.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server").build();
    }

    static App app() {
        // The cast holds only while the manifest names App as the application class.
        return (App) RuntimeEnvironment.getApplication();
    }

    /** A new account on the stand-in server, logged in. */
    static server.TrackerServer.User loggedIn(String prefix) {
        server.TrackerServer.User u = server.TrackerServer.addUser(prefix + System.nanoTime(), "pw");
        // Stores login, password, id and secret in settings, so the app's requests go out as this
        // user.
        app().set.updateLoginPasswordId(u.login, "pw", u.id, u.secret);
        return u;
    }

    /** Runs the main looper (AsyncTask results, handlers) until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Each round delivers whatever background
        // threads have posted to the main looper, and the sleep gives those threads time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Android's part: creates and starts the service that the app asked for last. */
    static <T extends Service> T startNext(Class<T> cls) {
        Intent intent;
        // The queue of started services is drained: intents for other classes are thrown away and
        // are then lost to a later startNext. The match is built from its own intent, then
        // onCreate and onStartCommand run with flags 0 and startId 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }
}
