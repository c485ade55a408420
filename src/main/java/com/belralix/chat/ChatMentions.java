/*
 * Shows a dialog for picking a group member to mention, with an everyone option, a search box and
 * a scrolling result list. Typing is debounced, and each query is loaded from groups.mentions
 * through ApiClient. A shared generation counter drops responses that arrive after a newer query,
 * an edit or dismissal. Picking a row or the everyone option calls selected.choose and then closes
 * the dialog.
 */
package com.belralix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatMentions {
    interface Selected {
        void choose(int id, String name);
    }

    interface Loader {
        void load(String q);
    }

    static Dialog show(Activity activity, int group, int ownerId, Selected selected) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Rounded density is the integer unit for all spacing, and it is at least 1 so sizes never
        // collapse to zero: a density of 2.75 gives 3.
        int dp = Math.max(1, Math.round(activity.getResources().getDisplayMetrics().density));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20 * dp, 18 * dp, 20 * dp, 16 * dp);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        title.setText("选择提醒的成员");
        title.setTextSize(19);
        title.setTextColor(0xff172334);
        root.addView(title);
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("搜索群友名字");
        root.addView(search, new LinearLayout.LayoutParams(-1, 52 * dp));
        TextView all = new TextView(activity);
        all.setText("@ 全体成员");
        all.setTextColor(0xff2869ea);
        all.setTextSize(16);
        all.setPadding(0, 16 * dp, 0, 16 * dp);
        root.addView(all);
        all.setOnClickListener(v -> {
            // The id -1 stands for the whole group; member rows only ever pass positive ids.
            selected.choose(-1, "全体成员");
            dialog.dismiss();
        });
        ScrollView scroll = new ScrollView(activity);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Zero height with weight 1 makes the list fill the space left between the search box and
        // the cancel button.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView cancel = new TextView(activity);
        cancel.setText("取消");
        cancel.setTextSize(16);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, 14 * dp, 0, 0);
        root.addView(cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);
        dialog.show();
        if (dialog.getWindow() != null) {
            // Width is the screen minus 32dp, capped at 420dp: with 1080px and dp = 3 that is
            // min(984, 1260) = 984px.
            dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - 32 * dp, 420 * dp), 440 * dp);
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the lambdas and callbacks below share and change these values.
        int[] generation = {0};
        Runnable[] debounce = {null};
        Loader[] load = new Loader[1];
        load[0] = query -> {
            // Each load takes a new number, and its response is used only if that number is still
            // the latest and the dialog is still showing.
            int request = ++generation[0];
            rows.removeAllViews();
            TextView status = new TextView(activity);
            status.setText("正在加载…");
            rows.addView(status);
            HashMap<String, String> params = new HashMap<>();
            params.put("group_id", String.valueOf(group));
            params.put("q", query);
            ApiClient.get(activity, "groups.mentions", params, new ApiClient.Callback() {
                @Override
                public void onSuccess(Object result) {
                    if (!dialog.isShowing() || request != generation[0]) return;
                    rows.removeAllViews();
                    // Any result that is not a JSON array is treated as an empty list.
                    JSONArray members = result instanceof JSONArray ? (JSONArray) result : new JSONArray();
                    for (int index = 0; index < members.length(); index++) {
                        JSONObject item = members.optJSONObject(index);
                        if (item == null) continue;
                        // user_id falls back to id and then to 0, and 0 is skipped just below.
                        int id = item.optInt("user_id", item.optInt("id"));
                        // Rows are also skipped for the id passed in as ownerId.
                        if (id <= 0 || id == ownerId) continue;
                        // The first of display name, remark and nickname that is not empty,
                        // "null" or "undefined" is shown; with none of them, the placeholder.
                        String name = "群友";
                        for (String key : new String[]{"nickname", "contact_remark", "display_name"}) {
                            String value = item.optString(key);
                            if (!value.trim().isEmpty() && !"null".equalsIgnoreCase(value)
                                    && !"undefined".equalsIgnoreCase(value)) name = value;
                        }
                        TextView row = new TextView(activity);
                        row.setText(name);
                        row.setTextSize(16);
                        row.setTextColor(0xff172334);
                        row.setPadding(0, 14 * dp, 0, 14 * dp);
                        rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
                        // An effectively final copy, so the click lambda can capture it.
                        String selectedName = name;
                        row.setOnClickListener(event -> {
                            selected.choose(id, selectedName);
                            dialog.dismiss();
                        });
                    }
                    // No children here means every entry was skipped or the list was empty.
                    if (rows.getChildCount() == 0) {
                        TextView empty = new TextView(activity);
                        empty.setText("没有找到匹配的群友");
                        rows.addView(empty);
                    }
                }

                @Override
                public void onError(String message) {
                    if (!dialog.isShowing() || request != generation[0]) return;
                    rows.removeAllViews();
                    TextView error = new TextView(activity);
                    error.setText(message + " · 点击重试");
                    rows.addView(error);
                    // Setting the same text fires the text watcher, which schedules a new
                    // debounced load of the current query.
                    error.setOnClickListener(v -> search.setText(search.getText()));
                }
            });
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Bumping the counter right away discards any response still in flight, even
                // before the debounced reload runs.
                generation[0]++;
                if (debounce[0] != null) handler.removeCallbacks(debounce[0]);
                // Each edit cancels the pending load, so only text left unchanged for 220ms is
                // sent.
                debounce[0] = () -> load[0].load(s.toString().trim());
                handler.postDelayed(debounce[0], 220);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.setOnDismissListener(ignored -> {
            // After dismissal, late responses fail the generation check, and the pending debounced
            // load is removed.
            generation[0]++;
            handler.removeCallbacksAndMessages(null);
        });
        // The first load uses an empty query and runs at once, without the debounce.
        load[0].load("");
        return dialog;
    }
}
