/*
 * Runs one background thread that takes posted Response objects off a queue and hands each first
 * to the EventListener handlers, in the order they were added, and then to the EventListener2
 * listeners, newest first. Delivery of an event ends as soon as a callee clears its active flag.
 * Register and unregister calls change the live lists under their own locks and raise a changed
 * flag. The dispatch thread copies a list into its snapshot only when that flag is raised, so
 * callbacks run without any lock held. start launches a daemon thread, and stop raises quit and
 * bumps generation so that thread exits.
 */
package com.wiyun.game.net;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventDispatcher implements Runnable {
    private List<EventListener2> listeners = new LinkedList<EventListener2>();
    /**
     * Read only by the dispatch thread, and refreshed from listeners whenever listenersChanged is
     * set.
     */
    private List<EventListener2> listenerSnapshot = new LinkedList<EventListener2>();
    private Queue<EventListener> handlerQueue = new LinkedList<EventListener>();
    private List<EventListener> handlerSnapshot = new LinkedList<EventListener>();
    private Queue<Response> eventQueue = new LinkedList<Response>();

    /**
     * Set by stop and cleared by start, and checked by the dispatch loop both before and after
     * each wait.
     */
    private boolean quit;
    // Bumped by stop, so that a stopped thread ends even when start is called again at once.
    private int generation;
    /**
     * Written under the listeners lock and read by the dispatch thread without a lock, telling it
     * to recopy its snapshot.
     */
    private boolean listenersChanged;
    private boolean handlersChanged;

    private static EventDispatcher instance;

    private EventDispatcher() {
        super();
    }

    /**
     * Creates the single instance on the first call and returns the same object on every call
     * after that.
     */
    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }

        return instance;
    }

    public void addListener(EventListener2 listener) {
        synchronized (listeners) {
            // Inserting at index 0 means the most recently added listener sees each event first.
            listeners.add(0, listener);
            listenersChanged = true;
        }
    }

    public void removeListener(EventListener2 listener) {
        synchronized (listeners) {
            // Removing from an empty list leaves the changed flag alone, since there is nothing to
            // recopy.
            if (!listeners.isEmpty()) {
                listeners.remove(listener);
                listenersChanged = true;
            }
        }
    }

    public void addHandler(EventListener handler) {
        synchronized (handlerQueue) {
            handlerQueue.offer(handler);
            handlersChanged = true;
        }
    }

    public void removeHandler(EventListener handler) {
        synchronized (handlerQueue) {
            handlerQueue.remove(handler);
            handlersChanged = true;
        }
    }

    public void clear() {
        synchronized (handlerQueue) {
            handlerQueue.clear();
            handlersChanged = true;
        }

        synchronized (listeners) {
            listeners.clear();
            listenersChanged = true;
        }
    }

    public void start() {
        // Each call starts a new thread, and that thread captures the generation that is current
        // when it begins to run.
        quit = false;
        Thread t = new Thread(this);
        t.setName("WiGame Event Dispatcher");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        synchronized (eventQueue) {
            quit = true;
            generation++;
            // Wakes a dispatch thread blocked in wait so it can see quit and leave its loop.
            eventQueue.notifyAll();
        }
    }

    public void post(Response e) {
        synchronized (eventQueue) {
            eventQueue.offer(e);
            eventQueue.notify();
        }
    }

    public void run() {
        final int gen = generation;
        // Exits once stop has run, either through quit or through a generation that no longer
        // matches the one captured at entry.
        while (!quit && gen == generation) {
            Response e = null;

            synchronized (eventQueue) {
                // Waits only while the queue is empty. After a wakeup or interrupt, poll may still
                // return null and the loop simply goes round again.
                if (eventQueue.isEmpty()) {
                    try {
                        eventQueue.wait();
                    } catch (InterruptedException e1) {
                    }
                }

                // A stop that happens during the wait yields null here, so a queued event is not
                // delivered by a thread that is shutting down.
                e = quit || gen != generation ? null : eventQueue.poll();
            }

            if (e != null) {
                // Registration changes made while an event is being delivered take effect from the
                // next event, because iteration runs over the snapshot.
                if (handlersChanged) {
                    synchronized (handlerQueue) {
                        handlerSnapshot.clear();
                        handlerSnapshot.addAll(handlerQueue);
                        handlersChanged = false;
                    }
                }

                {
                    int n = handlerSnapshot.size();
                    for (int i = 0; i < n && e.active; ++i) {
                        EventListener handler = handlerSnapshot.get(i);
                        handler.handleEvent(e);
                    }
                }

                // Listeners see an event only if no handler cleared active, and a listener can in
                // turn stop the ones after it.
                if (e.active) {
                    if (listenersChanged) {
                        synchronized (listeners) {
                            listenerSnapshot.clear();
                            listenerSnapshot.addAll(listeners);
                            listenersChanged = false;
                        }
                    }

                    int n = listenerSnapshot.size();
                    for (int i = 0; i < n && e.active; ++i) {
                        EventListener2 listener = listenerSnapshot.get(i);
                        listener.onEvent(e);
                    }
                }
            }
        }
    }
}
