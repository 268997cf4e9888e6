package com.wiyun.game;

/**
 * Marker type of the game's callback clients (see WiGameLoadSaveClient).
 */
public interface WiGameClient {
}
