/*
 * Keeps a per-account, SQLite-backed queue of outgoing chat messages and attachments and delivers
 * them to the server one send and one upload at a time. Every database change, in-memory fallback
 * and pump decision runs on one shared store thread. ApiClient callbacks are routed back onto that
 * thread through onStore, and media copying runs on a separate staging thread. Each change
 * rebuilds a JSON snapshot string that list reads from any thread and that triggers
 * Listener.changed on the main thread. A row moves from staging to queued, from uploading back to
 * queued with a media_url, then to sending, and is deleted on acknowledgement; on error it returns
 * to queued with a backoff or ends as failed. Work is skipped once stop has run or the token or
 * base URL differs from the values captured at construction.
 */
package com.belralix.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper owns database version 3 with a single outbox table; account plus client_id identifies
 * a message, and sequence gives the delivery order.
 */
final class ChatOutbox extends SQLiteOpenHelper {
    /**
     * Both methods are posted to the main thread through ui, so they run only while the outbox is
     * not stopped and the session still matches.
     */
    interface Listener {
        void changed();

        /**
         * Receives the stored row, with its local_ keys still present, and the server reply; it is
         * called only when a successful send deleted an existing row.
         */
        void sent(JSONObject request, JSONObject message);
    }

    /**
     * A static single-thread executor shared by all instances. It serializes database access, the
     * unsaved map and the busy flags, and it runs close after any work already queued.
     */
    private static final ExecutorService STORE = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "spx-outbox-store"));
    /**
     * Attachment copies run on this separate single thread so a long copy never holds up store
     * operations or pumping.
     */
    private static final ExecutorService STAGING = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "spx-outbox-copy"));

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * Built as base URL, a colon and the user id, and used to scope every query and update.
     */
    private final String account;
    /**
     * The server and token are captured once and compared against ApiClient's current values by
     * sessionValid.
     */
    private final String server;
    private final String token;
    /**
     * Holds rows whose database insert threw, keyed by client id in insertion order, so the UI can
     * still show them as failed until retry or discard.
     */
    private final Map<String, JSONObject> unsaved = new LinkedHashMap<>();
    /**
     * The whole array is replaced as a single string, so readers on other threads always parse a
     * complete array.
     */
    private volatile String snapshot = "[]";
    /**
     * Volatile because stop sets it from the caller's thread while the store and staging threads
     * read it.
     */
    private volatile boolean stopped;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The busy flags allow at most one send and one upload in flight; they are set and cleared
     * only on the store thread.
     */
    private boolean busy;
    private boolean uploadBusy;
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending delayed retry wake-up
     * before a new one is posted.
     */
    private final Runnable wake = this::pump;

    /**
     * The database file is shared across accounts; rows are separated by the account string built
     * from the current base URL and the given user id.
     */
    ChatOutbox(Context context, int me, Listener listener) {
        super(context.getApplicationContext(), "spx_chat_outbox.db", null, 3);
        this.context = context.getApplicationContext();
        server = ApiClient.baseUrl(context);
        account = server + ":" + me;
        token = ApiClient.token(context);
        this.listener = listener;
        // Recovers rows left mid-transfer by an earlier run. The first update requeues sending and
        // uploading rows that have fewer than 3 attempts, counting one more attempt; the second
        // marks everything still in a transfer state as failed. The order matters: requeued rows
        // are already 'queued' when the second update runs. For example, attempts 2 becomes queued
        // with attempts 3, attempts 3 becomes failed, and staging rows always become failed.
        store(() -> {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("UPDATE outbox SET state='queued',error='',retry_at=0,attempts=attempts+1 "
                    + "WHERE account=? AND state IN ('sending','uploading') AND attempts<3", new Object[]{account});
            db.execSQL("UPDATE outbox SET state='failed',error='发送中断，点击重试' "
                    + "WHERE account=? AND state IN ('sending','uploading','staging')", new Object[]{account});
            changed();
            pumpStored();
        });
        // Any newly available network triggers pump, so rows waiting after a network error are
        // tried again. Before Android N, the callback listens for networks with internet
        // capability instead of the default network.
        try {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    pump();
                }
            };
            if (connectivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivity.registerDefaultNetworkCallback(networkCallback);
                } else {
                    connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(), networkCallback);
                }
            }
        } catch (Exception ignored) {
            // A null callback tells stop that there is nothing to unregister.
            networkCallback = null;
        }
    }

    /**
     * The UNIQUE(account,client_id) constraint is what lets insert use CONFLICT_IGNORE, so
     * enqueuing the same client id twice keeps the first row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE outbox ("
                    + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "account TEXT NOT NULL,"
                    + "client_id TEXT NOT NULL,"
                    + "chat_id INTEGER NOT NULL,"
                    + "group_id INTEGER NOT NULL,"
                    + "payload TEXT NOT NULL,"
                    + "state TEXT NOT NULL,"
                + "error TEXT,"
                + "progress INTEGER NOT NULL DEFAULT 0,"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "retry_at INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE(account,client_id))");
    }

    /**
     * Migrations are cumulative: a version 1 database gains progress, attempts and retry_at, and a
     * version 2 database gains only the last two.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN progress INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE outbox ADD COLUMN retry_at INTEGER NOT NULL DEFAULT 0");
        }
    }

    /**
     * Recomputes the account string from the current base URL, so a server change also makes this
     * return false.
     */
    boolean belongsTo(int me) {
        return !stopped && account.equals(ApiClient.baseUrl(context) + ":" + me) && sessionValid();
    }

    private boolean sessionValid() {
        return token.equals(ApiClient.token(context)) && server.equals(ApiClient.baseUrl(context));
    }


    /**
     * Queued operations become no-ops once stop has run, and exceptions are logged and swallowed
     * rather than propagated.
     */
    private void store(Runnable operation) {
        STORE.execute(() -> {
            if (stopped) return;
            try {
                operation.run();
            } catch (Exception error) {
                Log.e("SPXOutbox", "Queue operation failed", error);
            }
        });
    }

    /**
     * The stopped and session checks run again when the posted task executes, because either can
     * change between posting and running.
     */
    private void ui(Runnable operation) {
        main.post(() -> {
            if (!stopped && sessionValid()) operation.run();
        });
    }

    /**
     * Each result is the stored payload JSON merged with the column values under chat_id, group_id
     * and local_ keys, in sequence order. send strips the local_ keys again before posting. This
     * must run on the store thread, and a malformed payload surfaces as an IllegalStateException.
     */
    private JSONArray query(String where, String[] args) {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("outbox", null, where, args,
                null, null, "sequence ASC")) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload")));
                row.put("chat_id", cursor.getInt(cursor.getColumnIndexOrThrow("chat_id")))
                        .put("group_id", cursor.getInt(cursor.getColumnIndexOrThrow("group_id")))
                        .put("local_state", cursor.getString(cursor.getColumnIndexOrThrow("state")))
                        .put("local_error", cursor.getString(cursor.getColumnIndexOrThrow("error")))
                        .put("local_progress", cursor.getInt(cursor.getColumnIndexOrThrow("progress")))
                        .put("local_attempts", cursor.getInt(cursor.getColumnIndexOrThrow("attempts")))
                        .put("local_retry_at", cursor.getLong(cursor.getColumnIndexOrThrow("retry_at")));
                result.put(row);
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    /**
     * Stored rows come first and unsaved entries are appended. A stored row whose client id is
     * also in unsaved is replaced by the in-memory version. For example, stored [a, b] with
     * unsaved {b} gives [a, b from memory]. If the query throws, the previous snapshot is reused.
     */
    private void changed() {
        JSONArray stored;
        try {
            stored = query("account=?", new String[]{account});
        } catch (Exception error) {
            Log.e("SPXOutbox", "Snapshot unavailable", error);
            try {
                stored = new JSONArray(snapshot);
            } catch (Exception ignored) {
                stored = new JSONArray();
            }
        }
        JSONArray next = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item != null && !unsaved.containsKey(item.optString("client_message_id"))) {
                next.put(item);
            }
        }
        for (JSONObject item : unsaved.values()) next.put(item);
        snapshot = next.toString();
        ui(listener::changed);
    }

    /**
     * Matches chat and group exactly, so a group message with chat 0 appears only for chat 0. A
     * parse failure yields an empty or partial array instead of an exception.
     */
    JSONArray list(int chat, int group) {
        JSONArray result = new JSONArray();
        try {
            JSONArray all = new JSONArray(snapshot);
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                if (item != null && item.optInt("chat_id") == chat
                        && item.optInt("group_id") == group) result.put(item);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * At least one of chat or group must be positive. The exception is thrown on the caller's
     * thread before anything is queued.
     */
    private void validate(int chat, int group) {
        if (stopped || !sessionValid() || (chat <= 0 && group <= 0)) {
            throw new IllegalStateException("会话或账号已变化");
        }
    }

    /**
     * Returns the client id at once, before the row is written. A caller-supplied
     * client_message_id is kept, which makes a repeated enqueue of the same id a no-op insert. The
     * request is copied through its string form so the caller's object is never modified.
     */
    String enqueue(int chat, int group, JSONObject request) {
        validate(chat, group);
        final JSONObject payload;
        String id;
        try {
            payload = new JSONObject(request.toString());
            id = payload.optString("client_message_id");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
            }
            payload.put("client_message_id", id)
                    .put("chat_id", chat)
                    .put("group_id", group);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
        STORE.execute(() -> {
            try {
                insert(payload, "queued");
                changed();
                pumpStored();
            } catch (Exception error) {
                Log.e("SPXOutbox", "Queue operation failed", error);
            }
        });
        return id;
    }

    /**
     * Returns true both for a new row and for a duplicate ignored by the conflict rule. When the
     * write throws, the payload is marked failed and parked in unsaved so it stays visible; a
     * later successful insert removes it from there.
     */
    private boolean insert(JSONObject payload, String state) {
        String id = payload.optString("client_message_id");
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("client_id", id);
        values.put("chat_id", payload.optInt("chat_id"));
        values.put("group_id", payload.optInt("group_id"));
        values.put("payload", payload.toString());
        values.put("state", state);
        try {
            getWritableDatabase().insertWithOnConflict("outbox", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            unsaved.remove(id);
            return true;
        } catch (Exception error) {
            try {
                payload.put("local_state", "failed")
                        .put("local_error", "本地存储失败，请释放空间后重试；请勿退出应用");
            } catch (Exception ignored) {}
            unsaved.put(id, payload);
            return false;
        }
    }

    /**
     * The row is written in 'staging' with local_uri before any bytes are copied, so the message
     * appears immediately, and copying starts only if that write succeeded.
     */
    void stageMedia(int chat, int group, Uri source, String messageType, String displayContent) {
        validate(chat, group);
        String id = UUID.randomUUID().toString();
        final JSONObject request;
        try {
            request = new JSONObject()
                    .put("client_message_id", id)
                    .put("chat_id", chat)
                    .put("group_id", group)
                    .put("content", displayContent)
                    .put("message_type", messageType)
                    .put("local_uri", source.toString());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        STORE.execute(() -> {
            boolean saved = insert(request, "staging");
            changed();
            if (saved && !stopped && sessionValid()) copyMedia(id, chat, group, source, request);
        });
    }

    /**
     * Runs on the staging thread. It resolves a display name, MIME type and extension, copies the
     * source into a per-account private directory named by client id, and then hands the row back
     * to the store thread as queued. Any exception deletes the partial file and marks the row
     * failed with the exception's message.
     */
    private void copyMedia(String id, int chat, int group, Uri source, JSONObject request) {
        String type = request.optString("message_type", "image");
        STAGING.execute(() -> {
            File target = null;
            try {
                String mime = context.getContentResolver().getType(source);
                String displayName = source.getLastPathSegment();
                long knownSize = 0;
                // The provider query is best effort; without it, the URI's last path segment
                // serves as the name and the size stays 0, which skips the early size check.
                try (Cursor cursor = context.getContentResolver().query(source,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(0);
                        if (!cursor.isNull(1)) knownSize = cursor.getLong(1);
                    }
                } catch (Exception ignored) {}
                if (displayName == null || displayName.trim().isEmpty()) {
                    displayName = "附件";
                }
                // The extension comes from the display name, then from the MIME type, then from a
                // per-type default, and must be 1 to 10 letters or digits; for example, "clip.MOV"
                // becomes "mov".
                String extension = MimeTypeMap.getFileExtensionFromUrl(
                        displayName.replace(" ", "_"));
                if (extension.isEmpty() && mime != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                }
                if (extension == null || !extension.matches("[A-Za-z0-9]{1,10}")) {
                    // Fall back to a default extension per message type.
                    extension = "image".equals(type) ? "jpg" : "video".equals(type) ? "mp4" :
                            "voice".equals(type) ? "3gp" : "bin";
                }
                extension = extension.toLowerCase(Locale.ROOT);
                // A missing or generic octet-stream MIME type is derived again from the final
                // extension.
                if (mime == null || mime.equals("application/octet-stream")) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime == null) mime = "application/octet-stream";
                }
                request.put("local_name", displayName).put("local_mime", mime);

                // 1024 to the third power is 1073741824 bytes, and the same limit is enforced
                // again on the bytes actually copied, since the declared size may be absent or
                // wrong.
                if (knownSize > 1024L * 1024L * 1024L) {
                    throw new IOException("附件超过 1 GB，暂不支持发送");
                }
                // The directory name is the hex hash of the account string, which keeps each
                // account's staged files apart under files/chat-outbox, where cleanup looks for
                // them.
                File directory = new File(context.getFilesDir(),
                        "chat-outbox/" + Integer.toHexString(account.hashCode()));
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("无法保存附件");
                }
                target = new File(directory, id + "." + extension);
                long copied = 0;
                byte[] buffer = new byte[65536];
                try (InputStream input = context.getContentResolver().openInputStream(source);
                     OutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("无法读取附件");
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) break;
                        // The check runs for each 64 KiB chunk, so a logout or account switch
                        // stops a large copy quickly.
                        if (stopped || !sessionValid()) {
                            throw new IOException("账号已变化，请重新选择附件");
                        }
                        copied += read;
                        if (copied > 1024L * 1024L * 1024L) {
                            throw new IOException("附件超过 1 GB，暂不支持发送");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                if (copied == 0) throw new IOException("附件为空");
                request.put("local_size", copied);
                // Voice recordings kept in the app cache are removed once copied;
                // other sources are left untouched.
                if ("voice".equals(type) && "file".equals(source.getScheme())) {
                    // Only a file under the cache directory whose name starts with voice_ is
                    // deleted, and canonical paths are compared so ".." segments cannot escape
                    // that prefix.
                    File voice = new File(source.getPath());
                    String root = context.getCacheDir().getCanonicalPath()
                            + File.separator + "voice_";
                    if (voice.getCanonicalPath().startsWith(root)) {
                        //noinspection ResultOfMethodCallIgnored
                        voice.delete();
                    }
                }
                final File ready = target;
                try {
                    // Removing local_uri keeps retry from taking its restart-copy branch for a row
                    // that already has its file.
                    request.put("local_file", ready.getAbsolutePath()).remove("local_uri");
                } catch (Exception ignored) {}
                // If the session ended while the copy ran, the copied file is deleted and the row
                // is left alone.
                store(() -> {
                    if (stopped || !sessionValid()) {
                        //noinspection ResultOfMethodCallIgnored
                        ready.delete();
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put("payload", request.toString());
                    values.put("state", "queued");
                    // The update only changes an existing row, so a row discarded during the copy
                    // stays gone.
                    getWritableDatabase().update("outbox", values,
                            "account=? AND client_id=?", new String[]{account, id});
                    changed();
                    pump();
                });
            } catch (Exception error) {
                // The partial or complete target file is deleted on any exception.
                if (target != null) //noinspection ResultOfMethodCallIgnored
                    target.delete();
                String message = error.getMessage();
                store(() -> {
                    state(id, "failed", message == null ? "附件读取失败" : message);
                    if (!stopped) changed();
                });
            }
        });
    }

    /**
     * Static so other code can compute the same cache location for a URL. The suffix comes from
     * the URL's last segment when it ends in a 1 to 10 character extension, otherwise from the
     * type; the name is the hex hash of account, colon and URL. For example, ".../a/b.png" gives
     * "<hash>.png".
     */
    static File mediaCacheFile(Context context, String account, String url, String type) {
        Uri parsed = Uri.parse(url);
        String last = parsed.getLastPathSegment();
        String suffix = last != null && last.matches(".*\\.[A-Za-z0-9]{1,10}")
                ? last.substring(last.lastIndexOf('.')) :
                "video".equals(type) ? ".mp4" : "image".equals(type) ? ".jpg" : ".bin";
        File directory = new File(context.getFilesDir(), "media-cache/chat");
        return new File(directory,
                Integer.toHexString((account + ":" + url).hashCode()) + suffix);
    }

    /**
     * Acts only on a local_file whose canonical path lies inside files/chat-outbox. Without a
     * media_url, or when the file is gone, it deletes the file. Otherwise it moves the file into
     * the media cache so the sent attachment need not be downloaded again.
     */
    private void cleanup(JSONObject row) {
        if (row == null) return;
        String path = row.optString("local_file", "");
        File privateOutbox = new File(context.getFilesDir(), "chat-outbox");
        try {
            if (path.isEmpty() || !new File(path).getCanonicalPath()
                    .startsWith(privateOutbox.getCanonicalPath() + File.separator)) {
                return;
            }
            File source = new File(path);
            // A staged file with a remote URL is moved (or copied) into the chat
            // media cache under that URL; otherwise it is deleted.
            String type = row.optString("message_type");
            String remote = row.optString("media_url", "");
            if (remote.isEmpty() || !source.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                source.delete();
                return;
            }
            File target = mediaCacheFile(context, account, remote, type);
            // The lease from ChatMediaFiles.protect is held for the whole move, and the background
            // copy takes its own lease because it outlives this block.
            try (ChatMediaFiles.Lease lease = ChatMediaFiles.protect(target)) {
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) return;
                // An existing cache file of equal length is taken as already complete, so the
                // staged copy is simply dropped.
                if (target.isFile() && target.length() == source.length()) {
                    //noinspection ResultOfMethodCallIgnored
                    source.delete();
                } else if (!source.renameTo(target)) {
                    final File complete = target;
                    // When rename fails, for example across file systems, the bytes are copied to
                    // a .seed file and renamed into place, so readers never see a half-written
                    // cache file. The source is deleted only if that final rename succeeds.
                    ChatMediaWork.executeCache(() -> {
                        try (ChatMediaFiles.Lease copyLease = ChatMediaFiles.protect(complete)) {
                            File seed = new File(complete.getAbsolutePath() + ".seed");
                            try (InputStream input = new FileInputStream(source)) {
                                try (OutputStream output = new FileOutputStream(seed)) {
                                    byte[] buffer = new byte[65536];
                                    int read;
                                    while ((read = input.read(buffer)) != -1) {
                                        output.write(buffer, 0, read);
                                    }
                                }
                            }
                            if (seed.renameTo(complete)) {
                                //noinspection ResultOfMethodCallIgnored
                                source.delete();
                            } else {
                                //noinspection ResultOfMethodCallIgnored
                                seed.delete();
                            }
                        } catch (IOException ignored) {}
                    });
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Tries to save a memory-only failed row to the database first; if that still fails, only the
     * snapshot is refreshed. Only rows in state failed are reset, with attempts, retry_at and
     * progress cleared.
     */
    void retry(String id) {
        store(() -> {
            if (!sessionValid()) return;
            JSONObject memory = unsaved.get(id);
            if (memory != null && !insert(memory, "failed")) {
                changed();
                return;
            }
            JSONArray rows = query("account=? AND client_id=? AND state='failed'",
                    new String[]{account, id});
            if (rows.length() == 0) {
                return;
            }
            JSONObject row = rows.optJSONObject(0);
            ContentValues values = new ContentValues();
            values.put("state", "queued");
            values.put("error", "");
            values.put("attempts", 0);
            values.put("retry_at", 0);
            values.put("progress", 0);
            // A row that still has local_uri but no local_file never finished copying. It goes
            // back to staging and the copy is restarted from the original URI.
            if (!row.optString("local_uri").isEmpty() && row.optString("local_file").isEmpty()) {
                // Resume copying an attachment that failed in its brief local
                // staging phase instead of trying to send nonexistent bytes.
                values.put("state", "staging");
                getWritableDatabase().update("outbox", values,
                        "account=? AND client_id=?", new String[]{account, id});
                changed();
                copyMedia(id, row.optInt("chat_id"), row.optInt("group_id"),
                        Uri.parse(row.optString("local_uri")), row);
            } else {
                getWritableDatabase().update("outbox", values,
                        "account=? AND client_id=?", new String[]{account, id});
                changed();
                pumpStored();
            }
        });
    }

    /**
     * Only failed rows are deleted, after their staged file is cleaned up; any memory-only copy is
     * dropped in every case.
     */
    void discard(String id) {
        store(() -> {
            unsaved.remove(id);
            JSONArray rows = query("account=? AND client_id=? AND state='failed'",
                    new String[]{account, id});
            if (rows.length() > 0) {
                cleanup(rows.optJSONObject(0));
                getWritableDatabase().delete("outbox",
                        "account=? AND client_id=? AND state='failed'",
                        new String[]{account, id});
            }
            changed();
        });
    }

    /**
     * Deletes the row whatever its state, including one being sent, and cleans up its staged file.
     */
    void acknowledge(String id) {
        if (id == null || id.isEmpty()) return;
        store(() -> {
            ackStored(id);
            changed();
        });
    }

    /**
     * The return value tells send whether a row still existed; send fires Listener.sent only when
     * it did.
     */
    private boolean ackStored(String id) {
        JSONArray rows = query("account=? AND client_id=?", new String[]{account, id});
        if (rows.length() == 0) return false;
        cleanup(rows.optJSONObject(0));
        getWritableDatabase().delete("outbox", "account=? AND client_id=?",
                new String[]{account, id});
        return true;
    }

    /**
     * stopped is set first so every store task queued afterwards becomes a no-op. close is queued
     * with execute directly because store would skip it once stopped.
     */
    void stop() {
        stopped = true;
        main.removeCallbacks(wake);
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        STORE.execute(this::close);
    }

    /**
     * Performs no session check, so callers must check first; it matches by client id in any
     * state.
     */
    private void state(String id, String state, String error) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("error", error);
        getWritableDatabase().update("outbox", values, "account=? AND client_id=?",
                new String[]{account, id});
    }

    /**
     * Safe to call from any thread; the actual scan runs on the store thread.
     */
    void pump() {
        store(this::pumpStored);
    }

    /**
     * Scans due queued rows in sequence order. It picks the first row that has a local file but no
     * media_url as the upload and the first other row as the send, and sets a timer for the
     * earliest future retry. For example, at now 10000 with retry_at values 14000 and 12000, the
     * wake fires after 2000 ms. An upload and a send can run at the same time, but never two of
     * either.
     */
    private void pumpStored() {
        if (stopped || token.isEmpty() || !sessionValid()) return;
        JSONArray rows = query("account=? AND state='queued'", new String[]{account});
        long now = System.currentTimeMillis();
        JSONObject upload = null;
        JSONObject next = null;
        long earliest = Long.MAX_VALUE;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            long retryAt = row.optLong("local_retry_at");
            if (retryAt > now) {
                earliest = Math.min(earliest, retryAt);
            } else if (!row.optString("local_file").isEmpty()
                    && row.optString("media_url").isEmpty()) {
                if (upload == null) upload = row;
            } else if (next == null) {
                next = row;
            }
        }
        // Any earlier timer is cancelled so only one wake-up is pending.
        main.removeCallbacks(wake);
        if (earliest != Long.MAX_VALUE) {
            main.postDelayed(wake, Math.max(1L, earliest - now));
        }
        if (!uploadBusy && upload != null) upload(upload);
        if (!busy && next != null) send(next);
    }

    /**
     * Progress only rises within an upload, and only while the row is uploading. The update
     * matches rows whose progress is below the reported value and stores it clamped to 0..100.
     */
    private void progress(String id, int percent) {
        ContentValues values = new ContentValues();
        values.put("progress", Math.max(0, Math.min(100, percent)));
        // Only an actual increase rebuilds the snapshot; reporting the same percent again, for
        // example 40 over a stored 40, updates nothing.
        if (getWritableDatabase().update("outbox", values,
                "account=? AND client_id=? AND state='uploading' AND progress<?",
                new String[]{account, id, String.valueOf(percent)}) > 0) {
            changed();
        }
    }

    /**
     * A positive status means an HTTP reply, and only 408, 429 and 5xx count as transient; for
     * example, 404 is final and 503 is retried. Status 0 means a transport error, which is matched
     * by lowercase keywords, so "Connection reset" is retried.
     */
    static boolean transientFailure(int status, String error) {
        if (status > 0) return status == 408 || status == 429 || status >= 500;
        String value = error == null ? "" : error.toLowerCase(Locale.ROOT);
        return value.contains("timeout") || value.contains("timed out")
                || value.contains("connection") || value.contains("network")
                || value.contains("reset") || value.contains("unable to resolve")
                || value.contains("超时") || value.contains("网络");
    }

    /**
     * Backoff doubles from 2 s: attempts 0, 1 and 2 wait 2000, 4000 and 8000 ms, and at 3 attempts
     * the row becomes failed. The final pumpStored lets other rows proceed and schedules the
     * wake-up for this row.
     */
    private void failed(String id, String error, int status) {
        // A slow request must never mutate rows after logout or account switch.
        if (!sessionValid()) return;
        // A row already deleted, for example by acknowledge, is left alone.
        JSONArray rows = query("account=? AND client_id=?", new String[]{account, id});
        if (rows.length() == 0) return;
        int attempts = rows.optJSONObject(0).optInt("local_attempts");
        boolean retry = attempts < 3 && transientFailure(status, error);
        ContentValues values = new ContentValues();
        values.put("state", retry ? "queued" : "failed");
        values.put("error", error == null ? "发送失败" : error);
        // An upload tried again starts its progress from 0.
        values.put("progress", 0);
        if (retry) {
            values.put("attempts", attempts + 1);
            values.put("retry_at", System.currentTimeMillis() + (2000L << attempts));
        }
        getWritableDatabase().update("outbox", values, "account=? AND client_id=?",
                new String[]{account, id});
        changed();
        pumpStored();
    }

    /**
     * Moves every ApiClient callback onto the store thread, whichever thread delivers it, so the
     * busy flags and database writes stay single-threaded and callbacks after stop are dropped.
     */
    private ApiClient.Callback onStore(ApiClient.Callback callback) {
        return new ApiClient.Callback() {

            @Override
            public void onSuccess(Object value) {
                ChatOutbox.this.store(() -> callback.onSuccess(value));
            }

            @Override
            public void onError(String error) {
                ChatOutbox.this.store(() -> callback.onError(error));
            }

            @Override
            public void onHttpError(int status, String body) {
                ChatOutbox.this.store(() -> callback.onHttpError(status, body));
            }

            @Override
            public void onUploadProgress(int percent, long sent, long total) {
                ChatOutbox.this.store(() -> callback.onUploadProgress(percent, sent, total));
            }
        };
    }

    /**
     * Marks the row uploading and picks the upload route by file size. On success it stores
     * media_url in the payload and requeues the row with attempts cleared, so the next pumpStored
     * sends it as a normal message.
     */
    private void upload(JSONObject row) {
        String id = row.optString("client_message_id");
        uploadBusy = true;
        state(id, "uploading", "");
        changed();
        ApiClient.Callback callback = onStore(new ApiClient.Callback() {
            @Override
            public void onUploadProgress(int percent, long sent, long total) {
                // Negative percentages, which give no usable progress value, are ignored.
                if (sessionValid() && percent >= 0) progress(id, percent);
            }

            @Override
            public void onSuccess(Object value) {
                uploadBusy = false;
                if (!sessionValid()) {
                    return;
                }
                if (!(value instanceof JSONObject) || ((JSONObject) value).optString("url").isEmpty()) {
                    failed(id, "上传未返回附件地址", 0);
                    return;
                }
                try {
                    JSONObject uploaded = (JSONObject) value;
                    row.put("media_url", uploaded.optString("url"));
                    // For non-file types the server's message_type replaces the local one when
                    // present. File messages instead get content set to SPXFILE: followed by JSON
                    // with the name, size and MIME type.
                    if (!"file".equals(row.optString("message_type"))) {
                        row.put("message_type", uploaded.optString("message_type",
                                row.optString("message_type")));
                    } else {
                        row.put("content", "SPXFILE:" + new JSONObject()
                                .put("name", row.optString("local_name", "文件"))
                                .put("size", row.optLong("local_size"))
                                .put("mime", uploaded.optString("mime", row.optString("local_mime")))
                                .toString());
                    }
                    ContentValues values = new ContentValues();
                    values.put("payload", row.toString());
                    values.put("state", "queued");
                    values.put("attempts", 0);
                    values.put("retry_at", 0);
                    getWritableDatabase().update("outbox", values,
                            "account=? AND client_id=?", new String[]{account, id});
                    changed();
                    pumpStored();
                } catch (Exception error) {
                    failed(id, "附件状态保存失败", 0);
                }
            }

            @Override
            public void onError(String error) {
                uploadBusy = false;
                failed(id, error, 0);
            }

            @Override
            public void onHttpError(int status, String body) {
                uploadBusy = false;
                failed(id, body, status);
            }
        });
        File file = new File(row.optString("local_file"));
        // The callback is built first, but a missing or empty file fails the row without a network
        // call, so the flag is cleared here directly.
        if (!file.isFile() || file.length() == 0L) {
            uploadBusy = false;
            failed(id, "本地附件不存在，请重新选择", 0);
        } else if (file.length() > 1024L * 1024L) {
            // Files above 1 MB use the large-upload path.
            ApiClient.uploadLarge(context, file, id,
                    row.optString("local_mime", "application/octet-stream"), callback);
        } else {
            // Files of 1048576 bytes or less go through the single-request upload.
            ApiClient.upload(context, "upload.message", Uri.fromFile(file), callback);
        }
    }

    /**
     * Marks the row sending and posts a copy with local_ keys and reply removed, using the group
     * endpoint when group_id is positive. Success needs a JSON reply with a positive id.
     */
    private void send(JSONObject row) {
        String id = row.optString("client_message_id");
        busy = true;
        state(id, "sending", "");
        changed();
        final JSONObject payload;
        try {
            payload = new JSONObject(row.toString());
            // Local bookkeeping keys and the reply context are not sent.
            List<String> internal = new ArrayList<>();
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("local_") || key.equals("reply")) internal.add(key);
            }
            for (String key : internal) {
                payload.remove(key);
            }
        } catch (Exception error) {
            busy = false;
            failed(id, "消息内容无法读取", 0);
            return;
        }
        ApiClient.post(context, row.optInt("group_id") > 0 ?
                        "groups.messages.send" : "messages.send",
                payload, onStore(new ApiClient.Callback() {
            @Override
            public void onSuccess(Object value) {
                busy = false;
                if (!sessionValid()) {
                    return;
                }
                if (!(value instanceof JSONObject) || ((JSONObject) value).optInt("id") <= 0) {
                    failed(id, "未收到发送确认，点击重试", 0);
                    return;
                }
                // Listener.sent receives the unstripped row. An acknowledge that deleted the row
                // first suppresses it, but the pump continues either way.
                if (ackStored(id)) ui(() -> listener.sent(row, (JSONObject) value));
                changed();
                pumpStored();
            }

            @Override
            public void onError(String error) {
                busy = false;
                failed(id, error, 0);
            }

            @Override
            public void onHttpError(int status, String body) {
                busy = false;
                failed(id, body, status);
            }
        }));
    }
}
