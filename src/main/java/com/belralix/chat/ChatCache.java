/*
 * An SQLite cache of chat message JSON payloads, with a hidden-message list and a per-conversation
 * sync marker (`after_id`). Every row is keyed by a scope string, built as the type plus a SHA-256
 * hex digest of the `ApiClient` base URL and token, so each identity reads and writes its own
 * rows. All public methods are synchronized on the single shared instance. Work submitted through
 * `execute` carries the identity captured at submit time to `sessionScope`; every other call
 * computes the scope from the identity current when it runs.
 */
package com.belralix.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 按会话身份（服务地址与令牌）分区的本地消息缓存。 */
public final class ChatCache extends SQLiteOpenHelper {

    private static final String NAME = "spx_chat_cache.db";
    private static final int VERSION = 3;
    private static ChatCache instance;
    private final Context context;
    /**
     * Holds an identity only while an `execute` task runs on its worker thread; elsewhere it is
     * null and `sessionScope` falls back to the live identity.
     */
    private final ThreadLocal<String> scheduledIdentity = new ThreadLocal<>();

    private ChatCache(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    // 身份在任务入队时捕获，而不是在执行时重新读取。
    void execute(Runnable work) {
        // Base URL and token are joined with a newline, the same form `sessionScope` builds, so
        // both paths hash to the same scope for the same identity.
        String identity = ApiClient.baseUrl(context) + "\n" + ApiClient.token(context);
        ChatMediaWork.executeCache(() -> {
            scheduledIdentity.set(identity);
            try {
                work.run();
            } finally {
                // Removal matters because a later task on the same worker thread would otherwise
                // inherit this identity.
                scheduledIdentity.remove();
            }
        });
    }

    public static synchronized ChatCache get(Context context) {
        // The application context is kept because this instance lives for the whole process.
        if (instance == null) instance = new ChatCache(context.getApplicationContext());
        return instance;
    }

    private String sessionScope(String type) {
        try {
            // Example: for type "group", the scope is "group:" followed by 64 lowercase hex
            // characters, two for each of the 32 digest bytes.
            String scheduled = scheduledIdentity.get();
            String session = scheduled != null ? scheduled : ApiClient.baseUrl(context) + "\n" + ApiClient.token(context);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(session.getBytes(StandardCharsets.UTF_8));
            StringBuilder scope = new StringBuilder(type).append(":");
            // `value & 0xff` maps a negative byte into 0 to 255, so byte -1 prints as "ff" instead
            // of a sign-extended value.
            for (byte value : digest) scope.append(String.format(Locale.US, "%02x", value & 0xff));
            return scope.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The composite primary key makes a repeat write of the same message id in the same scope
        // and conversation replace the row instead of duplicating it.
        db.execSQL("CREATE TABLE messages (scope TEXT NOT NULL, "
                + "conversation_id INTEGER NOT NULL, message_id INTEGER NOT NULL, "
                + "payload TEXT NOT NULL, PRIMARY KEY(scope, conversation_id, message_id))");
        db.execSQL("CREATE TABLE hidden_messages (scope TEXT NOT NULL, "
                + "conversation_id INTEGER NOT NULL, message_id INTEGER NOT NULL, "
                + "PRIMARY KEY(scope, conversation_id, message_id))");
        createHistoryState(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade steps are cumulative and use IF NOT EXISTS: a version 1 database gets both
        // missing tables, and a version 2 database gets only `history_state`.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS hidden_messages (scope TEXT NOT NULL, "
                    + "conversation_id INTEGER NOT NULL, message_id INTEGER NOT NULL, "
                    + "PRIMARY KEY(scope, conversation_id, message_id))");
        }
        if (oldVersion < 3) createHistoryState(db);
    }

    private void createHistoryState(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS history_state (scope TEXT NOT NULL, "
                + "conversation_id INTEGER NOT NULL, after_id INTEGER NOT NULL, "
                + "PRIMARY KEY(scope, conversation_id))");
    }

    /**
     * Returns the stored `after_id`, or 0 when no page for this scope and conversation has
     * recorded one yet.
     */
    public synchronized int syncedThrough(String type, int conversationId) {
        try (Cursor cursor = getReadableDatabase().query("history_state", new String[] {"after_id"},
                "scope=? AND conversation_id=?",
                new String[] {sessionScope(type), String.valueOf(conversationId)},
                null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public synchronized void put(String type, int conversationId, JSONObject message) {
        // Writes a single row outside any transaction; messages without a positive id are dropped
        // by the helper.
        put(getWritableDatabase(), sessionScope(type), conversationId, message);
    }

    public synchronized void putAll(String type, int conversationId, JSONArray messages) {
        // An `afterId` of -1 stores the messages but leaves the `history_state` marker untouched.
        putHistoryPage(type, conversationId, messages, -1);
    }

    public synchronized void putHistoryPage(String type, int conversationId,
            JSONArray messages, int afterId) {
        // An empty page returns before any write, so the `after_id` marker is not advanced for it.
        if (messages.length() == 0) return;
        SQLiteDatabase db = getWritableDatabase();
        String scope = sessionScope(type);
        db.beginTransaction();
        try {
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.optJSONObject(index);
                // Entries that are not JSON objects are skipped without failing the page.
                if (message != null) put(db, scope, conversationId, message);
            }
            // 与整页消息在同一事务中推进 after_id。
            if (afterId >= 0) {
                ContentValues state = new ContentValues();
                state.put("scope", scope);
                state.put("conversation_id", conversationId);
                state.put("after_id", afterId);
                db.insertWithOnConflict("history_state", null, state,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one message or replaces its stored payload with the newer one; the caller supplies
     * the database and scope so page writes can share a transaction.
     */
    private void put(SQLiteDatabase db, String scope, int conversationId,
            JSONObject message) {
        int messageId = message.optInt("id");
        // `optInt` gives 0 for a missing or non-numeric id, so such messages are never cached.
        if (messageId <= 0) return;
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("conversation_id", conversationId);
        values.put("message_id", messageId);
        values.put("payload", message.toString());
        db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 返回最新的 50 条消息，按 message_id 升序排列。 */
    public synchronized JSONArray list(String type, int conversationId) {
        JSONArray page = new JSONArray();
        ArrayList<JSONObject> latestDescending = new ArrayList<>();
        // Reads newest first, capped at 50, then reverses. Example: with ids 1 to 120 cached, the
        // cursor yields 120 down to 71 and the result runs 71 to 120.
        try (Cursor cursor = getReadableDatabase().query("messages", new String[] {"payload"},
                "scope=? AND conversation_id=?",
                new String[] {sessionScope(type), String.valueOf(conversationId)},
                null, null, "message_id DESC", "50")) {
            while (cursor.moveToNext()) {
                latestDescending.add(new JSONObject(cursor.getString(0)));
            }
        } catch (Exception ignored) { }
        for (int i = latestDescending.size() - 1; i >= 0; i--) page.put(latestDescending.get(i));
        return page;
    }

    /**
     * Deletes messages and the sync marker together, so the next `syncedThrough` returns 0; hidden
     * ids are kept.
     */
    public synchronized void clear(String type, int conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[] {sessionScope(type), String.valueOf(conversationId)};
        db.beginTransaction();
        try {
            db.delete("messages", "scope=? AND conversation_id=?", args);
            db.delete("history_state", "scope=? AND conversation_id=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void remove(String type, int conversationId, int messageId) {
        getWritableDatabase().delete("messages", "scope=? AND conversation_id=? AND message_id=?",
                new String[] {sessionScope(type), String.valueOf(conversationId), String.valueOf(messageId)});
    }

    /** 将联系人备注写入群聊缓存中该发送者的消息及其被引用的消息。 */
    public synchronized void updateContactRemark(int senderId, String remark) {
        if (senderId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        String scope = sessionScope("group");
        db.beginTransaction();
        try (Cursor cursor = db.query("messages",
                new String[] {"conversation_id", "message_id", "payload"},
                "scope=?", new String[] {scope}, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    JSONObject message = new JSONObject(cursor.getString(2));
                    if (!applyContactRemark(message, senderId, remark)) continue;
                    ContentValues values = new ContentValues();
                    values.put("payload", message.toString());
                    // The key columns are read back as strings from the same row, so the update
                    // hits exactly the scanned message.
                    db.update("messages", values, "scope=? AND conversation_id=? AND message_id=?",
                            new String[] {scope, cursor.getString(0), cursor.getString(1)});
                } catch (JSONException ignored) { }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true when the message or its `reply` object was changed. `original_nickname` is
     * written only from the existing value, so an empty remark restores it. Example: nickname "A"
     * with remark "B" leaves original "A" and shows "B"; a later empty remark shows "A" again. The
     * `reply` object gets only the two nickname fields.
     */
    static boolean applyContactRemark(JSONObject message, int senderId, String remark)
            throws JSONException {
        boolean changed = false;
        if (message.optInt("sender_id") == senderId) {
            String original = message.optString("original_nickname", message.optString("nickname", ""));
            String display = remark.isEmpty() ? original : remark;
            message.put("original_nickname", original).put("nickname", display)
                    .put("display_name", display).put("contact_remark", remark);
            changed = true;
        }
        JSONObject reply = message.optJSONObject("reply");
        if (reply != null && reply.optInt("sender_id") == senderId) {
            String original = reply.optString("original_nickname",
                    reply.optString("nickname", ""));
            String display = remark.isEmpty() ? original : remark;
            reply.put("original_nickname", original).put("nickname", display);
            changed = true;
        }
        return changed;
    }

    /**
     * CONFLICT_IGNORE makes hiding an already hidden id a no-op. The cached copy is then deleted
     * through `remove`, whose lock on the same monitor is reentrant.
     */
    public synchronized void hide(String type, int conversationId, int messageId) {
        ContentValues values = new ContentValues();
        values.put("scope", sessionScope(type));
        values.put("conversation_id", conversationId);
        values.put("message_id", messageId);
        getWritableDatabase().insertWithOnConflict("hidden_messages", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        remove(type, conversationId, messageId);
    }

    public synchronized boolean isHidden(String type, int conversationId, int messageId) {
        try (Cursor cursor = getReadableDatabase().query("hidden_messages", new String[] {"message_id"},
                "scope=? AND conversation_id=? AND message_id=?",
                new String[] {sessionScope(type), String.valueOf(conversationId), String.valueOf(messageId)},
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Returns an empty set when nothing is hidden in this conversation.
     */
    public synchronized Set<Integer> hiddenIds(String type, int conversationId) {
        Set<Integer> hidden = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().query("hidden_messages", new String[] {"message_id"},
                "scope=? AND conversation_id=?",
                new String[] {sessionScope(type), String.valueOf(conversationId)},
                null, null, null)) {
            while (cursor.moveToNext()) hidden.add(cursor.getInt(0));
        }
        return hidden;
    }
}
