/*
 * The server stand-in's data: catalog.json (apps, categories and their two sections, topics,
 * banners, ranking menus, hot words, the app's own newest version, remote config).
 */
package com.alrotra.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Catalog {
    private final JSONObject root;

    Catalog(JSONObject root) {
        this.root = root;
    }

    /** catalog.json from the class path, else from stubs/server/resources. */
    static Catalog load() {
        try (InputStream in = open()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new Catalog(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read catalog.json", e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = Catalog.class.getResourceAsStream("/catalog.json");
        return in != null ? in : new FileInputStream("stubs/server/resources/catalog.json");
    }

    /** Remote config: rv, refrAmsIntv, checkNotifyIntv. */
    public JSONObject config() {
        return root.optJSONObject("config");
    }

    public List<JSONObject> apps() {
        return list(root.optJSONArray("apps"));
    }

    /** The app with that package, or null. */
    public JSONObject app(String pkg) {
        return find("apps", "pkg", pkg);
    }

    /** The category with that code, or null. */
    public JSONObject category(String code) {
        return find("categories", "code", code);
    }

    /** The topic with that code, or null. */
    public JSONObject topic(String code) {
        return find("topics", "code", code);
    }

    /** The ranking menu with that code, or null. */
    public JSONObject menu(String code) {
        return find("menus", "code", code);
    }

    public List<JSONObject> categories() {
        return list(root.optJSONArray("categories"));
    }

    public List<JSONObject> sections() {
        return list(root.optJSONArray("sections"));
    }

    public List<JSONObject> topics() {
        return list(root.optJSONArray("topics"));
    }

    public List<JSONObject> banners() {
        return list(root.optJSONArray("banners"));
    }

    public List<JSONObject> menus() {
        return list(root.optJSONArray("menus"));
    }

    public List<String> hotWords() {
        List<String> words = new ArrayList<>();
        JSONArray array = root.optJSONArray("hotWords");
        for (int i = 0; array != null && i < array.length(); i++) {
            words.add(array.optString(i));
        }
        return words;
    }

    /** The app's own newest version: pkg, vc, vn, size, changes. */
    public JSONObject self() {
        return root.optJSONObject("self");
    }

    /** The packages of the Discover page, in order. */
    public List<JSONObject> discoverApps() {
        return appsOf(root.optJSONArray("discover"));
    }

    /** The apps of a category (qt "cat") or topic (qt "topic") code; null when there is no such list. */
    public List<JSONObject> listApps(String queryType, String code) {
        if ("cat".equals(queryType) && category(code) != null) {
            List<JSONObject> apps = new ArrayList<>();
            for (JSONObject app : apps()) {
                if (code.equals(app.optString("category"))) {
                    apps.add(app);
                }
            }
            return apps;
        }
        if ("topic".equals(queryType) && topic(code) != null) {
            return appsOf(topic(code).optJSONArray("apps"));
        }
        return null;
    }

    /**
     * The ranking of a menu: "downloads" and "score" sort by that field, "new" by id from the
     * newest, "paid" takes the paid apps by downloads.
     */
    public List<JSONObject> ranking(JSONObject menu) {
        List<JSONObject> apps = apps();
        String order = menu.optString("order");
        if ("paid".equals(order)) {
            apps.removeIf(app -> app.optDouble("price", 0) <= 0);
            order = "downloads";
        }
        String field = "new".equals(order) ? "id" : order;
        apps.sort(Comparator.comparingDouble((JSONObject app) -> app.optDouble(field, 0)).reversed());
        return apps;
    }

    private List<JSONObject> appsOf(JSONArray packages) {
        List<JSONObject> apps = new ArrayList<>();
        for (int i = 0; packages != null && i < packages.length(); i++) {
            JSONObject app = app(packages.optString(i));
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }

    private JSONObject find(String listName, String key, String value) {
        for (JSONObject item : list(root.optJSONArray(listName))) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }
}
