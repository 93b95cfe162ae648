/*
 * Server stand-in endpoints of the api package's list requests, remote config, visit reports and
 * images. Paths, parameters and JSON keys are those the com.alrotra.in.api classes send and read.
 */
package com.alrotra.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Holds only static handlers. register wires each path to one of them, and the public helpers
 * build the app JSON that other handlers can reuse.
 */
public final class ApiHandlers {

    private ApiHandlers() {
    }

    static void register(StoreServer server) {
        Catalog catalog = server.catalog();
        server.handle("/ams/config", call -> call.json(catalog.config()));
        server.handle("/ams/discover", call -> discover(call, catalog));
        server.handle("/ams/menu", call -> menu(call, catalog));
        server.handle("/ams/categories", call -> categories(call, catalog));
        server.handle("/ams/applist", call -> appList(call, catalog));
        server.handle("/ams/visit", call -> {
            // The body must be a JSON object in UTF-8; any other body throws before the reply is
            // sent. Each accepted report is kept on the server under "visit".
            server.record("visit", new JSONObject(new String(call.body(), StandardCharsets.UTF_8)));
            call.json(new JSONObject().put("ok", true));
        });
        server.handle("/img/", ApiHandlers::image);
    }

    /** An app as the api parsers read it. */
    public static JSONObject appJson(StoreServer.Call call, JSONObject app) throws Exception {
        // Missing catalog fields come out as "" or 0 through the opt getters, so every key is
        // always present in the output.
        String pkg = app.optString("pkg");
        double price = app.optDouble("price", 0);
        int downloads = app.optInt("downloads");
        // The texts are derived from the numbers. For downloads, 2345678 gives "2.3M", 45600 gives
        // "45K" (integer division drops the rest) and 999 gives "999". For price, 1.5 gives
        // "$1.50", while 0 or any negative price gives "Free". Locale.US keeps a dot as the
        // decimal mark.
        return new JSONObject()
                .put("id", app.optInt("id"))
                .put("name", app.optString("name"))
                .put("pkg", pkg)
                .put("vc", app.optInt("vc"))
                .put("vn", app.optString("vn"))
                .put("icon", call.baseUrl() + "/img/icon/" + pkg + ".png")
                .put("size", app.optLong("size"))
                .put("downloads", downloads)
                .put("downloadsText", downloads >= 1000000 ? String.format(Locale.US, "%.1fM", downloads / 1e6)
                        : downloads >= 1000 ? (downloads / 1000) + "K" : String.valueOf(downloads))
                .put("score", app.optDouble("score", 0))
                .put("price", price)
                .put("priceText", price > 0 ? String.format(Locale.US, "$%.2f", price) : "Free")
                .put("author", app.optString("author"))
                .put("link", "leapp://instore/godetails.do?id=" + pkg)
                .put("bizinfo", "app_" + app.optInt("id"));
    }

    /**
     * Keeps the order of the list; an empty list gives an empty array.
     */
    public static JSONArray appsJson(StoreServer.Call call, List<JSONObject> apps) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject app : apps) {
            array.put(appJson(call, app));
        }
        return array;
    }

    /** Link of a topic's own list. */
    static String topicLink(JSONObject topic) throws Exception {
        // For example, a topic with code "t1" named "Top Games" gives ...code=t1&name=Top%20Games.
        return "leapp://instore/speciallist.do?qt=topic&code=" + topic.optString("code")
                + "&name=" + encode(topic.optString("name"));
    }

    /** A query value, with spaces as %20. */
    static String encode(String value) throws Exception {
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so replacing "+"
        // afterwards changes only the spaces.
        return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static void discover(StoreServer.Call call, Catalog catalog) throws Exception {
        JSONArray banners = new JSONArray();
        for (JSONObject banner : catalog.banners()) {
            JSONObject topic = catalog.topic(banner.optString("topic"));
            banners.put(new JSONObject()
                    .put("title", topic.optString("name"))
                    .put("image", call.baseUrl() + "/img/banner/" + topic.optString("code") + ".png")
                    .put("link", topicLink(topic))
                    .put("bizinfo", "banner_" + topic.optString("code")));
        }
        // The banner images sit under /img/banner/, which image draws at the larger banner size.
        call.json(new JSONObject().put("banners", banners).put("apps", appsJson(call, catalog.discoverApps())));
    }

    /** All ranking menus; the one named by "code" carries its ranked apps. */
    private static void menu(StoreServer.Call call, Catalog catalog) throws Exception {
        // Without a code parameter this is null, so no menu matches and none carries apps.
        String code = call.param("code");
        JSONArray menus = new JSONArray();
        for (JSONObject menu : catalog.menus()) {
            List<JSONObject> ranking = catalog.ranking(menu);
            JSONObject item = new JSONObject()
                    .put("code", menu.optString("code"))
                    .put("name", menu.optString("name"))
                    .put("selected", menu.optBoolean("selected"))
                    .put("count", ranking.size());
            if (menu.optString("code").equals(code)) {
                item.put("apps", appsJson(call, ranking));
            }
            menus.put(item);
        }
        call.json(new JSONObject().put("menus", menus));
    }

    private static void categories(StoreServer.Call call, Catalog catalog) throws Exception {
        JSONArray sections = new JSONArray();
        // Section ids run 1, 2, … across all sections, while item ids restart at 1 within each
        // section.
        int id = 0;
        for (JSONObject section : catalog.sections()) {
            JSONArray items = new JSONArray();
            JSONArray codes = section.optJSONArray("categories");
            for (int i = 0; i < codes.length(); i++) {
                JSONObject category = catalog.category(codes.optString(i));
                String code = category.optString("code");
                items.put(new JSONObject()
                        .put("id", i + 1)
                        .put("name", category.optString("name"))
                        .put("icon", call.baseUrl() + "/img/cat/" + code + ".png")
                        .put("link", "leapp://instore/applist.do?qt=cat&code=" + code + "&name="
                                + encode(category.optString("name"))));
            }
            sections.put(new JSONObject().put("id", ++id).put("title", section.optString("title")).put("items", items));
        }
        call.json(new JSONObject().put("sections", sections));
    }

    /**
     * qt ("cat" or "topic") and code name the list; si is the 1-based offset of the first item,
     * c the count. 400 without qt or code, 404 for an unknown list.
     */
    private static void appList(StoreServer.Call call, Catalog catalog) throws Exception {
        String queryType = call.param("qt");
        String code = call.param("code");
        if (queryType == null || code == null) {
            call.send(400, "text/plain", "qt and code are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JSONObject> apps = catalog.listApps(queryType, code);
        if (apps == null) {
            call.send(404, "text/plain", ("no list " + queryType + "/" + code).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only topic lists have a description; category lists get "".
        JSONObject topic = "topic".equals(queryType) ? catalog.topic(code) : null;
        call.json(page(call, apps).put("description", topic == null ? "" : topic.optString("description")));
    }

    /**
     * The page of apps that the call's si (1-based offset of the first app) and c (count) name:
     * {"apps": [...], "end": no app after these}.
     */
    static JSONObject page(StoreServer.Call call, List<JSONObject> apps) throws Exception {
        // si is clamped to at least 1 and from to at most the list size. With 45 apps and c=20:
        // si=21 gives apps 20 to 39 with end false, and si=41 gives apps 40 to 44 with end true.
        // An si past the end gives an empty page with end true.
        int from = Math.min(Math.max(call.intParam("si", 1), 1) - 1, apps.size());
        // A missing c means 20, and a negative c means an empty page.
        int to = Math.min(from + Math.max(call.intParam("c", 20), 0), apps.size());
        return new JSONObject().put("apps", appsJson(call, apps.subList(from, to))).put("end", to >= apps.size());
    }

    /** A solid-colour PNG, its colour taken from the URL. */
    private static void image(StoreServer.Call call) throws IOException {
        String url = call.path();
        // floorMod keeps the hue in 0 to 359 even for a negative hash: a hash of -30 gives 330.
        // The same path therefore always gets the same colour.
        int hue = Math.floorMod(url.hashCode(), 360);
        // HSBtoRGB takes the hue as a fraction of the circle, so the degrees are divided by 360.
        int rgb = java.awt.Color.HSBtoRGB(hue / 360f, 0.6f, 0.85f);
        boolean banner = url.startsWith("/img/banner/");
        // Banners are 320 by 160; icons and category images are 96 by 96.
        BufferedImage image = new BufferedImage(banner ? 320 : 96, banner ? 160 : 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The image is encoded in memory, so the full PNG is sent in one 200 reply.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        call.send(200, "image/png", out.toByteArray());
    }
}
