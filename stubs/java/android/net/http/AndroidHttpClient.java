package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Stand-in for Android's AndroidHttpClient, which left the SDK with API 23: an HTTP client with
 * the given user agent, handing the work on to Apache HttpClient's DefaultHttpClient.
 */
public final class AndroidHttpClient {

	private final DefaultHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		delegate = new DefaultHttpClient(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}

	/** Request logging is never on here. */
	public void disableCurlLogging() {
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return delegate.execute(request, context);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
