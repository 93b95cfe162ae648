/*
 * Runs one blocking HTTP request per call and packs the status, reason phrase, body, timing and
 * any failure text into an HttpResult. Each call builds its own client from HttpClientFactory,
 * sets the timeouts and the proxy route, and sends a GET or a POST. It shuts the client's
 * connection manager down before returning, so no connection is shared between calls.
 */
package com.alrotra.in.network;

import android.content.Context;
import android.text.TextUtils;

import com.alrotra.in.g.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Synchronous HTTP calls over a client from HttpClientFactory, through the WAP proxy when one is
 * in use. Never returns null: a failed call keeps statusCode -1 and gives the reason.
 */
public final class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Milliseconds, used both for opening the connection and for each wait for data, so a slow but
     * steady response is not cut off at 15 s overall.
     */
    private static final int TIMEOUT = 15000;

    private HttpClient() {
    }

    /**
     * GET
     */
    public static HttpResult request(Context context, String url) {
        return request(context, url, null);
    }

    /**
     * POST of a JSON body, or a GET when the body is null.
     */
    public static HttpResult request(Context context, String url, byte[] postData) {
        HttpResult result = new HttpResult();
        result.startTime = System.currentTimeMillis();
        DefaultHttpClient client = HttpClientFactory.createClient(null);
        try {
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            // The proxy route is set only when WAP is in use and a host is known; otherwise the
            // request goes direct.
            if (NetworkProxy.isUsingWap() && !TextUtils.isEmpty(NetworkProxy.getProxyHost())) {
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        new HttpHost(NetworkProxy.getProxyHost(), NetworkProxy.getProxyPort()));
            }

            HttpUriRequest request;
            if (postData == null) {
                request = new HttpGet(url);
            } else {
                HttpPost post = new HttpPost(url);
                ByteArrayEntity entity = new ByteArrayEntity(postData);
                entity.setContentType("application/json; charset=UTF-8");
                post.setEntity(entity);
                request = post;
            }
            HttpResponse response = client.execute(request);
            result.statusCode = response.getStatusLine().getStatusCode();
            result.statusMessage = response.getStatusLine().getReasonPhrase();
            // A response without an entity leaves body null, even when statusCode is 200.
            if (response.getEntity() != null) {
                result.body = EntityUtils.toByteArray(response.getEntity());
            }
        } catch (Exception e) {
            // A failure after the status line was read, for example while reading the body, leaves
            // the real status code set together with reason.
            result.reason = e.toString();
            Logger.w(TAG, "request " + url + ": " + e);
        } finally {
            client.getConnectionManager().shutdown();
            // Set in finally, so endTime minus startTime covers failed calls as well.
            result.endTime = System.currentTimeMillis();
        }
        return result;
    }
}
