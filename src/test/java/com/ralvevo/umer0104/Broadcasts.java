/*
 * Gives the tests a receiver that records local broadcasts, and a way to wait for them by running
 * the main looper until a deadline. Tests build it before acting and await each expected action.
 * They call reset after each test. startNext takes a service the app started and hands it to
 * Robolectric's service controller.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Collects the local broadcasts of the given actions. Waiting runs the main looper, where
 * LocalBroadcastManager delivers them, while the services' worker threads do their work.
 */
class Broadcasts extends BroadcastReceiver {

    /**
     * Holds every matching intent, in order of arrival, until await takes it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    Broadcasts(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the current application's manager, it keeps receiving until reset drops
        // that manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The first broadcast of the action, taken off the list, waiting for it as waitUntil does.
     */
    Intent await(final String action) throws InterruptedException {
        waitUntil(action, () -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // The oldest match is taken and removed, so a second await for the same action waits for a
        // later broadcast.
        final Intent intent = received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        received.remove(intent);
        return intent;
    }

    /**
     * Runs the main looper until done, for ten seconds at the most.
     */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which ends the loop.
                fail("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            // The short sleep gives worker threads time to finish and post their broadcasts
            // between looper runs.
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric gives each test a new application but keeps the support library's statics, so
     * each test drops the LocalBroadcastManager of the one before, with its receivers.
     */
    static void reset() {
        // With the field null, the next getInstance builds a fresh manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Creates and starts the service that the app started last, as Android would.
     */
    static <T extends Service> T startNext(Class<T> serviceClass) {
        // Each call consumes the next started-service intent, so repeated calls check the starts
        // in order.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Both an empty queue and a start of a different service class fail the test.
        if ((intent == null) || !serviceClass.getName().equals(intent.getComponent().getClassName())) {
            fail(serviceClass.getSimpleName() + " was not started: " + intent);
        }
        // The same intent goes to create and then to startCommand, with flags 0 and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }
}
