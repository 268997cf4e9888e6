package com.wiyun.game.model;

/**
 * The outcome of a score blob download (BlobDownloader): the score and call it was asked for,
 * and the file it was saved to (null on failure).
 */
public class BlobResult {
    public long callId;
    public String scoreId;
    public String path;
}
