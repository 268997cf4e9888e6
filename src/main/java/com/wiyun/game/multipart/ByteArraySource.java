package com.wiyun.game.multipart;

/**
 * In-memory content of a file part and the file name it is sent under.
 */
public class ByteArraySource {
    private final String fileName;
    private final byte[] data;

    public ByteArraySource(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    String getFileName() {
        return fileName;
    }

    byte[] getData() {
        return data;
    }
}
