/*
 * Downloads an update APK on a background handler thread, resuming a partial file when one exists,
 * then checks it and either installs it, prompts the user or reports it ready. startDownload posts
 * a DownloadTask, whose download method picks a storage directory and a file, holds a partial wake
 * lock, runs the HTTP loop in attemptDownload and passes the outcome to handleResult.
 * readSavedState and saveState keep one preference record of version, expected length and path,
 * which ApkInstaller reads back to find the file. Every step reports through the task's resultCode
 * field, so the last code written before handleResult decides the outcome.
 */
package com.alrotra.in.manager.upgrade;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.PackageUtils;
import com.alrotra.in.g.ParseUtils;
import com.alrotra.in.g.StorageUtils;
import com.alrotra.in.g.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * apk下载器
 */
public class ApkDownloader {

    private static final String TAG = ApkDownloader.class.getSimpleName();
    /**
     * Sent as the Referer header on every request, redirects included.
     */
    private static final String referer = AppLinks.getUpgradeDownloaderUrl();

    /**
     * Set before the task is posted and cleared when it finishes, so it stays true across the
     * whole download; volatile makes the handler thread's final write visible to other threads.
     */
    static volatile boolean downloading = false;

    private ApkDownloader() {
        // to do nothing
    }

    /**
     * Returns at once; the work runs later on the upgrade handler's thread.
     */
    static void startDownload(int downloadMode, UpdateInfo updateInfo, boolean silent) {
        downloading = true;
        ThreadHandlers.getUpgradeHandler().post(new DownloadTask(downloadMode, updateInfo, silent));
    }


    private static String extractHost(String url) {
        String host = null;
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://norequest/")) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                host = uri.getHost();
            }
        }
        return host;
    }

    private static boolean isRedirect(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307;
    }

    /**
     * Uses the saved record to delete the APK left by another version; a partial file for the same
     * version is kept so it can be resumed.
     */
    private static void deleteStaleApk(int versionCode) {
        final DownloadState saved = readSavedState();
        if (saved.versionCode != versionCode) {
            String apkPath = saved.apkPath;
            if (!StringUtils.isEmptyOrNull(apkPath) && new File(apkPath).exists()) {
                StorageUtils.deleteFile(apkPath);
            }
        }
    }

    /**
     * A positive offset asks only for the rest of the file, for example bytes=500- after 500 bytes
     * are already on disk.
     */
    private static HttpGet buildGetRequest(String url, long downloadedBytes, String referer) {
        HttpGet get = new HttpGet(url);
        if (referer != null) {
            get.addHeader("Referer", referer);
        }
        if (downloadedBytes > 0) {
            get.addHeader("Range", "bytes=" + downloadedBytes + "-");
        }
        return get;
    }

    /**
     * checkStatus maps both of these codes to result 308.
     */
    private static boolean isResumeUnsupported(int statusCode) {
        return matchesEither(statusCode, 308, 401);
    }

    private static boolean matchesEither(int code, int expected1, int expected2) {
        return code == expected1 || code == expected2;
    }

    private static boolean isInRange(int code, int lower, int upper) {
        return code >= lower && code < upper;
    }

    private static String getHeaderValue(HttpResponse response, String headerName, String defaultValue) {
        Header header = response.getFirstHeader(headerName);
        return header != null ? header.getValue() : defaultValue;
    }

    /**
     * A Content-Length is only used when no Transfer-Encoding header is present; otherwise null is
     * returned and the length stays unknown.
     */
    private static String resolveContentLength(String contentLength, HttpResponse response) {
        // if a transfer encoding is set, the content length is not used
        return (contentLength == null) ? getHeaderValue(response, "Content-Length", null) : null;
    }

    private static void closeQuietly(AndroidHttpClient client) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
    }

    private static void releaseLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * 191 when no network connection exists or is being made, otherwise 495.
     */
    private static int networkErrorCode(Context context) {
        return !NetworkUtils.isConnectedOrConnecting(context) ? 191 : 495;
    }

    /**
     * 选择一个目录,包含有足够的空间(大于minSize)
     *
     * @return 返回一个有"upgrade"后辍的目录path，如果没有找到合适的目录则返回null
     */
    private static File getDownloadDir(Context context, long minSize) {
        // StorageUtils picks a directory with at least minSize free; an "upgrade" subdirectory is
        // then created or repaired inside it, and null is returned on any step that fails.
        File path = StorageUtils.getAvailableDir(context, minSize);
        if (path != null) {
            path = new File(path, "upgrade");
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    return null;
                }
            } else if (!path.isDirectory()) {
                // A plain file with the same name is deleted and replaced by a directory.
                if (!path.delete()) {
                    return null;
                } else {
                    if (!path.mkdir()) {
                        return null;
                    }
                }
            }
            if (!path.exists()) {
                Logger.error(TAG, "generatetGhostDownloadFilePath: dir coult not be created or writable: " + path.getAbsolutePath());
                return null;
            } else if (!path.canWrite()) {
                // setWritable(true, false) grants write access to all users, not only the owner.
                if (!path.setWritable(true, false)) {
                    return null;
                }
            }
            Logger.info(TAG, "generatetGhostDownloadFilePath as:" + path.getAbsolutePath());
        }
        return path;
    }

    /**
     * For example package a.b, version 12, size 0 and ext apk give lca_a.b-12.apk; download passes
     * size 0, so one name is reused for every attempt at one version, which is what lets a partial
     * file be resumed.
     */
    private static String buildFileName(String packageName, int versionCode, long fileSize, String ext) {
        StringBuilder sb = new StringBuilder("lca_");
        sb.append(packageName);
        sb.append("-").append(versionCode);
        if (fileSize > 0) {
            sb.append("-").append(fileSize);
        }
        if (!TextUtils.isEmpty(ext)) {
            sb.append(".").append(ext);
        }
        return sb.toString();
    }

    /**
     * 根据filepath判断生成File类型
     */
    private static File resolveDownloadFile(Context context, String filepath, String filename) {
        File file = null;
        try {
            // Inside the app directory the file is taken from getFileStreamPath so that it names
            // the same file that openFileOutput later opens by its bare name.
            if (StorageUtils.isInsideAppDir(context, filepath)) {
                file = getStreamFile(context, filename);
            } else {
                file = new File(filepath, filename);
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return file;
    }


    /**
     * 用来获取context.getFileStreamPath
     */
    private static File getStreamFile(Context context, String filename) {
        File file;
        try {
            file = context.getFileStreamPath(filename);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            // The fallback is a path relative to the working directory, built from the name alone.
            file = new File(filename);
        }
        return file;
    }

    /**
     * 根据filepath初始化数据流
     *
     * @param filepath 文件的全路径 绝对路径
     * @return 成功返回FileOutputStream,否则返回null
     */
    private static FileOutputStream openDownloadStream(Context context, String filepath) {
        FileOutputStream stream = null;
        try {
            if (StorageUtils.isInsideAppDir(context, filepath)) {
                // Append mode keeps earlier bytes so a resumed download continues the file; the
                // world-readable mode lets other apps such as the package installer read it.
                stream = openInternalStream(context, filepath, Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
            } else {
                File file = new File(filepath);
                File directory = file.getParentFile();
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        return stream;
                    }
                    if (!directory.exists()) {
                        Logger.error(TAG, "openStreamForDownload: dir coult not be created or writable: " + directory.getAbsolutePath());
                        return stream;
                    }
                    if (!directory.canWrite()) {
                        if (!directory.setWritable(true, false)) {
                            return stream;
                        }
                    }
                }
                // Opened with append=true for the same resume reason as the internal case.
                stream = new FileOutputStream(file, true);
            }
        } catch (Exception e) {
            Logger.error(TAG, "openStreamForDownload(" + filepath, e);
        }
        return stream;
    }

    private static FileOutputStream openInternalStream(Context context, String filepath, int filemode) {
        FileOutputStream stream;
        try {
            // Only the last path segment is used, so the stream lands in the app's files directory
            // whatever the parent path was.
            stream = context.openFileOutput(new File(filepath).getName(), filemode);
        } catch (Exception e) {
            Logger.error(TAG, "Fail on openStreamForInternalFile filename=" + filepath, e);
            stream = null;
        }
        return stream;
    }

    /**
     * In-memory form of the saved record; fields stay 0 or null when no valid record exists.
     */
    static class DownloadState {
        int versionCode;
        long length;
        String apkPath;
    }

    static DownloadState readSavedState() {
        final DownloadState saved = new DownloadState();
        String upgradeFileInfo = AppPrefs.getUpgradeFileInfo();
        if (!StringUtils.isEmptyOrNull(upgradeFileInfo)) {
            String[] infos = upgradeFileInfo.split("::");
            // The record must split into exactly three parts; a path that itself contains :: gives
            // more parts and the record is ignored.
            if (infos.length == 3) {
                saved.versionCode = Integer.valueOf(infos[0]);
                saved.length = Long.valueOf(infos[1]);
                saved.apkPath = infos[2];
            }
        }
        return saved;
    }

    private static void saveState(int versionCode, long length, String apkPath) {
        // Written as versionCode::length::path, for example 12::1500::/x/lca_a.b-12.apk.
        AppPrefs.setUpgradeFileInfo(versionCode + "::" + length + "::" + apkPath);
    }

    /**
     * Carries all per-download state; methods report failure by setting resultCode and aborting
     * the request, and the caller reads it after they return.
     */
    private static class DownloadTask implements Runnable {

        private static final int MAX_REDIRECT_COUNT = 3;
        private int installMode;
        private String url;
        private String packageName;
        private int versionCode;
        private long apkSize;

        /**
         * The only Content-Type accepted; any other type ends the download with 406.
         */
        private String mimeType = "application/vnd.android.package-archive";

        /**
         * 32 KiB read buffer, allocated in download before any reads.
         */
        private byte[] buffer;
        /**
         * 491 is the default outcome, used when no later step sets a more specific code.
         */
        private int resultCode = 491;
        /**
         * Bytes already on disk when the task started; used to skip the network when the file is
         * complete.
         */
        private long existingBytes = 0;
        private long downloadedBytes = 0;
        private long totalLength = 0;
        private UpdateInfo updateInfo;
        private boolean silent;

        DownloadTask(int mode, UpdateInfo info, boolean silent) {
            installMode = mode;
            updateInfo = info;
            this.silent = silent;
            url = updateInfo.getApkUrl();
            packageName = AppState.getPackageNameSafe();
            versionCode = updateInfo.getVersionCode();
            apkSize = updateInfo.getApkSize();
        }

        /**
         * The downloading flag is cleared only after download returns, whichever path it took.
         */
        @Override
        public void run() {
            download();
            downloading = false;
        }

        private void download() {
            final Context context = AppState.getContext();
            Logger.debug(TAG, "download versionCode:" + versionCode);
            final long startTime = System.currentTimeMillis();
            // 判断下载地址是不是空或者不是空url
            if (TextUtils.isEmpty(extractHost(url))) {
                // With no host there is no file, no handleResult call and no notification.
                return;
            }
            long minSize = 0L;
            // Unknown size reserves 20 MiB; a known size reserves twice that size, for example 30
            // MB reserves 60 MB.
            if (apkSize <= 0) {
                minSize = 20 * 1024 * 1024;//default min size 20M
                totalLength = 0L;
            } else {
                totalLength = apkSize;
                minSize = apkSize * 2;
            }
            // get the directory to cache the file
            File saveDir = getDownloadDir(context, minSize);
            // The saved record is also consulted below: after naming the file, deleteStaleApk
            // removes an APK saved for a different version.
            if (saveDir == null) {
                Logger.warn(TAG, "saveDir is null");
                return;
            }
            String filename = buildFileName(packageName, versionCode, 0L, "apk");

            // 删除其他版本的apk文件
            deleteStaleApk(versionCode);

            final File downloadFile = resolveDownloadFile(
                    context, saveDir.getAbsolutePath(), filename);
            if (downloadFile == null) {
                Logger.warn(TAG, "No File for download [" + packageName + "#" + versionCode + "] for:" + url);
                return;
            }
            final String filepath = downloadFile.getAbsolutePath();
            Logger.info(TAG, "Try download for [" + packageName + "#" + versionCode + "] as:" + filepath);
            // The current file length becomes the Range offset for the first request.
            existingBytes = downloadedBytes = downloadFile.exists() ? downloadFile.length() : 0;
            resultCode = 491;
            mimeType = "application/vnd.android.package-archive";
            AndroidHttpClient httpClient = null;
            PowerManager.WakeLock wakeLock = null;
            try {
                // readData writes once fewer than this many bytes of the buffer remain free, so
                // writes are usually between 16 and 32 KiB.
                final int minSplitLength = 16384;
                buffer = new byte[32768];

                // use a WakeLock while we download, to avoid going to sleep
                wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // The partial wake lock keeps the CPU running while the screen may be off; it is
                // released in finally.
                wakeLock.acquire();

                httpClient = AndroidHttpClient.newInstance("InStore", context);
                httpClient.disableCurlLogging();

                // check if we have completed downloading the file
                boolean success;
                // A file already as long as the known size goes straight to verification with no
                // request.
                if (totalLength > 0 && existingBytes >= totalLength) {
                    success = true;
                } else {
                    success = attemptDownload(context, startTime, minSplitLength,
                            filepath, httpClient);
                }

                if (success) {
                    resultCode = verifyApk(context, downloadFile);
                } else {
                    Logger.warn(TAG, "download failed for :" + url);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception for " + url, e);
                resultCode = 491;
            } finally {
                // The finally block runs even after an exception, so the client is closed, the
                // result handled and the lock released on every path past this point.
                closeQuietly(httpClient);
                long fileLength = downloadFile.length();
                // A failure code above 200 is replaced by a verification result when the file on
                // disk reached the full size anyway; codes such as 191 and 193 are below 200 and
                // are left as they are.
                if (resultCode > 200 && totalLength > 0 && fileLength >= totalLength) {/* download completed*/
                    resultCode = verifyApk(context, downloadFile);
                }
                handleResult(context, filepath, resultCode, fileLength);
                releaseLock(wakeLock);
            }

        }

        /**
         * Makes up to three requests; a redirect with a Location repeats the loop with the new URL
         * and the same Range offset, and every other case ends it with break.
         */
        private boolean attemptDownload(Context context, long startTime, int minSplitLength,
                                        String filepath, AndroidHttpClient httpClient) {
            boolean success = false;
            int redirectCount = 0;
            String targetUrl = url;
            if (silent) {
                UpdateNotifier.notifyProgress(updateInfo, downloadedBytes, totalLength);
            }

            // Trace: redirects on requests one, two and three raise redirectCount to 3, the loop
            // ends and the result becomes 497.
            while (redirectCount < MAX_REDIRECT_COUNT) {
                HttpGet get = buildGetRequest(targetUrl, downloadedBytes, referer);
                HttpResponse response = executeRequest(context, httpClient, get);
                if (response == null) {
                    break;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                if (isRedirect(statusCode)) {
                    Header locationHeader = response.getFirstHeader("Location");
                    if (locationHeader != null) {
                        targetUrl = locationHeader.getValue();
                        redirectCount = redirectCount + 1;
                        get.abort();
                        continue;
                    } else {
                        resultCode = 495;
                        get.abort();
                        break;
                    }
                }

                // checkStatus has already set resultCode and aborted the request when it returns
                // false.
                if (!checkStatus(get, statusCode)) {
                    break;
                }

                // The type is normalized by NetworkUtils before the case-insensitive comparison
                // below.
                String gotType = NetworkUtils.normalize(getHeaderValue(response, "Content-Type", null));
                String contentLength = resolveContentLength(
                        getHeaderValue(response, "Transfer-Encoding", null), response);
                if (!TextUtils.isEmpty(mimeType) && !mimeType.equalsIgnoreCase(gotType)) {
                    resultCode = 406;
                    get.abort();
                    break;
                }
                if (statusCode == 200 && downloadedBytes > 0) {
                    // the Range was not honoured: the whole file comes again
                    StorageUtils.deleteFile(filepath);
                    // Resetting the offset makes totalLength below and the byte counting start
                    // from zero.
                    downloadedBytes = 0;
                }
                int apkSize = -1;
                if (!TextUtils.isEmpty(contentLength)) {
                    apkSize = ParseUtils.parseInt(contentLength);
                }
                // Trace: a 206 with Content-Length 1000 after 500 stored bytes gives 1500; a 200
                // gives 1000; with no length header totalLength becomes -1.
                if (totalLength <= 0) {
                    // a 206 answer gives the length of the rest
                    totalLength = statusCode == 206 && apkSize > 0 ? downloadedBytes + apkSize : apkSize;
                }
                // 415 is only a marker here; verifyApk in download replaces it because success is
                // true.
                if (totalLength > 0 && downloadedBytes >= totalLength) {
                    success = true;
                    resultCode = 415;
                    get.abort();
                    break;
                }
                // The record is saved before any body bytes are read, so a later run can find and
                // resume or remove this file.
                Logger.info(TAG, "download file from [" + downloadedBytes + "], length=[" + totalLength + "] for :" + targetUrl);

                // remember the download state
                saveState(versionCode, totalLength, filepath);

                InputStream stream = getEntityStream(context, get, response);
                if (stream == null) {
                    Logger.warn(TAG, "fail to getEntityStream: " + targetUrl);
                    resultCode = 495;
                    break;
                }
                FileOutputStream output = openDownloadStream(context, filepath);
                if (output == null) {
                    Logger.warn(TAG, "fail to openStreamForDownload: " + filepath);
                    resultCode = 492;
                    get.abort();
                    break;
                }
                // readData advances downloadedBytes as it writes, which the checks below compare
                // with totalLength.
                success = readData(context, stream, totalLength, minSplitLength, get, output);
                try {
                    // sync forces the written bytes to storage before the stream is closed and the
                    // file is measured or parsed.
                    output.getFD().sync();
                    output.close();
                } catch (Exception e) {
                    Logger.error(TAG, "stream.close(): ", e);
                }
                if (!success) {
                    Logger.warn(TAG, "fail to handleReadData [" + downloadedBytes + "/" + totalLength
                            + "] for " + targetUrl);
                    break;
                } else if (downloadedBytes < totalLength) {
                    Logger.warn(TAG, "download break @[" + downloadedBytes + "/" + totalLength + "] for :" + targetUrl);
                    resultCode = 496;
                    success = false;
                    break;
                }
                // A finished transfer also leaves the loop; only a redirect with a Location
                // repeats it.
                break;
            }
            if (redirectCount >= MAX_REDIRECT_COUNT) {
                // redirect limit reached, the download is treated as failed
                resultCode = 497;
                success = false;
            }
            return success;
        }

        /**
         * Returns null after setting resultCode and aborting: 400 for a malformed request, 191 or
         * 495 for I/O errors, 496 for anything else.
         */
        private HttpResponse executeRequest(Context context, AndroidHttpClient httpClient, HttpGet get) {
            HttpResponse response = null;
            try {
                response = httpClient.execute(get);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "", e);
                resultCode = 400;
                get.abort();
            } catch (IOException e) {
                Logger.error(TAG, "", e);
                resultCode = networkErrorCode(context);
                get.abort();
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                resultCode = 496;
                get.abort();
            }
            return response;
        }

        /**
         * A null body or an I/O error returns null with resultCode already set and the request
         * aborted.
         */
        private InputStream getEntityStream(Context context, HttpGet get, HttpResponse response) {
            InputStream stream = null;
            try {
                if ((stream = response.getEntity().getContent()) == null) {
                    resultCode = 495;
                    get.abort();
                }
            } catch (IOException e) {
                Logger.error(TAG, "", e);
                resultCode = networkErrorCode(context);
                get.abort();
            }
            return stream;
        }

        /**
         * Returns 200 only when the file is at least totalLength bytes and PackageUtils can parse
         * it as an APK; a totalLength of zero or less lets any length pass the size test.
         */
        private int verifyApk(Context context, File downloadFile) {
            int retCode = 495;
            long fileLength = downloadFile.length();
            if (fileLength < totalLength) {
                Logger.warn(TAG, "file not completed[" + fileLength + "/" + downloadedBytes + "/" + totalLength + "] ");
            } else {
                String apkPath = downloadFile.getAbsolutePath();
                boolean fileValid = PackageUtils.isApkParsable(context, apkPath);
                if (fileValid) {
                    retCode = 200;
                } else {
                    Logger.warn(TAG, "the apk file is invalid: " + apkPath);
                }
            }
            return retCode;
        }


        /**
         * Redirect codes never reach here because attemptDownload handles them first; only 200 and
         * 206 return true.
         */
        private boolean checkStatus(HttpGet get, int statusCode) {
            boolean valid = false;
            if (get != null) {
                if (statusCode == 503) {
                    resultCode = 193;
                    get.abort();
                } else if (isResumeUnsupported(statusCode)) {
                    resultCode = 308;
                    get.abort();
                } else if (statusCode != 200 && statusCode != 206) {
                    if (isInRange(statusCode, 400, 600)) {
                        resultCode = statusCode;
                    } else if (isInRange(statusCode, 300, 400)) {
                        resultCode = 493;
                    } else {
                        resultCode = 494;
                    }
                    get.abort();
                } else {
                    valid = true;
                }
            }
            return valid;
        }

        /**
         * Repeats fill-then-write until end of stream, then fails with 191 or 495 if fewer than
         * length bytes arrived; a length of zero or less skips that test.
         */
        private boolean readData(Context context, InputStream stream, long length, int minSplitLength, HttpGet get,
                                 FileOutputStream output) {
            boolean componentSuccess;
            do {
                int bytesAvailable = buffer.length;
                int bytesRead = -1;
                int offset = 0;
                // Trace: reads of 10000 then 8000 bytes leave 14768 free, below 16384, so 18000
                // bytes are written in one call.
                while (bytesAvailable >= minSplitLength) {
                    try {
                        if ((bytesRead = stream.read(buffer, offset, bytesAvailable)) <= 0) {
                            break;
                        }
                        bytesAvailable -= bytesRead;
                        offset += bytesRead;
                    } catch (IOException e) {
                        Logger.error(TAG, "", e);
                        resultCode = networkErrorCode(context);
                        get.abort();
                        return false;
                    }
                }
                // An empty chunk is reported as success without writing.
                componentSuccess = writeData(offset, get, buffer, output);
                if (!componentSuccess) {
                    break;
                }
                if (silent) {
                    UpdateNotifier.notifyProgress(updateInfo, downloadedBytes, totalLength);
                }
                // Only a read returning -1 ends the outer loop.
                if (bytesRead == -1) {
                    // end of stream reached
                    break;
                }
            } while (true);
            if (componentSuccess) {
                if (downloadedBytes < length) {
                    if (!NetworkUtils.isConnectedOrConnecting(context)) {
                        resultCode = 191;
                    } else {
                        Logger.warn(TAG, "invalid closed socket for " + url);
                        resultCode = 495;
                    }
                    get.abort();
                    return false;
                }
            }
            return componentSuccess;
        }


        /**
         * downloadedBytes grows only after the write and flush both succeed, so it matches what
         * was stored.
         */
        private boolean writeData(int offset, HttpGet get, byte[] buffer, FileOutputStream output) {
            boolean componentSuccess = true;
            if (offset > 0) {
                componentSuccess = false;
                try {
                    output.write(buffer, 0, offset);
                    output.flush();
                    componentSuccess = true;
                    downloadedBytes += offset;
                } catch (IOException e) {
                    Logger.error(TAG, "handleWriteData failed", e);
                    resultCode = 492;
                    get.abort();
                }
            }
            return componentSuccess;
        }

        /**
         * On 200 the APK must belong to this app's package before it is used; a silent download
         * installs it, install mode 1 sends a positive prompt, and any other mode reports it
         * ready.
         */
        private void handleResult(Context context, String apkPath, int resultCode, long fileLength) {
            Logger.info(TAG, "handleDownloadResult:" + resultCode + ", fileLength:" + fileLength + ", totalbytes:" + totalLength);
            if (resultCode == 200) {//下载成功，安装或通知用户
                boolean isValidApk = PackageUtils.isApkForPackage(context, apkPath, packageName);
                if (!isValidApk) {
                    Logger.warn(TAG, "delete invalidate apk file:" + apkPath);
                    StorageUtils.deleteFile(apkPath);
                } else if (silent) {
                    UpdateNotifier.notifyProgress(updateInfo, fileLength, totalLength);
                    ApkInstaller.installUpgrade(context, updateInfo);
                } else {
                    if (1 == installMode) {
                        UpdateNotifier.sendPromptPositive(updateInfo);
                    } else {
                        UpdateNotifier.notifyUpdateReady(updateInfo);
                    }
                }
            } else if (fileLength >= totalLength) {//删除文件
                // Reached on failure when the file is at least totalLength long; with an unknown
                // total of 0 or -1 this is true of any file, so a partial file is removed as well.
                Logger.warn(TAG, "delete invalidate apk file:" + apkPath);
                StorageUtils.deleteFile(apkPath);
            }
            // Runs after every outcome, so no progress notification remains.
            UpdateNotifier.cancelProgress();
        }


    }

}
