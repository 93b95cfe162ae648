package com.alrotra.in.api.core;

import java.util.Date;

/**
 * A response that DataLoader keeps in the cache. It expires its lifetime after the time it was
 * fetched; a local (sticky) one is shown from the cache even when expired, then refreshed.
 */
public abstract class CacheableResponse extends BaseResponse {
    /**
     * 30 minutes.
     */
    protected static final long DEFAULT_LIFETIME = 30 * 60 * 1000L;

    private final boolean local;
    private long expireTime = 0L;
    private String source;
    private boolean fromCache;

    protected CacheableResponse() {
        this(false);
    }

    protected CacheableResponse(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * True until setExpireTime was given a fetch time less than the lifetime ago.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expireTime;
    }

    /**
     * True when parse produced data to show.
     */
    public abstract boolean isReady();

    protected long getLifetime() {
        return DEFAULT_LIFETIME;
    }

    /**
     * @param fetchTime when the data was fetched from the server
     */
    public void setExpireTime(Date fetchTime) {
        expireTime = fetchTime.getTime() + getLifetime();
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * true when the data came from the cache, false when fresh from the server.
     */
    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }
}
