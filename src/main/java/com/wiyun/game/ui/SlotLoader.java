package com.wiyun.game.ui;

/**
 * Made by LoadGameDialog for its list of saved games, which calls nothing on it: it only keeps
 * the flag it was made with.
 */
public class SlotLoader {
    protected final boolean enabled;

    public SlotLoader(boolean enabled) {
        this.enabled = enabled;
    }
}
