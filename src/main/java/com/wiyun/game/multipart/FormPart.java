package com.wiyun.game.multipart;

/**
 * One named part of a multipart/form-data body.
 */
public abstract class FormPart {
    private final String name;

    protected FormPart(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The part's header lines, each ending in CRLF. */
    abstract String getHeaders();

    abstract byte[] getData();
}
