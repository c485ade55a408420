/*
 * Shows a list of chat image and video messages in a full-screen dialog, one entry at a time, with
 * the position counter, close and action buttons laid over the media. The caller uses show(),
 * which copies the entries, builds the views and starts load() for the start index. load() hands a
 * task to ChatMediaWork that first uses the cached file or downloads it through obtain(), then
 * decodes a bitmap into ZoomImage or hands the file to a VideoView on the UI thread. The
 * generation counter and alive() tie each background result to the load that asked for it, so
 * stale results are dropped. SwipeFrame turns horizontal drags into move(). The action menu can
 * forward the entry or copy its file into the shared gallery via save(), which may first go
 * through a storage-permission round trip.
 */
package com.belralix.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Full-screen preview of chat images and videos, with swipe and zoom gestures. */
final class ChatMediaViewer {
    /**
     * Size cap for a single download: 1024 * 1024 * 1024 = 1073741824 bytes. It is checked against
     * the declared Content-Length and again against the running byte count.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;

    /**
     * Request code passed to requestPermissions; permissionResult only handles results that carry
     * this code.
     */
    private static final int SAVE_PERMISSION = 7421;

    /**
     * Static because the permission result arrives through the Activity rather than the viewer.
     * Weak so that a waiting viewer that has been closed is not kept alive by it. It is set in
     * requestSave and cleared by permissionResult or cleanup.
     */
    private static WeakReference<ChatMediaViewer> awaitingPermission =
            new WeakReference<>(null);

    private final Activity host;
    private final String account;
    /**
     * Called with the selected entry after the viewer has dismissed itself, when the user picks
     * the second action.
     */
    private final Consumer<JSONObject> forward;
    /**
     * token and server are snapshots taken when the viewer opens. alive() and copy() compare them
     * with the current ApiClient values, so a change of session or server stops all further work.
     */
    private final String token;
    private final String server;
    /**
     * Private copies of the caller's entries, so later changes to the caller's objects do not
     * affect what is shown.
     */
    private final List<JSONObject> entries = new ArrayList<>();
    private final Dialog dialog;
    private final SwipeFrame root;
    private final FrameLayout media;
    private final ZoomImage photo;
    private final ProgressBar loading;
    private final TextView hint;
    private final TextView counter;
    private final LinearLayout videoControls;
    private final TextView play;
    private final SeekBar seek;
    private final TextView elapsed;

    /**
     * Connections that are downloading right now. Worker tasks add and remove them, while load and
     * cleanup walk the set on the UI thread, hence the concurrent set.
     */
    private final Set<HttpURLConnection> transfers = ConcurrentHashMap.newKeySet();
    private int index;
    /**
     * Bumped by every load() and by cleanup(). Background work captures the value it started with
     * and drops its result once the value has moved on.
     */
    private volatile int generation;
    private volatile boolean closed;
    /**
     * True while a gallery save runs. It keeps load() from cancelling downloads, lets obtain()
     * carry on past a generation change, and blocks a second save.
     */
    private volatile boolean saving;
    /**
     * True while the user drags the seek bar, so videoTick does not overwrite the thumb position.
     */
    private boolean seeking;
    private boolean videoPrepared;
    /**
     * Lease from ChatMediaFiles.protect for the video file now shown. It is closed in
     * releaseVideo.
     */
    private ChatMediaFiles.Lease videoLease;
    private boolean resumeAfterSeek;
    private boolean resumeAfterMenu;
    /**
     * Entry to save once the storage permission is granted. It is read and cleared by
     * permissionResult.
     */
    private JSONObject pendingSave;
    private AlertDialog actionMenu;
    /**
     * Runs once after the dialog is dismissed, set through whenDismissed.
     */
    private Runnable onDismiss;

    private ChatMediaViewer(Activity activity,
                            List<JSONObject> items,
                            int start,
                            String account,
                            Consumer<JSONObject> forward) {
        host = activity;
        this.account = account;
        this.forward = forward;
        token = ApiClient.token(activity);
        server = ApiClient.baseUrl(activity);
        for (JSONObject value : items) {
            try {
                // Copies the entry by turning it into text and parsing it again. If that fails,
                // the caller's own object is kept and shared.
                entries.add(new JSONObject(value.toString()));
            } catch (Exception ignored) {
                entries.add(value);
            }
        }
        // Clamps start into the list. For 4 entries, a start of -3 gives 0 and a start of 10 gives
        // 3. show() turns away an empty list, where this would give 0 for a list with no index 0.
        index = Math.max(0, Math.min(start, entries.size() - 1));

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        root = new SwipeFrame(activity);
        root.setBackgroundColor(Color.BLACK);

        media = new FrameLayout(activity);
        root.addView(media, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        photo = new ZoomImage(activity);
        media.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A confirmed single tap on the photo shows or hides the counter and the video controls.
        photo.tap = this::toggleChrome;

        loading = new ProgressBar(activity);
        root.addView(loading, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        hint = text("", 13);
        hint.setPadding(dp(20), dp(14), dp(20), dp(14));
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Pushes the loading or retry hint below the centred progress spinner.
        hintLp.topMargin = dp(92);
        root.addView(hint, hintLp);
        counter = text("", 14);
        FrameLayout.LayoutParams counterLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48), Gravity.TOP);
        // Side margins keep the counter text clear of the 48dp buttons in both top corners.
        counterLp.setMargins(dp(72), dp(24), dp(72), 0);
        root.addView(counter, counterLp);

        control("back", "关闭预览", Gravity.START, this::dismiss);
        control("detail", "更多操作", Gravity.END, this::showActions);

        videoControls = new LinearLayout(activity);
        videoControls.setGravity(Gravity.CENTER_VERTICAL);
        videoControls.setPadding(dp(12), dp(12), dp(12), dp(20));
        videoControls.setBackgroundColor(0xBF101010);
        play = text("播放", 14);
        play.setContentDescription("播放或暂停视频");
        videoControls.addView(play, new LinearLayout.LayoutParams(dp(54), dp(48)));
        seek = new SeekBar(activity);
        // The bar runs from 0 to 1000 instead of in milliseconds. Positions are scaled against the
        // video duration both ways.
        seek.setMax(1000);
        seek.setContentDescription("视频播放进度");
        videoControls.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        elapsed = text("0:00 / 0:00", 11);
        videoControls.addView(elapsed, new LinearLayout.LayoutParams(dp(88), dp(48)));
        root.addView(videoControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        videoControls.setVisibility(View.GONE);

        play.setOnClickListener(v -> toggleVideo());
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Pauses during the drag and remembers whether playback was running, so releasing
                // the bar can resume it.
                seeking = true;
                resumeAfterSeek = video != null && video.isPlaying();
                if (video != null) {
                    video.pause();
                }
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && video != null && videoPrepared) {
                    // Only the time label follows the drag; the actual seek waits for the release.
                    // For a 90000 ms video and progress 250, target = 90000 * 250 / 1000 = 22500
                    // ms, shown as 0:22. The long cast keeps the product from overflowing int on
                    // long videos.
                    int target = (int) ((long) video.getDuration() * progress / 1000L);
                    elapsed.setText(time(target) + " / " + time(video.getDuration()));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (video != null && videoPrepared) {
                    // Seeks once on release using the same scaling as the preview, and then
                    // resumes only if the video was playing when the drag began.
                    video.seekTo((int) ((long) video.getDuration() * bar.getProgress() / 1000L));
                    if (resumeAfterSeek) {
                        video.start();
                    }
                }
            }
        });

        dialog.setContentView(root);
        // Runs for every way the dialog can close, back key included. cleanup() returns early if
        // dismiss() already ran it. onDismiss is cleared before it runs, so it runs at most once.
        dialog.setOnDismissListener(done -> {
            cleanup();
            Runnable action = onDismiss;
            onDismiss = null;
            if (action != null) {
                action.run();
            }
        });
        // Pads the root by the system window insets so the buttons and controls avoid the status
        // and navigation bars. SwipeFrame adds these paddings to its blocked touch bands.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    /**
     * Returns null without showing anything when the list is empty or the Activity is finishing or
     * destroyed. Otherwise the dialog is shown and sized before load() starts, so alive() is
     * already true for the first load.
     */
    static ChatMediaViewer show(Activity activity,
                                List<JSONObject> media,
                                int start,
                                String account,
                                Consumer<JSONObject> forward) {
        if (media.isEmpty() || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        ChatMediaViewer viewer = new ChatMediaViewer(activity, media, start, account, forward);
        viewer.dialog.show();
        // Forces the dialog window to fill the screen, because the full-screen theme alone may
        // leave it wrap-sized.
        if (viewer.dialog.getWindow() != null) {
            viewer.dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        viewer.load();
        return viewer;
    }

    /**
     * Meant to be called from the host Activity's permission callback. It returns true whenever
     * the code is SAVE_PERMISSION, even when no viewer is waiting any more, to mark the result as
     * handled. The save runs only if the waiting viewer belongs to this Activity, is still alive,
     * and the first result was granted. A denial with a live viewer shows a notice.
     */
    static boolean permissionResult(Activity activity,
                                    int requestCode,
                                    int[] grantResults) {
        if (requestCode != SAVE_PERMISSION) {
            return false;
        }
        ChatMediaViewer viewer = awaitingPermission.get();
        // Clears the reference first, so a second result for the same request cannot start a
        // second save.
        awaitingPermission.clear();
        if (viewer != null && viewer.host == activity && viewer.alive()) {
            JSONObject target = viewer.pendingSave;
            viewer.pendingSave = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && target != null) {
                viewer.save(target);
            } else {
                AppNotice.show(activity, "未获得存储权限，无法保存到相册");
            }
        }
        return true;
    }

    private int dp(int value) {
        return MallUi.dp(host, value);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void control(String name, String description, int gravity, Runnable action) {
        ImageView view = new ImageView(host);
        view.setImageDrawable(new ChatControlIcon(name, Color.WHITE));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setContentDescription(description);
        view.setBackground(MallUi.surface(host, 0x66333333, 24, false));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48),
                gravity | Gravity.TOP);
        lp.setMargins(dp(12), dp(24), dp(12), 0);
        root.addView(view, lp);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * False once the viewer is closed, the dialog is hidden, the Activity is finishing or
     * destroyed, or the session token or server URL has changed since the viewer opened.
     */
    private boolean alive() {
        return !closed && dialog.isShowing() && !host.isFinishing() && !host.isDestroyed()
                && token.equals(ApiClient.token(host))
                && server.equals(ApiClient.baseUrl(host));
    }

    /**
     * True only for the load that is still the latest one while the viewer is alive. Posted UI
     * updates check this before touching the views.
     */
    private boolean current(int expected) {
        return expected == generation && alive();
    }

    void whenDismissed(Runnable action) {
        onDismiss = action;
    }

    void dismiss() {
        cleanup();
        dialog.dismiss();
    }

    /**
     * Runs once, guarded by closed. It bumps generation so that no task's expected value matches
     * any more, asks every open download to disconnect, stops the video, closes any open action
     * menu, and drops the pending permission request if it belongs to this viewer.
     */
    private void cleanup() {
        if (closed) {
            return;
        }
        closed = true;
        generation++;
        for (HttpURLConnection connection : transfers) {
            cancelTransfer(connection);
        }
        transfers.clear();
        releaseVideo();
        pendingSave = null;
        AlertDialog menu = actionMenu;
        if (menu != null) {
            menu.dismiss();
        }
        if (awaitingPermission.get() == this) {
            awaitingPermission.clear();
        }
        photo.setImageDrawable(null);
    }

    /**
     * Pauses a prepared video and resets the button label. Unlike the seek and menu paths, it does
     * not remember whether to resume.
     */
    void pause() {
        if (video != null && videoPrepared) {
            video.pause();
            play.setText("播放");
        }
    }

    private void cancelTransfer(HttpURLConnection connection) {
        // disconnect() is run on a new thread so that closing the socket never runs on the UI
        // thread that calls this.
        new Thread(connection::disconnect, "spx-media-cancel").start();
    }

    /**
     * Steps by delta and ignores steps past either end, so a swipe at the first or last entry does
     * nothing.
     */
    private void move(int delta) {
        int next = index + delta;
        if (next < 0 || next >= entries.size()) {
            return;
        }
        index = next;
        load();
    }

    private void load() {
        // A running save keeps its download; only cancel transfers when no save is active.
        if (!saving) {
            for (HttpURLConnection connection : transfers) {
                cancelTransfer(connection);
            }
        }
        // Every new load invalidates earlier ones. A task for the previous entry finds its
        // expected value stale at its next current() check and discards its result.
        int expected = ++generation;
        JSONObject entry = entries.get(index);
        releaseVideo();
        photo.setImageDrawable(null);
        photo.reset();
        photo.setVisibility(View.VISIBLE);
        // Cancels any settle animation from a drag and puts the media back in place before the
        // next entry shows.
        media.animate().cancel();
        media.setTranslationX(0);
        counter.setText((index + 1) + " / " + entries.size());
        loading.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        hint.setText("正在加载…");
        hint.setOnClickListener(null);
        // Each new entry starts with the counter visible. Video controls stay hidden until the new
        // video is prepared.
        setChromeVisible(true);

        // The task runs through ChatMediaWork keyed by the media URL and posts every view change
        // back through root. current() is checked before and after the file fetch, so closing or
        // swiping during a download drops the result.
        ChatMediaWork.execute(entry.optString("media_url"), () -> {
            try {
                if (!current(expected)) {
                    return;
                }
                File file = obtain(entry, expected);
                if (!current(expected)) {
                    return;
                }
                if ("video".equals(entry.optString("message_type"))) {
                    // The lease is taken before the post so the file is protected until showVideo
                    // owns the lease. If the load went stale in between, the lease is closed at
                    // once.
                    ChatMediaFiles.Lease lease = ChatMediaFiles.protect(file);
                    root.post(() -> {
                        if (current(expected)) {
                            showVideo(file, expected, lease);
                        } else {
                            lease.close();
                        }
                    });
                } else {
                    // First pass reads only the image size. A zero or negative size means the file
                    // is not a decodable image.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw new IOException("图片格式无法读取");
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Halves the decode size until the longer side is at most 2560 px. For
                    // 6000x4000: 6000/1=6000 and 6000/2=3000 are both too large, 6000/4=1500 fits,
                    // so inSampleSize=4 and the bitmap is about 1500x1000.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2560) {
                        options.inSampleSize *= 2;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                    if (bitmap == null) {
                        throw new IOException("图片格式无法读取");
                    }
                    root.post(() -> {
                        if (!current(expected)) {
                            // A bitmap decoded for a load that is no longer current is recycled
                            // right away instead of waiting for the collector.
                            bitmap.recycle();
                            return;
                        }
                        photo.setImageBitmap(bitmap);
                        // Called again after the bitmap is set, because reset() in load() ran when
                        // there was no drawable and apply() returned early.
                        photo.reset();
                        loading.setVisibility(View.GONE);
                        hint.setVisibility(View.GONE);
                    });
                }
            } catch (Exception exception) {
                // Any failure, including the size and format errors above, turns the hint into a
                // tap-to-retry that reruns load() for the same index.
                root.post(() -> {
                    if (current(expected)) {
                        loading.setVisibility(View.GONE);
                        hint.setText("加载失败 · 点击重试");
                        hint.setOnClickListener(v -> load());
                    }
                });
            }
        });
    }

    /**
     * Returns the cached file for the entry, or downloads it to a ".viewer-part" temp file beside
     * it and renames that into place. A partial download therefore never appears under the cache
     * name. It throws IOException with a user-facing message on any failure.
     */
    private File obtain(JSONObject entry, int expected) throws Exception {
        String url = entry.optString("media_url");
        String type = entry.optString("message_type");
        File file = ChatOutbox.mediaCacheFile(host, account, url, type);
        // An existing non-empty cache file is used without touching the network, even when the
        // viewer is no longer alive.
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        if (!alive()) {
            throw new IOException("预览已关闭");
        }
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("存储不可用");
        }
        File temp = new File(file.getPath() + ".viewer-part");
        HttpURLConnection connection = null;
        try {
            connection = ApiClient.openConnection(host, url);
            // Registered so that load() or cleanup() can disconnect it from the UI thread, which
            // makes the blocked read below fail.
            transfers.add(connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("下载失败");
            }
            long length = connection.getContentLengthLong();
            // Needs the declared length plus an 8 MB margin free. For 100 MB that is 108 MB of
            // usable space. When the server sends no length (-1), the check is skipped.
            if (length > 0 && folder.getUsableSpace() < length + 8L * 1024 * 1024) {
                throw new IOException("存储空间不足");
            }
            if (length > MAX_BYTES) {
                throw new IOException("附件超过 1 GB");
            }
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                long lastUpdate = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (!alive()) {
                        throw new IOException("预览已关闭");
                    }
                    // A change of entry stops the download unless a save is running. The save
                    // shares this method, and its download must survive the user swiping on.
                    if (expected != generation && !saving) {
                        throw new IOException("已切换媒体");
                    }
                    total += read;
                    // Checked on the running total as well, because the server may send no length
                    // or more bytes than it declared.
                    if (total > MAX_BYTES) {
                        throw new IOException("附件超过 1 GB");
                    }
                    output.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // Progress text is posted at most about every 200 ms. For 5 MB of 10 MB it
                    // shows 50%; the value is capped at 99 so 100% never shows before the file is
                    // complete.
                    if (now - lastUpdate > 200) {
                        String text = length > 0
                                ? "加载中 " + Math.min(99, total * 100 / length) + "%"
                                : "正在加载…";
                        root.post(() -> {
                            if (current(expected)) {
                                hint.setText(text);
                            }
                        });
                        lastUpdate = now;
                    }
                }
            }
            // An empty body always fails. A declared length must match exactly, while an unknown
            // length (-1) accepts any non-zero total.
            if (total == 0 || length >= 0 && total != length) {
                throw new IOException("下载不完整");
            }
            if (!temp.renameTo(file)) {
                throw new IOException("无法保存缓存");
            }
            return file;
        } finally {
            if (connection != null) {
                transfers.remove(connection);
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * The VideoView now in media, or null while an image is shown.
     */
    private VideoView video;

    /**
     * Runs on the UI thread after the file is ready. It hides the photo, adds a fresh VideoView
     * and takes ownership of the lease, which releaseVideo later closes. Playback, controls and
     * the progress loop start only from the prepared callback.
     */
    private void showVideo(File file, int expected, ChatMediaFiles.Lease lease) {
        videoLease = lease;
        photo.setVisibility(View.GONE);
        videoPrepared = false;
        VideoView videoView = new VideoView(host);
        video = videoView;
        media.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        videoView.setContentDescription("视频，左右滑动切换，点击显示播放控制");
        videoView.setOnClickListener(ignored -> toggleChrome());
        // Takes every touch, so the VideoView's own touch handling never runs. It turns a finished
        // touch into a click that toggles the counter and controls. Horizontal swipes are still
        // taken first by SwipeFrame.
        videoView.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return true;
        });
        videoView.setOnPreparedListener(player -> {
            // Ignores a prepare that arrives after the viewer moved on or after this VideoView was
            // replaced.
            if (!current(expected) || video != videoView) {
                return;
            }
            videoPrepared = true;
            player.setLooping(false);
            loading.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
            videoControls.setVisibility(View.VISIBLE);
            videoView.start();
            // Removes any earlier tick before posting, so only one progress loop runs.
            root.removeCallbacks(videoTick);
            root.post(videoTick);
        });
        videoView.setOnCompletionListener(player -> {
            if (current(expected)) {
                play.setText("重播");
                setChromeVisible(true);
            }
        });
        // Returns true to mark the error handled, and shows a retry hint that reloads the same
        // entry.
        videoView.setOnErrorListener((player, what, extra) -> {
            if (current(expected)) {
                videoPrepared = false;
                loading.setVisibility(View.GONE);
                hint.setText("视频播放失败 · 点击重试");
                hint.setVisibility(View.VISIBLE);
                hint.setOnClickListener(v -> load());
            }
            return true;
        });
        videoView.setVideoPath(file.getAbsolutePath());
    }

    /**
     * Refreshes the seek bar, time label and button every 400 ms while a prepared video is shown,
     * and stops by not posting itself again. For position 45000 and duration 90000, progress =
     * 45000 * 1000 / 90000 = 500. A zero duration gives progress 0 instead of dividing by zero.
     */
    private final Runnable videoTick = new Runnable() {
        @Override
        public void run() {
            if (!dialog.isShowing() || video == null || !videoPrepared) {
                return;
            }
            int duration = Math.max(0, video.getDuration());
            int position = Math.max(0, video.getCurrentPosition());
            if (!seeking) {
                seek.setProgress(duration == 0 ? 0 : (int) ((long) position * 1000 / duration));
            }
            elapsed.setText(time(position) + " / " + time(duration));
            // At the end, as in toggleVideo, the button offers a replay.
            play.setText(video.isPlaying() ? "暂停" : position >= duration ? "重播" : "播放");
            root.postDelayed(this, 400);
        }
    };

    private void toggleVideo() {
        if (video == null || !videoPrepared) {
            return;
        }
        if (video.isPlaying()) {
            video.pause();
        } else {
            // A finished video is rewound to the start before playing again.
            if (video.getCurrentPosition() >= video.getDuration()) {
                video.seekTo(0);
            }
            video.start();
        }
        play.setText(video.isPlaying() ? "暂停" : "播放");
    }

    /**
     * Safe to call when no video is shown. It stops the tick loop and resets the seek and menu
     * flags before removing the view, then closes the file lease.
     */
    private void releaseVideo() {
        root.removeCallbacks(videoTick);
        videoPrepared = false;
        seeking = false;
        resumeAfterMenu = false;
        videoControls.setVisibility(View.GONE);
        if (video != null) {
            video.stopPlayback();
            media.removeView(video);
            video = null;
        }
        if (videoLease != null) {
            videoLease.close();
            videoLease = null;
        }
    }

    private void toggleChrome() {
        // The counter's visibility stands for the whole overlay, so this flips both it and the
        // video controls.
        setChromeVisible(counter.getVisibility() != View.VISIBLE);
    }

    private void setChromeVisible(boolean visible) {
        counter.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Video controls show only once a video is prepared, whatever is asked for here.
        videoControls.setVisibility(visible && videoPrepared ? View.VISIBLE : View.GONE);
    }

    private void showActions() {
        if (!alive()) {
            return;
        }
        // The entry is captured when the menu opens, so the action applies to the media shown at
        // that moment.
        JSONObject entry = entries.get(index);
        // Pauses playback while the menu is open and remembers whether it was playing. The menu's
        // dismiss listener resumes it.
        resumeAfterMenu = video != null && video.isPlaying();
        if (video != null) {
            video.pause();
        }
        actionMenu = new AlertDialog.Builder(host)
                .setItems(new String[]{"保存到相册", "转发"}, (menu, which) -> {
                    if (which == 0) {
                        requestSave(entry);
                    } else {
                        // Cleared first so that the menu's dismiss listener, which runs as the
                        // viewer closes, does not restart the video. The viewer is closed before
                        // the entry goes to the forward callback.
                        resumeAfterMenu = false;
                        dismiss();
                        forward.accept(entry);
                    }
                })
                .create();
        actionMenu.setOnDismissListener(menu -> {
            if (resumeAfterMenu && alive() && video != null && videoPrepared) {
                video.start();
            }
            resumeAfterMenu = false;
            actionMenu = null;
        });
        actionMenu.show();
    }

    /**
     * A save already running shows a notice instead of starting another. On API 28 and below
     * without write permission, the entry is parked and the request goes out; saving then
     * continues through permissionResult.
     */
    private void requestSave(JSONObject entry) {
        if (saving) {
            AppNotice.show(host, "正在保存，请稍候");
            return;
        }
        if (Build.VERSION.SDK_INT <= 28
                && host.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingSave = entry;
            awaitingPermission = new WeakReference<>(this);
            host.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    SAVE_PERMISSION);
            return;
        }
        save(entry);
    }

    /**
     * Copies the entry's media into the shared gallery on a worker task. API 29 and above go
     * through MediaStore. Older releases write a file into the public Movies or Pictures folder
     * and ask the media scanner to index it. saving is set here and cleared only in the posted
     * success or failure callback.
     */
    private void save(JSONObject entry) {
        if (!alive() || saving) {
            return;
        }
        saving = true;
        // Uses the current generation without bumping it, so the viewer's own load is not
        // invalidated. The saving flag keeps obtain() going after a swipe.
        int expected = generation;
        String url = entry.optString("media_url");
        AppNotice.show(host, "正在保存到相册…");
        ChatMediaWork.execute(url, () -> {
            Uri inserted = null;
            File legacy = null;
            try {
                File source = obtain(entry, expected);
                boolean video = "video".equals(entry.optString("message_type"));
                String type = mime(source, video);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (extension == null) {
                    extension = video ? "mp4" : "jpg";
                }
                // Unique name: prefix, milliseconds, the first 8 characters of a random UUID, and
                // the extension. When MimeTypeMap knows no extension for the type, mp4 or jpg is
                // used.
                String name = "SPX_" + System.currentTimeMillis() + "_"
                        + UUID.randomUUID().toString().substring(0, 8) + "." + extension;
                if (!alive()) {
                    throw new IOException("预览已关闭");
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                                    + "/SPX IM");
                    // The row is inserted as pending so the gallery does not list it until the
                    // copy is done and the flag is cleared below.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    inserted = host.getContentResolver().insert(
                            video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                    if (inserted == null) {
                        throw new IOException("无法创建相册文件");
                    }
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = host.getContentResolver().openOutputStream(inserted)) {
                        if (output == null) {
                            throw new IOException("无法写入相册");
                        }
                        copy(input, output);
                    }
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // Anything but exactly one updated row counts as failure. The catch block then
                    // deletes the row.
                    if (host.getContentResolver().update(inserted, values, null, null) != 1) {
                        throw new IOException("保存未完成");
                    }
                    // Cleared after success so the catch block will not delete a finished item.
                    // legacy is cleared the same way in the older path.
                    inserted = null;
                } else {
                    File directory = new File(Environment.getExternalStoragePublicDirectory(
                            video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
                            "SPX IM");
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("相册目录不可用");
                    }
                    legacy = new File(directory, name);
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = new FileOutputStream(legacy)) {
                        copy(input, output);
                    }
                    MediaScannerConnection.scanFile(host, new String[]{legacy.getPath()},
                            new String[]{type}, null);
                    legacy = null;
                }
                root.post(() -> {
                    saving = false;
                    if (alive()) {
                        AppNotice.show(host, "已保存到相册");
                    }
                });
            } catch (Exception exception) {
                // Removes the partly written gallery row or file left by a failed save. Errors
                // while deleting are ignored so the failure notice still shows.
                if (inserted != null) {
                    try {
                        host.getContentResolver().delete(inserted, null, null);
                    } catch (Exception ignored) {
                    }
                }
                if (legacy != null) {
                    legacy.delete();
                }
                root.post(() -> {
                    saving = false;
                    if (alive()) {
                        AppNotice.show(host, "保存失败，请检查存储空间后重试");
                    }
                });
            }
        });
    }

    /**
     * Plain buffered copy that stops with an IOException as soon as the session token or server
     * URL differs from the viewer's snapshot.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (!token.equals(ApiClient.token(host)) || !server.equals(ApiClient.baseUrl(host))) {
                throw new IOException("账号已变化");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * For images, the type is read from the decoded file header when it is an image type.
     * Otherwise the file-name extension is looked up, and the result is kept only if it matches
     * the media kind. If both fail, video/mp4 or image/jpeg is used.
     */
    private static String mime(File file, boolean video) {
        if (!video) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outMimeType != null && options.outMimeType.startsWith("image/")) {
                return options.outMimeType;
            }
        }
        String name = MimeTypeMap.getFileExtensionFromUrl(file.getName())
                .toLowerCase(Locale.ROOT);
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name);
        if (guessed != null && guessed.startsWith(video ? "video/" : "image/")) {
            return guessed;
        }
        return video ? "video/mp4" : "image/jpeg";
    }

    /**
     * Formats as minutes:seconds without an hour field. 125000 ms gives 2:05 and 3725000 ms gives
     * 62:05. Negative input clamps to 0:00.
     */
    private static String time(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Root layout that takes over a horizontal drag from its children and moves the media layer
     * with the finger. When the drag is released it either switches entry or springs back.
     */
    private final class SwipeFrame extends FrameLayout {
        private final int slop;
        private float downX;
        private float downY;
        private boolean dragging;
        private boolean blocked;

        SwipeFrame(Activity activity) {
            super(activity);
            slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                // Touches starting in the top 90dp band, where the buttons sit, never start a
                // swipe. When video controls are visible, neither do touches in the bottom 90dp
                // band. Both bands include the inset padding.
                blocked = downY < dp(90) + getPaddingTop()
                        || videoControls.getVisibility() == View.VISIBLE
                        && downY > getHeight() - dp(90) - getPaddingBottom();
            }
            // A second finger or a zoomed photo blocks swiping until the next ACTION_DOWN, so
            // pinch and pan gestures stay with ZoomImage.
            if (event.getPointerCount() > 1 || photo.isZoomed()) {
                blocked = true;
            }
            if (action == MotionEvent.ACTION_MOVE && !blocked && entries.size() > 1) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Needs a mostly horizontal move past twice the touch slop. With a slop of 8 px,
                // |dx| must exceed 16 px and be more than 1.25 times |dy|. Returning true here
                // steals the rest of the gesture from the child.
                if (Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(dy) * 1.25f) {
                    dragging = true;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) {
                // Consumes touches that no child handled, even when not dragging.
                return true;
            }
            float dx = event.getX() - downX;
            // At the first entry a right drag, and at the last entry a left drag, moves with
            // resistance at 0.2 of the finger and never switches entry.
            boolean edge = dx > 0 ? index == 0 : index == entries.size() - 1;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                media.setTranslationX(edge ? dx * 0.2f : dx);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // A release at least 48dp away from the start, and not against an edge, moves one
                // entry: left for next, right for previous. Shorter drags and cancels animate back
                // over 120 ms.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !edge
                        && Math.abs(dx) >= dp(48)) {
                    media.setTranslationX(0);
                    move(dx < 0 ? 1 : -1);
                } else {
                    media.animate().translationX(0).setDuration(120).start();
                }
            }
            return true;
        }
    }

    /**
     * ImageView drawn through a matrix. zoom is the factor over fit-to-view, from 1 to 5, and x,y
     * is the centre of the drawn image in view pixels. Every change passes through apply(), which
     * clamps the centre and rebuilds the matrix.
     */
    private static final class ZoomImage extends ImageView {
        private final Matrix transform = new Matrix();
        private final ScaleGestureDetector pinch;
        private final GestureDetector gestures;
        Runnable tap;
        private float zoom = 1;
        private float x;
        private float y;

        ZoomImage(Activity activity) {
            super(activity);
            setScaleType(ScaleType.MATRIX);
            setContentDescription("图片，可双指缩放、双击放大、左右滑动切换");
            pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float previous = zoom;
                    zoom = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                    float ratio = zoom / previous;
                    // Keeps the pinch focus point fixed on screen. With focus 500, x 400 and ratio
                    // 2, x becomes 500 - 100 * 2 = 300.
                    x = detector.getFocusX() - (detector.getFocusX() - x) * ratio;
                    y = detector.getFocusY() - (detector.getFocusY() - y) * ratio;
                    apply();
                    return true;
                }
            });
            gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    // Returning true from onDown makes the detector go on to report taps, double
                    // taps and scrolls for the gesture.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Switches between fit and 2.5x, moving the image opposite to the tap's offset
                    // from the view centre. On the way back to 1 the image fits the view, so
                    // apply() centres it anyway.
                    zoom = zoom > 1 ? 1 : 2.5f;
                    x = getWidth() / 2f - (event.getX() - getWidth() / 2f) * zoom;
                    y = getHeight() / 2f - (event.getY() - getHeight() / 2f) * zoom;
                    apply();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent first, MotionEvent second,
                                        float distanceX, float distanceY) {
                    // Panning works only while zoomed and not during a pinch. apply() clamps the
                    // result so the image edges cannot pull inside the view.
                    if (zoom > 1 && !pinch.isInProgress()) {
                        x -= distanceX;
                        y -= distanceY;
                        apply();
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    performClick();
                    if (tap != null) {
                        tap.run();
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            pinch.onTouchEvent(event);
            gestures.onTouchEvent(event);
            // Always claims the touch, so both detectors receive the whole gesture stream.
            return true;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A new view size makes the old centre wrong, so the image goes back to fit and
            // centred.
            reset();
        }

        boolean isZoomed() {
            // Small tolerance so a pinch that ends a hair above 1 still counts as unzoomed and
            // lets SwipeFrame swipe.
            return zoom > 1.01f;
        }

        void reset() {
            zoom = 1;
            x = getWidth() / 2f;
            y = getHeight() / 2f;
            apply();
        }

        private void apply() {
            // Does nothing until both a drawable and a laid-out size exist. Callers reset again
            // once those arrive.
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float width = getDrawable().getIntrinsicWidth();
            float height = getDrawable().getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            float fit = Math.min(getWidth() / width, getHeight() / height);
            float scale = fit * zoom;
            float drawnWidth = width * scale;
            float drawnHeight = height * scale;
            // Along each axis the image is centred when it fits, and otherwise its centre is
            // clamped so no gap shows at either edge. For a 1000x2000 view and a 2000x1000 image:
            // fit = 0.5; at zoom 2 the scale is 1 and the drawn size 2000x1000, so x stays within
            // 0..1000 and y is fixed at 1000.
            x = drawnWidth <= getWidth() ? getWidth() / 2f
                    : Math.max(getWidth() - drawnWidth / 2f, Math.min(drawnWidth / 2f, x));
            y = drawnHeight <= getHeight() ? getHeight() / 2f
                    : Math.max(getHeight() - drawnHeight / 2f, Math.min(drawnHeight / 2f, y));
            transform.setScale(scale, scale);
            transform.postTranslate(x - drawnWidth / 2f, y - drawnHeight / 2f);
            setImageMatrix(transform);
        }
    }
}
