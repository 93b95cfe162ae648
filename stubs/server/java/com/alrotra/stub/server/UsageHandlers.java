/*
 * Server stand-in endpoints for the app's background work: the app-usage upload
 * (AppUsageIntentService), kept and counted, and a redirect chain for the tracking-link resolver
 * (GoAppsFlyerActivity).
 */
package com.alrotra.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class UsageHandlers {

    private UsageHandlers() {
    }

    static void register(StoreServer server) {
        // POST: a JSON array of usage records to keep. Either method answers {"count": records held}.
        server.handle("/ams/appusage", call -> {
            if ("POST".equals(call.method())) {
                JSONArray records = new JSONArray(new String(call.body(), StandardCharsets.UTF_8));
                for (int i = 0; i < records.length(); i++) {
                    server.record("usage", records.getJSONObject(i));
                }
            }
            call.json(new JSONObject().put("count", server.records("usage").size()));
        });
        // hops > 0: 302 to the relative "redirect?hops=<hops-1>[&to=...]"; then 302 to "to";
        // without "to", 200.
        server.handle("/goaf/redirect", call -> {
            int hops = call.intParam("hops", 0);
            String to = call.param("to");
            String location = to;
            if (hops > 0) {
                location = "redirect?hops=" + (hops - 1)
                        + (to == null ? "" : "&to=" + URLEncoder.encode(to, StandardCharsets.UTF_8));
            }
            if (location == null) {
                call.send(200, "text/plain", "landed".getBytes(StandardCharsets.UTF_8));
            } else {
                call.setHeader("Location", location);
                call.send(302, "text/plain", new byte[0]);
            }
        });
    }
}
