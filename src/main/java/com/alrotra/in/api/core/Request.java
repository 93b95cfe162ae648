package com.alrotra.in.api.core;

/**
 * A request that AmsSession sends to the app-store server.
 */
public interface Request {
    /**
     * The path and query on the app-store host (starting with "/"), or a full http(s) URL.
     */
    String getUrl();

    /**
     * The body of a POST, or null for a GET.
     */
    byte[] getPostData();
}
