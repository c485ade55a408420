package com.belralix.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

final class MallCommerce {
    private static final int MALL_SCAN = 23072;
    static final int PICK_IMAGE = 4250;
    static final int PICK_VIDEO = 23089;

    private boolean active;
    private boolean external;

    private final MainActivity a;

    private final ArrayList<ApiClient.RequestHandle> pageReads = new ArrayList<>();
    private long pageEpoch;
    private LinearLayout pageBar;
    private LinearLayout pageRoot;
    private ScrollView pageScroll;

    private Runnable screen;
    private MallProductDraft productDraft;
    private Runnable productCapture;
    private Runnable productDiscard;
    private boolean leavingProduct;
    private String productBaseline = "";
    private String productSaved = "";
    private final Handler formHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoSaveProduct = this::saveProductLocal;
    // Saves the product draft every second while a capture is active.
    private final Runnable scanProduct = new Runnable() {
        public void run() {
            if (productCapture == null) return;
            saveProductLocal();
            formHandler.postDelayed(this, 1_000L);
        }
    };
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();

    private ArrayList<Uri> batchUris;
    private boolean batchFailed;
    private String batchFailure = "";
    private int batchIndex, batchSuccess, batchGeneration;
    private boolean imageUploading;
    private MallSession uploadIdentity;
    private long uploadPage;
    interface Value<T> { void accept(T value); }
    private Value<ArrayList<String>> multiDone;
    private Value<String> multiStatus;
    private String multiEndpoint;
    private int multiMax;

    interface Pick { void selected(Uri uri); }
    private Pick pick;
    private Value<String> pickStatus;
    private Consumer<Uri> videoPick;
    private Consumer<String> videoState;
    MallCommerce(MainActivity a) { this.a = a; }
    private void cancelPageReads() {
        for (ApiClient.RequestHandle read : pageReads) read.cancel();
        pageReads.clear();
    }

    /**
     * Saving before the timers are removed keeps the latest edits when the app goes to the
     * background.
     */
    void pause() {
        saveProductLocal();
        formHandler.removeCallbacks(scanProduct);
        formHandler.removeCallbacks(autoSaveProduct);
    }
    /**
     * The periodic scan restarts only when a capture is active, one second after returning.
     */
    void foreground() {
        if (productCapture != null) {
            formHandler.removeCallbacks(scanProduct);
            formHandler.postDelayed(scanProduct, 1_000L);
        }
    }
    void dispose() {
        saveProductLocal();
        productCapture = null;
        clearBatch();
        formHandler.removeCallbacksAndMessages(null);
        cancelPageReads();
        pageEpoch++;
        active = false;
    }

    /**
     * Each edit restarts a 300 ms timer, so a burst of typing causes one save.
     */
    private void changedProduct() {
        formHandler.removeCallbacks(autoSaveProduct);
        formHandler.postDelayed(autoSaveProduct, 300L);
    }
    private void saveProductLocal() {
        if (productCapture == null || productDraft == null) return;
        productCapture.run();
    }
    private void stopProductCapture() {
        productCapture = null;
        productDiscard = null;
        formHandler.removeCallbacks(scanProduct);
        formHandler.removeCallbacks(autoSaveProduct);
    }

    /**
     * The stored draft is cleared before capture stops; stopProductCapture alone leaves the draft
     * data in place.
     */
    private void clearProductLocal() {
        if (productDraft != null) productDraft.clear();
        stopProductCapture();
    }
    /**
     * A callback counts only while the mall is active, no page change has bumped pageEpoch since
     * the request began, and the session captured then is still valid.
     */
    private boolean pageValid(MallSession session, long epoch) {
        return active && epoch == pageEpoch && session.valid(a);
    }

    void externalPage() {
        saveProductLocal();
        stopProductCapture();
        clearBatch();
        cancelPageReads();
        pageEpoch++;
        // external is set only while the mall is active, so resume does not rebuild a screen the
        // mall has already left.
        if (active) external = true;
    }
    void resume() {
        // Only a return from an external page rebuilds the screen, since externalPage cancelled
        // its reads and bumped the epoch.
        boolean wasExternal = external;
        external = false;
        active = true;
        if (wasExternal && screen != null) screen.run();
    }
    private void clearBatch() {
        // Bumping the generation makes uploadValid reject callbacks from any earlier batch.
        batchGeneration++;
        batchUris = null;
        batchFailed = false;
        batchFailure = "";
        batchIndex = batchSuccess = 0;
        imageUploading = false;
        multiDone = null;
        multiStatus = null;
        multiEndpoint = null;
        multiMax = 0;
        pick = null;
        pickStatus = null;
        uploadIdentity = null;
    }
    private boolean uploadValid(int generation) {
        return generation == batchGeneration && uploadIdentity != null
                && pageValid(uploadIdentity, uploadPage);
    }
    /**
     * For example, 2 successes out of 5 with a failure at batchIndex 2 reads "已完成 2 / 5 张；第 3
     * 张失败：…", with the failed image numbered from 1.
     */
    private String batchSummary() {
        if (batchUris == null) return "";
        return "已完成 " + batchSuccess + " / " + batchUris.size() + " 张"
                + (batchFailed ? "；第 " + (batchIndex + 1) + " 张失败：" + batchFailure : "");
    }
    /**
     * Retry sends the same batchIndex again; skipBatch moves past it instead.
     */
    private void retryBatch() {
        if (!batchFailed || imageUploading || uploadIdentity == null
                || !pageValid(uploadIdentity, uploadPage)) return;
        batchFailed = false;
        uploadBatch();
    }
    private void skipBatch() {
        if (!batchFailed || imageUploading || batchUris == null) return;
        batchIndex++;
        batchFailed = false;
        uploadBatch();
    }
    private void cancelBatch() {
        // The batch cannot be cleared while an upload is in flight.
        if (imageUploading) {
            toast("请等待当前图片完成后取消");
            return;
        }
        // The status callback and the summary are read before clearBatch, which nulls both fields
        // and resets the counts.
        Value<String> status = multiStatus;
        String summary = batchSummary();
        clearBatch();
        if (status != null) status.accept(summary + "；已取消剩余图片");
        saveProductLocal();
    }

    boolean back() {
        if (!active) return false;
        // leavingProduct is true only during the nested back() call from a dialog button, so that
        // call skips this prompt and goes on to navigate.
        if (!leavingProduct && productCapture != null) {
            saveProductLocal();
            // This must run after saveProductLocal, which refreshes productSaved; an unchanged
            // draft leaves the page without asking.
            if (!productSaved.equals(productBaseline)) {
                new AlertDialog.Builder(a).setTitle("保存商品修改？")
                        .setMessage("已在本机暂存，可下次恢复；尚未发布到商城。")
                        .setNegativeButton("继续编辑", null)
                        .setNeutralButton("放弃本次修改", (dialog, which) -> {
                            if (productDiscard != null) productDiscard.run();
                            clearProductLocal();
                            leavingProduct = true;
                            back();
                            leavingProduct = false;
                        })
                        .setPositiveButton("保留草稿并返回", (dialog, which) -> {
                            saveProductLocal();
                            productCapture = null;
                            leavingProduct = true;
                            back();
                            leavingProduct = false;
                        })
                        .show();
                return true;
            }
        }
        // Saving has to come before clearing productCapture, because saveProductLocal does nothing
        // once the capture is null.
        saveProductLocal();
        productCapture = null;
        cancelPageReads();
        pageEpoch++;
        clearBatch();
        // A screen popped from history replaces the current one and is not pushed again; the mall
        // exits only when history is empty.
        if (!history.isEmpty()) {
            screen = history.pop();
            external = false;
            screen.run();
            return true;
        }
        active = false;
        screen = null;
        external = false;
        a.mallExit();
        return true;
    }
    void reset() {
        saveProductLocal();
        productCapture = null;
        formHandler.removeCallbacksAndMessages(null);
        cancelPageReads();
        pageEpoch++;
        clearBatch();
        history.clear();
        screen = null;
        active = false;
        external = false;
    }
    private void show(Runnable next) {
        // Entering from outside or returning from an external page starts a fresh history instead
        // of stacking onto a stale one.
        if (!active || external) {
            history.clear();
            a.mallBeforeNavigation();
        } else if (screen != null) {
            history.push(screen);
        }
        active = true;
        screen = next;
        next.run();
    }
    /**
     * Unlike show, the current screen is not pushed, so back skips it.
     */
    private void replace(Runnable next) {
        active = true;
        screen = next;
        next.run();
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, 14 dp is 38.5 plus 0.5, which truncates to 39
     * px.
     */
    private int dp(int value) {
        return (int) (value * a.getResources().getDisplayMetrics().density + .5f);
    }
    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(a);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }
    private TextView title(String value) {
        TextView view = text(value, 18, MallUi.INK);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setPadding(0, dp(12), 0, dp(9));
        return view;
    }
    private LinearLayout card(LinearLayout root) {
        LinearLayout card = col();
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        card.setBackground(MallUi.surface(a, Color.WHITE, 16, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        root.addView(card, params);
        return card;
    }
    private TextView action(LinearLayout root, String label, Runnable click, boolean primary) {
        TextView button = text(label, 15, primary ? Color.WHITE : MallUi.PRIMARY);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(13), dp(12), dp(13));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(primary ? MallUi.primaryButton(a)
                : MallUi.surface(a, MallUi.TINT, 14, false));
        MallUi.touch(button, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(4));
        root.addView(button, params);
        button.setOnClickListener(v -> click.run());
        return button;
    }
    private EditText field(LinearLayout root, String label, String initial, boolean multiline) {
        root.addView(text(label, 12, MallUi.SECONDARY));
        EditText editText = new EditText(a);
        editText.setText(initial);
        editText.setTextSize(15);
        editText.setTextColor(MallUi.INK);
        editText.setSingleLine(!multiline);
        if (multiline) { editText.setMinLines(3); editText.setGravity(Gravity.TOP); }
        editText.setPadding(dp(12), dp(10), dp(12), dp(10));
        editText.setBackground(MallUi.surface(a, MallUi.BACKGROUND, 12, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(14));
        root.addView(editText, params);
        return editText;
    }
    /**
     * Every new page saves the draft and drops uploads and reads from the previous page before it
     * bumps the epoch.
     */
    private LinearLayout page(String heading) {
        saveProductLocal();
        productCapture = null;
        clearBatch();
        cancelPageReads();
        pageEpoch++;
        external = false;
        LinearLayout root = col();
        root.setBackgroundColor(MallUi.BACKGROUND);
        LinearLayout top = row();
        top.setPadding(dp(8), dp(6), dp(14), dp(6));
        top.setBackgroundColor(Color.WHITE);
        top.setElevation(dp(1));
        View back = MallUi.icon(a, "back", MallUi.PRIMARY);
        back.setContentDescription("返回");
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        back.setOnClickListener(v -> back());
        TextView heading_view = title(heading);
        heading_view.setPadding(0, 0, 0, 0);
        top.addView(heading_view, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = col();
        content.setPadding(dp(14), dp(14), dp(14), dp(28));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        pageScroll = scroll;
        pageRoot = root;
        a.mallShow(root);
        return content;
    }

    private void toast(String text) {
        AppNotice.show(a, text);
    }
    /**
     * Arguments alternate between key and value. A trailing key without a value, or a key that is
     * not a String, is caught, and the pairs put before it remain.
     */
    private JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
        } catch (Exception ignored) { }
        return object;
    }
    private String str(JSONObject object, String key) {
        // A missing key and a JSON null both give an empty string.
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }
    private void get(String endpoint, Map<String, String> params, Value<Object> success) {
        get(endpoint, params, success, this::toast);
    }
    private void get(String endpoint, Map<String, String> params, Value<Object> success, Value<String> failure) {
        MallSession session = new MallSession(a);
        long epoch = pageEpoch;
        // Read handles are kept so that leaving the page cancels them; the epoch check still drops
        // any response that arrives anyway.
        ApiClient.RequestHandle read = ApiClient.get(a, endpoint, params, new ApiClient.Callback() {
            public void onSuccess(Object response) {
                if (pageValid(session, epoch)) success.accept(response);
            }
            public void onError(String message) {
                if (pageValid(session, epoch)) failure.accept(message);
            }
        });
        pageReads.add(read);
    }
    private void post(String endpoint, JSONObject body, TextView lock, Value<Object> success) {
        MallSession session = new MallSession(a);
        long epoch = pageEpoch;
        if (lock != null) lock.setEnabled(false);
        // Posts are not tracked in pageReads, so they run to completion; only the epoch and
        // session check stops their results from reaching a replaced page.
        ApiClient.post(a, endpoint, body, new ApiClient.Callback() {
            public void onSuccess(Object response) {
                // A stale response returns before re-enabling the lock, so the button on the old
                // page stays disabled.
                if (!pageValid(session, epoch)) return;
                if (lock != null) lock.setEnabled(true);
                success.accept(response);
            }
            public void onError(String message) {
                if (!pageValid(session, epoch)) return;
                if (lock != null) lock.setEnabled(true);
                toast(message);
            }
        });
    }
    /**
     * Arguments alternate between key and value, and an odd count throws. A repeated key keeps its
     * last value.
     */
    private Map<String, String> args(String... values) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]);
        return map;
    }
    private ImageView image(LinearLayout root, String url, int height, boolean natural) {
        ImageView view = new ImageView(a);
        view.setBackground(MallUi.surface(a, MallUi.TINT, 12, false));
        view.setClipToOutline(true);
        view.setScaleType(natural ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (natural) view.setAdjustViewBounds(true);
        // A height of 0 means the image wraps its content; any other value is a size in dp.
        root.addView(view, new LinearLayout.LayoutParams(-1,
                height == 0 ? -2 : dp(height)));
        MallImages.bind(view, url, natural);
        return view;
    }
    private void preview(String url) {
        Dialog dialog = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = col();
        root.setBackgroundColor(Color.BLACK);
        ScrollView scroll = new ScrollView(a);
        LinearLayout content = col();
        image(content, url, 0, true);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        action(root, "关闭", dialog::dismiss, false);
        dialog.setContentView(root);
        dialog.show();
    }
}
