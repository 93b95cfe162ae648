/*
 * Holds the outcome of one HTTP exchange: status, message, raw body bytes, timing and a failure
 * reason, decoding the body as UTF-8 text on request.
 */
package com.alrotra.in.network;

import java.nio.charset.Charset;

public final class HttpResult {
    /**
     * Stays -1 until a response status is stored.
     */
    public int statusCode = -1;
    public String statusMessage;
    public byte[] body = new byte[0];

    public long startTime = 0;
    public long endTime = 0;

    public String reason = "";

    public String getReason() {
        return reason;
    }

    public String getBodyText() {
        if (null == body || body.length == 0) {
            return "";
        } else {
            return new String(body, Charset.forName("UTF-8"));
        }
    }

    @Override
    public String toString() {
        return "code:" + statusCode + ", body:" + getBodyText();
    }
}
