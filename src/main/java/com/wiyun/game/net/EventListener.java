package com.wiyun.game.net;

/**
 * A handler of dispatched responses. Handlers are called before listeners.
 */
public interface EventListener {
    void handleEvent(Response e);
}
