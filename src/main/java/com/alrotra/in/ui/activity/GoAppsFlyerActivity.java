/*
 * Opens the link carried in the url query parameter of the launching intent, after adding the
 * SHA-1 hashes of the device's Android ID and advertising ID to it. onCreate starts a
 * UrlParseTask; its doInBackground rewrites the link and follows HTTP redirects one request at a
 * time, using a client whose own redirecting is turned off. It stops at a Play Store details link
 * or at the first answer that is not a redirect. onPostExecute then opens that result, or the
 * rewritten link when resolution gave nothing, and finishes the activity. Calling finish or
 * tapping the activity cancels the task.
 */
package com.alrotra.in.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.network.NetworkProxy;
import com.alrotra.in.ui.listener.Tagged;
import com.alrotra.in.ui.widget.ToastUtils;
import com.alrotra.in.g.BackgroundTask;
import com.alrotra.in.g.DigestUtils;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StringUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lenovo.device.DeviceInfo;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GoAppsFlyerActivity extends Activity implements Tagged {
	private static final String TAG = "GoAppsFlyerActivity";
	private UrlParseTask parseTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws because content
		// was already added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goaf);
		// A false result means no task was started, so there is nothing to cancel or wait for
		// before finishing.
		if (!handleIntentUrl()) {
			Logger.error(TAG, "invalid intent url");
			ToastUtils.showShort(this, R.string.toast_godetails_invalid_uri);
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// parseTask is null when the intent had no usable url. Because onPostExecute ends in
		// finishIfActive, this line also runs after the task has delivered its result.
		if (parseTask != null)
			parseTask.cancel(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down that no view consumes ends the activity and drops the pending resolution.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			finishIfActive();
		return super.onTouchEvent(event);
	}

	/**
	 * Returns true only when the data URI has a non-empty url parameter; getQueryParameter decodes
	 * it, so a percent-encoded link arrives in plain form.
	 */
	private boolean handleIntentUrl() {
		boolean handled = false;
		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.getQueryParameter("url");
				if (!StringUtils.isEmptyOrNull(url)) {
					// The user agent is fetched here rather than in the task because getUserAgent
					// may build a WebView, which Android requires to be created on the UI thread.
					parseTask = new UrlParseTask(getApplicationContext(), url, getUserAgent());
					parseTask.execute(new String[0]);
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Example: for a url ending in "?x={sha1_android_id}", the placeholder becomes
	 * sha1(androidId), "&sha1_advertising_id=<hash>" is appended, and any other {…} left over is
	 * removed. A url without '?' gets "?&sha1_…" appended. It runs from doInBackground because
	 * getAdvertisingIdInfo blocks.
	 */
	private String appendDeviceIds(String url) {
		String deviceId = DeviceInfo.getAndroidId(this);
		String advId = getAdvertisingId(this);
		if (!url.contains("?")) {
			url = url + "?";
		}
		if (!url.contains("{sha1_android_id}")) {
			url = url + "&sha1_android_id=" + DigestUtils.sha1(deviceId);
		} else {
			url = url.replace("{sha1_android_id}", DigestUtils.sha1(deviceId));
		}
		if (!url.contains("{sha1_advertising_id}")) {
			url = url + "&sha1_advertising_id=" + DigestUtils.sha1(advId);
		} else {
			url = url.replace("{sha1_advertising_id}", DigestUtils.sha1(advId));
		}
		// A '{' with no closing '}' does not match this pattern and stays in the url.
		return url.replaceAll("\\{[^\\}]*\\}", "");
	}

	/**
	 * Any failure of the lookup is logged and gives "", which is then hashed like any other value.
	 */
	public static String getAdvertisingId(Context context) {
		String advId = "";
		try {
			advId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			Logger.error(TAG, "", e);
		}
		return advId;
	}

	private void finishIfActive() {
		boolean active = false;
		// isDestroyed exists only from API 17, so older versions check isFinishing alone. Both a
		// touch and onPostExecute can reach this method, and the check keeps the activity from
		// finishing twice.
		if (Build.VERSION.SDK_INT >= 17) {
			active = !(isDestroyed() || isFinishing());
		} else {
			active = !isFinishing();
		}
		if (active) {
			if (parseTask != null)
				parseTask.cancel(true);
			finish();
		}
	}

	/**
	 * volatile lets other threads see the fully assigned string, which the unlocked first check in
	 * getUserAgent relies on. An empty user agent is treated as missing and fetched again.
	 */
	private static volatile String cachedUserAgent = null;
	private static Object userAgentLock = new Object();

	private static String getUserAgent() {
		if (TextUtils.isEmpty(cachedUserAgent)) {
			synchronized (userAgentLock) {
				if (TextUtils.isEmpty(cachedUserAgent)) {
					cachedUserAgent = new WebView(AppState.getAppContext()).getSettings().getUserAgentString();
				}
			}
		}
		return cachedUserAgent;
	}

	/*
	 * Resolves the redirects of the given url in the background and opens
	 * the final target.
	 */
	private class UrlParseTask extends BackgroundTask<String, Void, String> {
		/**
		 * 15 s is used for the connection-pool wait, the connect and the socket read of each
		 * request. It is a per-request limit, not a limit on the whole chain.
		 */
		private final int TIMEOUTMS = 15000;
		private String url;
		private String userAgent;
		private Context context;
		/**
		 * Allows at most five requests: calls see 5 down to 1 and proceed, and a sixth sees 0 and
		 * returns null. onPostExecute then falls back to the rewritten url.
		 */
		private AtomicInteger redirectsLeft = new AtomicInteger(5);

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				Logger.debug(TAG, "start parse:" + url + ", " + userAgent);
				// The field is overwritten so that onPostExecute's fallback opens the url with the
				// device IDs, not the raw one.
				url = appendDeviceIds(url);
				Logger.debug(TAG, "replaced url:" + url);
				result = resolveRedirects(url, userAgent, TIMEOUTMS);
			} catch (Exception e) {
				Logger.error(TAG, "", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Logger.debug(TAG, "parseResult:" + result);
				// After finish has cancelled the task, a late result is dropped. The finally block
				// still runs finishIfActive, which then does nothing.
				if (isCancelled()) {
					Logger.debug(TAG, "onPostExecute: task cancelled");
					return;
				}
				boolean success = true;
				String goUrl = result;
				if (StringUtils.isEmptyOrNull(goUrl)) {
					goUrl = url;
				}
				if (StringUtils.isEmptyOrNull(goUrl)) {
					success = false;
				}
				if (success) {
					if (goUrl.startsWith("market://details")) {
						goUrl = goUrl.replace("market://details", AppLinks.getDetailsUrl());
					}
					Logger.debug(TAG, "go url:" + goUrl);
					IntentLauncher.openUri(context, goUrl);
				} else {
					ToastUtils.showShort(context, R.string.toast_goaf_uri_parse_failed);
				}
			} finally {
				finishIfActive();
			}
			// The early return for a cancelled task skips this call, although the finally block
			// above still runs.
			super.onPostExecute(result);
		}

		public UrlParseTask(Context context, String url, String userAgent) {
			super();
			this.context = context;
			this.url = url;
			this.userAgent = userAgent;
		}

		// Follows redirects by hand until a store link or a non-redirect response is reached.
		private String resolveRedirects(String url, String userAgent, int timeout) {
			// getAndDecrement checks and consumes a hop in one step, so every call, including
			// those that end in an exception, uses up a hop.
			if (redirectsLeft.getAndDecrement() <= 0)
				return null;
			String result = null;
			AndroidHttpClient httpClient = createHttpClient(context, userAgent, timeout);
			try {
				HttpGet request = new HttpGet(url);
				HttpContext httpContext = new BasicHttpContext();
				HttpResponse response = httpClient.execute(request, httpContext);
				int statusCode = response.getStatusLine().getStatusCode();
				Logger.debug(TAG, "getResponseCode:" + statusCode);
				if (isRedirectStatus(statusCode)) {
					// A redirect without a Location header leaves "", which resolves against the
					// current url to that url. It is then requested again, costing another hop.
					String location = "";
					Header header = response.getFirstHeader("Location");
					if (header == null) {
						header = response.getFirstHeader("location");
					}
					if (header != null) {
						location = header.getValue();
					}
					// Store links are returned without being requested, because a market: URL
					// cannot be fetched over HTTP.
					if (location.startsWith("market://details") || location.startsWith("http://play.google.com/store/apps/details")
							|| location.startsWith("https://play.google.com/store/apps/details")) {
						result = location;
					} else {
						if (!location.startsWith("http://") && !location.startsWith("https://")) {
							// A relative Location such as "/next" keeps the current url's scheme
							// and host and replaces its path.
							location = new URL(new URL(url), location).toString();
						}
						result = resolveRedirects(location, userAgent, timeout);
					}
				} else {
					// Any status other than the four redirects (200, 404, 500 and so on) makes the
					// current url the final answer.
					result = url;
				}
			} catch (Exception e) {
				// Errors give null, and onPostExecute falls back to the rewritten url. The
				// recursive call runs inside this try block, so a hop's client is closed only
				// after all deeper hops have returned.
				Logger.warn(TAG, "exception:", e);
			} finally {
				if (httpClient != null) {
					try {
						httpClient.close();
					} catch (Exception e) {
						Logger.error(TAG, "client.close()");
					}
				}
			}
			return result;
		}

		private boolean isRedirectStatus(int statusCode) {
			switch (statusCode) {
			// These are 301, 302, 303 and 307. Every other code, 308 included, counts as final.
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				return true;
			default:
				return false;
			}
		}
	}

	private static AndroidHttpClient createHttpClient(Context context, String userAgent, int timeout) {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent, context);
		httpClient.disableCurlLogging();
		final HttpParams params = httpClient.getParams();
		// Redirecting is turned off so that resolveRedirects sees each 3xx response and can stop
		// at a store link.
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192 * 4);
		HttpConnectionParams.setTcpNoDelay(params, true);
		ConnManagerParams.setTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);

		boolean usingProxy = false;
		if (NetworkProxy.isUsingWap()) {
			String host = NetworkProxy.getProxyHost();
			int port = NetworkProxy.getProxyPort();
			if (!TextUtils.isEmpty(host)) {
				HttpHost currentProxy = (HttpHost) params.getParameter(ConnRoutePNames.DEFAULT_PROXY);
				if (currentProxy == null || !TextUtils.equals(host, currentProxy.getHostName())) {
					params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
				}
			}
			// This is set even when the host is empty, so the client's existing proxy setting is
			// left unchanged in that case.
			usingProxy = true;
		}

		if (!usingProxy) {
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
		}
		return httpClient;
	}
}
