/*
 * Runs the mall screens that MainActivity hosts: product detail and purchase, checkout and
 * payment, addresses, buyer orders and after-sales, and the merchant side for products, drafts,
 * stock, orders, settlements and redemptions. Each screen is a Runnable that builds its views
 * through page or productPage. show pushes the current screen onto a history stack, and back pops
 * and reruns the previous one. A page epoch moves on every page change, and a MallSession check
 * runs with it. Together they decide whether any network reply may still touch the screen. Image
 * and video picks leave callbacks in fields that activityResult completes later. The product
 * editor keeps a local draft through a capture Runnable driven by a main-thread Handler.
 */
package com.belralix.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance belongs to one MainActivity and calls back into it for hooks such as mallShow,
 * mallBeforeNavigation and mallExit. Its fields are plain, unsynchronised state. The only thread
 * it starts, the video upload, hands its results back through runOnUiThread before touching
 * anything.
 */
final class MallCommerce {
    /**
     * Request codes matched in activityResult: MALL_SCAN for the QR scanner, PICK_IMAGE for single
     * and multiple image picks, and PICK_VIDEO for the product video. They must differ from each
     * other, because activityResult branches on the code alone.
     */
    private static final int MALL_SCAN = 23072;
    static final int PICK_IMAGE = 4250;
    static final int PICK_VIDEO = 23089;

    /**
     * True while a mall screen is showing. dispose and reset clear it, and so does back when the
     * history runs out. pageValid requires it, so every late callback is dropped once the mall is
     * left.
     */
    private boolean active;
    /**
     * Set by externalPage when a non-mall page covers the mall while it is active. resume reads
     * and clears it to decide whether to rebuild the current screen. show treats it like an
     * inactive mall and starts a new history.
     */
    private boolean external;

    private final MainActivity activity;

    /**
     * Handles for GET requests started through get for the current page. Each page change cancels
     * them all. POST requests are not kept here; only the epoch check in pageValid filters their
     * replies.
     */
    private final ArrayList<ApiClient.RequestHandle> pageReads = new ArrayList<>();
    /**
     * Counter bumped on every page build and teardown. Each callback captures the value when its
     * request starts, and pageValid compares against it. A reply that arrives after the user moved
     * on is therefore ignored, even when its request could not be cancelled.
     */
    private long pageEpoch;
    /**
     * Bar, root and scroll view of the page built most recently by page or productPage. detail and
     * productForm append a pinned footer to pageRoot, and the tab sync in productForm scrolls
     * pageScroll.
     */
    private LinearLayout pageBar;
    private LinearLayout pageRoot;
    private ScrollView pageScroll;

    /**
     * Runnable that built the screen now shown. show pushes it to history before switching, back
     * pops and reruns the previous one, and resume reruns it after an external page.
     */
    private Runnable screen;
    /**
     * Local draft store of the open product form. productForm assigns it, and clearProductLocal
     * wipes its contents after publish or discard.
     */
    private MallProductDraft productDraft;
    /**
     * Set by productForm to copy the form into the product object and the local draft. It is null
     * whenever no product form is live, which makes saveProductLocal do nothing.
     */
    private Runnable productCapture;
    /**
     * Puts the product object back to productBaseline. back runs it when the user chooses to throw
     * away this session's edits.
     */
    private Runnable productDiscard;
    /**
     * Set only around the recursive back call made from the unsaved-changes dialog, so that second
     * call skips the prompt and actually leaves.
     */
    private boolean leavingProduct;
    /**
     * productBaseline is the snapshot taken when the form opened or after a server draft save.
     * productSaved is the latest captured snapshot. back compares the two to detect unsaved edits.
     * An empty productSaved tells the capture that its first run only records the baseline.
     */
    private String productBaseline = "";
    private String productSaved = "";
    /**
     * Bound to the main looper, so the debounced save and the periodic scan run on the UI thread,
     * where the form views can be read.
     */
    private final Handler formHandler = new Handler(Looper.getMainLooper());
    /**
     * Debounced save that changedProduct posts. It goes through saveProductLocal, the same path
     * scanProduct uses.
     */
    private final Runnable autoSaveProduct = this::saveProductLocal;
    // Saves the product draft every second while a capture is active.
    private final Runnable scanProduct = new Runnable() {
        // Reschedules itself only while a capture exists. Once productCapture is null, the next
        // tick returns without reposting and the loop ends by itself.
        public void run() {
            if (productCapture == null) return;
            saveProductLocal();
            formHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Back stack of earlier screens, used through push and pop. reset clears it, and show clears
     * it when the mall is entered fresh or after an external page.
     */
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();

    /**
     * Multi-image upload state. batchUris is the trimmed selection and batchIndex the image to
     * send next. batchSuccess counts finished images. batchFailed and batchFailure describe an
     * upload that stopped and waits for retry, skip or cancel.
     */
    private ArrayList<Uri> batchUris;
    private boolean batchFailed;
    private String batchFailure = "";
    /**
     * batchGeneration is bumped by clearBatch and by each new pick. Every upload callback keeps
     * the value it started with, and uploadValid rejects it once the counter has moved on.
     */
    private int batchIndex, batchSuccess, batchGeneration;
    /**
     * True while one image request is in flight. It blocks new image and video picks, draft
     * saving, publishing, cancelBatch, retryBatch and skipBatch.
     */
    private boolean imageUploading;
    /**
     * Session and page epoch captured when a pick starts. uploadValid and activityResult check
     * them again, so results that reach another page or session are dropped.
     */
    private MallSession uploadIdentity;
    private long uploadPage;
    /**
     * Single-method callback used for status lines, upload results and JSON replies.
     */
    interface Value<T> { void accept(T value); }
    /**
     * Completion and status callbacks of a multi-image pick, with its upload endpoint and the
     * number of images still allowed. A non-null multiDone is how activityResult tells a pending
     * multi pick from a single pick, since both share PICK_IMAGE.
     */
    private Value<ArrayList<String>> multiDone;
    private Value<String> multiStatus;
    private String multiEndpoint;
    private int multiMax;

    /**
     * Callback held in pick until activityResult delivers the image chosen by a single pick.
     */
    interface Pick { void selected(Uri uri); }
    private Pick pick;
    private Value<String> pickStatus;
    /**
     * activityResult passes the chosen video to videoPick, and uses videoState for a message when
     * nothing was chosen. productForm sets both each time its upload button is tapped.
     */
    private Consumer<Uri> videoPick;
    private Consumer<String> videoState;
    MallCommerce(MainActivity activity) { this.activity = activity; }
    /**
     * Cancels every tracked GET of the page and forgets the handles, so the list holds only
     * requests of the current page.
     */
    private void cancelPageReads() {
        for (ApiClient.RequestHandle read : pageReads) read.cancel();
        pageReads.clear();
    }

    /**
     * Saves the form once, then stops both timers while the activity is in the background.
     * foreground restarts only the periodic scan. A pending debounced save is dropped, because
     * this method has just saved.
     */
    void pause() {
        saveProductLocal();
        formHandler.removeCallbacks(scanProduct);
        formHandler.removeCallbacks(autoSaveProduct);
    }
    /**
     * Restarts the one-second scan only while a product form is capturing. Removing it first keeps
     * a second copy from being queued.
     */
    void foreground() {
        if (productCapture != null) {
            formHandler.removeCallbacks(scanProduct);
            formHandler.postDelayed(scanProduct, 1_000L);
        }
    }
    /**
     * Final teardown. It saves the last edits before productCapture is cleared, drops all pending
     * handler work, cancels reads and bumps the epoch, so any callback still in flight fails
     * pageValid.
     */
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
     * Debounces autosave: each change cancels the pending save and reposts it 300 ms later. Five
     * keystrokes 100 ms apart give a single save, about 300 ms after the last one.
     */
    private void changedProduct() {
        formHandler.removeCallbacks(autoSaveProduct);
        formHandler.postDelayed(autoSaveProduct, 300L);
    }
    /**
     * Runs the capture only when both a form capture and its draft store exist. It is called
     * before every teardown so edits survive navigation.
     */
    private void saveProductLocal() {
        if (productCapture == null || productDraft == null) return;
        productCapture.run();
    }
    /**
     * Stops capturing and clears the discard hook and both timers. Unlike clearProductLocal, it
     * leaves the stored draft in place.
     */
    private void stopProductCapture() {
        productCapture = null;
        productDiscard = null;
        formHandler.removeCallbacks(scanProduct);
        formHandler.removeCallbacks(autoSaveProduct);
    }

    /**
     * Clears the stored draft before stopping the capture. The draft store field stays set, but
     * with capture null nothing writes the draft back afterwards.
     */
    private void clearProductLocal() {
        if (productDraft != null) productDraft.clear();
        stopProductCapture();
    }
    /**
     * A callback is current only when the mall is still active, no page change has happened since
     * it started, and its captured session still passes MallSession.valid for this activity.
     */
    private boolean pageValid(MallSession session, long epoch) {
        return active && epoch == pageEpoch && session.valid(activity);
    }

    /**
     * Called when a non-mall page opens over the mall. It saves the form, drops uploads and page
     * reads, and bumps the epoch. external is set only if the mall was active, so resume knows to
     * rebuild.
     */
    void externalPage() {
        saveProductLocal();
        stopProductCapture();
        clearBatch();
        cancelPageReads();
        pageEpoch++;
        if (active) external = true;
    }
    /**
     * Marks the mall active again. The current screen is rerun only after an external page, and
     * rerunning builds a fresh page that moves the epoch once more.
     */
    void resume() {
        boolean wasExternal = external;
        external = false;
        active = true;
        if (wasExternal && screen != null) screen.run();
    }
    /**
     * The generation is bumped first, which invalidates every upload callback still in flight.
     * Then all batch, multi-pick and single-pick state is reset. With uploadIdentity nulled, a
     * gallery result that arrives later is discarded by activityResult.
     */
    private void clearBatch() {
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
    /**
     * An upload result counts only when no clearBatch or new pick has run since it started, and
     * the page captured at pick time is still current.
     */
    private boolean uploadValid(int generation) {
        return generation == batchGeneration && uploadIdentity != null
                && pageValid(uploadIdentity, uploadPage);
    }
    /**
     * Builds the progress line. With five images, two done and the third failing, it reports 2 / 5
     * done and then the failure message for image 3. batchIndex + 1 turns the zero-based index
     * into that image number.
     */
    private String batchSummary() {
        if (batchUris == null) return "";
        return "已完成 " + batchSuccess + " / " + batchUris.size() + " 张"
                + (batchFailed ? "；第 " + (batchIndex + 1) + " 张失败：" + batchFailure : "");
    }
    /**
     * Retries the same image: batchIndex does not move, so uploadBatch resends the uri at that
     * index. It does nothing unless a failure is pending, nothing is uploading and the pick's page
     * is still current.
     */
    private void retryBatch() {
        if (!batchFailed || imageUploading || uploadIdentity == null
                || !pageValid(uploadIdentity, uploadPage)) return;
        batchFailed = false;
        uploadBatch();
    }
    /**
     * Skips the failed image by advancing batchIndex. uploadBatch then goes on with the next
     * image, or ends the batch if the failed image was the last.
     */
    private void skipBatch() {
        if (!batchFailed || imageUploading || batchUris == null) return;
        batchIndex++;
        batchFailed = false;
        uploadBatch();
    }
    /**
     * Refuses while an image request is running, since that request's callback would still deliver
     * a result. The status callback and summary are read before clearBatch nulls them, so the user
     * still sees how many images finished.
     */
    private void cancelBatch() {
        if (imageUploading) {
            toast("请等待当前图片完成后取消");
            return;
        }
        Value<String> status = multiStatus;
        String summary = batchSummary();
        clearBatch();
        if (status != null) status.accept(summary + "；已取消剩余图片");
        saveProductLocal();
    }

    /**
     * Returns false only when the mall is inactive, letting the activity handle back. On a product
     * form whose capture differs from the baseline, it shows a three-way dialog and consumes the
     * press. Otherwise it tears the page down and either reruns the previous screen or leaves the
     * mall.
     */
    boolean back() {
        if (!active) return false;
        if (!leavingProduct && productCapture != null) {
            // Captures first, so productSaved holds the latest field values when it is compared
            // with the baseline.
            saveProductLocal();
            if (!productSaved.equals(productBaseline)) {
                new AlertDialog.Builder(activity).setTitle("保存商品修改？")
                        .setMessage("已在本机暂存，可下次恢复；尚未发布到商城。")
                        .setNegativeButton("继续编辑", null)
                        .setNeutralButton("放弃本次修改", (dialog, which) -> {
                            // Discard restores the product object from the baseline and wipes the
                            // local draft. back is then re-entered with leavingProduct set, so the
                            // dialog is skipped.
                            if (productDiscard != null) productDiscard.run();
                            clearProductLocal();
                            leavingProduct = true;
                            back();
                            leavingProduct = false;
                        })
                        .setPositiveButton("保留草稿并返回", (dialog, which) -> {
                            // Keep saves once more and nulls the capture, so the recursive back
                            // neither prompts again nor writes the draft afterwards.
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
        // Order matters here. The form is saved while its capture still exists, and only then are
        // reads cancelled and the epoch bumped, before the next screen is built.
        saveProductLocal();
        productCapture = null;
        cancelPageReads();
        pageEpoch++;
        clearBatch();
        // Pops the previous screen and builds it from scratch. A screen built through page or
        // productPage bumps the epoch again and reloads its data.
        if (!history.isEmpty()) {
            screen = history.pop();
            external = false;
            screen.run();
            return true;
        }
        // With the history empty, the mall closes and the activity is told to leave it.
        active = false;
        screen = null;
        external = false;
        activity.mallExit();
        return true;
    }
    /**
     * Full reset for leaving the mall. Like dispose it saves first; it also forgets the history
     * and the current screen.
     */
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
    /**
     * Forward navigation. Entering the mall fresh, or coming back from an external page, starts a
     * new history and calls mallBeforeNavigation; otherwise the current screen is pushed. From a
     * product detail, showing checkout pushes the detail, and back later pops and rebuilds it.
     */
    private void show(Runnable next) {
        if (!active || external) {
            history.clear();
            activity.mallBeforeNavigation();
        } else if (screen != null) {
            history.push(screen);
        }
        active = true;
        screen = next;
        next.run();
    }
    /**
     * Switches screens without touching history. Used for reloads, tab and page switches, and
     * result pages the user should not return to.
     */
    private void replace(Runnable next) {
        active = true;
        screen = next;
        next.run();
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 14 dp gives 14 × 2.75
     * + 0.5 = 39.0, which is cast to 39 px.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }
    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    /**
     * Every label, title and button here is built by this factory, so the extra 3 dp of line
     * spacing applies throughout.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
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
    /**
     * Adds a white rounded card to root with a 10 dp gap below it, and returns the card for its
     * content.
     */
    private LinearLayout card(LinearLayout root) {
        LinearLayout card = col();
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        card.setBackground(MallUi.surface(activity, Color.WHITE, 16, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        root.addView(card, params);
        return card;
    }
    /**
     * Adds a full-width button at least 48 dp tall; primary buttons get the filled background and
     * white text. The click Runnable is wrapped in a listener. Callers that need the button object
     * pass an empty Runnable and set their own listener afterwards.
     */
    private TextView action(LinearLayout root, String label, Runnable click, boolean primary) {
        TextView button = text(label, 15, primary ? Color.WHITE : MallUi.PRIMARY);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(13), dp(12), dp(13));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(primary ? MallUi.primaryButton(activity)
                : MallUi.surface(activity, MallUi.TINT, 14, false));
        MallUi.touch(button, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(4));
        root.addView(button, params);
        button.setOnClickListener(v -> click.run());
        return button;
    }
    /**
     * Adds a caption and an input below it. A multiline input starts at three lines, with its text
     * aligned to the top.
     */
    private EditText field(LinearLayout root, String label, String initial, boolean multiline) {
        root.addView(text(label, 12, MallUi.SECONDARY));
        EditText editText = new EditText(activity);
        editText.setText(initial);
        editText.setTextSize(15);
        editText.setTextColor(MallUi.INK);
        editText.setSingleLine(!multiline);
        if (multiline) { editText.setMinLines(3); editText.setGravity(Gravity.TOP); }
        editText.setPadding(dp(12), dp(10), dp(12), dp(10));
        editText.setBackground(MallUi.surface(activity, MallUi.BACKGROUND, 12, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(14));
        root.addView(editText, params);
        return editText;
    }
    /**
     * Builds a standard page. It first does the same teardown as back: it ends the previous page's
     * form capture, uploads and reads, and moves to a new epoch. Callbacks from the old page then
     * fail pageValid. The returned layout is the scrolling content area.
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
        View back = MallUi.icon(activity, "back", MallUi.PRIMARY);
        back.setContentDescription("返回");
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        back.setOnClickListener(v -> back());
        TextView heading_view = title(heading);
        heading_view.setPadding(0, 0, 0, 0);
        top.addView(heading_view, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = col();
        content.setPadding(dp(14), dp(14), dp(14), dp(28));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Kept in fields so detail and productForm can add a footer to pageRoot, outside the
        // scroll view.
        pageScroll = scroll;
        pageRoot = root;
        activity.mallShow(root);
        return content;
    }

    private void toast(String text) {
        AppNotice.show(activity, text);
    }
    /**
     * Builds a JSON object from alternating key and value arguments; keys must be Strings. If a
     * put fails, filling stops and the object built so far is returned.
     */
    private JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
        } catch (Exception ignored) { }
        return object;
    }
    /**
     * Null-safe read that also turns a JSON null into an empty string. optString alone would
     * return the text null for a JSON null.
     */
    private String str(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }
    /**
     * Reads that pass no failure callback show errors as a toast.
     */
    private void get(String endpoint, Map<String, String> params, Value<Object> success) {
        get(endpoint, params, success, this::toast);
    }
    /**
     * Session and epoch are captured when the read starts, and both callbacks are dropped unless
     * pageValid still holds when the reply arrives. The handle joins pageReads, so the next page
     * change cancels it.
     */
    private void get(String endpoint, Map<String, String> params, Value<Object> success, Value<String> failure) {
        MallSession session = new MallSession(activity);
        long epoch = pageEpoch;
        ApiClient.RequestHandle read = ApiClient.get(activity, endpoint, params, new ApiClient.Callback() {
            public void onSuccess(Object response) {
                if (pageValid(session, epoch)) success.accept(response);
            }
            public void onError(String message) {
                if (pageValid(session, epoch)) failure.accept(message);
            }
        });
        pageReads.add(read);
    }
    /**
     * Writes are not cancelled on navigation; only the epoch check drops their late replies. The
     * optional lock button stays disabled during the request. It is re-enabled only while its page
     * is current, since otherwise it belongs to a discarded view. Errors are always shown as a
     * toast.
     */
    private void post(String endpoint, JSONObject body, TextView lock, Value<Object> success) {
        MallSession session = new MallSession(activity);
        long epoch = pageEpoch;
        if (lock != null) lock.setEnabled(false);
        ApiClient.post(activity, endpoint, body, new ApiClient.Callback() {
            public void onSuccess(Object response) {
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
     * Builds query parameters from alternating key and value strings.
     */
    private Map<String, String> args(String... values) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]);
        return map;
    }
    /**
     * Adds an image that fills the width. height 0 means wrap content; any other value is a height
     * in dp. natural keeps the whole picture with FIT_CENTER and adjusted bounds instead of
     * cropping it.
     */
    private ImageView image(LinearLayout root, String url, int height, boolean natural) {
        ImageView view = new ImageView(activity);
        view.setBackground(MallUi.surface(activity, MallUi.TINT, 12, false));
        view.setClipToOutline(true);
        view.setScaleType(natural ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (natural) view.setAdjustViewBounds(true);
        root.addView(view, new LinearLayout.LayoutParams(-1,
                height == 0 ? -2 : dp(height)));
        MallImages.bind(view, url, natural);
        return view;
    }
    /**
     * Full-screen black dialog with the image at full width inside a scroll view, and a close
     * button below it.
     */
    private void preview(String url) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = col();
        root.setBackgroundColor(Color.BLACK);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = col();
        image(content, url, 0, true);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        action(root, "关闭", dialog::dismiss, false);
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Uploads a picked video on a worker thread named product-video-upload. Session and epoch are
     * taken on the UI thread before the thread starts. The final success and failure callbacks run
     * on the UI thread and are dropped if the page changed. The two earlier progress messages are
     * posted without that check.
     */
    private void uploadProductVideo(Uri uri, Value<String> done, Value<String> status) {
        MallSession identity = new MallSession(activity);
        long page = pageEpoch;
        new Thread(() -> {
            HttpURLConnection c = null;
            File file = null;
            try {
                activity.runOnUiThread(() -> status.accept("正在读取视频…"));
                file = File.createTempFile("product-video-", ".mp4", activity.getCacheDir());
                // Filled in by the copy loop. Copying into a temp file gives the exact byte count
                // before the request is opened, which fixed-length streaming needs.
                long size;
                // Copy the picked video into a temp file, refusing anything over 64 MB
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("无法读取视频文件");
                    // 64 KB buffer. The running total is checked before each chunk is written, so
                    // the temp file never grows beyond the limit.
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // 64 × 1024 × 1024 = 67,108,864 bytes. A longer stream aborts the copy,
                        // and the finally block deletes the partial file.
                        if (total > 64L * 1024 * 1024) throw new IOException("视频不能超过 64 MB");
                        out.write(buffer, 0, read);
                    }
                    size = total;
                }
                // Anything under 1 KB is rejected as an empty video.
                if (size < 1024) throw new IOException("视频文件为空");
                activity.runOnUiThread(() -> status.accept("正在上传视频…"));
                // Multipart boundary built from the current time in milliseconds.
                String b = "spx" + System.currentTimeMillis();
                c = ApiClient.openConnection(activity, ApiClient.actionUrl(
                        activity, "merchant.product.video", new HashMap<>()));
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(20000);
                // 20 s to connect and 5 minutes to read, so the server has time to answer after a
                // large body.
                c.setReadTimeout(300000);
                c.setRequestProperty("Authorization", "Bearer " + ApiClient.token(activity));
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
                // One multipart part named "file". The closing boundary after the bytes ends the
                // body. Its known length lets the body stream instead of being held in memory.
                byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"video.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8");
                byte[] tail = ("\r\n--" + b + "--\r\n").getBytes("UTF-8");
                // The declared length must equal the bytes written: the head, exactly size bytes
                // of the temp file, then the tail. A 10,000,000-byte file with a 150-byte head and
                // a 40-byte tail declares 10,000,190.
                c.setFixedLengthStreamingMode(head.length + size + tail.length);
                try (OutputStream o = c.getOutputStream();
                     FileInputStream in = new FileInputStream(file)) {
                    o.write(head);
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) o.write(buffer, 0, read);
                    o.write(tail);
                }
                // A 2xx status reads the normal stream and anything else the error stream, so the
                // server's JSON message can be shown either way.
                int code = c.getResponseCode();
                InputStream rs = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream br = new ByteArrayOutputStream();
                if (rs != null) { byte[] buf = new byte[8192]; int n;
                    while ((n = rs.read(buf)) != -1) br.write(buf, 0, n); rs.close(); }
                // The body must be JSON with code 0 and a data.url. A body that is not JSON throws
                // while parsing, and the parser's message becomes the failure text.
                JSONObject json = new JSONObject(br.toString("UTF-8"));
                if (code < 200 || code >= 300 || json.optInt("code", -1) != 0)
                    throw new IOException(json.optString("message", "上传失败"));
                JSONObject data = json.optJSONObject("data");
                String url = data == null ? "" : data.optString("url", "");
                if (url.isEmpty()) throw new IOException("服务器未返回视频地址");
                // processing only changes the final status, which then says the video is still
                // being transcoded.
                boolean processing = data != null && data.optBoolean("processing", false);
                activity.runOnUiThread(() -> {
                    if (!pageValid(identity, page)) return;
                    done.accept(url);
                    status.accept(processing ? "视频已上传，正在转码，稍后可播放" : "视频已上传");
                });
            } catch (Exception error) {
                // An exception without a message falls back to a generic failure text.
                String message = error.getMessage() == null ? "视频上传失败" : error.getMessage();
                activity.runOnUiThread(() -> { if (pageValid(identity, page)) status.accept("上传失败：" + message); });
            } finally {
                // Runs on every path, so the connection is closed and the temp copy removed
                // whether the upload succeeded or failed.
                if (c != null) c.disconnect();
                if (file != null) file.delete();
            }
        }, "product-video-upload").start();
    }

    /**
     * Overload without a status line; its status messages are discarded.
     */
    private void pickImage(String endpoint, Value<String> done) { pickImage(endpoint, done, ignored -> {}); }

    /**
     * Starts a single image pick. Only one single or multi upload may be pending at a time. A new
     * pick takes the current session, epoch and a fresh generation, which invalidates older upload
     * callbacks.
     */
    private void pickImage(String endpoint, Value<String> done, Value<String> status) {
        if (imageUploading || pick != null) {
            toast("请等待当前图片上传完成");
            return;
        }
        uploadIdentity = new MallSession(activity);
        uploadPage = pageEpoch;
        int generation = ++batchGeneration;
        pickStatus = status;
        status.accept("已打开相册，请选择一张图片");
        // Stored for activityResult to invoke when request PICK_IMAGE returns.
        pick = selected -> {
            // Checks validity again when the gallery returns, since the user may have left the
            // page in the meantime.
            if (!uploadValid(generation)) return;
            imageUploading = true;
            status.accept("正在处理并上传图片…");
            toast("正在上传图片…");
            MallUpload.upload(activity, endpoint, selected, new ApiClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (!uploadValid(generation)) return;
                    String url = data instanceof JSONObject ? ((JSONObject) data).optString("url", "").trim() : "";
                    // An empty url, or the text null that optString gives for JSON null, goes to
                    // onError so the status line and toast explain the failure.
                    if (url.isEmpty() || url.equals("null")) {
                        onError("服务器未返回图片地址，请重试"); return;
                    }
                    // The busy flag is cleared before done and the status update run. The save
                    // that follows keeps the new image in the local draft.
                    imageUploading = false;
                    done.accept(url);
                    saveProductLocal();
                    status.accept("图片已上传");
                }

                @Override
                public void onError(String message) {
                    if (!uploadValid(generation)) return;
                    imageUploading = false;
                    status.accept("上传失败：" + message + "，请重新选择图片重试");
                    toast(message);
                }
            });
        };
        // If no gallery could be opened, the pending callback is removed so the busy check does
        // not block the next tap.
        if (!ChatGallery.open(activity, "image/*", PICK_IMAGE)) {
            pick = null;
            pickStatus = null;
            status.accept("无法打开相册，请启用系统相册后重试");
        }
    }

    /**
     * Starts a multi-image pick. A pending single pick, a running upload or an unfinished batch
     * blocks it. max is clamped to at least 1 and later caps how many picked images are kept.
     */
    private void pickImages(String endpoint, int max, Value<ArrayList<String>> done, Value<String> status) {
        if (imageUploading || pick != null || multiDone != null) {
            toast("请等待当前图片上传完成");
            return;
        }
        uploadIdentity = new MallSession(activity);
        uploadPage = pageEpoch;
        batchGeneration++;
        multiEndpoint = endpoint;
        multiDone = done;
        multiStatus = status;
        multiMax = Math.max(1, max);
        status.accept("已打开相册，请选择多张图片");
        if (!ChatGallery.openMultiple(activity, "image/*", PICK_IMAGE)) {
            multiDone = null;
            multiStatus = null;
            multiEndpoint = null;
            multiMax = 0;
            status.accept("无法打开相册，请启用系统相册后重试");
        }
    }

    // Uploads the batch one image at a time, chaining the next upload from each success
    private void uploadBatch() {
        // Each call captures the current generation, so an upload started before a cancel or a new
        // pick is ignored when it completes.
        int generation = batchGeneration;
        if (!uploadValid(generation) || batchUris == null) return;
        // Every image has been handled. The status callback and summary are read before clearBatch
        // nulls them. With three images that all succeed, batchIndex reaches 3, the list size, and
        // the final line reports 3 / 3 followed by the end note.
        if (batchIndex >= batchUris.size()) {
            imageUploading = false;
            batchFailed = false;
            Value<String> status = multiStatus;
            String summary = batchSummary();
            clearBatch();
            if (status != null) status.accept(summary + "；上传结束");
            saveProductLocal();
            return;
        }
        // Marks an upload as running, so new picks and saves wait, and reports which image,
        // counted from 1, is being sent.
        imageUploading = true;
        batchFailed = false;
        if (multiStatus != null) multiStatus.accept("正在上传第 " + (batchIndex + 1) + " / "
                + batchUris.size() + " 张；已完成 " + batchSuccess + " 张");
        MallUpload.upload(activity, multiEndpoint, batchUris.get(batchIndex), new ApiClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (!uploadValid(generation)) return;
                String url = data instanceof JSONObject ? ((JSONObject) data).optString("url", "").trim() : "";
                if (url.isEmpty() || url.equals("null")) { onError("服务器未返回图片地址"); return; }
                // Each success passes a one-element list to the editor at once, so the strip grows
                // image by image. The next image then starts through another call to uploadBatch.
                batchSuccess++;
                batchIndex++;
                if (multiDone != null) multiDone.accept(new ArrayList<>(Collections.singletonList(url)));
                saveProductLocal();
                uploadBatch();
            }

            @Override
            public void onError(String message) {
                if (!uploadValid(generation)) return;
                imageUploading = false;
                batchFailed = true;
                batchFailure = message;
                if (multiStatus != null) multiStatus.accept(batchSummary() + "。可重试本张、跳过或取消剩余。");
                saveProductLocal();
            }
        });
    }

    /**
     * Returns true when this class handled the request code. PICK_VIDEO and MALL_SCAN are consumed
     * whatever the result; unknown codes return false to the caller.
     */
    boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_VIDEO) {
            // The callback is taken and cleared first, so a second result for the same request
            // does nothing.
            Consumer<Uri> done = videoPick;
            videoPick = null;
            if (done != null) {
                Uri uri = ChatGallery.selectedUri(data);
                if (uri != null) done.accept(uri);
                else if (videoState != null) videoState.accept("未选择视频，点击上传按钮可重试");
            }
            return true;
        }
        if (requestCode == MALL_SCAN) {
            // -1 is Activity.RESULT_OK. A cancelled scan, or one without data, is consumed without
            // a message.
            if (resultCode == -1 && data != null) {
                String raw = data.getStringExtra("SCAN_RESULT");
                if (raw != null) confirmRedeem(raw.trim());
            }
            return true;
        }
        // Request PICK_IMAGE is shared by the single-image and multi-image picks.
        if (requestCode != PICK_IMAGE) return false;
        // The pick belongs to a page or session that is gone, so all pending pick state is dropped
        // and the result ignored.
        if (uploadIdentity == null || !pageValid(uploadIdentity, uploadPage)) {
            clearBatch();
            return true;
        }
        // A pending multiDone marks a multi pick. An empty selection ends it with a retry hint.
        // Otherwise at most multiMax images are kept: picking 10 with room for 3 uploads the first
        // 3 of the returned list.
        if (multiDone != null) {
            Value<String> status = multiStatus;
            ArrayList<Uri> uris = new ArrayList<>(ChatGallery.selectedUris(data));
            if (uris.isEmpty()) {
                multiDone = null;
                multiStatus = null;
                multiEndpoint = null;
                multiMax = 0;
                if (status != null) status.accept("未选择图片，点击批量选择按钮可重试");
                return true;
            }
            batchUris = new ArrayList<>(uris.subList(0, Math.min(uris.size(), multiMax)));
            batchIndex = batchSuccess = 0;
            batchFailed = false;
            uploadBatch();
            return true;
        }
        // Single pick. The callback and status are taken and cleared before use, so a duplicate
        // result cannot start a second upload.
        Pick done = pick;
        Value<String> status = pickStatus;
        pick = null;
        pickStatus = null;
        Uri uri = ChatGallery.selectedUri(data);
        Log.i("SPXGallery", "product result=" + resultCode + " selected=" + (uri != null)
                + " pending=" + (done != null));
        // A result with no pending single-pick callback is reported as an expired pick.
        if (done == null) {
            toast("本次选图已失效，请重新点击选择图片");
            return true;
        }
        // No image plus a result other than OK counts as a cancelled pick. OK with no readable
        // image is treated below as a read failure.
        if (uri == null && resultCode != -1) {
            if (status != null) status.accept("未选择图片，点击选图按钮可重试");
            return true;
        }
        if (uri == null) {
            if (status != null) status.accept("未读取到相册图片，请重新选择");
            toast("未读取到相册图片，请重新选择");
            return true;
        }
        done.selected(uri);
        return true;
    }

    /**
     * Name and phone on the first line, then province, city, district and detail joined without
     * separators. Absent keys become empty strings.
     */
    private String addressText(JSONObject item) {
        return str(item, "name") + "  " + str(item, "phone") + "\n"
                + str(item, "province") + str(item, "city") + str(item, "district") + str(item, "detail");
    }

    /**
     * Maps status and order_type to the buyer's label. For pending, local means awaiting use,
     * digital awaiting delivery, and anything else awaiting shipment. For shipped, digital means
     * awaiting confirmation and anything else awaiting receipt. Unknown statuses are shown as
     * their raw value.
     */
    private String status(JSONObject item) {
        String s = str(item, "status");
        if (s.equals("pending")) return str(item, "order_type").equals("local") ? "待使用"
                : str(item, "order_type").equals("digital") ? "待交付" : "待发货";
        if (s.equals("shipped")) return str(item, "order_type").equals("digital") ? "待确认交付" : "待收货";
        if (s.equals("delivered") || s.equals("completed")) return "已完成";
        if (s.equals("refunded")) return "已退款";
        if (s.equals("cancelled")) return "已取消";
        return s;
    }

    /**
     * Opens a product. The Buy state is created once here and reused whenever the detail screen is
     * rebuilt from history.
     */
    void product(JSONObject product) {
        Buy buy = new Buy(product);
        show(() -> detail(buy));
    }

    /** Purchase state for one product: chosen sku, quantity, note, address and quote. */
    static final class Buy {
        /**
         * The product JSON as received. sku is the chosen variant, or null while one still has to
         * be picked in the sheet.
         */
        JSONObject product;
        JSONObject sku;          // null = "pick inside the sheet" (multiple variants)
        /**
         * Quantity starts at 1. quote holds the last checkout.quote reply and is reset whenever
         * sku, quantity or address change, so payment always needs a fresh quote.
         */
        int quantity = 1;
        String note = "";
        JSONObject address;
        JSONObject quote;

        /**
         * Sets the starting sku by variant count. With none, a default sku is built from the
         * product's own prices and stock; with exactly one, it is preselected; with two or more,
         * sku stays null.
         */
        Buy(JSONObject product) {
            this.product = product;
            JSONArray vs = product.optJSONArray("variants");
            if (vs == null || vs.length() == 0) {
                // Without variants, a default sku is built from the product's own price and stock.
                JSONObject synthetic = new JSONObject();
                // A failed put is swallowed, leaving the default sku partly filled.
                this.sku = synthetic;
                try {
                    synthetic.put("id", "default");
                    synthetic.put("name", "标准规格");
                    synthetic.put("price", product.optString("spx_price"));
                    synthetic.put("cny_price", product.optString("cny_price"));
                    synthetic.put("stock", product.optInt("stock"));
                } catch (Exception e) {
                }
            } else if (vs.length() == 1) {
                // The single variant is used as it is; its stock is checked only when buying.
                this.sku = vs.optJSONObject(0);
            }
        }
    }

    /**
     * Builds the product detail page. It has a gallery with a position counter, the title, a price
     * line whose live conversion refreshes every 30 seconds, a row of commitments, and the sku
     * selector. Optional group and shop cards follow, then three content tabs and a pinned
     * purchase footer. The Buy object carries sku and quantity through the sku sheet and checkout.
     */
    private void detail(Buy buy) {
        JSONObject product = buy.product;
        LinearLayout page = productPage(product);

        // Gallery: SKU image first, then product images, de-duplicated.
        JSONArray product_images = product.optJSONArray("images");
        // The SKU image goes first, then the product images, skipping empty entries and any repeat
        // of the SKU image. With no images at all, the product's image_url becomes the only slide.
        if (product_images == null) product_images = new JSONArray();
        String sku_image = buy.sku == null ? "" : str(buy.sku, "image_url");
        JSONArray images = new JSONArray();
        if (!sku_image.isEmpty()) images.put(sku_image);
        for (int image_position = 0; image_position < product_images.length(); image_position++) {
            String candidate = product_images.optString(image_position);
            if (candidate != null && !candidate.isEmpty() && !candidate.equals(sku_image)) {
                images.put(candidate);
            }
        }
        if (images.length() == 0) images.put(str(product, "image_url"));
        HorizontalScrollView gallery_scroller = new HorizontalScrollView(activity);
        gallery_scroller.setHorizontalScrollBarEnabled(false);
        gallery_scroller.setBackground(MallUi.surface(activity, MallUi.TINT, 20, false));
        gallery_scroller.setClipToOutline(true);
        LinearLayout gallery_strip = row();
        gallery_strip.setGravity(Gravity.CENTER);
        final ArrayList<View> gallery_slides = new ArrayList<>();
        for (int image_position = 0; image_position < images.length(); image_position++) {
            final String image_url = images.optString(image_position);
            FrameLayout slide = new FrameLayout(activity);
            slide.setForegroundGravity(Gravity.CENTER);
            ImageView image = new ImageView(activity);
            // FIT_CENTER shows the whole picture, including tall and wide artwork.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription(str(product, "name")
                    + "，图片 " + (image_position + 1));
            slide.addView(image, new FrameLayout.LayoutParams(-1, -1,
                    Gravity.CENTER));
            // Each slide starts 280 dp wide; the layout listener below widens it to the gallery's
            // real width.
            gallery_strip.addView(slide, new LinearLayout.LayoutParams(dp(280), -1));
            MallImages.bind(image, image_url, true);
            image.setOnClickListener(clicked -> preview(image_url));
            gallery_slides.add(slide);
        }
        gallery_scroller.addView(gallery_strip, new FrameLayout.LayoutParams(
                -2, -1));
        // Each slide takes the full gallery width; the height follows the width, bounded by
        // the page height and a fixed range.
        LinearLayout.LayoutParams gallery = new LinearLayout.LayoutParams(-1, dp(235));
        // Starts 235 dp tall until the first layout computes the adaptive height.
        page.addView(gallery_scroller, gallery);
        final LinearLayout detail_page = pageRoot;
        gallery_scroller.addOnLayoutChangeListener((detail_view, left, top, right, bottom,
                old_left, old_top, old_right, old_bottom) -> {
            int gallery_width = right - left;
            // Skips a zero width or an unchanged width. Setting the height triggers another
            // layout, and this guard stops that pass from repeating the work. At density 3 with a
            // 2000 px page and a 1000 px width: max(540, 600) = 600 and min(900, 780) = 780, so
            // the height becomes 600 px.
            if (gallery_width <= 0 || gallery_width == old_right - old_left) return;
            for (View gallery_slide : gallery_slides) {
                LinearLayout.LayoutParams slide_params
                        = (LinearLayout.LayoutParams) gallery_slide.getLayoutParams();
                slide_params.width = gallery_width;
                gallery_slide.setLayoutParams(slide_params);
            }
            int adaptive_height = Math.min(Math.max(dp(180),
                            Math.round(detail_page.getHeight() * 0.30f)),
                    Math.min(dp(300), Math.round(gallery_width * 0.78f)));
            gallery_scroller.getLayoutParams().height = adaptive_height;
            gallery_scroller.requestLayout();
        });
        TextView position = text("1 / " + images.length() + "  ·  左右滑动，点击放大", 10,
                MallUi.SECONDARY);
        position.setGravity(Gravity.END);
        position.setPadding(0, dp(6), dp(3), dp(8));
        page.addView(position);
        gallery_scroller.setOnScrollChangeListener((scroll_view, scroll_x, scroll_y,
                old_x, old_y) -> {
            int viewport_width = gallery_scroller.getWidth();
            if (viewport_width <= 0) return;
            // Rounds to the slide nearest the centre. With a 1000 px viewport at scroll 1600:
            // (1600 + 500) / 1000 = 2, plus 1 gives slide 3, capped at the image count.
            int visible_page = Math.min(images.length(),
                    ((scroll_x + viewport_width / 2) / viewport_width) + 1);
            position.setText(visible_page + " / " + images.length()
                    + "  ·  左右滑动，点击放大");
        });

        // Commerce summary; specifications and details have tabs below.
        TextView product_title = title(str(product, "name"));
        product_title.setTextSize(22);
        product_title.setPadding(dp(4), dp(3), dp(4), dp(4));
        page.addView(product_title);

        TextView summary = text(str(product, "description"), 12, MallUi.SECONDARY);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setPadding(dp(4), 0, dp(4), dp(10));
        page.addView(summary);

        TextView price = text("", 28, MallUi.PRIMARY);
        price.setTypeface(null, Typeface.BOLD);
        price.setPadding(dp(4), 0, 0, dp(2));
        page.addView(price);

        TextView reference = text("SPX001 实时换算中…", 13, MallUi.SECONDARY);
        reference.setPadding(dp(4), 0, dp(4), dp(10));
        page.addView(reference);
        // One-element array so the refresh callbacks can replace the valuation that the price
        // runnable reads.
        final JSONObject[] valuation = { product.optJSONObject("valuation") };
        final Runnable updatePrice = new MallCommerceBuyRunnable(this, buy, product, price, valuation, reference);
        updatePrice.run();
        // Refreshes the market quote every 30 seconds while the price view is attached;
        // the callbacks are removed on detach.
        final Runnable refreshMarket = new Runnable() {
            // Stops for good once the view leaves the window or the activity is finishing.
            // Reattaching posts it again through the listener below.
            @Override public void run() {
                if (!reference.isAttachedToWindow() || activity.isFinishing()) return;
                if (reference.getWindowVisibility() != View.VISIBLE) {
                    // While hidden, skip the request and check again on the next tick.
                    reference.postDelayed(this, 30_000L);
                    return;
                }
                // The loop reposts itself after every reply, whether it succeeded or failed.
                Runnable refresh = this;
                // Goes straight through ApiClient.get, so this read is not in pageReads; the
                // view's attachment, not the page epoch, limits how long it runs.
                ApiClient.get(activity, "mall.valuation", null, new ApiClient.Callback() {
                    @Override public void onSuccess(Object value) {
                        if (!reference.isAttachedToWindow()) return;
                        if (value instanceof JSONObject) {
                            valuation[0] = (JSONObject) value;
                            updatePrice.run();
                        }
                        reference.postDelayed(refresh, 30_000L);
                    }
                    @Override public void onError(String message) {
                        if (!reference.isAttachedToWindow()) return;
                        valuation[0] = null;
                        updatePrice.run();
                        if (!str(buy.sku == null ? product : buy.sku, "cny_price").isEmpty())
                            reference.setText("SPX001 行情暂不可用，正在重试…");
                        reference.postDelayed(refresh, 30_000L);
                    }
                });
            }
        };
        reference.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                reference.removeCallbacks(refreshMarket);
                reference.post(refreshMarket);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                reference.removeCallbacks(refreshMarket);
            }
        });
        // A view that is already attached gets no attach callback for this attachment, so the loop
        // is started here. The listener removes callbacks before posting, which keeps copies from
        // piling up.
        if (reference.isAttachedToWindow()) reference.post(refreshMarket);

        // Commitments: delivery window, shipping or terms, and live stock.
        String type = str(product, "product_type");
        // Three equal-width cells: the delivery or validity promise, the shipping or usage mode,
        // and the stock. delivery_days defaults to 3, and 0 is shown as same day. A physical
        // shipping fee that formats as 0.00 is labelled free shipping.
        LinearLayout trust = row();
        trust.setPadding(dp(4), dp(2), dp(4), dp(12));
        int delivery_days = product.optInt("delivery_days", 3);
        String delivery = delivery_days == 0 ? "当日" : delivery_days + " 天内";
        String promise = type.equals("local")
                ? product.optInt("service_valid_days", 30) + " 天内有效"
                : delivery + (type.equals("physical") ? "发货" : "交付");
        String shipping = type.equals("physical")
                ? "0.00".equals(MallMoney.show(product.optString("shipping_fee", "0")))
                        ? "包邮" : "运费 " + MallMoney.show(str(product, "shipping_fee"))
                          + " SPX001"
                : type.equals("local")
                        ? product.optInt("appointment_required") == 1 ? "需预约"
                                : "到店使用"
                        : "线上交付";
        String stock = "库存 " + product.optInt("stock") + " 件";
        for (String item : new String[] { promise, shipping, stock }) {
            TextView cell = text(item, 11, MallUi.SECONDARY);
            cell.setGravity(Gravity.CENTER);
            trust.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(trust);

        // Specification selector.
        LinearLayout selector = card(page);
        // Tapping the card opens the sku sheet; confirming redraws both the selection line and the
        // price.
        selector.addView(text("选择规格与数量", 12, MallUi.SECONDARY));
        TextView selected = text("", 14, MallUi.INK);
        selected.setTypeface(null, Typeface.BOLD);
        selected.setPadding(0, dp(6), 0, 0);
        selector.addView(selected);
        // Shows the chosen sku name and quantity, or a prompt while no sku is chosen.
        Runnable refreshSku = () -> selected.setText((buy.sku == null
                ? "请选择商品规格" : str(buy.sku, "name") + " / " + buy.quantity
                + " 件") + "  ›");
        refreshSku.run();
        MallUi.touch(selector, 18);
        selector.setOnClickListener(clicked -> skuSheet(buy, () -> {
            refreshSku.run();
            updatePrice.run();
        }));

        JSONObject group = product.optJSONObject("consultation_group");
        if (group != null) {
            LinearLayout group_card = row();
            group_card.setPadding(dp(14), dp(12), dp(12), dp(12));
            group_card.setBackground(MallUi.surface(activity, MallUi.TINT, 16, false));
            LinearLayout.LayoutParams group_card_layout
                    = new LinearLayout.LayoutParams(-1, -2);
            group_card_layout.setMargins(0, 0, 0, dp(12));
            page.addView(group_card, group_card_layout);
            group_card.addView(MallUi.icon(activity, "chat", MallUi.PRIMARY),
                    new LinearLayout.LayoutParams(dp(28), dp(28)));
            LinearLayout group_text = col();
            group_text.setPadding(dp(10), 0, dp(8), 0);
            TextView group_title = text("加入商品群", 14, MallUi.INK);
            group_title.setTypeface(null, Typeface.BOLD);
            group_text.addView(group_title);
            TextView group_subtitle = text(str(group, "name") + " · 购买前问一问",
                    11, MallUi.SECONDARY);
            group_subtitle.setMaxLines(2);
            group_text.addView(group_subtitle);
            group_card.addView(group_text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView join = text("加入", 12, Color.WHITE);
            join.setGravity(Gravity.CENTER);
            join.setBackground(MallUi.primaryButton(activity));
            group_card.addView(join, new LinearLayout.LayoutParams(dp(56), dp(36)));
            join.setOnClickListener(clicked -> activity.mallJoinGroup(group));
            group_card.setOnClickListener(clicked -> activity.mallJoinGroup(group));
        }

        JSONObject shop = product.optJSONObject("shop");
        if (shop != null) {
            LinearLayout shop_card = card(page);
            LinearLayout shop_row = row();
            shop_row.addView(MallUi.icon(activity, "store", MallUi.PRIMARY),
                    new LinearLayout.LayoutParams(dp(30), dp(30)));
            LinearLayout shop_text = col();
            shop_text.setPadding(dp(10), 0, dp(8), 0);
            TextView shop_name = text(str(shop, "name"), 14, MallUi.INK);
            shop_name.setTypeface(null, Typeface.BOLD);
            shop_text.addView(shop_name);
            if (!str(shop, "business_hours").isEmpty())
                shop_text.addView(text("服务时间 " + str(shop, "business_hours"), 11, MallUi.SECONDARY));
            shop_row.addView(shop_text, new LinearLayout.LayoutParams(0, -2, 1));
            shop_row.addView(MallUi.badge(activity, str(shop, "level").equals("gold")
                    ? "黄金店铺" : "初级店铺", false));
            shop_card.addView(shop_row);
            MallUi.touch(shop_card, 18);
            shop_card.setOnClickListener(clicked -> shop(shop.optInt("id")));

            if (!str(shop, "address").isEmpty()) {
                TextView navigate = text(str(shop, "address") + "  ·  导航到店 ›", 12, MallUi.SECONDARY);
                navigate.setPadding(0, dp(12), 0, 0);
                shop_card.addView(navigate);
                navigate.setOnClickListener(clicked -> MapNavigation.open(activity, shop));
            }
        }

        // Tabs: details, parameters, purchase notes.
        final LinearLayout tabs_layout = row();
        // The tab row and its panel. The detail runnable restyles the three labels and refills the
        // panel for current_tab each time it runs.
        page.addView(tabs_layout);
        final LinearLayout tab_panel = col();
        page.addView(tab_panel);
        final String[] tab_labels = { "商品详情", "规格参数", "购买须知" };
        final TextView[] tab_views = new TextView[3];
        final int[] current_tab = new int[] { 0 };
        final Runnable[] rendered_tab = new Runnable[1];
        rendered_tab[0] = new MallCommerceDetailRunnable(this, tab_panel, current_tab, tab_views, product, type, promise, shipping);
        final Runnable renderTabs = rendered_tab[0];
        for (int tab = 0; tab < 3; tab++) {
            final int tab_position = tab;
            TextView tab_view = text(tab_labels[tab], 14, MallUi.SECONDARY);
            tab_view.setGravity(Gravity.CENTER);
            tab_view.setPadding(0, dp(12), 0, dp(12));
            tabs_layout.addView(tab_view, new LinearLayout.LayoutParams(0, -2, 1));
            tab_views[tab] = tab_view;
            tab_view.setOnClickListener(clicked -> {
                current_tab[0] = tab_position;
                renderTabs.run();
            });
        }
        renderTabs.run();

        // Persistent purchase footer.
        LinearLayout footer = row();
        // Footer holding the shop shortcuts and the buy button. It is added to pageRoot below the
        // scroll view, so it stays visible.
        footer.setPadding(dp(12), dp(8), dp(16), dp(12));
        footer.setBackgroundColor(Color.WHITE);
        if (shop != null) {
            footerShortcut(footer, "store", "店铺", () -> shop(shop.optInt("id")));
            footerShortcut(footer, "chat", "联系商家", () -> activity.mallContact(shop));
        }
        TextView buy_button = text("选择规格 · 立即购买", 15, Color.WHITE);
        buy_button.setGravity(Gravity.CENTER);
        buy_button.setTypeface(null, Typeface.BOLD);
        buy_button.setBackground(MallUi.primaryButton(activity));
        MallUi.touch(buy_button, 14);
        LinearLayout.LayoutParams buy_params = new LinearLayout.LayoutParams(0, dp(48), 1);
        buy_params.setMargins(dp(8), 0, 0, 0);
        footer.addView(buy_button, buy_params);
        // With no sku chosen, the sheet opens and checkout follows its confirm. A chosen sku with
        // less stock than the quantity is refused. Otherwise checkout opens directly.
        buy_button.setOnClickListener(clicked -> {
            if (buy.sku == null) {
                skuSheet(buy, () -> {
                    refreshSku.run();
                    updatePrice.run();
                    checkout(buy);
                });
            } else if (buy.sku.optInt("stock") < buy.quantity) {
                toast("库存不足，请调整规格与数量");
            } else checkout(buy);
        });
        // Added after the scroll view, which has weight 1, so the footer sits at the bottom of the
        // page.
        pageRoot.addView(footer, new LinearLayout.LayoutParams(-1, -2));

    }

    /** Price and SPX001 estimate of the detail page; run through MallCommerceBuyRunnable. */
    void applyDetailBuy(Buy buy, JSONObject product, TextView price, JSONObject[] valuation, TextView reference) {
            // A non-empty cny_price means a fixed CNY price. The starting-price suffix is added
            // while no sku is chosen, because the product price then stands for all its variants.
            // Without a CNY price, the spx_price of the product or the sku price is shown.
            String cny_price = buy.sku == null ? str(product, "cny_price") : str(buy.sku, "cny_price");
            boolean fixedCnyPrice = !cny_price.isEmpty();
            price.setText(fixedCnyPrice
                    ? "¥" + MallMoney.show(cny_price) + " CNY"
                      + (buy.sku == null ? " 起" : "")
                    : MallMoney.show(buy.sku == null
                            ? str(product, "spx_price") : str(buy.sku, "price")) + " SPX001");
            // The estimate needs both a fixed CNY price and a valuation. Until both exist, the
            // reference line shows the loading text; products without a CNY price get the
            // historic-price note instead.
            String share = fixedCnyPrice && valuation[0] != null
                    ? MallMoney.spxFromCny(cny_price, str(valuation[0], "spx_usdt"),
                            str(valuation[0], "usdt_cny"))
                    : "";
            reference.setText(fixedCnyPrice
                    ? (share.isEmpty() ? "SPX001 行情加载中…"
                            : "约需 " + MallMoney.price(share) + " SPX001")
                    : "此商品按历史 SPX001 价格结算");
            // The conversion dialog opens only when both the CNY price and a valuation exist. It
            // lists the fixed price, the USD rate, the market price and when it was updated.
            reference.setOnClickListener(clicked -> {
                if (fixedCnyPrice && valuation[0] != null) {
                    new AlertDialog.Builder(activity).setTitle("实时换算")
                            .setMessage("固定商品价：¥" + MallMoney.show(cny_price)
                                    + " CNY\n\n1 USD = "
                                    + MallMoney.show(str(valuation[0], "usdt_cny"))
                                    + " CNY\nSPX001 行情：$" + str(valuation[0], "spx_usdt")
                                    + "\n行情更新时间：" + str(valuation[0], "updated_at")
                                    + "\n\nSPX001 价格上涨时，所需数量会减少。")
                            .setPositiveButton("知道了", null).show();
                }
            });
    }

    /** Renders the selected detail tab; run through MallCommerceDetailRunnable. */
    void fillDetailLayout(LinearLayout tab_panel, int[] current_tab, TextView[] tab_views, JSONObject product,
            String type, String promise, String shipping) {
            // Rebuilds the panel on every tab switch, styling the three tab labels so only the
            // current one is bold and primary.
            tab_panel.removeAllViews();
            for (int tab = 0; tab < 3; tab++) {
                tab_views[tab].setTextColor(tab == current_tab[0] ? MallUi.PRIMARY : MallUi.SECONDARY);
                tab_views[tab].setTypeface(null, tab == current_tab[0]
                        ? Typeface.BOLD : Typeface.NORMAL);
            }
            LinearLayout content = card(tab_panel);
            if (current_tab[0] == 0) {
                String detail = str(product, "detail_text");
                content.addView(text(detail.isEmpty() ? str(product, "description") : detail,
                        14, MallUi.INK));
                JSONArray detail_images = product.optJSONArray("detail_images");
                if (detail_images != null) {
                    for (int image_position = 0; image_position < detail_images.length();
                            image_position++) {
                        String image_url = detail_images.optString(image_position);
                        // Detail images go into the panel below the text card, not inside it;
                        // tapping one opens the full-screen preview.
                        ImageView desc = image(tab_panel, image_url, 0, true);
                        desc.setMinimumHeight(dp(160));
                        desc.setOnClickListener(clicked -> preview(image_url));
                    }
                }
                if (!str(product, "video_url").isEmpty())
                    action(tab_panel, "观看商品视频", () -> MallVideoPlayer.show(activity,
                            str(product, "video_url"), str(product, "name")), false);
                action(tab_panel, "查看买家评价", () -> reviews(product.optInt("id")), false);
            } else if (current_tab[0] == 1) {
                String parameters = str(product, "parameters");
                if (!parameters.isEmpty()) {
                    for (String line : parameters.split("\n")) {
                        LinearLayout parameter_row = row();
                        // Splits at the first ASCII or full-width colon only, so a value can
                        // itself contain colons. A line without any colon shows its text as the
                        // name with an empty value.
                        String[] parts = line.split("[:：]", 2);
                        parameter_row.addView(text(parts[0], 13, MallUi.SECONDARY),
                                new LinearLayout.LayoutParams(0, -2, 1));
                        parameter_row.addView(text(parts.length > 1 ? parts[1] : "", 13, MallUi.INK),
                                new LinearLayout.LayoutParams(0, -2, 2));
                        parameter_row.setPadding(0, dp(7), 0, dp(7));
                        content.addView(parameter_row);
                    }
                } else content.addView(text("商家暂未填写更多参数，请查看规格或加入商品群咨询。", 13, MallUi.SECONDARY));
            } else {
                content.addView(title("配送与使用"));
                content.addView(text(promise + " · " + shipping, 14, MallUi.INK));
                if (type.equals("local"))
                    content.addView(text("到店接受服务时出示订单核销码", 13, MallUi.SECONDARY));
                if (!str(product, "delivery_note").isEmpty())
                    content.addView(text(str(product, "delivery_note"), 13, MallUi.SECONDARY));
                content.addView(title("售后与服务"));
                content.addView(text(str(product, "service_terms").isEmpty()
                        ? "购买前请核对规格和服务说明，售后可在订单详情中申请。"
                        : str(product, "service_terms"), 14, MallUi.INK));
            }
    }

    /**
     * Like page, it ends the previous page first: it saves, stops capture, clears uploads, cancels
     * reads and bumps the epoch. It differs in the bar, which has a centred title and a share
     * button, and it tags the root with the product id.
     */
    private LinearLayout productPage(JSONObject p) {
        saveProductLocal(); productCapture = null;
        clearBatch();
        cancelPageReads();
        pageEpoch++; external = false;
        pageRoot = col(); pageRoot.setBackgroundColor(MallUi.BACKGROUND);
        pageRoot.setTag("product:" + p.optInt("id"));
        pageBar = row(); pageBar.setPadding(dp(8), dp(4), dp(8), dp(4));
        View back = MallUi.icon(activity, "back", MallUi.PRIMARY); back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("返回上一页"); pageBar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); back.setOnClickListener(v -> back());
        TextView title = text("商品详情", 17, MallUi.INK); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD);
        pageBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        View share = MallUi.icon(activity, "share", MallUi.PRIMARY); share.setPadding(dp(13), dp(13), dp(13), dp(13)); share.setContentDescription("分享商品"); pageBar.addView(share, new LinearLayout.LayoutParams(dp(48), dp(48))); share.setOnClickListener(v -> shareProduct(p));
        pageRoot.addView(pageBar);
        pageScroll = new ScrollView(activity); pageScroll.setVerticalScrollBarEnabled(false); pageScroll.setFillViewport(true);
        LinearLayout page = col(); page.setPadding(dp(16), dp(8), dp(16), dp(16)); pageScroll.addView(page);
        pageRoot.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.mallShow(pageRoot); return page;
    }

    /**
     * Adds a 52 × 48 dp icon and label shortcut to the footer.
     */
    private void footerShortcut(LinearLayout bar, String icon, String label, Runnable action) {
        LinearLayout l = col(); l.setGravity(Gravity.CENTER);
        l.addView(MallUi.icon(activity, icon, MallUi.SECONDARY), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView t = text(label, 10, MallUi.SECONDARY); t.setGravity(Gravity.CENTER); l.addView(t);
        bar.addView(l, new LinearLayout.LayoutParams(dp(52), dp(48))); l.setContentDescription(label);
        l.setOnClickListener(v -> action.run()); MallUi.touch(l, 10);
    }

    private void shop(int id) { activity.mallShop(id); }

    /**
     * Builds a share link from the product id and a text made of name, price and shop name. The
     * three choices send inside the app, copy the link, or open the system share chooser; a toast
     * appears if no app can take it.
     */
    private void shareProduct(JSONObject product) {
        String link = "https://shop.example/chat/product-share.php?id=" + product.optInt("id");
        String shop = product.optJSONObject("shop") == null ? "SPX 好物商城" : str(product.optJSONObject("shop"), "name");
        String cny = str(product, "cny_price");
        String price = cny.isEmpty() ? "历史 SPX001 标价 " + MallMoney.show(str(product, "spx_price")) + " SPX001" : "¥" + MallMoney.show(cny);
        String text = str(product, "name") + "\n" + price + " · " + shop + "\n" + link;
        new AlertDialog.Builder(activity).setTitle("分享商品").setItems(new String[]{"发送给 SPX 好友 / 群聊", "复制商品链接", "分享到其他应用"}, (d, w) -> {
            if (w == 0) activity.mallShareProduct(product);
            else if (w == 1) copy(link);
            else {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, str(product, "name")); i.putExtra(Intent.EXTRA_TEXT, text);
                try { activity.startActivity(Intent.createChooser(i, "分享商品")); } catch (ActivityNotFoundException e) { toast("当前设备暂不支持分享"); }
            }
        }).show();
    }

    /**
     * Bottom sheet for choosing a variant and a quantity. Attribute values from the variants
     * become chips grouped by attribute name; variants without attributes become one chip each, by
     * name. On confirm the sku and quantity are written into the Buy, the quote is cleared and
     * onDone runs.
     */
    private void skuSheet(Buy b, Runnable onDone) {
        final Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        LinearLayout s = col(); s.setPadding(dp(16), dp(10), dp(16), dp(20));
        final GradientDrawable sheetBg = new GradientDrawable(); sheetBg.setColor(Color.WHITE);
        float sheetRadius = dp(22);
        sheetBg.setCornerRadii(new float[]{sheetRadius, sheetRadius, sheetRadius, sheetRadius, 0, 0, 0, 0});
        s.setBackground(sheetBg);
        LinearLayout top = row(); top.setGravity(Gravity.CENTER); top.addView(text("━", 18, MallUi.LINE)); s.addView(top);
        JSONArray vars = b.product.optJSONArray("variants");
        // When the product has no variants, the Buy's default sku is the only choice.
        if (vars == null || vars.length() == 0) { vars = new JSONArray(); if (b.sku != null) vars.put(b.sku); }
        final JSONArray variants = vars;
        // A preselected sku is kept only if it has stock; otherwise the selection starts empty and
        // the matcher below fills it.
        final JSONObject[] selected = {b.sku != null && b.sku.optInt("stock") > 0 ? b.sku : null};
        final Map<String, String> chosen = new LinkedHashMap<>();
        // The preselected sku's attributes start as the chosen pairs, so the matcher keeps it.
        JSONObject preset = selected[0] == null ? null : selected[0].optJSONObject("attributes");
        if (preset != null) for (Iterator<String> it = preset.keys(); it.hasNext();) { String k = it.next(); chosen.put(k, preset.optString(k)); }
        // Attribute names keep the order they are first seen, and each name's values keep
        // insertion order without repeats.
        final Map<String, LinkedHashSet<String>> options = new LinkedHashMap<>();
        for(int i=0;i<variants.length();i++){
            JSONObject v=variants.optJSONObject(i); if(v==null)continue; JSONObject attrs=v.optJSONObject("attributes"); if(attrs==null)continue;
            for(Iterator<String>it=attrs.keys();it.hasNext();){String k=it.next();if(!options.containsKey(k))options.put(k,new LinkedHashSet<>());options.get(k).add(attrs.optString(k));}
        }
        LinearLayout head=row(); head.setGravity(Gravity.TOP); final ImageView img=new ImageView(activity); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(MallUi.surface(activity, Color.rgb(238,243,255),14,false)); img.setClipToOutline(true); MallImages.bind(img,str(b.product,"image_url"),false);
        head.addView(img,new LinearLayout.LayoutParams(dp(94),dp(94))); LinearLayout info=col(); info.setPadding(dp(12),0,0,0);
        final TextView price=text("",22,MallUi.PRIMARY); price.setTypeface(null,Typeface.BOLD); info.addView(price); final TextView stockLabel=text("",12,MallUi.SECONDARY); stockLabel.setPadding(0,dp(6),0,0); info.addView(stockLabel);
        final TextView hint=text("请选择商品规格",12,MallUi.SECONDARY); hint.setPadding(0,dp(6),0,0); info.addView(hint); final String[] imageUrl={""}; head.addView(info,new LinearLayout.LayoutParams(0,-2,1)); s.addView(head);
        // Quantity starts from the Buy and is at least 1. The option list scrolls within the
        // smaller of 240 dp and a quarter of the screen height.
        final int[] qty={Math.max(1,b.quantity)}; final LinearLayout optionList=col(); optionList.setPadding(0,dp(14),0,0); final ScrollView skuScroll=new ScrollView(activity); skuScroll.addView(optionList); s.addView(skuScroll,new LinearLayout.LayoutParams(-1,Math.min(dp(240),activity.getResources().getDisplayMetrics().heightPixels/4)));
        final Runnable[] refreshHolder=new Runnable[1];
        for(Map.Entry<String,LinkedHashSet<String>>entry:options.entrySet()){
            optionList.addView(text(entry.getKey(),13,MallUi.SECONDARY)); GridLayout g=new GridLayout(activity); g.setColumnCount(3);
            for(String value:entry.getValue()){
                TextView chip=text(value,13,MallUi.INK); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(6),dp(10),dp(6),dp(10));
                chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setBackground(MallUi.surface(activity,Color.rgb(246,248,252),12,true));
                // Choosing a value records it and clears the selection, so the matcher picks again
                // from all chosen pairs.
                String key=entry.getKey(); chip.setOnClickListener(v->{chosen.put(key,value);selected[0]=null;refreshHolder[0].run();});
                GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f); lp.setMargins(dp(3),dp(6),dp(3),dp(6)); g.addView(chip,lp); chip.setTag("chip:"+key+"="+value);
            }
            optionList.addView(g);
        }
        if(options.isEmpty()){
            // Without attributes, variants are listed by name. They use two columns when any name
            // is longer than 8 characters, three otherwise, and each chip is tagged with its
            // variant id.
            optionList.addView(text("规格",13,MallUi.SECONDARY)); int longest=0; for(int i=0;i<variants.length();i++){JSONObject v=variants.optJSONObject(i); if(v!=null)longest=Math.max(longest,str(v,"name").length());} GridLayout g=new GridLayout(activity); g.setColumnCount(longest>8?2:3);
            for(int i=0;i<variants.length();i++){
                JSONObject v=variants.optJSONObject(i); if(v==null)continue; String text=str(v,"name"); if(text.isEmpty())text="标准规格";
                TextView chip=text(text,13,MallUi.INK); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(6),dp(10),dp(6),dp(10));
                chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setBackground(MallUi.surface(activity,Color.rgb(246,248,252),12,true)); chip.setTag("chip:default="+str(v,"id"));
                chip.setOnClickListener(x->{selected[0]=v; refreshHolder[0].run();});
                GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f); lp.setMargins(dp(3),dp(6),dp(3),dp(6)); g.addView(chip,lp);
            }
            optionList.addView(g);
        }
        LinearLayout qtyRow=row(); qtyRow.setGravity(Gravity.CENTER_VERTICAL); qtyRow.setPadding(0,dp(12),0,0); qtyRow.addView(text("数量",13,MallUi.SECONDARY),new LinearLayout.LayoutParams(0,-2,1));
        TextView minus=text("−",20,MallUi.INK),value=text(""+qty[0],16,MallUi.INK),plus=text("＋",18,MallUi.INK);
        for(TextView t:new TextView[]{minus,value,plus}){t.setGravity(Gravity.CENTER);t.setBackground(MallUi.surface(activity,Color.rgb(246,248,252),10,true));qtyRow.addView(t,new LinearLayout.LayoutParams(dp(44),dp(38)));}
        s.addView(qtyRow);
        final TextView ok=new TextView(activity); ok.setText("确定"); ok.setGravity(Gravity.CENTER); ok.setPadding(dp(12),dp(14),dp(12),dp(14)); ok.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); ok.setTextColor(Color.WHITE); ok.setBackground(MallUi.primaryButton(activity)); MallUi.touch(ok,14);
        LinearLayout.LayoutParams okLp=new LinearLayout.LayoutParams(-1,-2); okLp.setMargins(0,dp(14),0,dp(2)); s.addView(ok,okLp);
        // Redraws the sheet from the current state, the quantity brought within the selected
        // variant's stock. The price is cny_price times the quantity when present, otherwise
        // price in SPX001. Chips are highlighted by comparing their tags with the chosen pairs or
        // the selected id.
        final Runnable refresh=()->{JSONObject sku=selected[0];if(sku!=null)qty[0]=Math.min(qty[0],Math.max(1,sku.optInt("stock")));String nextImage=sku==null?"":str(sku,"image_url");if(nextImage.isEmpty())nextImage=str(b.product,"image_url");if(!nextImage.equals(imageUrl[0])){imageUrl[0]=nextImage;MallImages.bind(img,nextImage,false);}String cny=sku==null?"":str(sku,"cny_price");price.setText(sku==null?"请选择规格":(cny.isEmpty()?MallMoney.total(str(sku,"price"),qty[0])+" SPX001":"¥"+MallMoney.total(cny,qty[0])));stockLabel.setText(sku==null?"":"库存 "+sku.optInt("stock")+" 件");StringBuilder sb=new StringBuilder();for(Map.Entry<String,String>e:chosen.entrySet()){if(sb.length()>0)sb.append(" · ");sb.append(e.getValue());}if(sb.length()==0&&selected[0]!=null&&!str(selected[0],"name").isEmpty())sb.append(str(selected[0],"name"));hint.setText(sb.length()==0?"请选择商品规格":sb.toString());for(int c=0;c<optionList.getChildCount();c++){View vv=optionList.getChildAt(c);if(vv instanceof GridLayout){GridLayout gl=(GridLayout)vv;for(int k=0;k<gl.getChildCount();k++){TextView tv=(TextView)gl.getChildAt(k);String tag=String.valueOf(tv.getTag());boolean on=false;for(Map.Entry<String,String>cc:chosen.entrySet())if(tag.equals("chip:"+cc.getKey()+"="+cc.getValue()))on=true;if(!on&&tag.startsWith("chip:default=")&&selected[0]!=null&&tag.equals("chip:default="+str(selected[0],"id")))on=true;if(on){tv.setBackground(MallUi.surface(activity,MallUi.PRIMARY,12,false));tv.setTextColor(Color.WHITE);}else{tv.setBackground(MallUi.surface(activity,Color.rgb(246,248,252),12,true));tv.setTextColor(MallUi.INK);}}}}value.setText(""+qty[0]);ok.setText(selected[0]!=null?"确定":"请选择规格");};
        // picks the first in-stock variant matching the chosen attributes, then redraws the sheet
        refreshHolder[0]=()->{
            // Name-chip mode: keeps the current selection, or else selects the first variant that
            // has stock.
            if(options.isEmpty()){
                if(selected[0]==null){
                    for(int i=0;i<variants.length();i++){
                        JSONObject v=variants.optJSONObject(i);
                        if(v!=null&&v.optInt("stock")>0){selected[0]=v;break;}
                    }
                }
                refresh.run(); return;
            }
            // Attribute mode: the first in-stock variant whose attributes match every chosen pair
            // is selected. With nothing chosen every variant matches, so the first in-stock one
            // wins. If the chosen colour and size match only a sold-out variant, the selection
            // stays null and the price line shows the prompt.
            boolean matched=false;
            for(int i=0;i<variants.length()&&!matched;i++){
                JSONObject v=variants.optJSONObject(i); if(v==null)continue;
                JSONObject attrs=v.optJSONObject("attributes"); boolean all=true;
                for(Map.Entry<String,String>e:chosen.entrySet()){
                    if(attrs==null||!e.getValue().equals(attrs.optString(e.getKey()))){all=false;break;}
                }
                if(all&&v.optInt("stock")>0){selected[0]=v;matched=true;}
            }
            refresh.run();
        };
        // The quantity stays at 1 or more and at most the lower of 99 and the variant's stock;
        // with no selection the cap is 99.
        minus.setOnClickListener(x->{if(qty[0]>1){qty[0]--;refreshHolder[0].run();}});plus.setOnClickListener(x->{int limit=selected[0]==null?99:Math.max(1,selected[0].optInt("stock")); if(qty[0]<Math.min(99,limit)){qty[0]++;refreshHolder[0].run();}else toast("库存不足");});
        // Confirm needs a selection. The result goes into the Buy and the old quote is dropped. An
        // exception from onDone is shown as a toast instead of escaping the click.
        ok.setOnClickListener(x->{Log.d("SPXMall","sku confirm clicked selected="+(selected[0]==null?"null":str(selected[0],"id")));JSONObject sku=selected[0];if(sku==null){toast("请选择商品规格");return;}b.sku=sku;b.quantity=qty[0];b.quote=null;d.dismiss();try{onDone.run();}catch(Throwable err){toast("打开结算失败："+err.getMessage());}});
        refreshHolder[0].run();
        d.setContentView(s,new ViewGroup.LayoutParams(-1,-2)); d.setCanceledOnTouchOutside(true); d.show();
        // The window sits at the bottom, full width, over a transparent background, so the sheet's
        // rounded top corners show.
        Window w=d.getWindow(); if(w!=null){w.setGravity(Gravity.BOTTOM); w.setLayout(-1,-2); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); w.getAttributes().windowAnimations=android.R.style.Animation_Dialog;}
    }

    /**
     * Resetting the quote here makes the first tap on checkout fetch fresh pricing.
     */
    private void checkout(Buy b){b.quote=null;show(()->checkoutPage(b));}

    /**
     * Callbacks for a picked JSON value, such as an address, and for the page number chosen in
     * pagination.
     */
    interface JsonResult { void done(JSONObject value); }
    interface PageNumber { void accept(int page); }

    /**
     * Payment preferences taken from MallSession; their pending key holds an unresolved payment
     * request.
     */
    private SharedPreferences prefs() {
        return new MallSession(activity).payments;
    }

    /**
     * A stored pending request takes priority, so this tap checks it with the server instead of
     * paying again. Without a quote, the user is asked to check the amount again.
     */
    private void pay(Buy buy, TextView button) {
        MallSession p = new MallSession(activity);
        if (!p.payments.getString("pending", "").isEmpty()) {
            recoverPayment();
            return;
        }
        if (buy.quote == null) { toast("请重新核对订单金额"); return; }
        promptPayPassword(MallMoney.show(buy.quote.optString("total_spx")), password ->
                submitPay(buy, button, password));
    }

    /**
     * Receives the six-digit password that promptPayPassword accepted.
     */
    private interface PasswordDone { void done(String password); }

    /**
     * Password dialog. The positive button gets its own listener once the dialog is shown, so
     * invalid input keeps it open with an error instead of closing it.
     */
    private void promptPayPassword(String amount, PasswordDone done) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(text("支付金额  " + amount + " SPX001", 13, MallUi.SECONDARY));
        EditText password = new EditText(activity); password.setSingleLine(true);
        password.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        password.setHint("输入 6 位数字支付密码"); box.addView(password);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("支付验证").setView(box).setNegativeButton("取消", null)
                .setPositiveButton("确认支付", null).create();
        dialog.setOnShowListener(dlg -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = password.getText().toString().trim();
            // Exactly six digits are required; any other input marks the field and waits.
            if (!value.matches("[0-9]{6}")) { password.setError("请输入 6 位数字支付密码"); return; }
            dialog.dismiss(); done.done(value);
        }));
        dialog.show();
    }

    /**
     * Creates a one-off client_request_id and stores the request, without the password, as the
     * pending record. Only then is a copy that includes the password sent. commit writes
     * synchronously and reports failure, so no payment goes out unless the record was saved.
     */
    private void submitPay(Buy b, TextView button, String password) {
        MallSession p = new MallSession(activity);
        long epoch = pageEpoch;
        JSONObject body = obj("quote_id", str(b.quote, "quote_id"),
                "client_request_id", UUID.randomUUID().toString().replace("-", ""));
        String encoded = body.toString();
        // The copy is parsed again from the saved text, so adding the password leaves encoded as
        // stored.
        try { body = new JSONObject(encoded); body.put("payment_password", password); }
        catch (Exception e) { toast("支付参数异常，请重试"); return; }
        // The stored pending request does not contain the payment password.
        if (!p.payments.edit().putString("pending", encoded).commit()) {
            // No request is sent when the pending record could not be written.
            toast("无法保存支付请求，请重试"); return;
        }
        // The button stays disabled until a reply arrives while this page is still current.
        button.setEnabled(false);
        ApiClient.post(activity, "orders.redeem", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(Object value) {
                // A reply with a positive order_id settles the payment. clearPayment is called
                // with the stored text before the page check, so this runs even if the user has
                // left. The order page then replaces checkout.
                if (value instanceof JSONObject && ((JSONObject) value).optInt("order_id") > 0) {
                    p.clearPayment(encoded);
                    if (!pageValid(p, epoch)) return;
                    button.setEnabled(true);
                    replace(() -> orderPage(((JSONObject) value).optInt("order_id")));
                    return;
                }
                // Any other success body is treated as an unclear outcome.
                onError("支付结果待确认");
            }
            @Override
            public void onHttpError(int status, String message) {
                // A refusal from the server made no order, so its pending record goes.
                if (status < 500) p.clearPayment(encoded);
                // Statuses below 500 have already called clearPayment; 5xx replies keep the
                // pending text for a later check.
                onError(message);
            }
            @Override
            public void onError(String message) {
                // An unanswered or unclear payment keeps its pending record, so the next attempt
                // or a later visit resolves it before paying again.
                if (!pageValid(p, epoch)) return;
                // The quote is dropped, so the next attempt requests a fresh quote and passes
                // through the pending check in pay.
                button.setEnabled(true);
                b.quote = null;
                toast(message);
            }
        });
    }

    /**
     * Asks the server about the stored pending request. found opens the created order, and voided
     * reports that no order was made and nothing was charged; both call clearPayment first. A
     * reply with neither flag leaves the stored text for another check.
     */
    private void recoverPayment() {
        MallSession p = new MallSession(activity);
        long epoch = pageEpoch;
        String raw = p.payments.getString("pending", "");
        try {
            JSONObject body = new JSONObject(raw.isEmpty() ? "{}" : raw);
            // Nothing to check without a quote id.
            if (str(body, "quote_id").isEmpty()) return;
            ApiClient.post(activity, "checkout.resolve", body, new ApiClient.Callback() {
                public void onSuccess(Object value) {
                    if (!(value instanceof JSONObject)) return;
                    JSONObject data = (JSONObject) value;
                    if (!data.optBoolean("found") && !data.optBoolean("voided")) return;
                    p.clearPayment(raw);
                    if (!pageValid(p, epoch)) return;
                    if (data.optBoolean("found"))
                        replace(() -> orderPage(data.optInt("order_id")));
                    else toast("上一笔未生成订单，也未扣款；请重新核对金额后支付");
                }
                public void onError(String message) { if (pageValid(p, epoch)) toast(message); }
            });
        } catch (Exception e) {
            // Stored text that cannot be parsed gets a message pointing to the order list.
            if (pageValid(p, epoch)) toast("支付记录无法读取，请先到订单中心核对");
        }
    }

    /**
     * Checkout page. Changing sku, quantity or address rebuilds it with replace and clears the
     * quote, so back still leads to the detail page. The main button asks the server for a quote
     * and shows the amounts, then asks for confirmation before payment.
     */
    private void checkoutPage(Buy b) {
        LinearLayout page = page("确认订单");
        LinearLayout card = card(page); card.addView(title(str(b.product, "name")));
        card.addView(text(str(b.sku, "name") + " × " + b.quantity, 15, MallUi.INK));
        MallSession p = new MallSession(activity);
        long epoch = pageEpoch;
        action(card, "修改规格与数量", () -> skuSheet(b, () -> {
            b.quote = null; replace(() -> checkoutPage(b)); }), false);
        if (str(b.product, "product_type").equals("physical")) {
            action(page, b.address == null ? "选择收货地址  ›" : addressText(b.address) + "  ›",
                () -> addresses(address -> { b.address = address; b.quote = null; replace(() -> checkoutPage(b)); }), false);
        } else {
            JSONObject shop = b.product.optJSONObject("shop");
            if (shop != null && str(b.product, "product_type").equals("local"))
                page.addView(text("使用门店：" + str(shop, "name") + "\n" + str(shop, "address"), 14, MallUi.INK));
        }
        EditText note = field(page, "买家留言（选填）", b.note, true);
        // Keeps Buy.note in step with typing, so a rebuild through replace keeps the message.
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { b.note = s.toString(); }
            public void afterTextChanged(Editable s) {}
        });
        TextView quote = text("确认前会重新核对价格、运费及库存", 14, MallUi.SECONDARY);
        page.addView(quote);
        LinearLayout notice = card(page);
        notice.addView(text("请核对商品规格和交付说明。支付后 SPX 先由平台保留，订单完成且售后期结束后结算给商家。", 13, MallUi.SECONDARY));
        // Created with an empty Runnable and given its own listener, so it can be passed to post
        // as the lock button.
        TextView pay = action(page, "核对订单金额", () -> {}, true);
        pay.setOnClickListener(v -> {
            b.note = note.getText().toString().trim();
            if (str(b.product, "product_type").equals("physical") && b.address == null) {
                toast("请选择收货地址"); return;
            }
            // Physical goods need an address; other types send address_id 0. The quote reply
            // becomes Buy.quote and drives both the summary and the amount paid.
            post("checkout.quote", obj("product_id", b.product.optInt("id"),
                    "variant_id", str(b.sku, "id"), "quantity", b.quantity,
                    "address_id", b.address == null ? 0 : b.address.optInt("id"),
                    "buyer_note", b.note), pay, o -> {
                if (!(o instanceof JSONObject)) return;
                b.quote = (JSONObject) o;
                String cny = b.quote.optString("subtotal_cny", "");
                JSONObject pricing = b.quote.optJSONObject("pricing");
                String rate = pricing == null ? "" : "\n\n换算行情：1 USD = " + str(pricing, "usd_cny")
                        + " CNY；1 SPX001 = $" + str(pricing, "spx_usd")
                        + "\n报价有效 10 分钟，已锁定此行情";
                quote.setText((cny.isEmpty()
                                ? "商品金额 " + MallMoney.show(b.quote.optString("subtotal")) + " SPX001"
                                : "商品金额 ¥" + MallMoney.show(cny) + "（约需 "
                                        + MallMoney.show(b.quote.optString("subtotal")) + " SPX001）")
                        + "\n运费 " + MallMoney.show(b.quote.optString("shipping_fee"))
                        + " SPX001\n应付 " + MallMoney.show(b.quote.optString("total_spx"))
                        + " SPX001\n余额 " + MallMoney.show(b.quote.optString("balance")) + " SPX001" + rate);
                new AlertDialog.Builder(activity).setTitle("确认支付 " + MallMoney.show(b.quote.optString("total_spx")) + " SPX001")
                    .setMessage(str(b.quote.optJSONObject("snapshot"), "name") + "\n"
                            + str(b.quote, "variant_name") + " × " + b.quote.optInt("quantity") + "\n"
                            + (b.quote.optJSONObject("address") == null ? ""
                               : addressText(b.quote.optJSONObject("address"))) + "\n请确认金额、规格及地址无误。")
                    .setNegativeButton("返回检查", null).setPositiveButton("确认支付", (d, w) -> {
                        // The dialog can outlive the page, so payment goes ahead only while the
                        // page captured above is still current.
                        if (pageValid(p, epoch)) pay(b, pay);
                    }).show();
            });
        });
        // Shown only while a pending payment record exists.
        if (!prefs().getString("pending", "").isEmpty())
            action(page, "查询上一笔支付结果", this::recoverPayment, false);
    }

    /**
     * With picked null the list manages addresses; with a callback, each card gets a use action
     * that returns its address.
     */
    void addresses(JsonResult picked) { show(() -> addressPage(picked)); }

    private void addressPage(JsonResult picked) {
        LinearLayout page = page(picked == null ? "收货地址" : "选择收货地址");
        action(page, "＋ 新增收货地址", () -> addressForm(null, picked), true);
        get("wallet.address", null, o -> {
            // Every card has edit and delete. Set-default is hidden on the current default, and
            // both set-default and delete reload the list in place.
            if (!(o instanceof JSONArray)) return;
            JSONArray addresses = (JSONArray) o;
            if (addresses.length() == 0)
                page.addView(text("还没有地址，添加后即可下单", 14, MallUi.SECONDARY));
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                LinearLayout card = card(page);
                card.addView(text(addressText(address) + (address.optInt("is_default") == 1 ? "\n默认地址" : ""), 15, MallUi.INK));
                if (picked != null)
                    action(card, "使用此地址", () -> { back(); picked.done(address); }, true);
                action(card, "编辑地址", () -> addressForm(address, picked), false);
                if (address.optInt("is_default") != 1)
                    action(card, "设为默认", () -> post("wallet.address.default",
                            obj("id", address.optInt("id")), null, ignored -> replace(() -> addressPage(picked))), false);
                action(card, "删除地址", () -> new AlertDialog.Builder(activity)
                        .setMessage("删除这条收货地址？").setNegativeButton("保留", null)
                        .setPositiveButton("删除", (d, w) -> post("wallet.address.delete",
                                obj("id", address.optInt("id")), null, ignored -> replace(() -> addressPage(picked)))).show(), false);
            }
        });
    }

    /**
     * Form for a new or existing address. All six fields are required. The default switch starts
     * on for a new address and otherwise mirrors is_default.
     */
    private void addressForm(JSONObject old, JsonResult picked) {
        show(() -> {
            LinearLayout page = page(old == null ? "新增地址" : "编辑地址");
            String[] keys={"name","phone","province","city","district","detail"};
            String[] labels={"收货人","联系电话","省 / 自治区 / 直辖市","城市","区 / 县","街道、楼栋、门牌号"};
            Map<String,EditText> inputs=new HashMap<>();
            for(int i=0;i<keys.length;i++){
                EditText input=field(page,labels[i],str(old,keys[i]),i==keys.length-1);
                if(i==1) input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                inputs.put(keys[i],input);
            }
            Switch defaultSwitch=new Switch(activity); defaultSwitch.setText("设为默认地址");
            defaultSwitch.setChecked(old == null || old.optInt("is_default") == 1); page.addView(defaultSwitch);
            TextView save = action(page, "保存并使用", () -> {}, true);
            save.setOnClickListener(v -> {
                // id 0 marks a new address. Any empty field stops the save with a toast.
                JSONObject body=obj("id",old==null?0:old.optInt("id"),"is_default",defaultSwitch.isChecked());
                for(String k:keys){
                    String value=inputs.get(k).getText().toString().trim();
                    if(value.isEmpty()){toast("请完整填写收货信息");return;}
                    try{body.put(k,value);}catch(Exception ignored){}
                }
                post(old==null?"wallet.address.save":"wallet.address.update",body,save,o->{
                    if(old==null&&o instanceof JSONObject){
                        // A new address takes the id the server returned, so a picking caller
                        // receives an address with its id.
                        try{body.put("id",((JSONObject)o).optInt("id"));}catch(Exception ignored){}
                    }
                    // back leaves the form. When picking, a second back leaves the address list
                    // too, then picked.done passes the saved body to the caller; otherwise the
                    // list is rebuilt in place.
                    back();
                    if(picked!=null){back();picked.done(body);} else replace(()->addressPage(null));
                });
            });
        });
    }
    /**
     * Opens the order list on the all tab, page 1.
     */
    void orders() { show(() -> orderList("all", 1)); }
    /**
     * Order list for one status tab and page. Tabs and pages switch with replace, so back from any
     * of them leaves the list. A reply that is not an array, or an error, adds a retry button that
     * rebuilds the same tab and page.
     */
    private void orderList(String current, int page) {
        LinearLayout content = page("我的订单");
        HorizontalScrollView tabs = new HorizontalScrollView(activity); LinearLayout row = row();
        String[] labels = {"全部", "待发货 / 交付", "待收货", "待使用", "已完成", "售后"};
        String[] values = {"all", "pending", "shipped", "local", "delivered", "after_sale"};
        for (int i = 0; i < labels.length; i++) {
            String value = values[i]; LinearLayout tab = col(); row.addView(tab, new LinearLayout.LayoutParams(dp(120), -2));
            action(tab, labels[i], () -> replace(() -> orderList(value, 1)), current.equals(value));
        }
        tabs.addView(row); content.addView(tabs);
        if (!prefs().getString("pending", "").isEmpty())
            action(content, "查询待确认支付结果", this::recoverPayment, false);
        Runnable retry = () -> action(content, "订单读取失败，点击重试", () -> replace(() -> orderList(current, page)), false);
        get("orders", args("status", current, "page", "" + page, "page_size", "20"), o -> {
            if (!(o instanceof JSONArray)) { retry.run(); return; }
            JSONArray list = (JSONArray) o;
            if (list.length() == 0) content.addView(text("暂无此类订单", 14, MallUi.SECONDARY));
            for (int i = 0; i < list.length(); i++) {
                JSONObject order = list.optJSONObject(i); LinearLayout card = card(content);
                card.addView(text(status(order) + " · #" + order.optInt("id"), 13, MallUi.PRIMARY));
                LinearLayout item = row(); ImageView thumb = new ImageView(activity);
                item.addView(thumb, new LinearLayout.LayoutParams(dp(76), dp(76))); MallImages.bind(thumb, str(order, "image_url"), false);
                LinearLayout details = col(); details.setPadding(dp(12), 0, 0, 0);
                details.addView(text(str(order, "name"), 16, MallUi.INK));
                details.addView(text(str(order, "variant_name") + " × " + order.optInt("quantity"), 12, MallUi.SECONDARY));
                details.addView(text(MallMoney.show(str(order, "total_spx")) + " SPX001", 17, MallUi.PRIMARY));
                item.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(item); action(card, "查看订单详情", () -> order(order.optInt("id")), false);
            }
            // A full page of 20 suggests there may be another page.
            pagination(content, page, list.length(), 20, p -> replace(() -> orderList(current, p)));
        }, message -> { toast(message); retry.run(); });
    }

    /**
     * Previous appears after page 1, and next appears whenever the page came back full. If page 2
     * returns exactly 20 and no more exist, next still shows and opens an empty page 3.
     */
    private void pagination(LinearLayout content, int page, int returned, int size, PageNumber open) {
        content.addView(text("第 " + page + " 页", 12, MallUi.SECONDARY));
        if (page > 1) action(content, "上一页", () -> open.accept(page - 1), false);
        if (returned == size) action(content, "下一页", () -> open.accept(page + 1), false);
    }

    void order(int id) { show(() -> orderPage(id)); }

    /**
     * Buyer's order detail: summary and prices, address, shipping, delivered content, redemption
     * code, shop, service terms and after-sale progress. Status-dependent actions and the event
     * timeline follow. Every action that changes the order reloads this page with replace.
     */
    private void orderPage(int id) {
        LinearLayout l = page("订单详情");
        get("order", args("id", String.valueOf(id)), result -> {
            if (!(result instanceof JSONObject)) return;
            JSONObject order = (JSONObject) result;
            JSONObject snapshot = order.optJSONObject("snapshot");
            if (snapshot == null) snapshot = new JSONObject();
            LinearLayout c = card(l);
            c.addView(title(status(order)));
            c.addView(text("订单 #" + id + " · " + str(order, "created_at"), 12, MallUi.SECONDARY));
            if (!str(order, "image_url").isEmpty()) image(c, str(order, "image_url"), 180, false);
            c.addView(title(str(order, "name")));
            c.addView(text(str(order, "variant_name") + " × " + order.optInt("quantity"), 15, MallUi.INK));
            JSONObject variant = snapshot.optJSONObject("variant");
            String priceHistory = variant == null ? "" : str(variant, "cny_price");
            JSONObject pricing = snapshot.optJSONObject("pricing");
            // The listed CNY price comes from the variant in the order snapshot. The rate line
            // appears only when the snapshot kept pricing.
            String money = (priceHistory.isEmpty() ? "" : "商品标价 ¥" + MallMoney.show(priceHistory) + " CNY\n")
                    + "单价 " + MallMoney.show(order.optString("unit_price", "0")) + " SPX001\n"
                    + "运费 " + MallMoney.show(order.optString("shipping_fee", "0")) + " SPX001\n"
                    + "实付 " + MallMoney.show(str(order, "total_spx")) + " SPX001" + (pricing == null ? "" : "\n下单行情：1 SPX001 = $" + str(pricing, "spx_usd") + "；1 USD = " + str(pricing, "usd_cny") + " CNY");
            c.addView(text(money, 15, MallUi.PRIMARY));
            if (!str(order, "buyer_note").isEmpty()) c.addView(text("留言：" + str(order, "buyer_note"), 13, MallUi.SECONDARY));
            JSONObject addr = order.optJSONObject("address");
            if (addr != null) {
                LinearLayout ac = card(l);
                ac.addView(text(addressText(addr), 14, MallUi.INK));
            }
            if (!str(order, "tracking_number").isEmpty()) {
                LinearLayout lc = card(l);
                lc.addView(title("物流信息"));
                lc.addView(text(str(order, "carrier") + " · " + str(order, "tracking_number"), 14, MallUi.INK));
                action(lc, "复制物流单号", () -> copy(str(order, "tracking_number")), false);
            }
            if (!str(order, "fulfillment_note").isEmpty()) {
                LinearLayout delivery = card(l);
                delivery.addView(title("交付内容"));
                TextView fulfillment = text(str(order, "fulfillment_note"), 15, MallUi.INK);
                fulfillment.setTextIsSelectable(true);
                delivery.addView(fulfillment);
                action(delivery, "复制交付内容", () -> copy(str(order, "fulfillment_note")), false);
            }
            if (str(order, "order_type").equals("local") && str(order, "status").equals("pending")) {
                LinearLayout code = card(l);
                code.addView(title("到店核销码"));
                String redeem = str(order, "redeem_code");
                // A QR image is drawn only for a 16-digit code and only when encoding succeeds;
                // the text code below appears either way.
                if (redeem.matches("[0-9]{16}")) {
                    Bitmap qr = qrBitmap(redeem, dp(200));
                    if (qr != null) {
                        ImageView qrView = new ImageView(activity);
                        qrView.setImageBitmap(qr);
                        qrView.setAdjustViewBounds(true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(200), dp(200));
                        // Gravity value 1 is Gravity.CENTER_HORIZONTAL, which centres the QR in
                        // the card.
                        lp.gravity = 1;
                        lp.topMargin = dp(10);
                        code.addView(qrView, lp);
                    }
                }
                TextView redeemView = text(groupDigits(redeem), 24, MallUi.PRIMARY);
                redeemView.setGravity(Gravity.CENTER);
                redeemView.setPadding(0, dp(10), 0, dp(4));
                code.addView(redeemView);
                code.addView(text("商家扫码，或手动输入这 16 位数字核销\n有效期至 " + str(order, "service_expires_at") + "\n核销后次日自动结算给商家", 13, MallUi.SECONDARY));
                action(code, "复制核销码", () -> copy(redeem), false);
            }
            JSONObject shop = snapshot.optJSONObject("shop");
            if (shop != null) {
                LinearLayout sc = card(l);
                sc.addView(title(str(shop, "name")));
                action(sc, "联系商家", () -> activity.mallContact(shop), false);
                if (!str(shop, "address").isEmpty()) action(sc, "导航到使用门店", () -> MapNavigation.open(activity, shop), false);
            }
            if (!str(snapshot, "service_terms").isEmpty()) {
                LinearLayout terms = card(l);
                terms.addView(title("购买时的服务条款"));
                terms.addView(text(str(snapshot, "service_terms"), 13, MallUi.SECONDARY));
            }
            String after = str(order, "after_sale_status");
            // Shown for any after-sale status other than none or empty. Known statuses get a
            // label; others are shown raw.
            if (!after.isEmpty() && !after.equals("none")) {
                LinearLayout as = card(l);
                as.addView(title("售后进度"));
                Map<String, String> labels = new HashMap<>();
                labels.put("requested", "申请已提交");
                labels.put("return_approved", "已同意退货");
                labels.put("return_shipped", "已寄回，等待核实");
                labels.put("rejected", "申请未通过");
                labels.put("refunded", "退款已到账");
                as.addView(text((labels.containsKey(after) ? labels.get(after) : after) + "\n" + str(order, "after_sale_reason") + "\n" + str(order, "after_sale_reply"), 14, MallUi.INK));
                if (!str(order, "merchant_service_reply").isEmpty()) as.addView(text("商家回复：" + str(order, "merchant_service_reply"), 14, MallUi.PRIMARY));
                JSONArray proofImages = order.optJSONArray("after_sale_images");
                if (proofImages != null) for (int i = 0; i < proofImages.length(); i++) {
                    String proof = proofImages.optString(i);
                    image(as, proof, 120, false).setOnClickListener(v -> preview(proof));
                }
                if (!str(order, "return_address").isEmpty()) {
                    as.addView(text("退货地址：" + str(order, "return_address"), 14, MallUi.INK));
                }
                if (after.equals("return_approved")) action(as, "填写退货物流", () -> returnForm(id), true);
                if (!str(order, "return_tracking").isEmpty()) {
                    as.addView(text("退货物流：" + str(order, "return_carrier") + " " + str(order, "return_tracking"), 14, MallUi.SECONDARY));
                }
            }
            // Cancel is offered only for pending orders. Confirming receipt needs the shipped
            // status and no open after-sale case.
            if (str(order, "status").equals("pending")) action(l, "取消订单并退款", () -> confirm("取消后将退回原余额，确定取消？", () ->
                    post("orders.cancel", obj("order_id", id), null, d -> replace(() -> orderPage(id)))), false);
            boolean afterSaleActive = afterSaleOpen(after);
            if (str(order, "status").equals("shipped") && !afterSaleActive) action(l, "确认收货 / 交付完成", () -> confirm("请确认已经收到商品或交付内容，确认后开始七天售后期。", () ->
                    post("orders.receive", obj("order_id", id), null, d -> replace(() -> orderPage(id)))), true);
            // After-sale needs the server's can_after_sale flag and no open case. Reviews are
            // offered for delivered or completed orders.
            if (order.optBoolean("can_after_sale") && !afterSaleActive) action(l, "申请售后", () -> afterSale(order), false);
            if (str(order, "status").equals("delivered") || str(order, "status").equals("completed")) action(l, "评价已购商品", () -> reviewOrder(order), false);
            LinearLayout tc = card(l);
            tc.addView(title("订单进度"));
            JSONArray events = order.optJSONArray("events");
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                tc.addView(text(str(e, "created_at") + "\n" + str(e, "message"), 13, MallUi.SECONDARY));
            }
            action(l, "刷新订单", () -> replace(() -> orderPage(id)), false);
        });
    }

    /**
     * Copies text to the clipboard under a fixed label and confirms with a toast.
     */
    private void copy(String value) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("订单信息", value));
        toast("已复制");
    }

    /**
     * Pushes the list of reviews for one product, with a placeholder when it is empty.
     */
    private void reviews(int productId) {
        show(() -> {
            LinearLayout l = page("买家评价");
            get("product.reviews", args("product_id", String.valueOf(productId)), result -> {
                if (!(result instanceof JSONArray)) return;
                JSONArray array = (JSONArray) result;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject review = array.optJSONObject(i);
                    LinearLayout c = card(l);
                    c.addView(title(str(review, "nickname") + " · " + review.optInt("rating") + " / 5 分"));
                    c.addView(text(str(review, "content"), 15, MallUi.INK));
                    c.addView(text(str(review, "created_at"), 12, MallUi.SECONDARY));
                }
                if (array.length() == 0) l.addView(text("暂无评价，完成订单后可分享真实购买体验。", 14, MallUi.SECONDARY));
            });
        });
    }

    /**
     * Rating dialog that starts at five stars, moves in whole steps and takes up to 1000
     * characters of text. The positive button is rebound once shown, so empty text keeps the
     * dialog open. A success opens the product's reviews page.
     */
    private void reviewOrder(JSONObject order) {
        LinearLayout body = col();
        body.setPadding(dp(16), dp(12), dp(16), dp(12));
        body.addView(text("请根据实际商品质量和服务评分，每个已完成订单可评价一次。", 13, MallUi.SECONDARY));
        RatingBar rating = new RatingBar(activity);
        rating.setNumStars(5);
        rating.setStepSize(1);
        rating.setRating(5);
        body.addView(rating, new LinearLayout.LayoutParams(-2, -2));
        EditText content = field(body, "购买体验（不超过 1000 字）", "", true);
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("评价商品")
                .setView(body)
                .setNegativeButton("返回", null)
                .setPositiveButton("提交评价", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = content.getText().toString().trim();
            if (text.isEmpty()) {
                content.setError("请填写真实购买体验");
                return;
            }
            post("product.review", obj("order_id", order.optInt("id"),
                            "product_id", order.optInt("product_id"),
                            "rating", (int) rating.getRating(),
                            "content", text), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> {
                dialog.dismiss();
                toast("评价已提交");
                reviews(order.optInt("product_id"));
            });
        }));
        dialog.show();
    }

    /**
     * Two-button confirmation that runs action only on the positive choice.
     */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(activity).setMessage(message).setNegativeButton("返回", null)
                .setPositiveButton("确认", (d, w) -> action.run()).show();
    }

    /**
     * After-sale request form. Only physical orders past pending may choose return and refund; all
     * others stay refund-only. mediaEditor fills the proof image list, which is sent as a JSON
     * array. On success back leaves the form and the order page reloads.
     */
    private void afterSale(JSONObject order) { show(() -> {
        LinearLayout l = page("申请售后");
        String[] type = {"refund_only"};
        TextView t = action(l, "售后类型：仅退款", () -> {}, false);
        if (str(order, "order_type").equals("physical") && !str(order, "status").equals("pending")) t.setOnClickListener(v -> new AlertDialog.Builder(activity).setItems(new String[]{"仅退款", "退货退款"}, (d, which) -> {
            type[0] = which == 0 ? "refund_only" : "return_refund"; t.setText(which == 0 ? "仅退款" : "退货退款");
        }).show());
        EditText reason = field(l, "问题说明与退款原因", "", true);
        ArrayList<String> images = new ArrayList<>();
        mediaEditor(l, "上传凭证（最多六张）", images, 6, "orders.media.upload");
        TextView submit = action(l, "提交售后申请", () -> {}, true);
        submit.setOnClickListener(v -> {
            String value = reason.getText().toString().trim(); if (value.isEmpty()) { toast("请填写原因"); return; }
            post("orders.after_sale", obj("order_id", order.optInt("id"), "type", type[0], "reason", value, "images", new JSONArray(images)), submit, r -> { back(); replace(() -> orderPage(order.optInt("id"))); });
        });
    });}

    /**
     * Return shipping dialog. Both values are sent trimmed, even when empty, and a success reloads
     * the order page.
     */
    private void returnForm(int orderId) {
        LinearLayout frame = col(); frame.setPadding(dp(16), dp(16), dp(16), dp(16));
        EditText carrier = field(frame, "承运商", "", false), tracking = field(frame, "退货单号", "", false);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("填写退货物流").setView(frame).setNegativeButton("返回", null).setPositiveButton("提交", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> post("orders.return", obj("order_id", orderId, "carrier", carrier.getText().toString().trim(), "tracking_number", tracking.getText().toString().trim()), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> { dialog.dismiss(); replace(() -> orderPage(orderId)); })));
        dialog.show();
    }

    /**
     * Copies a JSON array into a list of strings; null gives an empty list.
     */
    private ArrayList<String> strings(JSONArray array) { ArrayList<String> all = new ArrayList<>(); if (array != null) for (int i = 0; i < array.length(); i++) all.add(array.optString(i)); return all; }

    /**
     * Editable strip of uploaded images, bound to the caller's list. Reordering and removal change
     * images in place, then redraw and call changedProduct for the local draft. The add button
     * picks only as many images as there is room for, and shows batch progress and recovery
     * buttons through its status callback.
     */
    private void mediaEditor(LinearLayout l, String label, ArrayList<String> images, int maximum, String action) {
        LinearLayout head = row(); TextView title = text(label, 15, MallUi.INK); title.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); TextView progress = text("0 / " + maximum, 11, MallUi.SECONDARY); head.addView(progress); l.addView(head);
        boolean cover = label.startsWith("商品主图");
        TextView hint = text(cover ? "支持批量选择，第一张为封面；点图片预览，点更多调整。" : "支持批量选择，点图片预览，点更多调整顺序。", 12, MallUi.SECONDARY); hint.setPadding(0, dp(5), 0, dp(10)); l.addView(hint);
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); LinearLayout strip = row(); scroller.addView(strip, new FrameLayout.LayoutParams(-2, -2)); l.addView(scroller);
        // Held in an array so the redraw can re-run itself after reordering
        Runnable[] redraw = {null};
        // Rebuilds every thumbnail from images and updates the count.
        redraw[0] = () -> {
            strip.removeAllViews(); progress.setText(images.size() + " / " + maximum);
            for (int i = 0; i < images.size(); i++) {
                final int index = i; String path = images.get(i); LinearLayout cell = col(); cell.setPadding(0, 0, dp(10), 0);
                ImageView thumb = new ImageView(activity); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER); thumb.setClipToOutline(true); thumb.setBackground(MallUi.surface(activity, MallUi.BACKGROUND, 12, true)); MallImages.bind(thumb, path, false); cell.addView(thumb, new LinearLayout.LayoutParams(dp(88), dp(88))); thumb.setContentDescription("预览第" + (index + 1) + "张图片"); thumb.setOnClickListener(v -> preview(path));
                // Moves are done by removing and inserting. For [a, b, c], moving index 2 up
                // removes c and inserts it at 1, giving [a, c, b]; move to front inserts at 0.
                // Menu items are told apart by their titles.
                LinearLayout captionRow = row(); TextView caption = text(cover && index == 0 ? "封面" : "图片 " + (index + 1), 12, index == 0 ? MallUi.PRIMARY : MallUi.SECONDARY); captionRow.addView(caption, new LinearLayout.LayoutParams(0, -2, 1)); TextView more = smallAction("•••", () -> {}); more.setBackgroundColor(Color.TRANSPARENT); more.setContentDescription("第" + (index + 1) + "张图片的更多操作"); captionRow.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44))); more.setOnClickListener(v -> { PopupMenu menu = new PopupMenu(activity, v); menu.getMenu().add("移到首位").setEnabled(index > 0); menu.getMenu().add("上移").setEnabled(index > 0); menu.getMenu().add("下移").setEnabled(index < images.size() - 1); menu.getMenu().add("从列表中删除"); menu.setOnMenuItemClickListener(item -> { if (item.getTitle().equals("从列表中删除")) images.remove(index); else { images.add(item.getTitle().equals("移到首位") ? 0 : item.getTitle().equals("上移") ? index - 1 : index + 1, images.remove(index)); } redraw[0].run(); changedProduct(); return true; }); menu.show(); });
                cell.addView(captionRow, new LinearLayout.LayoutParams(dp(88), -2)); strip.addView(cell, new LinearLayout.LayoutParams(dp(98), -2));
            }
        };
        redraw[0].run();
        TextView failure = text("", 11, MallUi.SECONDARY); failure.setVisibility(View.GONE); l.addView(failure);
        LinearLayout recovery = row(); recovery.setVisibility(View.GONE); l.addView(recovery);
        // The recovery buttons act on the shared batch state, so they affect whichever batch is
        // pending.
        TextView retry = smallAction("重试本张", this::retryBatch), skip = smallAction("跳过本张", this::skipBatch), cancel = smallAction("取消剩余", this::cancelBatch);
        recovery.addView(retry, new LinearLayout.LayoutParams(0, dp(42), 1)); recovery.addView(skip, new LinearLayout.LayoutParams(0, dp(42), 1)); recovery.addView(cancel, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView add = action(l, "＋ 批量选择手机图片", () -> {}, false);
        add.setOnClickListener(v -> {
            if (images.size() >= maximum) { toast("最多 " + maximum + " 张图片"); return; }
            // The status callback also refreshes the recovery row and the add button from
            // imageUploading and batchFailed; an empty message hides the failure line.
            pickImages(action, maximum - images.size(), paths -> { images.addAll(paths); redraw[0].run(); changedProduct(); }, error -> { failure.setText(error); failure.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE); recovery.setVisibility(batchFailed ? View.VISIBLE : View.GONE); add.setEnabled(!imageUploading && !batchFailed); add.setText(imageUploading ? "图片上传中…" : batchFailed ? "请先处理失败图片" : "＋ 批量选择手机图片"); });
        });
    }

    /**
     * Alternative thumbnail menu using item ids: 1 moves the image to the front, 2 and 3 swap it
     * with a neighbour, and any other id removes it. Items 1 and 2 exist only above index 0, and
     * item 3 only before the last image.
     */
    void onMediaEditorClick(TextView anchor, int index, boolean isCover,
                  ArrayList<String> images, String path,
                  Runnable[] renderHolder, View ignored) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        if (index > 0) {
            menu.getMenu().add(0, 1, 0,
                    isCover ? "设为封面" : "移到第一张");
            menu.getMenu().add(0, 2, 1, "向前移动");
        }
        if (index < images.size() - 1) {
            menu.getMenu().add(0, 3, 2, "向后移动");
        }
        menu.getMenu().add(0, 4, 3, "移除图片");
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 1:
                    images.remove(index);
                    images.add(0, path);
                    break;
                case 2:
                    Collections.swap(images, index, index - 1);
                    break;
                case 3:
                    Collections.swap(images, index, index + 1);
                    break;
                default:
                    images.remove(index);
                    break;
            }
            renderHolder[0].run();
            changedProduct();
            return true;
        });
        menu.show();
    }

    /**
     * Compact bordered button for strips and action rows; the caller sets its size.
     */
    private TextView smallAction(String label, Runnable click) {
        TextView view = text(label, 16, MallUi.PRIMARY);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, 0);
        view.setBackground(MallUi.surface(
                activity, Color.WHITE, 8, true));
        MallUi.touch(view, 8);
        view.setOnClickListener(value -> click.run());
        return view;
    }

    /**
     * Shows the listing quota. No capacity object, no limit key, or a negative limit counts as
     * unavailable, and tapping the line loads it again.
     */
    private void merchantCapacity(LinearLayout parent) {
        TextView status = text("正在读取上架名额…",
                13, MallUi.SECONDARY);
        parent.addView(status);
        Runnable load = () -> {
            status.setText("正在读取上架名额…");
            get("merchant.me", null, data -> {
                if (!(data instanceof JSONObject)) {
                    status.setText("名额读取失败，点击重试");
                    return;
                }
                JSONObject merchant = (JSONObject) data;
                JSONObject capacity = merchant.optJSONObject("product_capacity");
                if (capacity == null || !capacity.has("limit")
                        || capacity.optInt("limit") < 0) {
                    status.setText("上架名额暂不可用，点击重试");
                    return;
                }
                status.setText("已上架 " + capacity.optInt("listed")
                        + "/" + capacity.optInt("limit")
                        + " · 还可上架 " + capacity.optInt("remaining")
                        + " 款\n下架或删除商品后释放上架名额");
            }, message -> status.setText("名额读取失败，点击重试"));
        };
        // Tapping the status line retries the capacity lookup.
        status.setOnClickListener(view -> load.run());
        load.run();
    }
    void merchantProducts() {
        show(() -> merchantProductList(1));
    }

    /**
     * Merchant product list with the quota, publish and drafts shortcuts, and one card per
     * product. Actions that change a product reload this same page with replace.
     */
    private void merchantProductList(int page) {
        LinearLayout content = page("商品管理");
        merchantCapacity(card(content));
        LinearLayout manageActions = row();
        inlineAction(manageActions, "＋ 发布商品", () -> editProduct(null), true);
        inlineAction(manageActions, "草稿箱", this::drafts, false);
        content.addView(manageActions, new LinearLayout.LayoutParams(
                -1, dp(56)));
        TextView backOffice = action(content,
                "电脑商户后台 ↗",
                () -> copy("https://shop.example/chat/merchant.php"),
                false);
        backOffice.setTextSize(12);
        backOffice.setBackgroundColor(Color.TRANSPARENT);
        TextView loading = text("正在读取商品…", 13, MallUi.SECONDARY);
        loading.setPadding(0, dp(16), 0, dp(16));
        content.addView(loading);
        get("merchant.products", args("page", "" + page,"page_size", "20"),
                v -> {
                // The loading line is removed on both the success and the failure path.
                content.removeView(loading);
                if (!(v instanceof JSONArray)) {
                    action(content, "商品读取失败，点击重试",
                            () -> replace(() -> merchantProductList(page)),
                            false);
                    return;
                }
                JSONArray products = (JSONArray) v;
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product =products.optJSONObject(i);
                    if (product == null) {
                        continue;
                    }
                    LinearLayout cardView = card(content);
                    LinearLayout productRow = row();
                    LinearLayout info = col();
                    productRow.setGravity(Gravity.TOP);
                    String imageUrl =str(product, "image_url");
                    JSONArray imageList =product.optJSONArray("images");
                    // The thumbnail falls back to the first gallery image when image_url is empty.
                    if (imageUrl.isEmpty()
                            && imageList != null && imageList.length() > 0) {
                        imageUrl = imageList.optString(0);
                    }
                    ImageView image = new ImageView(activity);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setClipToOutline(true);
                    image.setBackground(MallUi.surface(
                            activity, MallUi.BACKGROUND, 12,true));
                    MallImages.bind(image, imageUrl, false);
                    productRow.addView(image,
                            new LinearLayout.LayoutParams(
                                    dp(82), dp(82)));
                    LinearLayout.LayoutParams infoParams =
                            new LinearLayout.LayoutParams(0, -2, 1);
                    infoParams.setMargins(dp(12), 0, 0, 0);
                    productRow.addView(info, infoParams);
                    TextView productName = text(str(product, "name"),
                            16, MallUi.INK);
                    productName.setTypeface(null, Typeface.BOLD);
                    productName.setMaxLines(2);
                    productName.setEllipsize(TextUtils.TruncateAt.END);
                    info.addView(productName);
                    String cnyPrice = str(product, "cny_price");
                    // Without a product CNY price, the first variant's is shown; with neither, the
                    // historic spx_price.
                    if (cnyPrice.isEmpty()) {
                        JSONArray variants =
                                product.optJSONArray("variants");
                        if (variants != null && variants.length() > 0) {
                            cnyPrice = str(variants.optJSONObject(0),"cny_price");
                        }
                    }
                    String displayPrice = cnyPrice.isEmpty()
                            ? "历史 SPX001 " + MallMoney.show(
                                    str(product, "spx_price"))
                            : "¥" + MallMoney.show(cnyPrice) + " CNY";
                    TextView price = text(displayPrice, 15, MallUi.PRIMARY);
                    price.setPadding(0, dp(6), 0, dp(4));
                    info.addView(price);
                    info.addView(text("库存 " + product.optInt("stock"), 12,
                            MallUi.SECONDARY));
                    cardView.addView(productRow);
                    String reviewStatus = str(product, "review_status");
                    String statusText;
                    // Offline outranks review state. An online product shows rejected, pending or
                    // listed according to review_status.
                    if (product.optInt("status") != 1) {
                        statusText = "已下架";
                    } else if ("rejected".equals(reviewStatus)) {
                        statusText = "审核未通过";
                    } else if ("pending".equals(reviewStatus)) {
                        statusText = "审核中";
                    } else {
                        statusText = "已上架";
                    }
                    TextView statusView = text(statusText, 12, MallUi.SECONDARY);
                    statusView.setPadding(0, dp(10), 0, dp(6));
                    cardView.addView(statusView);
                    if (!str(product, "review_reason").isEmpty()) {
                        cardView.addView(text(str(product, "review_reason"),
                                13, Color.rgb(190, 55, 55)));
                    }
                    LinearLayout actions = row();
                    inlineAction(actions, "编辑商品",
                            () -> editProduct(product), false);
                    TextView more = smallAction("•••", () -> {});
                    more.setContentDescription("更多商品操作");
                    LinearLayout.LayoutParams moreParams =new LinearLayout.LayoutParams(dp(48), dp(44));
                    moreParams.setMargins(dp(8), 0, 0, 0);
                    actions.addView(more, moreParams);
                    more.setOnClickListener(view ->onMerchantProductClick(more, product, reviewStatus, page, view));
                    cardView.addView(actions,
                            new LinearLayout.LayoutParams(-1, dp(52)));
                    // The "上架" button appears only for an offline, approved product. onMerchantProductClick
                    // uses the same rule for its item 3.
                    if (product.optInt("status") != 1
                            && "approved".equals(reviewStatus)) {
                        // Only offline products that passed review get the put-online button.
                        LinearLayout onlineRow = row();
                        inlineAction(onlineRow, "上架商品",
                                () -> post("merchant.product.online",obj("id", product.optInt("id")),null,(Value<Object>) r -> replace(() -> merchantProductList(page))),
                                true);
                        cardView.addView(onlineRow,
                                new LinearLayout.LayoutParams(-1, dp(52)));
                    }
                }
                // Pagination still follows the empty message, so an empty page 2 still offers
                // previous.
                if (products.length() == 0) {
                    TextView empty = text(
                            "暂无商品，点击发布商品开始添加",14, MallUi.SECONDARY);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(dp(12), dp(36), dp(12), dp(36));
                    content.addView(empty);
                }
                pagination(content, page, products.length(), 20,
                        next -> replace(() -> merchantProductList(next)));
        }, error -> {
                content.removeView(loading);
                content.addView(text(error, 13,
                        MallUi.SECONDARY));
                action(content, "重新加载商品",
                        () -> replace(() -> merchantProductList(page)),false);
        });
    }

    /**
     * More menu for one product: adjust stock; put online, when offline and approved; and a last
     * item that takes the product offline when it is online, or deletes it when offline, after
     * confirmation.
     */
    void onMerchantProductClick(TextView anchor, JSONObject product,
                     String reviewStatus, int page, View ignored) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 1, 0, "调整库存");
        boolean online = product.optInt("status") == 1;
        if (!online && "approved".equals(reviewStatus)) {
            menu.getMenu().add(0, 3, 0, "上架商品");
        }
        menu.getMenu().add(0, 2, 1,online ? "下架商品" : "删除商品");
        menu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 3) {
                post("merchant.product.online",obj("id", product.optInt("id")),null,
                        (Value<Object>) response ->replace(() -> merchantProductList(page)));
            } else if (menuItem.getItemId() == 1) {
                inventory(product);
            } else {
                confirm(online
                                ? "下架后买家将无法继续下单，已有订单仍需履约。"
                                : "确认删除已下架商品？历史订单和售后记录仍保留。",
                        () -> post(
                                online ? "merchant.product.offline"
                                        : "merchant.product.delete",
                                obj("id", product.optInt("id")),null,(Value<Object>) response ->
                                        replace(() -> merchantProductList(page))));
            }
            return true;
        });
        menu.show();
    }

    /**
     * Places a button in a horizontal row with equal weight; the first button in the row gets an 8
     * dp gap to its right.
     */
    private TextView inlineAction(LinearLayout row,
                                  String label, Runnable click,
                                  boolean primary) {
        TextView view = action(row, label, click, primary);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        // Only the first button in the row gets a gap to its right.
        params.setMargins(0, 0, row.getChildCount() == 1 ? dp(8) : 0, 0);
        view.setLayoutParams(params);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Wraps body in a collapsible card whose header toggles visibility and turns the chevron 90
     * degrees when open. body is first detached from any earlier parent, since a view can have
     * only one parent.
     */
    private LinearLayout disclosure(LinearLayout parent, String title,
                                    String summary, LinearLayout body,
                                    boolean initiallyOpen) {
        if (body.getParent() instanceof ViewGroup) {
            ((ViewGroup) body.getParent()).removeView(body);
        }
        LinearLayout root = card(parent);
        LinearLayout header = row();
        LinearLayout text = col();
        TextView heading = text(title, 16, MallUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        text.addView(heading);
        TextView description = text(summary, 12,
                MallUi.SECONDARY);
        description.setPadding(0, dp(5), 0, 0);
        text.addView(description);
        header.addView(text, new LinearLayout.LayoutParams(
                0, -2, 1));
        View chevron = MallUi.icon(
                activity, "chevron", MallUi.SECONDARY);
        header.addView(chevron,
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        header.setMinimumHeight(dp(52));
        header.setContentDescription(title);
        root.addView(header);
        body.setBackgroundColor(Color.TRANSPARENT);
        body.setPadding(0, dp(12), 0, 0);
        body.setVisibility(initiallyOpen ? View.VISIBLE : View.GONE);
        chevron.setRotation(initiallyOpen ? 90 : 0);
        root.addView(body);
        header.setOnClickListener(view -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            chevron.setRotation(open ? 90 : 0);
        });
        MallUi.touch(header, 12);
        return root;
    }

    /**
     * Copies the input by parsing its text again, so edits work on a separate object. When the
     * draft store returns a saved copy, the user chooses between restoring it and clearing it.
     * Either choice checks the session again before the form opens.
     */
    void editProduct(JSONObject input) {
        JSONObject original;
        try {
            original = input == null
                    ? new JSONObject()
                    : new JSONObject(input.toString());
        } catch (Exception error) {
            toast("商品资料无法读取");
            return;
        }
        MallSession session = new MallSession(activity);
        MallProductDraft draftStore = new MallProductDraft(
                activity, session.server, session.userId, original);
        JSONObject restored = draftStore.load();
        if (restored != null) {
            JSONObject originalCopy = original;
            new AlertDialog.Builder(activity)
                    .setTitle("恢复未发布的商品草稿？")
                    .setMessage("发现上次保存在本机的内容，"
                            + "包含已上传图片和规格。")
                    .setNegativeButton("使用当前资料",
                            (dialog, which) -> {
                        if (!session.valid(activity))return;
                        draftStore.clear();
                        show(() -> productForm(originalCopy,originalCopy.optInt("id") > 0));
                    })
                    .setPositiveButton("恢复草稿",
                            (dialog, which) -> {
                        if (!session.valid(activity)) {
                            return;
                        }
                        show(() -> productForm(restored,restored.optInt("id") > 0));
                    })
                    .show();
        } else {
            JSONObject originalCopy = original;
            show(() -> productForm(originalCopy,originalCopy.optInt("id") > 0));
        }
    }

    /**
     * Server draft list. Continue editing adds draft_id and draft_version to the payload, and
     * later draft saves send them back. Deleting a draft leaves the list and opens it again to
     * reload.
     */
    private void drafts() {
        show(() -> {
            LinearLayout content = page("商品草稿");
            get("merchant.drafts",args("page_size", "60"), v -> {
                    if (!(v instanceof JSONArray)) {
                        return;
                    }
                    JSONArray list = (JSONArray) v;
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject draft = list.optJSONObject(i);
                        LinearLayout cardView = card(content);
                        cardView.addView(title(str(draft, "title")));
                        cardView.addView(text(str(draft, "updated_at"),
                                12, MallUi.SECONDARY));
                        action(cardView, "继续编辑", () -> {
                            JSONObject payload =
                                    draft.optJSONObject("payload");
                            if (payload != null) {
                                try {
                                    payload.put("draft_id",
                                            draft.optInt("id"));
                                    payload.put("draft_version",
                                            draft.optInt("version"));
                                } catch (Exception ignored) {
                                }
                                editProduct(payload);
                            }
                        }, false);
                        action(cardView, "删除草稿",
                                () -> confirm("删除此草稿？",
                                        () -> post(
                                                "merchant.draft.delete",
                                                obj("id",
                                                        draft.optInt("id")), null,(Value<Object>) response -> {back();drafts();})),false);
                    }
                    if (list.length() == 0) {
                        content.addView(text("暂无草稿",14, MallUi.SECONDARY));
                    }
            });
        });
    }

/**
 * Product editor. Fields go into cards by section. Type, category, group code, video, images and
 * variants live in arrays and lists that the capture, save and publish helpers read. The form
 * saves locally after edits and every second, and a bottom bar outside the scroll holds save and
 * publish.
 */
private void productForm(JSONObject item,boolean editing){
 LinearLayout root=page(editing?"编辑商品":"发布商品");
 MallSession s=new MallSession(activity);
 // Also stored in the field, so saveProductLocal and clearProductLocal reach this page's draft.
 MallProductDraft draft=productDraft=new MallProductDraft(activity,s.server,s.userId,item);
 // Captured after page has bumped the epoch, so it identifies this form's page.
 long epoch=pageEpoch;
 LinearLayout tabs=row();
 tabs.setPadding(0,dp(2),0,dp(10));
 TextView[] tabButtons=new TextView[3];
 String[] tabLabels={"商品资料","价格库存","补充资料"};
 for(int i=0;i<3;i++){
  TextView tab=text((i+1)+"  "+tabLabels[i],12,MallUi.SECONDARY);tab.setGravity(Gravity.CENTER);tab.setBackground(MallUi.surface(activity,-1,10,true));
  LinearLayout.LayoutParams tabLp=new LinearLayout.LayoutParams(0,dp(44),1);tabLp.setMargins(i==0?0:dp(4),0,0,0);tabs.addView(tab,tabLp);tabButtons[i]=tab;
 }
 root.addView(tabs);
 TextView progress=text("资料、图片、价格与规格可直接修改，保存后立即生效。",12,MallUi.SECONDARY);progress.setPadding(0,0,0,dp(8));root.addView(progress);
 Map<String,EditText> ed=new LinkedHashMap<>();
  // keys and lab are parallel arrays, and the index decides the card: 0–1 basic, 2–3 price, 4–8
  // content, 9–11 delivery.
  String[] keys={"name","description","cny_price","stock","parameters","detail_text","delivery_note","service_terms","video_url","shipping_fee","delivery_days","service_valid_days"},lab={"商品名称 *","商品简介 *","商品价格（CNY） *","首次发布库存 *","商品参数（每行 参数：值）","详细介绍","交付 / 使用说明","售后与服务条款","商品视频地址（选填）","实物运费（SPX001 / 单，0 为包邮）","实物发货 / 数字交付天数（0—90）","到店服务有效天数（1—365）"};
 String[] product_type={item.optString("product_type","physical")};
 TextView type=action(root,"商品类型："+typeName(product_type[0]),()->{},false);
 // Only new products may change type. This listener is replaced further down by one that also
 // reapplies the visibility rules.
 if(!editing)type.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("商品类型").setItems(new String[]{"实物快递","数字商品","到店服务"},(x,i)->{product_type[0]=new String[]{"physical","digital","local"}[i];type.setText("商品类型："+typeName(product_type[0]));}).show());
 String[] category={item.optString("category","其他")};
 TextView cat=action(root,"类目："+category[0],()->{},false);
 cat.setOnClickListener(v->new AlertDialog.Builder(activity).setItems(new String[]{"服饰","数码","家居","食品","本地服务","数字商品","其他"},(x,i)->{category[0]=new String[]{"服饰","数码","家居","食品","本地服务","数字商品","其他"}[i];cat.setText("类目："+category[0]);}).show());
 LinearLayout basic=card(root),price=card(root),content=card(root),delivery=card(root);basic.addView(title("商品基本资料"));price.addView(title("价格与库存"));price.addView(text("添加多种规格后，将使用各规格的价格和库存，无需重复填写标准价格。",12,MallUi.SECONDARY));content.addView(title("图文与服务说明"));delivery.addView(title("发货与使用时间"));
 String[] video={str(item,"video_url")};
 // Empty values get defaults: stock and shipping_fee 0, delivery_days 3, service_valid_days 30.
 // video_url has no input; its value lives in video. Description and indices 4–7 are multiline,
 // and stock is read-only when editing.
 for(int i=0;i<keys.length;i++){if(keys[i].equals("video_url"))continue;String value=str(item,keys[i]);if(value.isEmpty()){value=!keys[i].equals("shipping_fee")&&!keys[i].equals("stock")?value:"0";value=keys[i].equals("delivery_days")?"3":value;value=keys[i].equals("service_valid_days")?"30":value;}LinearLayout parent=i<2?basic:i<4?price:i<9?content:delivery;EditText e=field(parent,lab[i],value,keys[i].equals("description")||(i>=4&&i<=7));if(keys[i].equals("cny_price")||keys[i].equals("shipping_fee"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);if(keys[i].equals("stock")||keys[i].equals("delivery_days")||keys[i].equals("service_valid_days"))e.setInputType(InputType.TYPE_CLASS_NUMBER);if(keys[i].equals("stock")&&editing)e.setEnabled(false);ed.put(keys[i],e);}
 // Video picking is refused while an image uploads. The tap stores the callbacks that
 // activityResult uses, and a finished upload updates video and marks the form as changed.
 LinearLayout videoCard=card(root);videoCard.addView(title("商品视频（选填）"));videoCard.addView(text("从手机相册选择或直接拍摄，系统会自动转码成所有手机都能播放的格式。",12,MallUi.SECONDARY));TextView videoState=text(video[0].isEmpty()?"未上传视频":"已上传视频",12,MallUi.SECONDARY);videoCard.addView(videoState);action(videoCard,video[0].isEmpty()?"从手机上传视频":"更换视频",()->{},false).setOnClickListener(v->{if(imageUploading){toast("请等待当前图片上传完成");return;}this.videoState=videoState::setText;videoPick=uri->uploadProductVideo(uri,url->{video[0]=url;videoState.setText("已上传视频");changedProduct();},msg->videoState.setText(msg));if(!ChatGallery.open(activity,"video/*",PICK_VIDEO)){videoPick=null;videoState.setText("无法打开相册，请启用相册权限后重试");}});if(!video[0].isEmpty())action(videoCard,"移除视频",()->{video[0]="";videoState.setText("未上传视频");changedProduct();},false);
 // The group code is forced to capitals and at most 6 characters. The picker loads the groups the
 // merchant manages and fills in the chosen code.
 LinearLayout serviceGroup=card(root);serviceGroup.addView(title("商品咨询群 *"));serviceGroup.addView(text("先在聊天中创建商品群，选择你管理的群。买家可在商品详情加入咨询。",13,MallUi.SECONDARY));EditText serviceGroupCode=field(serviceGroup,"六位群号（可在群详情复制）",str(item,"consultation_group_code"),false);serviceGroupCode.setFilters(new InputFilter[]{new InputFilter.AllCaps(),new InputFilter.LengthFilter(6)});action(serviceGroup,"从我管理的群选择",()->get("merchant.groups",null,v->{if(!(v instanceof JSONArray groups)){toast("咨询群读取失败，请重试");return;}if(groups.length()==0){toast("暂无可管理的群，请检查群主或管理员身份，也可填写已有群号");return;}String[] names=new String[groups.length()];for(int i=0;i<groups.length();i++)names[i]=str(groups.optJSONObject(i),"name")+" · "+str(groups.optJSONObject(i),"group_code");new AlertDialog.Builder(activity).setTitle("选择商品咨询群").setItems(names,(dialog,index)->serviceGroupCode.setText(str(groups.optJSONObject(index),"group_code"))).show();}),false);
 // typeRules hides each type-specific field together with the caption that field added just before
 // it. The shipping fee shows only for physical, delivery days for non-local, and valid days and
 // the reservation switch only for local.
 Switch reservation=new Switch(activity);reservation.setText("到店服务需提前预约");reservation.setChecked(item.optInt("appointment_required")==1);delivery.addView(reservation);Runnable typeRules=()->{boolean local=product_type[0].equals("local");for(String key:new String[]{"shipping_fee","delivery_days","service_valid_days"}){EditText e=ed.get(key);LinearLayout parent=(LinearLayout)e.getParent();int j=parent.indexOfChild(e);boolean show=key.equals("shipping_fee")?product_type[0].equals("physical"):key.equals("delivery_days")?!local:local;e.setVisibility(show?View.VISIBLE:View.GONE);parent.getChildAt(j-1).setVisibility(show?View.VISIBLE:View.GONE);}reservation.setVisibility(local?View.VISIBLE:View.GONE);};typeRules.run();if(!editing)type.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("商品类型").setItems(new String[]{"实物快递","数字商品","到店服务"},(x,i)->{product_type[0]=new String[]{"physical","digital","local"}[i];type.setText("商品类型："+typeName(product_type[0]));typeRules.run();}).show());
 // The statement that follows sets up the image editors and variants. Variants with enabled set to
 // 0 are left out, and the price card hides while variants exist. The add button appears for new
 // products or products that had variants, with at most 50. Stock stays locked for variants
 // already on the server. Sections are then reordered into collapsible cards.
 ArrayList<String> images=strings(item.optJSONArray("images")),details=strings(item.optJSONArray("detail_images"));
 // Type and category move into the basic card; media, variant and detail sections are reordered below.
 LinearLayout mediaCard=card(root);mediaEditor(mediaCard,"商品主图 *（最多八张）",images,8,"merchant.media.upload");mediaEditor(content,"图文详情（最多二十张）",details,20,"merchant.media.upload");ArrayList<JSONObject> variants=new ArrayList<>();JSONArray old=item.optJSONArray("variants");if(old!=null)for(int i=0;i<old.length();i++){JSONObject variant=old.optJSONObject(i);if(variant!=null&&(!variant.has("enabled")||variant.optInt("enabled",1)!=0))variants.add(variant);}LinearLayout variantCard=col();variantCard.addView(text("可添加颜色、尺码、套餐等属性组合。修改名称保留原规格编号；删除的历史规格会停用保存。",12,MallUi.SECONDARY));LinearLayout list=col();variantCard.addView(list);Runnable[] refresh={null};refresh[0]=()->{price.setVisibility(variants.isEmpty()?View.VISIBLE:View.GONE);list.removeAllViews();for(int i=0;i<variants.size();i++){JSONObject variant=variants.get(i);LinearLayout itemCard=card(list);itemCard.addView(text(str(variant,"name")+" · ¥"+MallMoney.show(str(variant,"cny_price"))+" · 库存 "+variant.optInt("stock"),14,MallUi.INK));final int index=i;action(itemCard,"编辑规格",()->skuForm(variant,editing&&containsSku(old,str(variant,"id")),v->{variants.set(index,v);refresh[0].run();}),false);action(itemCard,"移除此规格",()->{variants.remove(index);refresh[0].run();},false);}};refresh[0].run();if(!editing||old!=null&&old.length()>0)action(variantCard,"＋ 添加规格组合",()->{if(variants.size()>=50)toast("最多 50 种规格");else skuForm(null,false,v->{variants.add(v);refresh[0].run();});},false);root.removeView(type);root.removeView(cat);basic.addView(type,1);basic.addView(cat,2);root.removeView(mediaCard);root.addView(mediaCard,2);root.removeView(content);root.removeView(delivery);LinearLayout variantSection=disclosure(root,"多规格商品","颜色、尺码或套餐 · 按需设置",variantCard,!variants.isEmpty());root.removeView(variantSection);root.addView(variantSection,root.indexOfChild(price)+1);LinearLayout detailCard=col();detailCard.addView(content);detailCard.addView(delivery);LinearLayout detailSection=disclosure(root,"详情与交付","图文说明、运费、交付时间及售后条款",detailCard,editing);TextView persistence=text("修改会自动保存在本机；发布前仍需确认。",12,MallUi.SECONDARY);persistence.setPadding(0,dp(8),0,dp(12));root.addView(persistence);productCapture=new MallCommerceProductFormRunnable(this,item,keys,video,ed,product_type,category,serviceGroupCode,reservation,images,details,variants,draft,persistence);
 // Captures once right away, so the first run records the baseline before the first one-second tick.
 productSaved="";productCapture.run();
 // Restores item from the baseline text. Keys are copied to a list first, so removing them does
 // not disturb the key iterator. A failure leaves item as it is.
 productDiscard=()->{try{JSONObject saved=new JSONObject(productBaseline);ArrayList<String> current=new ArrayList<>();for(var it=item.keys();it.hasNext();)current.add(it.next());for(String k:current)item.remove(k);for(var it=saved.keys();it.hasNext();){String k=it.next();item.put(k,saved.get(k));}}catch(Exception ignored){}};
 // Every input change triggers the debounced save, and the one-second scan starts. When the root
 // leaves the window while its epoch is still current, the form saves once and stops the scan.
 TextWatcher change=new TextWatcher(){public void afterTextChanged(Editable text){}public void beforeTextChanged(CharSequence text,int start,int count,int after){}public void onTextChanged(CharSequence text,int start,int number,int before){changedProduct();}};for(EditText input:ed.values())input.addTextChangedListener(change);serviceGroupCode.addTextChangedListener(change);reservation.setOnCheckedChangeListener((b,v)->changedProduct());formHandler.removeCallbacks(scanProduct);formHandler.postDelayed(scanProduct,1000);root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){if(pageEpoch==epoch){saveProductLocal();formHandler.removeCallbacks(scanProduct);}}});
 // saveProductForm posts the server draft. The baseline moves only when the server returns an object, so a
 // failed save keeps the older restore point.
 TextView save=action(root,"保存草稿",new MallCommerceProductFormSaveRunnable(this,s,epoch,item,product_type,category,serviceGroupCode,reservation,images,details,variants,keys,video,ed),false);
 // onProductFormClick refuses while an image upload is pending, checks the group code (six characters
 // of A-Z0-9), name, description and at least one main image, then previews and publishes.
 TextView pub=action(root,editing?"保存修改":"预览并发布",()->{},true);pub.setOnClickListener(new MallCommerceProductFormClickListener(this,s,epoch,item,product_type,category,reservation,images,details,variants,keys,video,ed,serviceGroupCode,editing));
 // Save and publish move into a bottom bar outside the scroll. A tab lights when its section's top
 // is within 70 dp below the scroll position: at density 3, scrollY 900 allows up to 1110, so with
 // sections at 300 and 1000 and the next further down, the second tab lights. The price tab uses
 // the variant section while the price card is hidden.
 root.removeView(save);root.removeView(pub);LinearLayout bottom=row();bottom.setPadding(dp(16),dp(10),dp(16),dp(14));bottom.setBackgroundColor(-1);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,dp(48),1);sp.setMargins(0,0,dp(10),0);bottom.addView(save,sp);bottom.addView(pub,new LinearLayout.LayoutParams(0,dp(48),2));pageRoot.addView(bottom,new LinearLayout.LayoutParams(-1,-2));ScrollView content_area=pageScroll;View[] sections={mediaCard,price,detailSection};Runnable syncTabs=()->{if(!pageValid(s,epoch))return;int active=0;for(int i=0;i<sections.length;i++){View section=i==1&&price.getVisibility()!=View.VISIBLE?variantSection:sections[i];if(section.getVisibility()==View.VISIBLE&&content_area.getScrollY()+dp(70)>=section.getTop())active=i;}for(int i=0;i<tabButtons.length;i++){tabButtons[i].setTextColor(i==active?MallUi.PRIMARY:MallUi.SECONDARY);tabButtons[i].setBackground(MallUi.surface(activity,i==active?MallUi.TINT:-1,10,true));}};for(int i=0;i<3;i++){final int step=i;tabButtons[i].setOnClickListener(v->{View target=step!=1||price.getVisibility()==View.VISIBLE?sections[step]:variantSection;content_area.smoothScrollTo(0,Math.max(0,target.getTop()-dp(12)));});}content_area.setOnScrollChangeListener((v,x,y,oldX,oldY)->syncTabs.run());content_area.post(syncTabs);
}

    // Mirrors the form into the product object and keeps a local draft copy when it changed.
    void fillProductForm(JSONObject source, String[] fields, String[] video, Map<String, EditText> inputs, String[] type, String[] category, EditText group, Switch appointment, ArrayList<String> images, ArrayList<String> detail, ArrayList<JSONObject> skus, MallProductDraft store, TextView status) {
        try {
            // Works on a copy of source, so a failure while building leaves source as it was.
            JSONObject c = new JSONObject(source.toString());
            for (String key : fields) {
                c.put(key, key.equals("video_url") ? video[0] : inputs.get(key).getText().toString().trim());
            }
            c.put("product_type", type[0]).put("category", category[0]).put("consultation_group_code", group.getText().toString().trim()).put("appointment_required", appointment.isChecked() ? 1 : 0);
            c.put("images", new JSONArray(images)).put("detail_images", new JSONArray(detail)).put("variants", new JSONArray(skus));
            // The snapshot text is taken before copying back; it is what productSaved and
            // productBaseline compare.
            String snapshot = c.toString();
            Iterator<String> keys = c.keys();
            // Every field is then written back into source, so after each successful run the
            // product object matches the form.
            while (keys.hasNext()) {
                String key = keys.next();
                source.put(key, c.get(key));
            }
            // First pass only records the baseline, nothing is saved yet.
            if (productSaved.isEmpty()) {
                productBaseline = snapshot;
                productSaved = snapshot;
                return;
            }
            // Only a changed snapshot is written, so the one-second scan makes no writes while
            // nothing changes.
            if (!snapshot.equals(productSaved)) {
                store.save(c);
                productSaved = snapshot;
                status.setText("已自动保存在本机 · 尚未发布");
            }
        } catch (Exception ex) {
            // A failure leaves productSaved unchanged, so the next run tries again.
            status.setText("本机草稿未能保存，请手动保存后离开");
        }
    }

    /**
     * Saves the form as a server draft, refused while images are uploading or a batch is pending.
     * The payload is built from the current form and also written into source. The draft id and
     * version stored in source are sent with it.
     */
    void saveProductForm(final MallSession session, final long epoch, final JSONObject source, final String[] type, final String[] category, final EditText group, final Switch appointment, final ArrayList<String> images, final ArrayList<String> detail, final ArrayList<JSONObject> skus, final String[] fields, final String[] video, final Map<String, EditText> inputs) {
        if (!pageValid(session, epoch)) return;
        if (imageUploading || multiDone != null) {
            toast("还有图片未完成，请重试或取消剩余图片后保存");
            return;
        }
        try {
            // appointment_required is sent as 1 or 0 here.
            JSONObject j = obj("id", source.optInt("id"), "version", source.optInt("version"), "product_type", type[0], "category", category[0], "consultation_group_code", group.getText().toString().trim(), "appointment_required", appointment.isChecked() ? 1 : 0, "images", new JSONArray(images), "detail_images", new JSONArray(detail), "variants", new JSONArray(skus));
            for (String k : fields) {
                String v = k.equals("video_url") ? video[0] : inputs.get(k).getText().toString().trim();
                j.put(k, v);
                source.put(k, v);
            }
            for (String k : new String[]{"product_type", "category", "consultation_group_code", "appointment_required", "images", "detail_images", "variants"}) source.put(k, j.get(k));
            post("merchant.draft.save", obj("id", source.optInt("draft_id"), "version", source.optInt("draft_version"), "payload", j), null, value -> {
                if (value instanceof JSONObject) {
                    try {
                        source.put("draft_id", ((JSONObject) value).optInt("id"));
                        source.put("draft_version", ((JSONObject) value).optInt("version"));
                    } catch (Exception ignored) {}
                    // The returned draft id and version are recorded in source, and the local
                    // capture runs. The baseline then moves up to it, so back no longer counts
                    // these edits as unsaved.
                    saveProductLocal();
                    productBaseline = productSaved;
                    toast("草稿已保存，可在草稿箱继续编辑");
                }
            });
        } catch (Exception ex) { toast("草稿保存失败，请重试"); }
    }

    void onProductFormClick(final MallSession session, final long epoch, final JSONObject source, final String[] type, final String[] category, final Switch appointment, final ArrayList<String> images, final ArrayList<String> detail, final ArrayList<JSONObject> skus, final String[] fields, final String[] video, final Map<String, EditText> inputs, final EditText group, final boolean update, final View validation) {
        if (!pageValid(session, epoch)) return;
        // This uses the same unfinished-image guard as saveProductForm, so a product is never sent while
        // images are still pending.
        if (imageUploading || multiDone != null) {
            // Same guard as the draft save; only the message differs, naming publishing.
            toast("还有图片未完成，请重试或取消剩余图片后发布");
            return;
        }
        try {
            JSONObject c = obj("id", source.optInt("id"), "version", source.optInt("version"), "product_type", type[0], "category", category[0], "appointment_required", appointment.isChecked(), "images", new JSONArray(images), "detail_images", new JSONArray(detail), "variants", new JSONArray(skus));
            for (String k : fields) c.put(k, k.equals("video_url") ? video[0] : inputs.get(k).getText().toString().trim());
            c.put("consultation_group_code", group.getText().toString().trim());
            // Exactly six capital letters or digits. The input filter already uppercases, so this
            // mainly stops short or empty codes.
            if (!str(c, "consultation_group_code").matches("[A-Z0-9]{6}")) {
                group.setError("请选择商品咨询群或填写六位群号");
                group.requestFocus();
                return;
            }
            if (images.isEmpty() || str(c, "name").isEmpty() || str(c, "description").isEmpty()) {
                toast("请填写名称、简介并上传至少一张主图");
                return;
            }
            // With variants, the product price comes from the first variant and stock lives on the variants.
            if (!skus.isEmpty()) {
                // Two variants priced 99 and 129 give the product a price of 99, from the first in
                // the list, and a product stock of 0.
                c.put("cny_price", skus.get(0).optString("cny_price"));
                c.put("stock", 0);
            }
            LinearLayout body = col();
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            // The preview uses the first main image, which the editor labels as the cover.
            image(body, images.get(0), 160, false);
            body.addView(title(str(c, "name")));
            body.addView(text(typeName(type[0]) + " · " + category[0] + "\n" + str(c, "description") + "\n规格数量：" + (skus.isEmpty() ? 1 : skus.size()) + "\n运费：" + MallMoney.show(type[0].equals("physical") ? str(c, "shipping_fee") : "0") + " SPX001\n咨询群：" + str(c, "consultation_group_code") + "\n" + (type[0].equals("local") ? "到店有效期：" + str(c, "service_valid_days") : "承诺交付：" + str(c, "delivery_days")) + " 天", 14, MallUi.INK));
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确认商品资料").setView(body).setNegativeButton("继续编辑", null).setPositiveButton(update ? "保存修改" : "确认发布", null).create();
            // Bound once shown, so the dialog stays open until the save replies. On success any
            // server draft is deleted without waiting, and the local draft is cleared so back does
            // not prompt. The list then opens on page 1 in place of the form.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
                if (!pageValid(session, epoch)) { dialog.dismiss(); return; }
                post("merchant.product.save", c, dialog.getButton(AlertDialog.BUTTON_POSITIVE), result -> {
                    dialog.dismiss();
                    if (source.optInt("draft_id") > 0) post("merchant.draft.delete", obj("id", source.optInt("draft_id")), null, deleted -> {});
                    clearProductLocal();
                    toast(update ? "修改已保存" : "系统审核通过，商品已上架");
                    back();
                    replace(() -> merchantProductList(1));
                });
            }));
            dialog.show();
        } catch (Exception ex) { toast("请检查商品资料"); }
    }

    /**
     * True when any row has the given id; null rows and rows without an id compare as empty
     * strings.
     */
    private boolean containsSku(JSONArray rows, String id) {
        if (rows != null) for (int i = 0; i < rows.length(); i++) if (id.equals(str(rows.optJSONObject(i), "id"))) return true;
        return false;
    }

    /**
     * Anything other than physical or local is named as digital.
     */
    private String typeName(String type) { return type.equals("physical") ? "实物快递" : type.equals("local") ? "到店服务" : "数字商品"; }

    /**
     * Dialog to add or edit one variant, with up to three attribute pairs and an optional image.
     * On save the variant JSON goes to done. Invalid input shows one combined toast and leaves the
     * dialog open.
     */
    private void skuForm(JSONObject old, boolean stockLocked, final JsonResult done) {
        final Dialog dialog = new Dialog(activity);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout form = col();
        form.setPadding(dp(18), dp(18), dp(18), dp(18));
        scroll.addView(form);
        form.addView(title("规格组合"));
        String oldPrice = str(old, "cny_price");
        final EditText nameText = field(form, "规格名称 *", str(old, "name"), false);
        final EditText priceText = field(form, "价格（CNY） *", oldPrice, false);
        final EditText stockText = field(form, "库存 *", old == null ? "0" : str(old, "stock"), false);
        priceText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        stockText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A locked stock field is disabled but is still parsed and saved with its current value.
        stockText.setEnabled(!stockLocked);
        final ArrayList<EditText> attributeNames = new ArrayList<>();
        final ArrayList<EditText> attributeValues = new ArrayList<>();
        JSONObject attributes = old == null ? null : old.optJSONObject("attributes");
        ArrayList<String> keys = new ArrayList<>();
        if (attributes != null) { Iterator<String> iterator = attributes.keys(); while (iterator.hasNext()) keys.add(iterator.next()); }
        // Up to three name/value attribute pairs per variant.
        for (int i = 0; i < 3; i++) {
            // Existing attributes fill the first rows in key order; any beyond three are not shown
            // and are dropped on save.
            attributeNames.add(field(form, "属性 " + (i + 1) + " 名称（如颜色，选填）", i < keys.size() ? keys.get(i) : "", false));
            attributeValues.add(field(form, "属性 " + (i + 1) + " 值（如黑色）", i < keys.size() ? attributes.optString(keys.get(i)) : "", false));
        }
        final String[] imageUrl = {str(old, "image_url")};
        final LinearLayout preview = col();
        form.addView(preview);
        if (!imageUrl[0].isEmpty()) image(preview, imageUrl[0], 120, false);
        // Uses the single-image pick, and replaces the preview when the upload returns.
        action(form, "上传规格图片", () -> pickImage("merchant.media.upload", url -> { imageUrl[0] = url; preview.removeAllViews(); image(preview, url, 120, false); }), false);
        action(form, "保存规格", () -> {
            try {
                String name = nameText.getText().toString().trim(), price = priceText.getText().toString().trim();
                // The price must be 0, or 1 to 16 digits without a leading zero, optionally
                // followed by 1 to 8 decimals, and it must be positive. 12.50 passes, while 012
                // and 0 fail.
                if (name.isEmpty() || !price.matches("(?:0|[1-9][0-9]{0,15})(?:[.][0-9]{1,8})?") || new BigDecimal(price).signum() <= 0) throw new Exception();
                int stock = Integer.parseInt(stockText.getText().toString());
                // Stock must parse as an integer from 0 to 1,000,000.
                if (stock < 0 || stock > 1_000_000) throw new Exception();
                JSONObject attrs = new JSONObject();
                for (int i = 0; i < 3; i++) {
                    String key = attributeNames.get(i).getText().toString().trim(), value = attributeValues.get(i).getText().toString().trim();
                    if (key.isEmpty() && value.isEmpty()) continue;
                    // A half-filled pair or a repeated name rejects the whole variant; fully empty
                    // pairs are skipped.
                    if (key.isEmpty() || value.isEmpty() || attrs.has(key)) throw new Exception();
                    attrs.put(key, value);
                }
                // A new variant gets v followed by a random UUID without dashes, while an existing
                // one keeps its id. price and cny_price get the same value.
                done.done(obj("id", old == null ? "v" + UUID.randomUUID().toString().replace("-", "") : str(old, "id"), "name", name, "price", price, "cny_price", price, "stock", stock, "attributes", attrs, "image_url", imageUrl[0], "enabled", true));
                dialog.dismiss();
            } catch (Exception ex) { toast("请检查规格名称、正数价格、整数库存及属性配对"); }
        }, true);
        dialog.setContentView(scroll);
        dialog.show();
        // Sized after show, once the window exists, to 90 percent of the screen height.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * .9f));
    }

    /**
     * Two-step dialog: pick a variant, or the default row when there are none, then enter a signed
     * change and a reason. The product's inventory_version is sent with the change, and a success
     * reloads page 1 of the product list.
     */
    private void inventory(JSONObject product) {
        JSONArray rows = product.optJSONArray("variants");
        if (rows == null || rows.length() == 0) rows = new JSONArray().put(obj("id", "default", "name", "标准规格", "stock", product.optInt("stock")));
        String[] labels = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); labels[i] = str(row, "name") + " · 当前库存 " + row.optInt("stock"); }
        final JSONArray finalRows = rows;
        new AlertDialog.Builder(activity).setTitle("选择要调整的规格").setItems(labels, (dialog, which) -> {
            JSONObject row = finalRows.optJSONObject(which);
            LinearLayout body = col();
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            final EditText delta = field(body, "增加填正数，减少填负数", "", false);
            final EditText reason = field(body, "调整原因（补货 / 盘点 / 退货验收等）", "", false);
            delta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
            AlertDialog adjustDialog = new AlertDialog.Builder(activity).setTitle(str(row, "name")).setView(body).setNegativeButton("返回", null).setPositiveButton("确认调整", null).create();
            adjustDialog.setOnShowListener(ignored -> adjustDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // Empty or non-integer input is caught and reported as a toast.
                    int value = Integer.parseInt(delta.getText().toString());
                    post("merchant.inventory.adjust", obj("product_id", product.optInt("id"), "variant_id", str(row, "id"), "inventory_version", product.optInt("inventory_version"), "delta", value, "reason", reason.getText().toString().trim()), adjustDialog.getButton(AlertDialog.BUTTON_POSITIVE), adjusted -> {
                        adjustDialog.dismiss();
                        replace(() -> merchantProductList(1));
                    });
                } catch (Exception ex) { toast("请输入整数增减数量"); }
            }));
            adjustDialog.show();
        }).show();
    }

    // Splits a 16-digit number into groups of four; anything else is returned unchanged.
    private String groupDigits(String value) {
        if (value == null) return "";
        if (!value.matches("[0-9]{16}")) return value;
        // 1234567812345678 becomes 1234 5678 1234 5678.
        return value.substring(0, 4) + " " + value.substring(4, 8) + " " + value.substring(8, 12) + " " + value.substring(12);
    }

    /**
     * Encodes payload as a QR code of size × size pixels and copies each module into a pixel array
     * row by row. Returns null on any encoding failure, and the caller then shows only the text
     * code.
     */
    private Bitmap qrBitmap(String payload, int size) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF101A2B : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) { return null; }
    }

    /**
     * Dashboard entry. The first load is pushed onto history; retries use replace.
     */
    void merchantDashboard() {
        show(this::loadDashboard);
    }

    /**
     * Builds the page, then fills it once the read succeeds; a failed read only shows a toast.
     */
    private void loadDashboard() {
        LinearLayout body = page("经营数据");
        get("merchant.dashboard", null, value -> fillDashboard(body, value), error -> toast(error));
    }

    private void retryDashboard() {
        replace(this::loadDashboard);
    }

    /**
     * Renders today's totals, the settlement totals, pending work counts, the shortcuts and the
     * 7-day rows. A reply that is not an object adds a retry button instead.
     */
    private void fillDashboard(LinearLayout body, Object value) {
        if (!(value instanceof JSONObject)) {
            action(body, "读取失败，点击重试", this::retryDashboard, false);
            return;
        }
        JSONObject data = (JSONObject) value;
        LinearLayout today = card(body);
        today.addView(title("今日成交"));
        today.addView(text(data.optInt("today_orders") + " 单 · " + MallMoney.show(data.optString("today_amount")) + " SPX001", 20, MallUi.PRIMARY));
        LinearLayout settlement = card(body);
        settlement.addView(title("待结算 / 已到账"));
        settlement.addView(text("待结算 " + MallMoney.show(data.optString("pending_net")) + " SPX001（" + data.optInt("pending_count") + " 单）\n已到账 " + MallMoney.show(data.optString("settled_net")) + " SPX001（" + data.optInt("settled_count") + " 单）", 15, MallUi.INK));
        LinearLayout pending = card(body);
        pending.addView(title("待处理"));
        pending.addView(text("待发货 " + data.optInt("pending_ship") + " · 待核销 " + data.optInt("pending_redeem") + " · 售后 " + data.optInt("after_sale"), 15, MallUi.INK));
        LinearLayout shortcuts = card(body);
        shortcuts.addView(title("快捷入口"));
        action(shortcuts, "扫码核销", this::scanRedeem, true);
        action(shortcuts, "结算记录", this::merchantSettlements, false);
        action(shortcuts, "核销记录", this::merchantRedemptions, false);
        action(shortcuts, "商家订单", this::merchantOrders, false);
        JSONArray days = data.optJSONArray("daily_7d");
        LinearLayout chart = card(body);
        chart.addView(title("近 7 天成交"));
        if (days == null || days.length() == 0) chart.addView(text("暂无数据", 13, MallUi.SECONDARY));
        else for (int i = 0; i < days.length(); i++) {
            JSONObject row = days.optJSONObject(i);
            if (row != null) chart.addView(text(str(row, "d") + "   " + row.optInt("orders") + " 单   " + MallMoney.show(row.optString("amount")) + " SPX001", 14, MallUi.INK));
        }
    }

    /**
     * Settlement list entry; loading, retry and rendering follow the same pattern as the
     * dashboard.
     */
    void merchantSettlements() {
        show(this::loadSettlements);
    }

    private void loadSettlements() {
        final LinearLayout body = page("结算记录");
        get("merchant.settlements", null, value -> fillSettlements(body, value), error -> toast(error));
    }

    private void reloadMerchantSettlements() { replace(this::loadSettlements); }

    // ----- 商家端：结算与核销 ------------------------------------------------

    /**
     * Renders the merchant's settlement records: gross amount, fee with its rate, and net amount.
     */
    private void fillSettlements(LinearLayout box, Object response) {
        // A reply that is not an array gets a retry button, which rebuilds the page with replace.
        if (!(response instanceof JSONArray)) {
            action(box, "读取失败，点击重试", this::reloadMerchantSettlements, false);
            return;
        }
        JSONArray settlements = (JSONArray) response;
        if (settlements.length() == 0) {
            box.addView(text("还没有结算记录", 14, MallUi.SECONDARY));
        }
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject settlement = settlements.optJSONObject(i);
            if (settlement == null) continue;
            LinearLayout card = card(box);
            final String state = str(settlement, "state");
            card.addView(text(("settled".equals(state) ? "已到账" : "待结算") + " · 订单 #" + settlement.optInt("order_id"),
                    13, "settled".equals(state) ? MallUi.SUCCESS : MallUi.WARN));
            card.addView(text(str(settlement, "product_name"), 16, MallUi.INK));
            // fee_rate is shown as a percentage: 0.035 × 100 gives 3.500, stripped to 3.5.
            card.addView(text("商品金额 " + MallMoney.show(settlement.optString("gross"))
                    + "\n手续费 " + MallMoney.show(settlement.optString("fee")) + "（"
                    + new BigDecimal(settlement.optString("fee_rate", "0")).multiply(new BigDecimal("100"))
                    .stripTrailingZeros().toPlainString() + "%）\n净额 " + MallMoney.show(settlement.optString("net"))
                    + " SPX001", 14, MallUi.INK));
            card.addView(text(("settled".equals(state) ? "到账时间 " : "预计结算 ") + str(settlement, "time"),
                    12, MallUi.SECONDARY));
        }
    }

    // ----- 商家端：核销 -------------------------------------------------------

    void merchantRedemptions() { show(this::loadRedemptions); }

    /**
     * Redemption list. A failed read shows a toast, and a reply that is not an array offers a
     * retry.
     */
    private void loadRedemptions() {
        final LinearLayout box = page("核销记录");
        get("merchant.redemptions", null, data -> renderRedemptions(box, data),
                this::toast);
    }

    private void retryRedemptions() { replace(this::loadRedemptions); }

    private void renderRedemptions(LinearLayout box, Object response) {
        if (!(response instanceof JSONArray)) {
            action(box, "读取失败，点击重试", this::retryRedemptions, false);
            return;
        }
        JSONArray redemptions = (JSONArray) response;
        if (redemptions.length() == 0) box.addView(text("还没有核销记录", 14, MallUi.SECONDARY));
        for (int i = 0; i < redemptions.length(); i++) {
            JSONObject item = redemptions.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = card(box);
            card.addView(text(str(item, "received_at") + " · 订单 #" + item.optInt("order_id"), 12,
                    MallUi.SECONDARY));
            card.addView(title(str(item, "product_name")));
            card.addView(text("核销码 " + groupDigits(str(item, "redeem_code")) + "\n买家 "
                    + str(item, "buyer") + "\n金额 " + MallMoney.show(item.optString("total_spx")) + " SPX001", 14, MallUi.INK));
            card.addView(text("settled".equals(str(item, "settlement_status")) ? "已结算" : "待结算", 12,
                    "settled".equals(str(item, "settlement_status")) ? MallUi.SUCCESS : MallUi.WARN));
        }
    }

    /** Opens the QR scanner to read a redemption code. */
    void scanRedeem() {
        // The scan result comes back through activityResult with MALL_SCAN, which hands the
        // trimmed SCAN_RESULT text to confirmRedeem.
        try {
            activity.startActivityForResult(new Intent(activity, QrScanActivity.class), MALL_SCAN);
        } catch (Exception e) {
            toast("无法打开扫码，请手动输入");
        }
    }

    /** Confirms before local redemption because this marks the order completed and starts settlement. */
    private void confirmRedeem(String code) {
        // Only a 16-digit code reaches the confirm dialog. The request sends order_id 0 together
        // with the code, and success replaces the current screen with the redemption list.
        if (code == null || !code.matches("[0-9]{16}")) {
            toast("这不是有效的 16 位核销码");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("确认核销")
                .setMessage("核销码 " + groupDigits(code) + "\n核销后订单完成，次日自动结算。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认核销", (d, w) -> post("merchant.order.redeem",
                        obj("order_id", 0, "redeem_code", code), null, data -> {
                    toast("核销成功，次日结算");
                    replace(this::loadRedemptions);
                })).show();
    }

    // ----- 商家端：订单与售后 -------------------------------------------------

    void merchantOrders() { show(() -> merchantOrderList(1)); }

    /**
     * Merchant orders with buyer, amounts, settlement estimate, address, shipping and after-sale
     * details. An open after-sale case gets a reply button instead of fulfilment, and pending
     * orders get the fulfil button. Every card can push the detail page.
     */
    private void merchantOrderList(int page) {
        final LinearLayout box = page("商家订单与售后");
        Runnable retry = () -> action(box, "订单读取失败，点击重试",
                () -> replace(() -> merchantOrderList(page)), false);
        get("merchant.orders", args("page", "" + page, "page_size", "20"), data -> {
            if (!(data instanceof JSONArray)) {
                retry.run();
                return;
            }
            JSONArray orders = (JSONArray) data;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                LinearLayout card = card(box);
                card.addView(title("#" + order.optInt("id") + " · " + str(order, "product_name")));
                // The nickname is preferred; the username follows in brackets when it differs.
                String buyerName = str(order, "buyer_nickname");
                if (buyerName.isEmpty()) buyerName = str(order, "buyer_username");
                if (!buyerName.isEmpty()) {
                    card.addView(text("买家：" + buyerName
                            + (!str(order, "buyer_username").isEmpty()
                            && !buyerName.equals(str(order, "buyer_username"))
                            ? "（" + str(order, "buyer_username") + "）" : ""),
                            14, MallUi.INK));
                }
                card.addView(text(status(order) + " · " + str(order, "variant_name") + " × "
                        + order.optInt("quantity") + "\n" + MallMoney.show(str(order, "total_spx"))
                        + " SPX001 · " + (str(order, "settlement_status").equals("settled")
                        ? "已结算" : str(order, "settlement_status").equals("refunded")
                        ? "已退款" : "待结算"), 14, MallUi.INK));
                // The net amount falls back to total_spx when merchant_net_amount is empty.
                card.addView(text("结算手续费："
                        + MallMoney.show(str(order, "settlement_fee")) + " SPX001\n"
                        + (str(order, "settlement_status").equals("settled") ? "已到账：" : "预计净额（退款后不结算）：")
                        + MallMoney.show(str(order, "merchant_net_amount").isEmpty()
                        ? str(order, "total_spx") : str(order, "merchant_net_amount")) + " SPX001",
                        13, MallUi.SECONDARY));
                JSONObject address = order.optJSONObject("address");
                if (address != null) card.addView(text(addressText(address), 13, MallUi.SECONDARY));
                if (!str(order, "buyer_note").isEmpty()) {
                    card.addView(text("买家留言：" + str(order, "buyer_note"), 14, MallUi.INK));
                }

                if (!str(order, "tracking_number").isEmpty()) {
                    card.addView(text("发货物流：" + str(order, "carrier") + " "
                            + str(order, "tracking_number"), 13, MallUi.SECONDARY));
                }
                if (!str(order, "fulfillment_note").isEmpty()) {
                    card.addView(text("交付内容：" + str(order, "fulfillment_note"), 13, MallUi.SECONDARY));
                }
                final String afterSale = str(order, "after_sale_status");
                final boolean deliveryLocked = afterSaleOpen(afterSale);
                if (!afterSale.equals("none")) {
                    card.addView(text("售后：" + str(order, "after_sale_reason") + "\n"
                            + str(order, "after_sale_reply"), 14, MallUi.PRIMARY));
                    if (!str(order, "return_tracking").isEmpty()) {
                        card.addView(text("退货单号：" + str(order, "return_carrier") + " "
                                + str(order, "return_tracking"), 13, MallUi.INK));
                    }
                }
                if (!str(order, "merchant_service_reply").isEmpty()) {
                    card.addView(text("商家回复：" + str(order, "merchant_service_reply"), 14,
                            MallUi.INK));
                }
                if (deliveryLocked) {
                    card.addView(text("售后处理中，暂停履约与结算。请及时回复买家，退款由平台审核。",
                            13, MallUi.SECONDARY));
                    action(card, "回复售后问题", () -> replyAfterSale(order, page), false);
                } else if (str(order, "status").equals("pending")) {
                    action(card, "处理订单", () -> fulfill(order, page), true);
                }
                action(card, "查看订单详情", () -> show(() -> merchantOrderDetail(order.optInt("id"))), false);
            }

            if (orders.length() == 0) box.addView(text("暂无订单", 14, MallUi.SECONDARY));
            pagination(box, page, orders.length(), 20,
                    nextPage -> replace(() -> merchantOrderList(nextPage)));
        }, message -> {
            toast(message);
            retry.run();
        });
    }

    /** An after-sale request that is open, or a return approved or shipped. */
    private static boolean afterSaleOpen(String status) {
        // requested, return_approved and return_shipped count as open; rejected, refunded and none
        // do not.
        return status.equals("requested") || status.equals("return_approved") || status.equals("return_shipped");
    }

    /** Loads one order with its event history from the server. */
    private void merchantOrderDetail(int orderId) {
        // One order's detail for the merchant, with its events as a timeline. A pending order with
        // no open after-sale case can be fulfilled, and non-local ones can also be refunded after
        // confirmation. A refund returns to page 1 of the order list in place.
        LinearLayout box = page("订单详情");
        TextView loading = text("正在读取订单…", 13, MallUi.SECONDARY);
        box.addView(loading);
        get("merchant.order.detail", args("id", "" + orderId), data -> {
            box.removeView(loading);
            if (!(data instanceof JSONObject)) {
                action(box, "订单读取失败，点击重试",
                        () -> replace(() -> merchantOrderDetail(orderId)), false);
                return;
            }
            JSONObject order = (JSONObject) data;
            LinearLayout card = card(box);
            card.addView(title("#" + order.optInt("id") + " · " + str(order, "product_name")));
            String buyer = str(order, "buyer_nickname");
            if (buyer.isEmpty()) buyer = str(order, "buyer_username");
            if (!buyer.isEmpty()) {
                card.addView(text("买家：" + buyer
                        + (!str(order, "buyer_username").isEmpty()
                        && !buyer.equals(str(order, "buyer_username"))
                        ? "（" + str(order, "buyer_username") + "）" : ""), 15, MallUi.INK));
            }
            card.addView(text(status(order) + " · " + str(order, "variant_name") + " × "
                    + order.optInt("quantity"), 14, MallUi.INK));
            card.addView(text("商品金额 " + MallMoney.show(str(order, "total_spx"))
                    + " SPX001", 13, MallUi.SECONDARY));
            card.addView(text("结算手续费："
                    + MallMoney.show(str(order, "settlement_fee")) + " SPX001\n"
                    + (str(order, "settlement_status").equals("settled") ? "已到账：" : "预计净额（退款后不结算）：")
                    + MallMoney.show(str(order, "merchant_net_amount").isEmpty()
                    ? str(order, "total_spx") : str(order, "merchant_net_amount")) + " SPX001",
                    13, MallUi.SECONDARY));

            JSONObject address = order.optJSONObject("address");
            if (address != null) card.addView(text("收货信息\n" + addressText(address), 13, MallUi.SECONDARY));
            if (!str(order, "buyer_note").isEmpty()) {
                card.addView(text("买家留言：" + str(order, "buyer_note"), 13, MallUi.INK));
            }
            if (!str(order, "carrier").isEmpty() || !str(order, "tracking_number").isEmpty()) {
                card.addView(text("物流：" + str(order, "carrier") + " "
                        + str(order, "tracking_number"), 13, MallUi.INK));
            }
            if (!str(order, "fulfillment_note").isEmpty()) {
                card.addView(text("交付内容：" + str(order, "fulfillment_note"), 13, MallUi.INK));
            }
            if (!str(order, "after_sale_status").equals("none")) {
                card.addView(text("售后：" + str(order, "after_sale_reason") + "\n"
                        + str(order, "after_sale_reply"), 13, MallUi.PRIMARY));
            }
            if (!str(order, "return_tracking").isEmpty()) {
                card.addView(text("退货单号：" + str(order, "return_carrier") + " "
                        + str(order, "return_tracking"), 13, MallUi.INK));
            }
            if (!str(order, "merchant_service_reply").isEmpty()) {
                card.addView(text("商家回复：" + str(order, "merchant_service_reply"), 13, MallUi.INK));
            }

            JSONArray events = order.optJSONArray("events");
            if (events != null && events.length() > 0) {
                StringBuilder timeline = new StringBuilder("订单进度");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event == null) continue;
                    timeline.append("\n· ").append(str(event, "created_at"))
                            .append("  ").append(str(event, "message"));
                }
                card.addView(text(timeline.toString(), 12, MallUi.SECONDARY));
            }
            // As in the list, an open after-sale request or return withholds fulfillment.
            if (str(order, "status").equals("pending") && !afterSaleOpen(str(order, "after_sale_status"))) {
                action(card, "去处理这个订单", () -> fulfill(order, 1), true);
                if (!str(order, "order_type").equals("local")) {
                    inlineAction(card, "同意退款", () -> confirm("退款给买家？\n\n订单 #"
                                    + order.optInt("id") + "\n金额 "
                                    + MallMoney.show(str(order, "total_spx")) + " SPX001\n\n"
                                    + "款项立即退回买家余额，库存同步回补。", () -> post(
                                    "merchant.order.refund",
                                    obj("order_id", order.optInt("id")), null, result -> {
                                        toast("已退款给买家");
                                        replace(() -> merchantOrderList(1));
                                    })),
                            false);
                }
            }
        }, error -> {
            box.removeView(loading);
            box.addView(text(error, 13, MallUi.SECONDARY));
        });
    }

    /** Lets the merchant send a reply to the buyer's after-sale request. */
    private void replyAfterSale(JSONObject order, int returnPage) {
        // Reply dialog prefilled with the earlier reply and limited to 1000 characters. Empty text
        // keeps it open, and success reloads the list page it came from.
        LinearLayout form = col();
        form.setPadding(dp(16), dp(14), dp(16), dp(14));
        EditText reply = field(form, "给买家的处理说明（不超过 1000 字）",
                str(order, "merchant_service_reply"), true);
        reply.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("回复售后 #" + order.optInt("id")).setView(form)
                .setNegativeButton("返回", null).setPositiveButton("发送回复", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String text = reply.getText().toString().trim();
                    if (text.isEmpty()) {
                        reply.setError("请填写回复内容");
                        return;
                    }
                    post("merchant.order.reply", obj("order_id", order.optInt("id"),
                            "reply", text), dialog.getButton(AlertDialog.BUTTON_POSITIVE), data -> {
                        dialog.dismiss();
                        replace(() -> merchantOrderList(returnPage));
                    });
                }));
        dialog.show();
    }

    /**
     * Fulfilment dialog chosen by order type. Physical sends carrier and tracking number to the
     * ship endpoint, and local sends the buyer's code to the redeem endpoint. Any other type sends
     * the delivered content to the deliver endpoint. Success reloads the given list page.
     */
    private void fulfill(JSONObject order, int returnPage) {
        final String type = str(order, "order_type");
        LinearLayout form = col();
        form.setPadding(dp(16), dp(12), dp(16), dp(12));
        final EditText primary = field(form, type.equals("physical") ? "承运商" : type.equals("local") ? "买家出示的核销码" : "交付内容 / 领取说明", "", type.equals("digital"));
        final EditText tracking = type.equals("physical") ? field(form, "物流单号", "", false) : null;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("处理订单 #" + order.optInt("id")).setView(form)
                .setNegativeButton("返回", null).setPositiveButton("确认处理", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            JSONObject params = obj("order_id", order.optInt("id"), type.equals("physical") ? "carrier" : type.equals("local") ? "redeem_code" : "fulfillment_note", primary.getText().toString().trim());
            if (tracking != null) try { params.put("tracking_number", tracking.getText().toString().trim()); } catch (Exception ignored) { }
            post(type.equals("physical") ? "merchant.order.ship" : type.equals("local") ? "merchant.order.redeem" : "merchant.order.deliver", params, dialog.getButton(AlertDialog.BUTTON_POSITIVE), data -> {
                dialog.dismiss(); replace(() -> merchantOrderList(returnPage));
            });
        }));
        dialog.show();
    }

}
