package com.wiyun.game.model;

/**
 * A downloaded DLC file of an item: the item's alias and where the file was saved.
 */
public class ItemAttachment {
    private String alias;
    private String path;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
