package com.wiyun.game.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Delivers the events of HttpApi to the screens that use it. It is a bus of its own, apart from
 * net.EventDispatcher, whose event numbers mean other requests. Posted events are delivered on the
 * main thread, first to the ErrorListeners and then to the EventListeners, as long as the event
 * stays active.
 */
public class EventBus {
    private final List<ErrorListener> errorListeners = new LinkedList<ErrorListener>();
    private final List<EventListener> listeners = new LinkedList<EventListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static EventBus instance;

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void addListener(ErrorListener listener) {
        synchronized (errorListeners) {
            errorListeners.add(listener);
        }
    }

    public void removeListener(ErrorListener listener) {
        synchronized (errorListeners) {
            errorListeners.remove(listener);
        }
    }

    public void addListener(EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * May be called from any thread. The listeners are those registered when the event is
     * delivered.
     */
    public void post(final GameEvent e) {
        handler.post(new Runnable() {
            public void run() {
                deliver(e);
            }
        });
    }

    private void deliver(GameEvent e) {
        List<ErrorListener> first;
        synchronized (errorListeners) {
            first = new ArrayList<ErrorListener>(errorListeners);
        }
        for (int i = 0; i < first.size() && e.active; i++) {
            first.get(i).onErrorEvent(e);
        }

        List<EventListener> then;
        synchronized (listeners) {
            then = new ArrayList<EventListener>(listeners);
        }
        for (int i = 0; i < then.size() && e.active; i++) {
            then.get(i).onEvent(e);
        }
    }
}
