package com.wiyun.game.event;

/**
 * A listener of the events EventBus delivers, called before the EventListeners; it may stop the
 * delivery by setting active to false.
 */
public interface ErrorListener {
    void onErrorEvent(GameEvent e);
}
