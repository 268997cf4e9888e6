/*
 * Encodes every part into a single multipart/form-data byte array once, at construction, and sets
 * a content type that names the boundary used. Each part is a boundary line, its headers, a blank
 * line, its bytes and CRLF.
 */
package com.wiyun.game.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.entity.ByteArrayEntity;

/**
 * A multipart/form-data body built in memory from the parts, so it is repeatable and its length
 * is known.
 */
public class FormDataEntity extends ByteArrayEntity {
    public FormDataEntity(FormPart[] parts) {
        // A random UUID without its dashes makes it unlikely that the boundary also occurs inside
        // a part's content.
        this(parts, "----WiGameFormBoundary" + UUID.randomUUID().toString().replace("-", ""));
    }

    private FormDataEntity(FormPart[] parts, String boundary) {
        super(encode(parts, boundary));
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    private static byte[] encode(FormPart[] parts, String boundary) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (FormPart part : parts) {
                out.write(("--" + boundary + "\r\n" + part.getHeaders() + "\r\n").getBytes("UTF-8"));
                out.write(part.getData());
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary has two trailing dashes.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
