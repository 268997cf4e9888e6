package com.wiyun.game.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Decompresses a gzip-encoded entity while it is read. The uncompressed length is unknown.
 */
public class GzipEntityWrapper extends HttpEntityWrapper {
    public GzipEntityWrapper(HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
        return new GZIPInputStream(super.getContent());
    }

    @Override
    public long getContentLength() {
        return -1;
    }
}
