package com.wiyun.game.net;

/**
 * A listener of dispatched responses, called after the handlers while the response is active.
 */
public interface EventListener2 {
    void onEvent(Response e);
}
