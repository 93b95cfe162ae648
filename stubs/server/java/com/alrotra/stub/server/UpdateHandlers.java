/*
 * Server stand-in endpoints of the app's self-update: the update answer of
 * com.alrotra.in.api.UpdateCheckRequest (the keys UpdateInfo(JSONObject) reads), and the APKs it
 * links, built by aapt from the app's manifest with the package and versionCode the path names,
 * served whole or from a Range.
 */
package com.alrotra.stub.server;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateHandlers {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final Pattern APK_PATH = Pattern.compile("/apk/(.+)-(\\d+)\\.apk");
    /** Built APKs by file name. */
    private static final Map<String, File> apks = new HashMap<>();

    private UpdateHandlers() {
    }

    static void register(StoreServer server) {
        Catalog catalog = server.catalog();
        server.handle("/ams/selfupdate", call -> selfUpdate(call, catalog));
        server.handle("/apk/", call -> apk(call, catalog));
    }

    /**
     * pn and vc are the caller's package and versionCode; an update is offered when the catalog's
     * newest version of that package ("self") has a higher versionCode.
     */
    private static void selfUpdate(StoreServer.Call call, Catalog catalog) throws Exception {
        JSONObject self = catalog.self();
        String pkg = self.optString("pkg");
        int newest = self.optInt("vc");
        boolean update = pkg.equals(call.param("pn")) && newest > call.intParam("vc", Integer.MAX_VALUE);
        JSONObject answer = new JSONObject()
                .put("update", update)
                .put("checkTimestamp", String.valueOf(System.currentTimeMillis()));
        if (update) {
            answer.put("apkUrl", call.baseUrl() + "/apk/" + pkg + "-" + newest + ".apk")
                    .put("gpUrl", "")
                    .put("updateContent", self.optString("changes"))
                    .put("appName", self.optString("name"))
                    .put("appVersion", self.optString("vn"))
                    .put("apkSize", build(pkg, newest, self.optString("vn")).length())
                    .put("level", self.optString("level"))
                    .put("appVersioncode", newest)
                    .put("iconAddr", call.baseUrl() + "/img/icon/" + pkg + ".png");
        }
        call.json(answer);
    }

    /** /apk/{package}-{versionCode}.apk; a "Range: bytes=N-[M]" request gets 206 with that part. */
    private static void apk(StoreServer.Call call, Catalog catalog) throws Exception {
        Matcher m = APK_PATH.matcher(call.path());
        if (!m.matches()) {
            call.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String pkg = m.group(1);
        int versionCode = Integer.parseInt(m.group(2));
        JSONObject self = catalog.self();
        boolean newest = pkg.equals(self.optString("pkg")) && versionCode == self.optInt("vc");
        byte[] data = Files.readAllBytes(build(pkg, versionCode, newest ? self.optString("vn") : null).toPath());
        call.setHeader("Accept-Ranges", "bytes");
        String range = call.header("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (r == null || !r.matches()) {
            call.send(200, APK_TYPE, data);
            return;
        }
        long start = Long.parseLong(r.group(1));
        long end = r.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(r.group(2)), data.length - 1);
        if (start > end) {
            call.setHeader("Content-Range", "bytes */" + data.length);
            call.send(416, "text/plain", new byte[0]);
            return;
        }
        call.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        call.send(206, APK_TYPE, Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    /**
     * The APK of src/main/AndroidManifest.xml with that package and versionCode (and versionName,
     * unless null), built once.
     */
    private static synchronized File build(String pkg, int versionCode, String versionName) throws Exception {
        String name = pkg + "-" + versionCode + ".apk";
        File apk = apks.get(name);
        if (apk == null) {
            File dir = Files.createTempDirectory("update-apk").toFile();
            String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()),
                    StandardCharsets.UTF_8)
                    .replaceFirst("package=\"[^\"]*\"", "package=\"" + pkg + "\"")
                    .replaceFirst("android:versionCode=\"\\d*\"", "android:versionCode=\"" + versionCode + "\"");
            if (versionName != null) {
                manifest = manifest.replaceFirst("android:versionName=\"[^\"]*\"", "android:versionName=\"" + versionName + "\"");
            }
            File manifestFile = new File(dir, "AndroidManifest.xml");
            Files.write(manifestFile.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
            apk = new File(dir, name);
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                    "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "-F", apk.getPath()).redirectErrorStream(true).start();
            String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) {
                throw new IllegalStateException("aapt failed: " + output);
            }
            apks.put(name, apk);
        }
        return apk;
    }
}
