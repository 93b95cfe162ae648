package com.alrotra.in.api.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base of the app-store requests: a GET unless a subclass gives a body.
 */
public abstract class BaseRequest implements Request {

    @Override
    public byte[] getPostData() {
        return null;
    }

    /**
     * URL-encodes a query value; null is sent as "".
     */
    protected static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
