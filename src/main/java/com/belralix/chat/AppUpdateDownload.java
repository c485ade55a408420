/*
 * Keeps one process-wide download of an app update package and checks it against the SHA-256 given
 * in the release description. start validates the release, picks a cache file named after the
 * server, version and hash, and either re-checks a file already there or downloads it. Each entry
 * of apk_urls is tried in turn on its own thread, with ApiClient's app.update.download action as
 * the last resort. Every finished file goes through verify on a single background executor, and
 * stage changes and progress are announced to listeners, which read the package-visible fields.
 */
package com.belralix.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the single app-update download, verified against its SHA-256. */
final class AppUpdateDownload {
    private static AppUpdateDownload instance;

    /**
     * Keeps the application context, so the singleton never holds on to an activity.
     */
    static synchronized AppUpdateDownload get(Context context) {
        if (instance == null) instance = new AppUpdateDownload(context.getApplicationContext());
        return instance;
    }

    enum Stage { IDLE, DOWNLOADING, VERIFYING, READY, ERROR }
    interface Listener { void changed(); }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so hash checks run one after another.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    JSONObject release;
    File file;
    Stage stage = Stage.IDLE;
    String error = "";
    String errorKey = "";
    /**
     * percent, received and total are progress for listeners; total starts as apk_size and is
     * replaced by the content length or the final file size.
     */
    int percent;
    long received;
    long total;
    /**
     * Base URL captured at start; matches requires it to still be the current one.
     */
    private String server = "";

    private AppUpdateDownload(Context context) { this.context = context; }

    void addListener(Listener listener) {
        // A listener already present is not added twice, and a new listener is told the current
        // state at once.
        if (!listeners.contains(listener)) listeners.add(listener);
        listener.changed();
    }
    void removeListener(Listener listener) { listeners.remove(listener); }
    boolean busy() { return stage == Stage.DOWNLOADING || stage == Stage.VERIFYING; }
    /**
     * True only for the same id, version code and hash (case ignored) on the same server, so a
     * changed release or server never reuses this download.
     */
    boolean matches(JSONObject candidate) {
        return release != null && candidate != null
                && server.equals(ApiClient.baseUrl(context))
                && release.optInt("id") == candidate.optInt("id")
                && release.optInt("version_code") == candidate.optInt("version_code")
                && release.optString("apk_sha256").equalsIgnoreCase(candidate.optString("apk_sha256"));
    }

    void start(JSONObject candidate) {
        // A second start while busy only re-announces the current state and does not switch
        // releases.
        if (busy()) { changed(); return; }
        String sha = candidate.optString("apk_sha256", "").toLowerCase(Locale.ROOT);
        if (candidate.optInt("id") <= 0 || candidate.optInt("version_code") <= 0
                || !sha.matches("[a-f0-9]{64}")) {
            errorKey = "update_info_invalid"; error = ""; stage = Stage.ERROR; changed(); return;
        }
        // Copied by reparsing, so later edits to the caller's object do not change the release in
        // use.
        try { release = new JSONObject(candidate.toString()); }
        catch (Exception e) { fail("update_info_invalid", ""); return; }
        server = ApiClient.baseUrl(context);
        error = ""; errorKey = ""; percent = 0; received = 0;
        total = candidate.optLong("apk_size", 0);
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) { fail("update_directory_failed", ""); return; }
        // Putting the server hash, version code and digest in the name keeps a file for another
        // server or build from being picked up here.
        String safeName = "spxchat-" + Integer.toHexString(server.hashCode())
                + "-" + release.optInt("version_code") + "-" + sha + ".apk";
        file = new File(dir, safeName);
        // An existing file is used only after verify passes; a mismatch there leads to a fresh
        // download.
        if (file.isFile()) verify(file, sha, true);
        else download(sha);
    }

    private void download(String sha) {
        stage = Stage.DOWNLOADING;
        changed();
        JSONArray urls = release == null ? null : release.optJSONArray("apk_urls");
        if (urls != null && urls.length() > 0) downloadFrom(urls, 0, sha);
        else downloadViaApi(sha);
    }

    private void downloadFrom(JSONArray urls, int index, String sha) {
        // Once every URL has failed, the API download is the fallback.
        if (index >= urls.length()) { downloadViaApi(sha); return; }
        String raw = urls.optString(index, "");
        // Empty entries are skipped without opening a connection.
        if (raw.isEmpty()) { downloadFrom(urls, index + 1, sha); return; }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = ApiClient.openConnection(context, raw);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(180000);
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                long contentLength = conn.getContentLengthLong();
                // The bytes go to a .part file that is renamed only after a complete, synced
                // write, so the final name never holds a partial download.
                File part = new File(file.getAbsolutePath() + ".part");
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long sofar = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sofar += read;
                        // Example: 32768 of 65536 bytes gives 50; without a length header it stays
                        // 0.
                        int pct = contentLength > 0 ? (int) Math.min(100, sofar * 100 / contentLength) : 0;
                        final long p = sofar;
                        // Progress is copied into final locals and applied on the main thread,
                        // where listeners read it.
                        main.post(() -> { percent = pct; received = p; total = contentLength; changed(); });
                    }
                    out.getFD().sync();
                }
                // An older file under the same name must be removed first, or the rename below
                // would fail.
                if (file.exists() && !file.delete()) throw new IllegalStateException("cannot replace cached apk");
                if (!part.renameTo(file)) throw new IllegalStateException("cannot save apk");
                main.post(() -> verify(file, sha, false));
            } catch (Exception e) {
                if (file != null) new File(file.getAbsolutePath() + ".part").delete();
                // Any failure deletes the partial file and moves to the next URL from the main
                // thread.
                main.post(() -> downloadFrom(urls, index + 1, sha));
            } finally { if (conn != null) conn.disconnect(); }
        }, "apk-download").start();
    }

    private void downloadViaApi(String sha) {
        Map<String,String> params = new HashMap<>();
        params.put("id", String.valueOf(release.optInt("id")));
        ApiClient.download(context, "app.update.download", params, file, new ApiClient.DownloadCallback() {
            @Override public void onProgress(int p, long done, long size) {
                AppUpdateDownload.this.percent = p;
                AppUpdateDownload.this.received = done;
                AppUpdateDownload.this.total = size;
                AppUpdateDownload.this.changed();
            }
            @Override public void onSuccess(File result) { AppUpdateDownload.this.verify(result, sha, false); }
            @Override public void onError(String message) { AppUpdateDownload.this.fail("", message); }
        });
    }

    private void verify(File candidate, String sha, boolean fromCache) {
        stage = Stage.VERIFYING;
        changed();
        verifier.execute(() -> {
            // sha256 returns an empty string on a read error, which never equals the validated
            // 64-digit hash, so it counts as a mismatch.
            boolean ok = sha.equals(sha256(candidate));
            main.post(() -> {
                if (ok) {
                    file = candidate;
                    stage = Stage.READY;
                    percent = 100; received = total = candidate.length();
                    changed();
                } else if (candidate.exists() && !candidate.delete()) {
                    fail("apk_verification_failed", "");
                } else if (fromCache) {
                    download(sha);
                } else fail("apk_verification_failed", "");
            });
        });
    }

    private void fail(String key, String message) {
        errorKey = key; error = message == null ? "" : message; stage = Stage.ERROR;
        changed();
    }
    private void changed() {
        // Iterates over a copy so a listener can remove itself while being notified.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }

    private static String sha256(File input) {
        try (InputStream in = new FileInputStream(input)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder out = new StringBuilder(64);
            // Masking with 0xff keeps negative bytes from formatting as sign-extended values.
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { return ""; }
    }
}
