/*
 * Builds the bottom-sheet dialogs for the chat tools: scheduled sends and their list, auto-reply
 * and group-bot rules, forwarding messages, and sending product or group cards. Each public entry
 * point either fetches data through ApiClient or opens a sheet at once, then fills the sheet
 * through sheet()'s populate callback and posts the user's choice back through ApiClient. Lambdas
 * share mutable state through one-element arrays, such as the dialog, an in-flight flag or an
 * uploaded URL, because captured locals must be effectively final. Picking an image is split over
 * two calls: schedule() stores pendingImage and opens the gallery, and the hosting activity must
 * pass the result to activityResult(), which uses that consumer once. The forward and share flows
 * request contacts and groups in parallel and build their sheet only after both requests have
 * finished, whether they succeeded or failed.
 */
package com.belralix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one MainActivity for all views, dialogs and requests; pendingImage is its only field that
 * changes after construction.
 */
final class ChatExperience {
    /**
     * Single-method callback used for sheet bodies, picked image URIs and request results, so one
     * lambda shape serves all three.
     */
    private interface Value<T> { void accept(T value); }
    /**
     * Request code passed to ChatGallery.open and matched in activityResult; results with any
     * other code are left to the caller.
     */
    private static final int PICK_SCHEDULE_IMAGE = 4261;
    private final MainActivity activity;
    /**
     * Holds at most one image consumer; opening the picker again replaces the earlier one, and
     * activityResult clears it before use.
     */
    private Value<Uri> pendingImage;

    ChatExperience(MainActivity activity) { this.activity = activity; }

    /**
     * Converts dp to pixels, rounding half up: at density 2.75, 13 dp gives 35.75 + 0.5 = 36.25,
     * which truncates to 36.
     */
    private int px(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + .5f);
    }
    private LinearLayout col() {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL); return c;
    }
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(activity); t.setText(s); t.setTextSize(sp);
        t.setTextColor(color); t.setLineSpacing(px(3), 1.0f); return t;
    }
    private void toast(String s) {
        AppNotice.show(activity, s);
    }
    /**
     * Takes alternating key and value arguments, so it needs an even count and a String in every
     * even position; the checked JSONException is rethrown unchecked so callers need no try block.
     */
    private JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        return o;
    }
    /**
     * Adds a full-width tappable label and returns it, so callers can swap the listener or pass
     * the view to post() as the trigger to disable; several callers pass a no-op Runnable and
     * attach the real listener later, because that listener needs the returned view.
     */
    private TextView button(LinearLayout parent, String text, Runnable action, boolean primary) {
        TextView b = label(text, 15, primary ? Color.WHITE : MallUi.PRIMARY);
        b.setGravity(Gravity.CENTER); b.setTypeface(null, Typeface.BOLD);
        b.setPadding(px(12), px(13), px(12), px(13));
        b.setBackground(MallUi.surface(activity, primary ? MallUi.PRIMARY : MallUi.TINT, 14, false));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, px(8), 0, px(4));
        parent.addView(b, p); b.setOnClickListener(v -> action.run()); return b;
    }

    /**
     * Calls populate before show, so lambdas built inside it must read the dialog through the
     * caller's array only when they run later. After show, the window is pinned to the bottom at
     * full width with a height of min(660 dp, 85% of the screen); on a 2400 px screen at density 3
     * that is min(1980, 2040) = 1980 px. Adjust-resize keeps the focused field above the keyboard.
     */
    private Dialog sheet(String title, Value<LinearLayout> populate) {
        Dialog d = new Dialog(activity);
        LinearLayout root = col();
        root.setPadding(px(20), px(12), px(20), px(22));
        root.setBackground(MallUi.surface(activity, Color.WHITE, 24, false));
        TextView head = label(title, 21, MallUi.INK); head.setTypeface(null, Typeface.BOLD);
        head.setPadding(0, px(8), 0, px(16));
        root.addView(head);
        ScrollView scroller = new ScrollView(activity); scroller.setFillViewport(true);
        LinearLayout body = col(); scroller.addView(body);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        populate.accept(body);
        d.setContentView(root); d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, Math.min(px(660), (int) (activity.getResources().getDisplayMetrics().heightPixels * .85f)));
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return d;
    }

    /**
     * Puts a caption above the input; only multiline inputs get ChatText.FILTER, the 3–6 line
     * height and the character counter, and single-line inputs keep one line with no filter.
     */
    private EditText field(LinearLayout parent, String name, String initial, boolean multiline) {
        TextView hint = label(name, 13, MallUi.SECONDARY); hint.setPadding(0, px(12), 0, px(6));
        parent.addView(hint);
        EditText e = new EditText(activity); e.setText(initial); e.setTextColor(MallUi.INK);
        e.setTextSize(15); e.setSingleLine(!multiline); e.setPadding(px(12), px(10), px(12), px(10));
        e.setBackground(MallUi.surface(activity, MallUi.BACKGROUND, 12, true));
        if (multiline) {
            e.setMinLines(3); e.setMaxLines(6); e.setGravity(Gravity.TOP);
            e.setFilters(new InputFilter[]{ChatText.FILTER});
        }
        parent.addView(e, new LinearLayout.LayoutParams(-1, -2));
        if (multiline) ChatExperience.counter(parent, e);
        return e;
    }

    /**
     * The counter label is added right after the field, so it sits beneath it. It uses
     * ChatText.count, not String.length, is filled once at once so any starting text is counted,
     * and refreshes on every change against a fixed display cap of 10000.
     */
    static void counter(LinearLayout parent, EditText editText) {
        TextView count = new TextView(editText.getContext());
        count.setTextSize(11); count.setTextColor(MallUi.SECONDARY); count.setGravity(Gravity.RIGHT);
        count.setPadding(8, 4, 12, 6); parent.addView(count);
        Runnable update = () -> count.setText(ChatText.count(editText.getText()) + " / 10000");
        update.run();
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { update.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Disables the trigger while the request is in flight to block repeat taps and re-enables it
     * on both outcomes; an error only shows a toast and never calls success. The trigger may be
     * null.
     */
    private void post(String action, JSONObject body, TextView trigger, Value<Object> success) {
        if (trigger != null) trigger.setEnabled(false);
        ApiClient.post(activity, action, body, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                if (trigger != null) trigger.setEnabled(true);
                success.accept(data);
            }
            public void onError(String message) {
                if (trigger != null) trigger.setEnabled(true);
                toast(message);
            }
        });
    }

    /**
     * Returns true for this request code even when nothing is used, so the caller stops routing.
     * The consumer is cleared first, so a second result cannot reuse it. If no URI comes back, the
     * toast is shown only for RESULT_OK, which means a cancelled picker stays silent.
     */
    boolean activityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != PICK_SCHEDULE_IMAGE) return false;
        Value<Uri> consumer = pendingImage; pendingImage = null;
        Uri uri = ChatGallery.selectedUri(intent);
        if (uri != null && consumer != null) consumer.accept(uri);
        else if (resultCode == Activity.RESULT_OK) toast("未读取到相册图片，请重新选择");
        return true;
    }

    /**
     * When both ids are positive the group wins: (5, 9) schedules to group 9. With neither
     * positive, a toast appears and no sheet opens.
     */
    void schedule(int targetUserId, int targetGroupId, String draftText) {
        if (targetUserId <= 0 && targetGroupId <= 0) { toast("请先打开一个会话"); return; }
        String scope = targetGroupId > 0 ? "group" : "chat";
        int target = targetGroupId > 0 ? targetGroupId : targetUserId;
        // 默认时间为五分钟后的整分钟。
        Calendar when = Calendar.getInstance();
        // From 10:03:27 this gives 10:08:27 and then 10:08:00, so the default is 4 minutes 33
        // seconds ahead.
        when.add(Calendar.MINUTE, 5); when.set(Calendar.SECOND, 0); when.set(Calendar.MILLISECOND, 0);
        // clientId is made once per sheet, so every press of the submit button in this sheet sends
        // the same client_message_id.
        final String[] mediaUrl = {""}; final boolean[] uploading = {false}; final String clientId = UUID.randomUUID().toString();
        // The array lets lambdas inside populate reach the dialog, which only exists once sheet()
        // returns.
        Dialog[] dialog = new Dialog[1];
        dialog[0] = sheet("定时发送", body -> {
            body.addView(label("设置后由服务器发送，关闭 App 也可执行。发送时仍会检查好友、群成员和禁言权限。", 13, MallUi.SECONDARY));
            EditText content = field(body, "文字内容（图片可附说明）", draftText, true);
            ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setVisibility(android.view.View.GONE);
            body.addView(preview, new LinearLayout.LayoutParams(-1, px(120)));
            TextView mediaState = label("尚未选择图片", 12, MallUi.SECONDARY); body.addView(mediaState);
            button(body, "从相册选择图片", () -> {
                // The consumer is stored before the gallery opens; if the sheet was dismissed in
                // the meantime, the picked image is dropped without an upload.
                pendingImage = uri -> {
                    if (!dialog[0].isShowing()) return;
                    uploading[0] = true; mediaState.setText("图片上传中…");
                    ApiClient.upload(activity, "upload.message", uri, new ApiClient.Callback() {
                        public void onSuccess(Object data) {
                            uploading[0] = false;
                            // An upload whose message_type is not image is answered with a toast
                            // and leaves mediaUrl unchanged; only an accepted image sets the URL,
                            // reveals the preview and loads it.
                            if (data instanceof JSONObject) {
                                JSONObject media = (JSONObject) data;
                                if (!"image".equals(media.optString("message_type"))) {
                                    toast("请选择图片"); return;
                                }
                                mediaUrl[0] = media.optString("url");
                                mediaState.setText("图片已上传"); preview.setVisibility(android.view.View.VISIBLE);
                                MallImages.bind(preview, mediaUrl[0], false);
                            }
                        }
                        public void onError(String message) {
                            uploading[0] = false; mediaState.setText("上传失败，请重试"); toast(message);
                        }
                    });
                };
                ChatGallery.open(activity, "image/*", PICK_SCHEDULE_IMAGE);
            }, false);
            // Clears only the URL and the preview, so a later submit falls back to a text message.
            button(body, "移除图片", () -> { mediaUrl[0] = ""; preview.setVisibility(android.view.View.GONE); mediaState.setText("尚未选择图片"); }, false);
            // Built with a no-op action because refresh needs the returned view; the real listener
            // is set just below.
            TextView timeText = button(body, "", () -> {}, false);
            // The z pattern appends the device's time zone name, so the user sees which zone the
            // chosen time is in.
            Runnable refresh = () -> timeText.setText("发送时间：" + new SimpleDateFormat("MM月dd日 HH:mm z", Locale.CHINA).format(when.getTime()));
            refresh.run();
            timeText.setOnClickListener(v -> {
                // The date goes into a clone, and when changes only after a time is also picked;
                // cancelling the time picker keeps the previous value.
                DatePickerDialog dateDialog = new DatePickerDialog(activity, (picker, year, month, day) -> {
                    Calendar copy = (Calendar) when.clone(); copy.set(year, month, day);
                    new TimePickerDialog(activity, (pickerTime, hour, minute) -> {
                        copy.set(Calendar.HOUR_OF_DAY, hour); copy.set(Calendar.MINUTE, minute);
                        when.setTimeInMillis(copy.getTimeInMillis()); refresh.run();
                    }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
                }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
                // The date range runs from today to 90 days ahead: 90 × 86,400,000 = 7,776,000,000
                // ms, which needs the long literal because it exceeds the int range.
                dateDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 90L * 86_400_000L);
                dateDialog.show();
            });
            TextView submit = button(body, "确认定时发送", () -> {}, true);
            submit.setOnClickListener(v -> {
                // Blocks submit while an upload is running, so a message cannot go out before its
                // image URL is known.
                if (uploading[0]) { toast("请等待图片上传完成"); return; }
                String text = content.getText().toString().trim();
                if (text.isEmpty() && mediaUrl[0].isEmpty()) { toast("请输入文字或选择图片"); return; }
                // Works in whole seconds and needs at least 30 seconds of lead: choosing 12:00:00
                // at 11:59:40 leaves 20 s and is rejected. The default time passes unless the
                // sheet stays open past about 4.5 minutes.
                long epoch = when.getTimeInMillis() / 1000L;
                if (epoch < System.currentTimeMillis() / 1000L + 30) { toast("请选择至少 30 秒后的时间"); return; }
                // An image with no text is sent with a placeholder as its content; message_type is
                // image exactly when an uploaded URL is set.
                post("chat.schedule.create", obj("scope", scope, "target_id", target,
                        "content", text.isEmpty() ? "[图片]" : text,
                        "message_type", mediaUrl[0].isEmpty() ? "text" : "image", "media_url", mediaUrl[0],
                        "client_message_id", clientId,
                        "send_at_epoch", epoch), submit, result -> {
                    // Dismisses only on success; on error post() re-enables submit and the sheet
                    // stays open for a retry with the same clientId.
                    dialog[0].dismiss(); toast("已设置定时发送，可在定时消息中查看或取消");
                });
            });
            button(body, "查看当前会话的定时消息", () -> schedules(targetUserId, targetGroupId), false);
        });
    }

    /**
     * Sends scope and target_id only when a conversation is given, using the same group-over-user
     * choice as schedule(); otherwise the query map is empty.
     */
    void schedules(int targetUserId, int targetGroupId) {
        java.util.Map<String, String> query = new java.util.HashMap<>();
        if (targetUserId > 0 || targetGroupId > 0) {
            query.put("scope", targetGroupId > 0 ? "group" : "chat");
            query.put("target_id", String.valueOf(targetGroupId > 0 ? targetGroupId : targetUserId));
        }
        ApiClient.get(activity, "chat.schedule.list", query, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                // A response that is not an array is treated as empty, so the sheet still opens
                // with the empty hint.
                JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                Dialog[] dialog = new Dialog[1];
                dialog[0] = sheet("定时消息", body -> {
                    if (list.length() == 0) body.addView(label("暂无定时消息，在聊天页点击「＋」→「定时发送」创建。", 14, MallUi.SECONDARY));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i); if (item == null) continue;
                        String status = item.optString("status");
                        // The three known statuses map to their own labels; any other value,
                        // including a missing one, shows the cancelled label.
                        String stateText = "pending".equals(status) ? "待发送" : "sent".equals(status) ? "已发送" : "failed".equals(status) ? "发送失败" : "已取消";
                        TextView row = label(item.optString("send_at") + "（北京时间） · " + stateText, 14, MallUi.INK);
                        row.setPadding(0, px(14), 0, px(4)); body.addView(row);
                        TextView preview = label((("image".equals(item.optString("message_type")) ? "[图片] " : "") + item.optString("content")), 13, MallUi.SECONDARY);
                        preview.setMaxLines(3); preview.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        body.addView(preview);
                        // Only failed items show an error line, falling back to a generic failure
                        // text when error_message is absent.
                        if ("failed".equals(status)) body.addView(label(item.optString("error_message", "发送失败"), 12, Color.rgb(190, 55, 55)));
                        // Only pending items get a cancel button; other statuses are shown
                        // read-only.
                        if ("pending".equals(status)) {
                            TextView cancel = button(body, "取消这条定时消息", () -> {}, false);
                            cancel.setOnClickListener(ignored -> new AlertDialog.Builder(activity)
                                    .setTitle("取消定时发送？").setNegativeButton("保留", null)
                                    .setPositiveButton("取消发送", (d, w) -> post("chat.schedule.cancel",
                                            obj("id", item.optInt("id")), cancel, result -> {
                                                // After a cancel succeeds, this sheet closes and
                                                // schedules() runs again, so the list opens fresh
                                                // with current statuses.
                                                dialog[0].dismiss(); schedules(targetUserId, targetGroupId);
                                            })).show());
                        }
                    }
                });
            }
            public void onError(String message) { toast(message); }
        });
    }

    // groupId 为 0 时直接编辑我的自动回复，否则列出群机器人规则。
    void rules(int groupId) {
        // group_id is always sent, including 0 for the personal auto-reply.
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        ApiClient.get(activity, "chat.rules.list", params, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                JSONArray rules = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                // In personal mode the list sheet is skipped: the first rule is edited, or a new
                // one when the list is empty, because optJSONObject then yields null.
                if (groupId == 0) { editRule(0, rules.optJSONObject(0)); return; }
                Dialog[] dialog = new Dialog[1];
                dialog[0] = sheet("群机器人", body -> {
                    body.addView(label("仅群主、管理员可设置。每条消息最多触发一次；自动回复不会再次触发机器人。", 13, MallUi.SECONDARY));
                    // The list sheet is dismissed before the editor opens, and saving in the
                    // editor does not reopen it.
                    button(body, "＋ 添加触发词规则", () -> { dialog[0].dismiss(); editRule(groupId, null); }, true);
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject rule = rules.optJSONObject(i); if (rule == null) continue;
                        button(body, (rule.optInt("enabled") == 1 ? "已开启 · " : "已关闭 · ") + rule.optString("keyword"),
                                () -> { dialog[0].dismiss(); editRule(groupId, rule); }, false);
                    }
                });
            }
            public void onError(String message) { toast(message); }
        });
    }

    /**
     * A null existing rule becomes an empty object, so the opt defaults apply: enabled 1, cooldown
     * 60 and id 0. The rule object is only read; saved values come from the views when save is
     * pressed.
     */
    private void editRule(int groupId, JSONObject existing) {
        JSONObject rule = existing == null ? new JSONObject() : existing; Dialog[] dialog = new Dialog[1];
        dialog[0] = sheet(groupId > 0 ? "编辑群回复规则" : "我的自动回复", body -> {
            body.addView(label(groupId > 0 ? "由当前管理员身份回复，并标记为自动回复。失去管理员权限后规则不再触发。"
                    : "开启后，好友发来消息时自动回复。对每位好友按间隔限频，关闭 App 也能回复。", 13, MallUi.SECONDARY));
            Switch enabled = new Switch(activity); enabled.setText("启用自动回复");
            enabled.setChecked(rule.optInt("enabled", 1) == 1); body.addView(enabled);
            // Only group rules get a keyword field; for a personal rule keyword stays null and an
            // empty keyword is sent.
            EditText keyword = groupId > 0 ? field(body, "触发词（最多 100 字）", rule.optString("keyword"), false) : null;
            // The switch is always built but added to the sheet only for groups; a personal rule
            // sends contains unless its stored match_mode was exact.
            Switch exact = new Switch(activity); exact.setText("完全匹配（关闭时包含触发词即可）");
            exact.setChecked("exact".equals(rule.optString("match_mode")));
            if (groupId > 0) body.addView(exact);
            EditText reply = field(body, "回复内容", rule.optString("reply_text"), true);
            EditText cooldown = field(body, "最短回复间隔 / 秒（30–86400）", String.valueOf(rule.optInt("cooldown_seconds", 60)), false);
            cooldown.setInputType(InputType.TYPE_CLASS_NUMBER); TextView save = button(body, "保存设置", () -> {}, true);
            save.setOnClickListener(v -> {
                // An empty or non-numeric interval makes parseInt throw and shows a toast; the
                // accepted range is 30 to 86400 inclusive, so 29 and 86401 are both rejected.
                int seconds; try { seconds = Integer.parseInt(cooldown.getText().toString()); } catch (Exception e) { toast("请填写回复间隔"); return; }
                if (reply.getText().toString().trim().isEmpty() || seconds < 30 || seconds > 86_400) { toast("请填写回复内容，间隔为 30–86400 秒"); return; }
                // The keyword length is measured with ChatText.count, the same measure the counter
                // uses, and must be 1 to 100 after trimming.
                if (keyword != null && (keyword.getText().toString().trim().isEmpty() || ChatText.count(keyword.getText()) > 100)) { toast("触发词为 1–100 字"); return; }
                // id is 0 for a new rule, and enabled is sent as a boolean although it is read
                // back as an int.
                post("chat.rules.save", obj("id", rule.optInt("id"), "group_id", groupId,
                        "enabled", enabled.isChecked(), "keyword", keyword == null ? "" : keyword.getText().toString().trim(),
                        "match_mode", exact.isChecked() ? "exact" : "contains", "reply_text", reply.getText().toString().trim(),
                        "cooldown_seconds", seconds), save, result -> { dialog[0].dismiss(); toast("自动回复设置已保存"); });
            });
            // Delete appears only for a saved rule with a positive id; it passes no trigger, so
            // nothing is disabled while the request runs.
            if (rule.optInt("id") > 0) button(body, "删除这条规则", () -> new AlertDialog.Builder(activity)
                    .setTitle("删除回复规则？").setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> post("chat.rules.delete",
                            obj("group_id", groupId, "id", rule.optInt("id")), null, result -> { dialog[0].dismiss(); toast("规则已删除"); })).show(), false);
        });
    }

    /**
     * Wraps a single message so both entry points share one path.
     */
    void forwardMessage(JSONObject source) { forwardMessages(new JSONArray().put(source)); }

    /**
     * A red packet anywhere in the batch stops the whole forward before any request, so none of
     * the messages are sent.
     */
    void forwardMessages(JSONArray sources) {
        for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            if (item != null && "red_packet".equals(item.optString("message_type"))) {
                toast("红包不可转发，请在目标会话重新发红包"); return;
            }
        }
        // Index 0 holds contacts and index 1 holds groups; ready marks a finished request whatever
        // its outcome.
        JSONArray[] targets = new JSONArray[2]; boolean[] ready = new boolean[2];
        Runnable render = () -> {
            // Runs after each response and returns until both are done, so the second completion
            // builds the sheet. A failed list stays null and is skipped, which means the other
            // list can still be shown.
            if (!ready[0] || !ready[1]) return;
            ArrayList<JSONObject> list = new ArrayList<>(); ArrayList<String> names = new ArrayList<>();
            for (int type = 0; type < 2; type++) if (targets[type] != null) for (int i = 0; i < targets[type].length(); i++) {
                JSONObject item = targets[type].optJSONObject(i); if (item == null) continue;
                list.add(obj("group", type == 1, "id", item.optInt("id")));
                // Groups show their name and contacts their remark, each falling back to the
                // nickname and then to a default label.
                String name = item.optString(type == 1 ? "name" : "remark"); if (name.isEmpty()) name = item.optString("nickname", "好友");
                names.add(name + (type == 1 ? " · 群聊" : ""));
            }
            if (list.isEmpty()) { toast("暂无可转发的好友或群聊"); return; }
            // One flag serves every row, so once a forward starts no second target can be
            // confirmed until it fails.
            Dialog[] dialog = new Dialog[1]; boolean[] sending = {false};
            dialog[0] = sheet("转发消息", body -> {
                EditText search = ChatExperience.this.field(body, "搜索好友 / 群聊", "", false);
                LinearLayout results = col(); body.addView(results);
                Runnable filter = () -> {
                    results.removeAllViews(); String word = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                    // Case-insensitive substring match on the display name; an empty query matches
                    // every entry.
                    for (int i = 0; i < list.size(); i++) if (names.get(i).toLowerCase(Locale.ROOT).contains(word)) {
                        int selected = i; button(results, names.get(i), () -> {
                            if (sending[0]) return;
                            new AlertDialog.Builder(activity).setTitle("转发给 " + names.get(selected))
                                    .setMessage("确认逐条转发这 " + sources.length() + " 条消息？")
                                    .setNegativeButton("取消", null).setPositiveButton("转发", (d, w) -> {
                                        // A group target is queued at once with chat id 0; a
                                        // contact first needs chats.create for its chat id, and
                                        // the flag is reset on any failure so the user can pick
                                        // again.
                                        if (sending[0]) return; sending[0] = true; JSONObject target = list.get(selected);
                                        if (target.optBoolean("group")) { activity.queueForwardMessages(0, target.optInt("id"), sources); dialog[0].dismiss(); }
                                        else ApiClient.post(activity, "chats.create", obj("peer_user_id", target.optInt("id")),
                                                new ApiClient.Callback() { public void onSuccess(Object data) {
                                                    int chat = data instanceof JSONObject ? ((JSONObject) data).optInt("chat_id") : 0;
                                                    if (chat <= 0) { sending[0] = false; ChatExperience.this.toast("无法创建会话"); return; }
                                                    activity.queueForwardMessages(chat, 0, sources); dialog[0].dismiss();
                                                } public void onError(String message) { sending[0] = false; ChatExperience.this.toast(message); } });
                                    }).show();
                        }, false);
                    }
                }; filter.run();
                search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
                    public void afterTextChanged(Editable s) {} });
            });
        };
        // Copies the loop index because the callback needs an effectively final value.
        for (int type = 0; type < 2; type++) { int kind = type;
            ApiClient.get(activity, type == 0 ? "contacts" : "groups", null, new ApiClient.Callback() {
                public void onSuccess(Object data) { targets[kind] = data instanceof JSONArray ? (JSONArray) data : new JSONArray(); ready[kind] = true; render.run(); }
                public void onError(String message) { ready[kind] = true; toast(message); render.run(); }
            });
        }
    }

    /**
     * Follows the same two-request pattern as forwardMessages but has no in-flight flag; each
     * target carries its own client id created when the list is built.
     */
    void shareProduct(JSONObject item) {
        JSONArray[] targets = new JSONArray[2]; boolean[] ready = new boolean[2];
        Runnable render = () -> {
            if (!ready[0] || !ready[1]) return;
            ArrayList<JSONObject> list = new ArrayList<>(); ArrayList<String> names = new ArrayList<>();
            for (int type = 0; type < 2; type++) if (targets[type] != null) for (int i = 0; i < targets[type].length(); i++) {
                JSONObject entry = targets[type].optJSONObject(i); if (entry == null) continue;
                // One client id per target while the sheet is open, so a second confirmation
                // sent before the first answers does not deliver a second card.
                list.add(obj("group", type == 1, "id", entry.optInt("id"), "client_message_id", UUID.randomUUID().toString()));
                String name = entry.optString(type == 1 ? "name" : "remark"); if (name.isEmpty()) name = entry.optString("nickname", "好友");
                names.add(name + (type == 1 ? " · 群聊" : ""));
            }
            if (list.isEmpty()) { toast("暂没有可分享的好友或群聊"); return; }
            Dialog[] dialog = new Dialog[1]; dialog[0] = sheet("发送商品卡", body -> {
                body.addView(label(item.optString("name"), 17, MallUi.INK));
                body.addView(label("选择好友或群聊，对方点击卡片即可查看商品", 12, MallUi.SECONDARY));
                EditText search = ChatExperience.this.field(body, "搜索好友 / 群聊", "", false);
                LinearLayout results = col(); body.addView(results);
                Runnable filter = () -> {
                    results.removeAllViews(); String word = search.getText().toString().toLowerCase(java.util.Locale.ROOT);
                    for (int i = 0; i < list.size(); i++) if (names.get(i).toLowerCase(java.util.Locale.ROOT).contains(word)) {
                        int selected = i; button(results, names.get(i), () -> new AlertDialog.Builder(activity)
                                .setTitle("发送给 " + names.get(selected)).setMessage(item.optString("name") + " · " +
                                        (!item.isNull("cny_price") && !item.optString("cny_price", "").isEmpty() ? "¥" + MallMoney.show(item.optString("cny_price")) + " CNY" : MallMoney.show(item.optString("spx_price")) + " SPX001"))
                                .setNegativeButton("取消", null).setPositiveButton("发送商品卡", (d, w) -> {
                                    JSONObject target = list.get(selected); boolean group = target.optBoolean("group"); int id = target.optInt("id");
                                    String clientId = target.optString("client_message_id");
                                    if (group) sendProduct(item, id, true, clientId, dialog[0]);
                                    else post("chats.create", obj("peer_user_id", id), null, data -> {
                                        if (data instanceof JSONObject) sendProduct(item, ((JSONObject) data).optInt("chat_id"), false, clientId, dialog[0]);
                                    });
                                }).show(), false);
                    }
                }; filter.run();
                search.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
                    public void afterTextChanged(Editable s) {}
                });
            });
        };
        for (int type = 0; type < 2; type++) { int kind = type;
            ApiClient.get(activity, type == 0 ? "contacts" : "groups", null, new ApiClient.Callback() {
                public void onSuccess(Object data) { targets[kind] = data instanceof JSONArray ? (JSONArray) data : new JSONArray(); ready[kind] = true; render.run(); }
                public void onError(String message) { ready[kind] = true; toast(message); render.run(); }
            });
        }
    }

    /**
     * Same two-request pattern, but the group being shared is left out of the group targets, and
     * contacts are tagged as friends in their labels.
     */
    void shareGroup(JSONObject group) {
        JSONArray[] loadedTargets = new JSONArray[2]; boolean[] requestsFinished = new boolean[2];
        Runnable renderTargets = () -> {
            if (!requestsFinished[0] || !requestsFinished[1]) return;
            ArrayList<JSONObject> targets = new ArrayList<>(); ArrayList<String> names = new ArrayList<>();
            for (int kind = 0; kind < 2; kind++) if (loadedTargets[kind] != null) for (int i = 0; i < loadedTargets[kind].length(); i++) {
                JSONObject item = loadedTargets[kind].optJSONObject(i);
                if (item == null || (kind == 1 && item.optInt("id") == group.optInt("id"))) continue;
                // Copies the display fields of the target so sharedGroupCardSent receives them
                // with the sent message.
                JSONObject target = obj("group", kind == 1, "id", item.optInt("id"),
                        "name", item.optString("name"), "nickname", item.optString("nickname"),
                        "remark", item.optString("remark"), "avatar_url", item.optString("avatar_url"));
                String name = kind == 1 ? item.optString("name") : item.optString("remark");
                if (name.isEmpty()) name = item.optString("nickname", "好友");
                targets.add(target); names.add(name + (kind == 1 ? " · 群聊" : " · 好友"));
            }
            if (targets.isEmpty()) { toast("暂无可分享的好友或其他群聊"); return; }
            Dialog[] dialog = new Dialog[1]; boolean[] sending = {false};
            dialog[0] = sheet("分享群组", body -> {
                body.addView(label(group.optString("name"), 17, MallUi.INK));
                body.addView(label("选择好友或其他群聊，发送可点击加入的群组卡片", 12, MallUi.SECONDARY));
                EditText search = field(body, "搜索好友 / 群聊", "", false);
                LinearLayout results = col(); body.addView(results);
                Runnable filter = () -> {
                    results.removeAllViews(); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                    // Counts the rows shown, so a query with no matches shows a hint instead of an
                    // empty list.
                    int matched = 0;
                    for (int i = 0; i < targets.size(); i++) if (names.get(i).toLowerCase(Locale.ROOT).contains(query)) {
                        int selected = i; button(results, names.get(i), () -> {
                            // While a send is running, further taps get a toast instead of a new
                            // confirmation.
                            if (sending[0]) { toast("群组卡片正在发送"); return; }
                            new AlertDialog.Builder(activity).setTitle("发送给 " + names.get(selected))
                                    .setMessage(group.optString("name") + " · 群组邀请")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("发送群组卡片", (d, w) -> {
                                        if (sending[0]) return; sending[0] = true;
                                        // A fresh client id is made for each confirmed send;
                                        // retries from the failure dialog reuse it.
                                        JSONObject target = targets.get(selected); String clientId = UUID.randomUUID().toString();
                                        if (target.optBoolean("group")) sendGroupCard(group, target, 0, clientId, dialog[0], sending);
                                        else ApiClient.post(activity, "chats.create", obj("peer_user_id", target.optInt("id")),
                                                new ApiClient.Callback() {
                                                    public void onSuccess(Object data) {
                                                        int chatId = data instanceof JSONObject ? ((JSONObject) data).optInt("chat_id") : 0;
                                                        if (chatId <= 0) { sending[0] = false; toast("无法创建会话，请重试"); return; }
                                                        sendGroupCard(group, target, chatId, clientId, dialog[0], sending);
                                                    }
                                                    public void onError(String message) { sending[0] = false; toast(message); }
                                                });
                                    }).show();
                        }, false);
                        matched++;
                    }
                    if (matched == 0) results.addView(label("没有匹配的好友或群聊", 13, MallUi.SECONDARY));
                };
                filter.run();
                search.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
                    public void afterTextChanged(Editable e) {}
                });
            });
        };
        for (int kind = 0; kind < 2; kind++) {
            int target = kind;
            ApiClient.get(activity, kind == 0 ? "contacts" : "groups", null, new ApiClient.Callback() {
                public void onSuccess(Object data) {
                    loadedTargets[target] = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                    requestsFinished[target] = true; renderTargets.run();
                }
                public void onError(String message) { requestsFinished[target] = true; toast(message); renderTargets.run(); }
            });
        }
    }

    /**
     * A group target is addressed by group_id and a contact by chat_id. The card is a text message
     * with share_group_id. Success clears the flag, passes the returned message to the activity
     * and closes the sheet. Failure clears the flag and offers a retry that resends with the same
     * clientId, checking the flag again so one retry runs at a time.
     */
    private void sendGroupCard(JSONObject group, JSONObject target, int chatId, String clientId, Dialog dialog, boolean[] sending) {
        boolean groupTarget = target.optBoolean("group"); int groupId = groupTarget ? target.optInt("id") : 0;
        JSONObject payload = obj(groupTarget ? "group_id" : "chat_id", groupTarget ? groupId : chatId,
                "share_group_id", group.optInt("id"), "message_type", "text", "client_message_id", clientId);
        ApiClient.post(activity, groupTarget ? "groups.messages.send" : "messages.send", payload, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                sending[0] = false;
                if (data instanceof JSONObject) activity.sharedGroupCardSent(chatId, groupId, target, (JSONObject) data);
                dialog.dismiss(); toast("群组卡片已发送");
            }
            public void onError(String message) {
                sending[0] = false;
                new AlertDialog.Builder(activity).setTitle("群组卡片发送失败").setMessage(message)
                        .setNegativeButton("取消", null).setPositiveButton("重试", (retry, which) -> {
                            if (!sending[0]) { sending[0] = true; sendGroupCard(group, target, chatId, clientId, dialog, sending); }
                        }).show();
            }
        });
    }

    /**
     * For a group, chatId carries the group id. A send that repeats clientId is answered with the
     * first message, so the same card is not delivered twice.
     */
    private void sendProduct(JSONObject item, int chatId, boolean group, String clientId, Dialog dialog) {
        // Passes no trigger; on error post() only shows a toast and the share sheet stays open.
        post(group ? "groups.messages.send" : "messages.send", obj(group ? "group_id" : "chat_id", chatId,
                "product_id", item.optInt("id"), "message_type", "product", "client_message_id", clientId), null, data -> {
                    dialog.dismiss(); toast("商品卡已发送，点击即可查看商品");
                });
    }
}
