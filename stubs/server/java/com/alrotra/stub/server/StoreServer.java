/*
 * Stand-in for the app-store server the app talks to (the manifest's lenovo:amsHost): plain JDK
 * HTTP on loopback, answering from catalog.json. Endpoint handlers are grouped per area in
 * *Handlers files, each registered with one line in the constructor.
 */
package com.alrotra.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {

    /** Answers one call. */
    public interface Endpoint {
        void serve(Call call) throws Exception;
    }

    private static StoreServer instance;

    private final InetSocketAddress address;
    private final Catalog catalog;
    /** Path, or path prefix when it ends with "/", to its endpoint. */
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    /** Records the app sent (visits, usage...), by kind. */
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private HttpServer server;

    StoreServer(InetSocketAddress address, Catalog catalog) {
        this.address = address;
        this.catalog = catalog;
        ApiHandlers.register(this);
        UsageHandlers.register(this);
        UpdateHandlers.register(this);
        SearchHandlers.register(this);
    }

    /** Starts the server once per JVM on the address of the manifest's lenovo:amsHost. */
    public static synchronized StoreServer ensureStarted() {
        if (instance == null) {
            instance = new StoreServer(manifestAddress(), Catalog.load());
        }
        instance.start();
        return instance;
    }

    public static void main(String[] args) {
        StoreServer s = ensureStarted();
        System.out.println("StoreServer on http://" + s.address.getHostString() + ":" + s.address.getPort());
    }

    public void handle(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public Catalog catalog() {
        return catalog;
    }

    public synchronized void record(String kind, JSONObject record) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(record);
    }

    public synchronized List<JSONObject> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(address, 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + address, e);
        }
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            Endpoint endpoint = endpoints.get(call.path());
            if (endpoint == null) {
                for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                    if (e.getKey().endsWith("/") && call.path().startsWith(e.getKey())) {
                        endpoint = e.getValue();
                    }
                }
            }
            if (endpoint == null) {
                call.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                endpoint.serve(call);
            }
        } catch (Exception e) {
            call.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static InetSocketAddress manifestAddress() {
        try {
            String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"lenovo:amsHost\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
            if (!m.find()) {
                throw new IllegalStateException("no lenovo:amsHost in the manifest");
            }
            URI uri = URI.create(m.group(1));
            return new InetSocketAddress(uri.getHost(), uri.getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request and its answer. */
    public static final class Call {
        private final HttpExchange exchange;
        private final Map<String, String> params = new HashMap<>();
        private byte[] body;
        private boolean sent;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String path() {
            return exchange.getRequestURI().getPath();
        }

        /** A query parameter, or null. */
        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        /** A request header, or null. */
        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Sets a response header; call before send. */
        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        /** http://host:port of this server as the caller named it, for links the app fetches back. */
        public String baseUrl() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host");
        }

        /** 200 with a JSON object or array. */
        public void json(Object value) throws IOException {
            send(200, "application/json; charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            if (sent) {
                return;
            }
            sent = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
