/*
 * Shows remote images in ImageViews, fetching only once a view is attached and on screen. bind
 * puts up a placeholder, tags the view with the resolved URL, then either uses the memory cache or
 * waits on scroll and layout callbacks before calling load. load runs on a worker pool, reuses or
 * downloads a disk-cached file, decodes it downsampled and posts it back. The view's tag links the
 * two: stale work sees a different tag and drops out.
 */
package com.belralix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Decoding is bounded by download size and pixel count.
final class MallImages {
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3);
    /**
     * Striped locks: each URL maps to one of 64 monitors, so work on one URL is serialized while
     * different URLs usually proceed in parallel.
     */
    private static final Object[] LOCKS = new Object[64];
    private static final LruCache<String, Bitmap> MEMORY;

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
        // Capacity is in bytes via sizeOf, so 16 MiB holds about four 1000x1000 ARGB_8888 bitmaps
        // of 4,000,000 bytes each.
        MEMORY = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Null, empty and the text "null" give "", which bind treats as no image. Absolute http(s)
     * URLs pass through; others join ApiClient.baseUrl with leading slashes stripped, so
     * "//img/a.png" becomes base + "/img/a.png".
     */
    static String url(Context context, String raw) {
        if (raw == null || raw.isEmpty() || raw.equals("null")) return "";
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        return ApiClient.baseUrl(context) + "/" + raw.replaceAll("^/+", "");
    }

    static void bind(final ImageView imageView, String raw, final boolean detail) {
        final String url = url(imageView.getContext(), raw);
        // Placeholder and tag are set before any return, so an earlier bind still running on this
        // view sees the tag change and drops its result.
        imageView.setImageResource(android.R.drawable.ic_menu_gallery);
        imageView.setTag(url);
        if (url.isEmpty()) return;
        // Width is capped at 1440 pixels; it and the detail flag are part of the cache key, so one
        // URL can be cached at several sizes.
        final int targetWidth = Math.min(1440, imageView.getResources().getDisplayMetrics().widthPixels);
        final String cacheKey = url + ":" + targetWidth + ":" + detail;
        final Bitmap cached = MEMORY.get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Never reset, so each bind starts at most one load even though scroll and layout
        // callbacks keep firing.
        final boolean[] loading = {false};
        // Once the view is bound to another URL, this bind's first check releases its listeners.
        final Runnable[] release = {null};
        final Runnable visibilityCheck = () -> {
            Rect visibleRect = new Rect();
            if (!url.equals(imageView.getTag())) {
                if (release[0] != null) release[0].run();
                return;
            }
            if (loading[0] || !imageView.isAttachedToWindow()
                    || !imageView.getGlobalVisibleRect(visibleRect)) return;
            loading[0] = true;
            load(imageView, url, cacheKey, targetWidth, detail);
        };
        final ViewTreeObserver.OnScrollChangedListener scrollListener = visibilityCheck::run;
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = visibilityCheck::run;
        // Listeners are added on each attach with a fresh check and removed on detach, but only
        // while the observer is still alive.
        final View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
                imageView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                imageView.post(visibilityCheck);
            }

            @Override
            public void onViewDetachedFromWindow(View detachedView) {
                if (imageView.getViewTreeObserver().isAlive()) {
                    imageView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            }
        };
        imageView.addOnAttachStateChangeListener(attach);
        release[0] = () -> {
            attach.onViewDetachedFromWindow(imageView);
            imageView.removeOnAttachStateChangeListener(attach);
        };
        if (imageView.isAttachedToWindow()) {
            imageView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        imageView.post(visibilityCheck);
    }

    private static void load(final ImageView imageView, final String url, final String cacheKey,
                             final int width, final boolean detail) {
        final Context context = imageView.getContext().getApplicationContext();
        WORKERS.execute(() -> {
            try {
                Bitmap bitmap;
                // Masking the sign bit keeps the index non-negative for negative hash codes, where
                // % alone would give a negative index.
                synchronized (LOCKS[(url.hashCode() & 0x7fffffff) % LOCKS.length]) {
                    // Rechecked under the lock: if another worker finished the same key while this
                    // one waited, its bitmap is reused without touching disk or network.
                    bitmap = MEMORY.get(cacheKey);
                    if (bitmap == null) {
                    File dir = new File(context.getCacheDir(), "mall-images-v2");
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // Named by the hex SHA-256 of the URL alone, so every width and detail variant
                    // of one URL decodes from one file.
                    byte[] hash = digest.digest(url.getBytes("UTF-8"));
                    StringBuilder keyName = new StringBuilder();
                    for (byte b : hash) keyName.append(String.format("%02x", b & 0xff));
                    File cachedFile = new File(dir, keyName.toString());
                    if (!cachedFile.isFile() || cachedFile.length() == 0L) {
                        // The body goes to a temporary file that is renamed only when complete, so
                        // a failed or oversized download never sits under the cache name.
                        File temporary = File.createTempFile("image-", ".part", dir);
                        HttpURLConnection connection = null;
                        try {
                            connection = ApiClient.openConnection(context, url);
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(15000);
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new IOException();
                            }
                            try (InputStream in = connection.getInputStream();
                                 FileOutputStream out = new FileOutputStream(temporary)) {
                                byte[] buffer = new byte[8192];
                                int read;
                                int total = 0;
                                while ((read = in.read(buffer)) != -1) {
                                    total += read;
                                    // Counted as read, so a body over 8 MiB is abandoned
                                    // mid-stream even without a length header.
                                    if (total > 8 * 1024 * 1024) throw new IOException("图片过大");
                                    out.write(buffer, 0, read);
                                }
                            }
                            if (!temporary.renameTo(cachedFile)) throw new IOException();
                        } finally {
                            temporary.delete();
                            if (connection != null) connection.disconnect();
                        }
                    }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cachedFile.getPath(), bounds);
                    // Files that do not decode as images, or exceed 40,000,000 pixels, are deleted
                    // from disk so the next bind does not reuse them.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1
                            || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
                        //noinspection ResultOfMethodCallIgnored
                        cachedFile.delete();
                        throw new IOException();
                    }
                    bounds.inSampleSize = 1;
                    // Doubles the sample size until width is at most twice the target and pixels
                    // fit 4,000,000 (detail) or 1,600,000. Example: 4000x3000 at width 1080 stops
                    // at 4 (1000x750) without detail, at 2 (2000x1500) with it.
                    while (bounds.outWidth / bounds.inSampleSize > width * 2
                            || (long) bounds.outWidth * bounds.outHeight
                            / (bounds.inSampleSize * bounds.inSampleSize)
                            > (detail ? 4_000_000L : 1_600_000L)) {
                        bounds.inSampleSize *= 2;
                    }
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(cachedFile.getPath(), bounds);
                    if (bitmap == null) {
                        //noinspection ResultOfMethodCallIgnored
                        cachedFile.delete();
                        throw new IOException();
                    }
                    MEMORY.put(cacheKey, bitmap);
                    File[] files = dir.listFiles();
                    if (files != null) {
                        long total = 0;
                        for (File file : files) total += file.length();
                        // Over 100 MiB, files are deleted oldest-modified first until under 80
                        // MiB; the file just decoded is skipped, and a size is only subtracted
                        // when its delete succeeds.
                        if (total > 100L * 1024 * 1024) {
                            Arrays.sort(files, (left, right) ->
                                    Long.compare(left.lastModified(), right.lastModified()));
                            for (File file : files) {
                                if (total < 80L * 1024 * 1024) break;
                                if (file.equals(cachedFile)) continue;
                                long size = file.length();
                                if (file.delete()) total -= size;
                            }
                        }
                    }
                    }
                }
                Bitmap result = bitmap;
                // Applied only if the view still carries this URL as its tag, so a rebound view
                // never shows an image for a different URL.
                imageView.post(() -> {
                    if (url.equals(imageView.getTag())) imageView.setImageBitmap(result);
                });
            } catch (Exception | OutOfMemoryError ignored) {
                // Network, disk, decode and out-of-memory failures leave the placeholder and only
                // set a content description saying the load failed.
                imageView.post(() -> imageView.setContentDescription("图片暂时加载失败"));
            }
        });
    }
}
