/*
 * Supplies a file field of a multipart form: FormDataEntity writes these headers, a blank line,
 * then the bytes of the ByteArraySource.
 */
package com.wiyun.game.multipart;

/**
 * A file field with binary content.
 */
public class BinaryFormPart extends FormPart {
    private final ByteArraySource source;

    public BinaryFormPart(String name, ByteArraySource source) {
        super(name);
        this.source = source;
    }

    String getHeaders() {
        return "Content-Disposition: form-data; name=\"" + getName() + "\"; filename=\"" + source.getFileName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n";
    }

    /**
     * Hands back the source's own array, not a copy.
     */
    byte[] getData() {
        return source.getData();
    }
}
