/*
 * Base Activity that forwards its create, start, stop and destroy callbacks to registered
 * ActivityListener objects, each call made after the framework's super method.
 * EmptyActivityListener supplies empty bodies so a listener can override only the events it needs.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {

    /**
     * Call order follows registration order; addListener skips a listener that is already present
     * by equals, so each one hears an event once.
     */
    private final ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();

    /**
     * Each callback receives the activity, so one listener can serve several activities.
     */
    public static interface ActivityListener {
        void onCreate(MonitoredActivity who);

        void onDestroy(MonitoredActivity who);

        void onStart(MonitoredActivity who);

        void onStop(MonitoredActivity who);
    }

    public static class EmptyActivityListener implements ActivityListener {

        @Override
        public void onCreate(MonitoredActivity who) {
        }

        @Override
        public void onDestroy(MonitoredActivity who) {
        }

        @Override
        public void onStart(MonitoredActivity who) {
        }

        @Override
        public void onStop(MonitoredActivity who) {
        }
    }

    public void addListener(ActivityListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener added after this runs misses the create event. Callbacks must not add or
        // remove listeners, since the loop over the ArrayList would throw
        // ConcurrentModificationException.
        for (ActivityListener listener : listeners) {
            listener.onCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ActivityListener listener : listeners) {
            listener.onDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityListener listener : listeners) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityListener listener : listeners) {
            listener.onStop(this);
        }
    }
}
