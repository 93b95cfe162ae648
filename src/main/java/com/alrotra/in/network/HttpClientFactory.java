/*
 * Builds Apache HttpClient instances with shared defaults: UTF-8, HTTP/1.1, redirects on, no
 * Expect-Continue and a 5-second wait for pooled connections. createClient layers an optional user
 * agent over createParams, then registers plain HTTP on port 80 and HTTPS on port 443 through
 * TlsSocketFactory in a thread-safe connection manager. If any step of that TLS setup throws, it
 * returns a client with the library's default connection handling instead.
 */
package com.alrotra.in.network;

import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpClientFactory
{
    private static final String tag = HttpClientFactory.class.getSimpleName();

    public static DefaultHttpClient createClient(String userAgent)
    {
        DefaultHttpClient client;
        HttpParams params = createParams();

        // Applied after createParams so a caller's agent replaces the HttpComponents/1.1 default;
        // null or empty keeps that default.
        if(!TextUtils.isEmpty(userAgent))
        {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }

        try
        {
            // An empty keystore of the default type only satisfies the SSLSocketFactory
            // constructor; certificate checks come from the TLS context built in TlsSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            TlsSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        }
        catch(Exception e)
        {
            // The fallback keeps the same params but uses the library's default connection manager
            // and scheme setup.
            client = new DefaultHttpClient(params);
        }
        return client;
    }

    private static HttpParams createParams()
    {
        final HttpParams params = new BasicHttpParams();

        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // This is the wait for a free connection from the manager's pool, 5000 ms, not a connect
        // or read timeout.
        ConnManagerParams.setTimeout(params, 5000);
        HttpClientParams.setRedirecting(params,true);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpClientParams.setAuthenticating(params,false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, "HttpComponents/1.1");
        // Request bodies are sent at once instead of waiting for a 100 Continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        return params;
    }

    /**
     * SSLSocketFactory subclass whose sockets come from its own TLS SSLContext rather than the
     * superclass's.
     */
    public static class TlsSocketFactory extends SSLSocketFactory
    {
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);
            // Null trust managers select the platform's default certificate validation
            sslContext.init(null, null, null);
        }

        /**
         * Layers TLS over an already connected socket and checks the certificate against host with
         * the configured hostname verifier, which throws if they do not match.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException
        {
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            return sslSocket;
        }

        /**
         * Returns an unconnected TLS socket for the connection manager to connect later.
         */
        @Override
        public Socket createSocket()
            throws IOException
        {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
