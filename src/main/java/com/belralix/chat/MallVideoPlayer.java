/*
 * Plays a product video full screen in a dialog, preferring a local copy stored under the app
 * cache directory. The copy's file name is the SHA-256 hex of the URL. On a cache miss, show
 * streams the URL and starts cacheInBackground, which downloads the same URL on a daemon thread.
 * After a complete download it renames the file into place and calls trim to bound the cache. The
 * cache directory is the only state shared between calls, and show and cacheInBackground reach it
 * through cachedFile. Callbacks from the download thread are posted back to the UI thread before
 * they touch any view.
 */
package com.belralix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class MallVideoPlayer {
    private static final String CACHE_DIR = "mall-videos";
    /**
     * A response whose Content-Length is above 120 MiB (125,829,120 bytes) is never written to
     * disk, so that video is streamed on every showing.
     */
    private static final long MAX_FILE_BYTES = 120L * 1024 * 1024;
    /**
     * trim deletes the oldest videos until the total is at most 400 MiB (419,430,400 bytes) and no
     * more than KEEP_FILES files remain.
     */
    private static final long MAX_CACHE_BYTES = 400L * 1024 * 1024;
    private static final int KEEP_FILES = 12;

    private MallVideoPlayer() {}

    static void show(Activity activity, String rawUrl, String title) {
        // Nothing is shown for a missing or finishing activity, because a dialog cannot be
        // attached to it.
        if (activity == null || activity.isFinishing()) return;
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) {
            AppNotice.show(activity, "视频暂不可用");
            return;
        }
        File cached = cachedFile(activity, url);
        // File.length() returns 0 for a file that does not exist, so an expected cache path that
        // was never written counts as a miss, the same as a failed cachedFile call.
        boolean ready = cached != null && cached.length() > 0;
        Log.i("MallVideo", ready ? "cache hit " + cached.length() + "B" : "cache miss, streaming " + url);

        // The dialog is created before the listeners because the close button, the error listener
        // and the final catch all dismiss it.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(activity);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(video, videoParams);

        // 加载动画：视频就绪后隐藏
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        FrameLayout.LayoutParams spinParams = new FrameLayout.LayoutParams(dp(activity, 32), dp(activity, 32), Gravity.CENTER);
        root.addView(spinner, spinParams);

        TextView titleView = new TextView(activity);
        titleView.setText(title == null || title.trim().isEmpty() ? "商品视频" : title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
        root.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        TextView badge = new TextView(activity);
        badge.setText(ready ? "已缓存 · 秒开" : "正在缓存…");
        badge.setTextColor(Color.parseColor(ready ? "#C8F0D8" : "#D8D8D8"));
        badge.setTextSize(11);
        badge.setPadding(dp(activity, 16), 0, 0, 0);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // The 40dp top margin places the badge under the title row, which is 14dp padding plus one
        // line of text.
        badgeParams.setMargins(0, dp(activity, 40), 0, 0);
        root.addView(badge, badgeParams);

        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setTextSize(14);
        close.setGravity(Gravity.CENTER);
        close.setBackground(MallUi.surface(activity, Color.parseColor("#66000000"), 12, false));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(activity, 64), dp(activity, 40), Gravity.TOP | Gravity.RIGHT);
        closeParams.setMargins(0, dp(activity, 50), dp(activity, 14), 0);
        root.addView(close, closeParams);
        close.setOnClickListener(view -> dialog.dismiss());

        MediaController controller = new MediaController(activity);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // Playback starts only once the source is prepared; the spinner stays visible until then.
        video.setOnPreparedListener(player -> {
            spinner.setVisibility(android.view.View.GONE); // 动画消失，视频开始播放
            player.setLooping(false);
            video.start();
        });
        // The flag is a one-element array because a lambda can only capture effectively final
        // locals, and it must remember across calls that the fallback has already been tried.
        boolean[] retried = {false};
        video.setOnErrorListener((player, what, extra) -> {
            // Only the first error of a cached file falls back to the stream; a failing stream
            // then ends in the notice below.
            if (ready && cached != null && !retried[0]) {
                retried[0] = true;
                // 缓存文件播放失败：删除后回落流式播放一次
                cached.delete();
                badge.setText("正在缓存…");
                badge.setTextColor(Color.parseColor("#D8D8D8"));
                try {
                    video.setVideoURI(Uri.parse(url));
                    return true;
                } catch (Exception ignored) { }
            }
            spinner.setVisibility(android.view.View.GONE);
            AppNotice.show(activity, "视频加载失败，请稍后重试");
            dialog.dismiss();
            return true;
        });
        dialog.setContentView(root);
        // Dismissing by any route (close button, back key, error) stops playback and releases the
        // player, so a stream does not keep loading behind a closed dialog.
        dialog.setOnDismissListener(d -> {
            try { video.stopPlayback(); } catch (Exception ignored) { }
            video.suspend(); // 关闭即停止流量
        });
        dialog.show();
        // setVideoURI can throw on a malformed URL; the catch hides the spinner, reports the
        // problem and closes the dialog that is already on screen.
        try {
            if (ready) {
                video.setVideoURI(Uri.fromFile(cached));
            } else {
                video.setVideoURI(Uri.parse(url)); // 边播边下载
                // The download runs beside the stream, not instead of it. On success the badge
                // switches to the cached label, and on any failure the badge is hidden.
                cacheInBackground(activity, url, () -> {
                    badge.setText("已缓存 · 秒开");
                    badge.setTextColor(Color.parseColor("#C8F0D8"));
                }, () -> badge.setVisibility(android.view.View.GONE));
            }
            video.requestFocus();
        } catch (Exception e) {
            spinner.setVisibility(android.view.View.GONE);
            AppNotice.show(activity, "视频地址无效");
            dialog.dismiss();
        }
    }

    /**
     * The path depends only on the URL, so the same URL always maps to the same file. The
     * directory is created on demand, and null is returned on any exception, which both callers
     * treat as no cache.
     */
    private static File cachedFile(Activity activity, String url) {
        try {
            File dir = new File(activity.getCacheDir(), CACHE_DIR);
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, sha256(url) + ".mp4");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bytes go to a sibling ".part" file and are renamed to the real name only when complete, so
     * show never sees a half-written ".mp4" as a cache hit.
     */
    private static void cacheInBackground(Activity activity, String url, Runnable onSaved, Runnable onFailed) {
        File target = cachedFile(activity, url);
        if (target == null) return;
        File part = new File(target.getAbsolutePath() + ".part");
        Thread thread = new Thread(() -> {
            boolean ok = false;
            HttpURLConnection conn = null;
            try {
                conn = ApiClient.openConnection(activity, url);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Asks for an uncompressed body so that Content-Length equals the number of bytes
                // written, which the completeness check below compares against.
                conn.setRequestProperty("Accept-Encoding", "identity");
                int code = conn.getResponseCode();
                long length = conn.getContentLengthLong();
                // getContentLengthLong returns -1 when the header is missing, so responses of
                // unknown length are skipped, as are non-2xx codes and files over the size limit.
                if (code >= 200 && code < 300 && length > 0 && length <= MAX_FILE_BYTES) {
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    }
                    // A stream that ends early gives a shorter file, and ok stays false.
                    if (part.length() == length && part.renameTo(target)) ok = true;
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
                // Every path that did not end in a successful rename deletes the partial file,
                // including exceptions thrown while reading.
                if (!ok) part.delete();
            }
            boolean saved = ok;
            // The callbacks change views, so they run on the UI thread; trim runs only after a
            // save, so a failed download never evicts older videos.
            activity.runOnUiThread(() -> {
                if (saved) {
                    trim(activity);
                    Log.i("MallVideo", "cache saved " + target.length() + "B");
                    onSaved.run();
                } else {
                    onFailed.run();
                }
            });
        }, "mall-video-cache");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Deletes cached ".mp4" files oldest first by modification time; ".part" files are not
     * counted. Exceptions are swallowed because the cache is only an optimisation.
     */
    private static void trim(Activity activity) {
        try {
            File dir = new File(activity.getCacheDir(), CACHE_DIR);
            File[] files = dir.listFiles((folder, name) -> name.endsWith(".mp4"));
            if (files == null || files.length == 0) return;
            java.util.List<File> list = new java.util.ArrayList<>(java.util.Arrays.asList(files));
            list.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long total = 0;
            for (File file : list) total += file.length();
            // Example: 14 files totalling 300 MiB lose their two oldest. Five files totalling 450
            // MiB, with a 60 MiB oldest file, lose only that one, leaving 390 MiB.
            while (list.size() > 0 && (list.size() > KEEP_FILES || total > MAX_CACHE_BYTES)) {
                File oldest = list.get(0);
                total -= oldest.length();
                oldest.delete();
                list.remove(0);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte. If the digest or encoding is
     * unavailable, it falls back to the hex of String.hashCode, which is shorter and can collide.
     */
    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
     * 32dp at density 2.75 gives 88px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
