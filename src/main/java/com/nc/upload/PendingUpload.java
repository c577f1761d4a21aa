/*
 * Immutable holder for one queued upload's target URL, keys and bytes, the element type
 * HttpSender.sendQueue takes.
 */
package com.nc.upload;

/**
 * One compressed request waiting in the http queue.
 */
public final class PendingUpload {
    private final String url;
    private final String key;
    private final String brKey;
    private final int bodySize;
    private final byte[] headers;
    private final byte[] body;

    /**
     * The arrays are stored as passed, not copied, so later changes by the caller show through
     * getBody.
     */
    public PendingUpload(String url, String key, String brKey, int bodySize, byte[] headers, byte[] body) {
        this.url = url;
        this.key = key;
        this.brKey = brKey;
        this.bodySize = bodySize;
        this.headers = headers;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getBrKey() {
        return brKey;
    }

    public byte[] getBody() {
        return body;
    }
}
