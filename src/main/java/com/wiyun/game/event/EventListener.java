package com.wiyun.game.event;

/**
 * A listener of the events EventBus delivers, called after the ErrorListeners while the event is
 * active.
 */
public interface EventListener {
    void onEvent(GameEvent e);
}
