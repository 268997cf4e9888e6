/*
 * Supplies a text field of a multipart form: a header with only the field name that declares UTF-8
 * plain text, and the value as UTF-8 bytes.
 */
package com.wiyun.game.multipart;

import java.io.UnsupportedEncodingException;

/**
 * A text field, sent as UTF-8.
 */
public class TextFormPart extends FormPart {
    private final String value;

    public TextFormPart(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    String getHeaders() {
        return "Content-Disposition: form-data; name=\"" + getName() + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n";
    }

    byte[] getData() {
        try {
            // Java platforms are required to support UTF-8, so the catch below is not reached in
            // practice.
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
