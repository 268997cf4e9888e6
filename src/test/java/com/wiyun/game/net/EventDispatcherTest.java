/*
 * Tests the shared EventDispatcher from outside: handlers and listeners are registered, the
 * dispatcher is started, and a posted Response is checked against what the callbacks record. Both
 * tests use CountDownLatch waits because delivery happens on another thread, not in post. The
 * first test pins the delivery order and how an inactive event stops it. The second pins what a
 * stop followed at once by a start must do to the delivering thread.
 */
package com.wiyun.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class EventDispatcherTest {
    /**
     * getInstance is shared by every test, so whatever one test registers or starts is still there
     * for the next unless tearDown undoes it.
     */
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();

    @After
    public void tearDown() {
        // Clearing the registrations and stopping after each test keeps callbacks and a running
        // thread from leaking into the next test.
        dispatcher.clear();
        dispatcher.stop();
    }

    @Test
    public void deliversToHandlersFirstThenListenersUntilInactive() throws Exception {
        final List<String> calls = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(2);
        dispatcher.addHandler(new EventListener() {
            public void handleEvent(Response e) {
                calls.add("handler " + e.type);
                done.countDown();
            }
        });
        // Added first, yet expected never to run: the expected output shows listeners reached
        // newest first, and the newer one below sets active to false.
        dispatcher.addListener(new EventListener2() {
            public void onEvent(Response e) {
                calls.add("late listener");
            }
        });
        dispatcher.addListener(new EventListener2() {
            public void onEvent(Response e) {
                calls.add("listener " + e.type);
                e.active = false;
                done.countDown();
            }
        });
        dispatcher.start();

        Response r = new Response();
        r.type = 15;
        dispatcher.post(r);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The latch only proves the two expected calls came; the pause gives a wrong extra call,
        // such as the late listener, time to show up in calls.
        Thread.sleep(100);
        assertEquals("[handler 15, listener 15]", calls.toString());
    }

    @Test
    public void aStoppedThreadEndsWhenTheDispatcherIsStartedAgainAtOnce() throws Exception {
        final Set<Thread> deliverers = Collections.synchronizedSet(new HashSet<Thread>());
        final CountDownLatch done = new CountDownLatch(40);
        dispatcher.addListener(new EventListener2() {
            public void onEvent(Response e) {
                deliverers.add(Thread.currentThread());
                done.countDown();
            }
        });
        dispatcher.start();
        Thread.sleep(100);
        // Stop followed at once by start: the old thread must end rather than keep taking events
        // beside the new one.
        dispatcher.stop();
        dispatcher.start();
        for (int i = 0; i < 40; i++) {
            dispatcher.post(new Response());
            Thread.sleep(5);
        }

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // One thread for all 40 events shows that no stopped thread went on delivering.
        assertEquals(1, deliverers.size());
    }
}
