/*
 * Runs the chat red-packet feature: a full-page composer that checks an amount and a packet count,
 * a payment-password check and confirmation dialog that posts the create request, and a recovery
 * path that looks up an unconfirmed send by its request id. Before posting, the request without
 * the password is written to shared preferences under a key built from the server and user id.
 * While it is stored, compose() and the send button route to recover() instead of sending again.
 * Chat cards from card() register repaint closures and batch their ids into one delayed states
 * query, whose results dim claimed, finished or expired packets. A PacketPopup dialog loads one
 * packet, claims it when its coin is tapped, and writes the outcome back into the shared state
 * map; the generation counter and session() checks make replies from an earlier screen or login
 * return early.
 */
package com.belralix.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one MainActivity host; the composer view fields are filled by compose() and
 * dropped again by dispose().
 */
final class ChatRedPacket {
    private static final int GOLD = 0xffffdf9b;
    private static final int GOLD_BRIGHT = 0xffffdf9b;
    /**
     * The _DIM colours paint cards that dimFor() reports as settled; the bright ones paint open
     * packets and the sender's own cards.
     */
    private static final int GOLD_DIM = 0xffe9d6c4;
    private static final int PAPER = 0xfff7f5f1;
    private static final int RED = 0xffd95043;
    private static final int RED_BRIGHT = 0xffe4553f;
    private static final int RED_DIM = 0xffb08a84;
    private static final int SUB_BRIGHT = 0xffffe1d6;
    private static final int SUB_DIM = 0xffe0cbbd;
    private final MainActivity activity;
    private LinearLayout composer;
    /**
     * True between sendState(true) and sendState(false); it blocks compose(), the send button and
     * the dialog's confirm button from starting a second request.
     */
    private boolean sending;
    /**
     * Set while a redpackets.request lookup is in flight; recover() returns early while it is set,
     * and sendState() reads it to pick the lookup wording over the sending wording.
     */
    private boolean recovering;
    /**
     * Blocks confirm() from issuing a second payment.password.status request until the first one
     * answers.
     */
    private boolean checkingPayment;
    // Bumped by dispose() so callbacks of earlier requests are ignored.
    private int generation;
    /**
     * The single popup on screen; PacketPopup.alive() compares itself against this field, so a
     * replaced popup ignores its own late replies.
     */
    private PacketPopup popup;
    /**
     * Packet id to {status, my_amount or ""}, filled by the states batch and by
     * PacketPopup.render(); dimFor() and dimReason() read it when cards repaint.
     */
    private final Map<String, String[]> packetStates = new HashMap<>();
    /**
     * Packet id to the repaint closure of the most recent card built for that id; a later card
     * with the same id replaces the earlier closure.
     */
    private final Map<String, Runnable> packetRepaint = new HashMap<>();
    /**
     * Ids waiting for the next states batch; being a set, a card rebuilt several times before the
     * flush is queried once.
     */
    private final Set<String> packetWaiting = new HashSet<>();
    private final Handler packetHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a flush is posted, so queuePacketState() only adds ids until that flush runs.
     */
    private boolean packetStatesScheduled;
    private final Handler feedbackHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted four seconds after sendState(true); if the send or lookup is still running it swaps
     * in a "waiting for server, do not resend" text.
     */
    private final Runnable slowSendFeedback = () -> {
        if (!sending || this.sendStatus == null) return;
        this.sendStatus.setText(recovering ? "正在核对发送结果，请勿重复发送"
                : "正在等待服务器确认，请勿重复发送");
    };
    private LinearLayout sendingStatus;
    private TextView sendStatus;
    private ProgressBar sendProgress;
    /**
     * The payment-password dialog while open; its dismiss listener resets this field, and the send
     * button checks it to avoid opening a second one.
     */
    private AlertDialog payment;
    private TextView sendButton;

    ChatRedPacket(MainActivity host) {
        activity = host;
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5 + 0.5 = 17 px.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setPadding(0, dp(6), 0, dp(6));
        return textView;
    }

    private TextView center(String value, int sizeSp, int color) {
        TextView textView = text(value, sizeSp, color);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private void toast(String value) { AppNotice.show(activity, value); }

    /**
     * Takes alternating key and value arguments; an odd count or a non-String key fails inside the
     * loop and is rethrown as IllegalArgumentException, as is any JSONException from put().
     */
    private JSONObject obj(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) value.put((String) values[i], values[i + 1]);
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Strips trailing zeros without scientific notation: "1.500000" becomes "1.5" and "100" stays
     * "100" rather than "1E+2"; a string BigDecimal cannot parse is returned unchanged.
     */
    private String pretty(String value) {
        try { return new BigDecimal(value).stripTrailingZeros().toPlainString(); }
        catch (Exception error) { return value; }
    }

    /**
     * Async callbacks capture the server and token at request time; this is true only while the
     * activity is alive and both still match, so a logout or server switch makes late replies drop
     * their result.
     */
    private boolean session(String server, String authToken) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && server.equals(ApiClient.baseUrl(activity))
                && authToken.equals(ApiClient.token(activity));
    }

    /**
     * Scoping by server and user keeps an unconfirmed send of one account from being recovered
     * under another.
     */
    private String pendingKey() {
        return "red_packet_request:" + ApiClient.baseUrl(activity) + ":" + activity.mallUserId();
    }

    /**
     * Returns "" when nothing is stored; every caller treats an empty value as no pending send.
     */
    private String pending(String key) {
        return activity.getSharedPreferences("spx_red_packets", Context.MODE_PRIVATE).getString(key, "");
    }

    private void clearPending(String key) {
        activity.getSharedPreferences("spx_red_packets", Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * False for null; otherwise the host decides whether this page is still on screen, which lets
     * callbacks skip a composer the user already closed.
     */
    private boolean visible(LinearLayout layout) {
        return layout != null && activity.redPacketVisible(layout);
    }

    /**
     * Keeps the flag, the send button and the footer status in step with both the active state and
     * whether a request is still stored. When inactive with a stored request, the footer stays
     * visible with the "result unconfirmed" text and the button becomes a lookup action. Removing
     * the slow-feedback callback first means each call restarts the four-second timer rather than
     * stacking them. The footer views are created together in compose(), so the null check on
     * sendingStatus also covers sendProgress and sendStatus.
     */
    private void sendState(boolean active) {
        sending = active;
        feedbackHandler.removeCallbacks(slowSendFeedback);
        boolean hasPending = !pending(pendingKey()).isEmpty();
        if (sendButton != null) {
            sendButton.setEnabled(!active);
            sendButton.setAlpha(active ? .55f : 1f);
            sendButton.setText(active ? recovering ? "正在查询发送结果…" : "正在发送红包…"
                    : hasPending ? "查询上次发送结果" : "塞进红包");
        }
        if (sendingStatus != null) {
            sendingStatus.setVisibility(active || hasPending ? View.VISIBLE : View.GONE);
            sendProgress.setVisibility(active ? View.VISIBLE : View.GONE);
            sendStatus.setText(active
                    ? recovering ? "正在核对发送结果，请勿重复发送" : "正在发送红包，可返回聊天等待"
                    : "发送结果待确认，请查询后再试");
        }
        if (active) feedbackHandler.postDelayed(slowSendFeedback, 4000);
    }

    /**
     * Bumping generation makes confirm, send and recover callbacks, which compare their captured
     * epoch with it, return without touching the dropped views; the stored pending request is left
     * in place, so the next compose() still offers the lookup.
     */
    void dispose() {
        generation++;
        feedbackHandler.removeCallbacks(slowSendFeedback);
        if (popup != null) popup.dialog.dismiss();
        if (payment != null) payment.dismiss();
        popup = null;
        payment = null;
        composer = null;
        sendButton = null;
        sendingStatus = null;
        sendStatus = null;
        sendProgress = null;
        sending = false;
        recovering = false;
        checkingPayment = false;
    }

    /**
     * Builds a bottom sheet; window settings are applied after show(). Height is the smaller of
     * 650 dp and 85% of the screen: at density 3 on a 2000 px tall screen that is min(1950, 1700)
     * = 1700 px.
     */
    private Dialog sheet(String title, LinearLayout content) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = col();
        root.setPadding(dp(20), dp(18), dp(20), dp(20));
        root.setBackground(MallUi.surface(activity, Color.WHITE, 22, false));
        root.addView(text(title, 21, MallUi.INK));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(-1,
                    Math.min(dp(650), (int) (activity.getResources().getDisplayMetrics().heightPixels * .85f)));
        }
        return dialog;
    }

    /**
     * Adds a full-width red button that runs the action on every click; the view is returned so
     * callers can keep it and change its label or enabled state.
     */
    private TextView button(LinearLayout parent, String label, Runnable action) {
        TextView button = center(label, 16, Color.WHITE);
        button.setPadding(dp(12), dp(14), dp(12), dp(14));
        button.setBackground(MallUi.surface(activity, RED, 12, false));
        MallUi.touch(button, 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(14), 0, dp(8));
        parent.addView(button, params);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Adds a label above a single-line input; the label doubles as the input's content description
     * for screen readers.
     */
    private EditText field(LinearLayout parent, String label, String hint, int inputType) {
        parent.addView(text(label, 13, MallUi.SECONDARY));
        EditText input = new EditText(activity);
        input.setTextSize(16);
        input.setTextColor(MallUi.INK);
        input.setHintTextColor(0xffa1a4ac);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setPadding(dp(14), dp(14), dp(14), dp(14));
        input.setBackground(MallUi.surface(activity, Color.WHITE, 12, false));
        input.setContentDescription(label);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * Returns early while a send or lookup runs or the composer is already showing. A stored
     * request means an earlier send's outcome is unknown, so it is looked up (with no composer
     * parent) instead of opening a new form; stored text that is not valid JSON is removed and the
     * form opens.
     */
    void compose(int chatId, int groupId) {
        if (sending || recovering) return;
        if (visible(composer)) return;
        String key = pendingKey();
        String stored = pending(key);
        if (!stored.isEmpty()) {
            try {
                recover(new JSONObject(stored), key, null);
                return;
            } catch (Exception ignored) {
                clearPending(key);
            }
        }
        LinearLayout page = col();
        composer = page;
        page.setTag("red-packet-compose");
        page.setBackgroundColor(PAPER);
        // Lets the requestFocus() call at the end put focus on the page itself.
        page.setFocusableInTouchMode(true);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(4), dp(12), dp(4));
        View back = MallUi.icon(activity, "back", MallUi.INK);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("返回聊天");
        MallUi.touch(back, 12);
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(ignored -> activity.redPacketClose(page));
        TextView barTitle = center(groupId > 0 ? "发群红包" : "发红包", 18, MallUi.INK);
        barTitle.setTypeface(null, Typeface.BOLD);
        bar.addView(barTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        // An empty 48 dp slot matching the back button keeps the title centred.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(dp(48), 1));
        page.addView(bar);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = col();
        content.setPadding(dp(24), dp(14), dp(24), dp(12));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ImageView badge = new ImageView(activity);
        badge.setImageDrawable(new ChatControlIcon("redpacket", RED));
        badge.setPadding(dp(12), dp(12), dp(12), dp(12));
        badge.setBackground(MallUi.surface(activity, 0xfffbe5dc, 18, false));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(58), dp(58));
        badgeParams.gravity = Gravity.CENTER;
        content.addView(badge, badgeParams);
        TextView heroTitle = center("把心意装进红包", 23, MallUi.INK);
        heroTitle.setTypeface(null, Typeface.BOLD);
        content.addView(heroTitle);
        // One-element array so the tab and balance lambdas can change and read the chosen symbol.
        String[] asset = {"SPX001"};
        TextView heroSubtitle = center("SPX001 · 领取后自动存入钱包", 12, MallUi.SECONDARY);
        content.addView(heroSubtitle);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(MallUi.surface(activity, 0xffebe7e1, 12, false));
        TextView spx = center("SPX001", 14, MallUi.INK);
        TextView xkrs = center("XKRS", 14, MallUi.INK);
        tabs.addView(spx, new LinearLayout.LayoutParams(0, dp(42), 1));
        tabs.addView(xkrs, new LinearLayout.LayoutParams(0, dp(42), 1));
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, -2);
        tabsParams.setMargins(0, dp(14), 0, 0);
        content.addView(tabs, tabsParams);
        // 0 means ordinary (equal shares) and 1 means random; group packets start in random mode.
        int[] mode = {groupId > 0 ? 1 : 0};
        LinearLayout modes = new LinearLayout(activity);
        modes.setPadding(dp(4), dp(4), dp(4), dp(4));
        modes.setBackground(MallUi.surface(activity, 0xffebe7e1, 12, false));
        TextView normal = center("普通红包", 14, MallUi.INK);
        TextView random = center("拼手气红包", 14, MallUi.INK);
        modes.addView(normal, new LinearLayout.LayoutParams(0, dp(42), 1));
        modes.addView(random, new LinearLayout.LayoutParams(0, dp(42), 1));
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-1, -2);
        modeParams.setMargins(0, dp(20), 0, dp(16));
        content.addView(modes, modeParams);
        // Highlights the selected mode tab and marks it selected for accessibility.
        Runnable paintMode = () -> {
            normal.setBackground(MallUi.surface(activity, mode[0] == 0
                    ? Color.WHITE : Color.TRANSPARENT, 9, false));
            random.setBackground(MallUi.surface(activity, mode[0] == 1
                    ? Color.WHITE : Color.TRANSPARENT, 9, false));
            normal.setTextColor(mode[0] == 0 ? RED : MallUi.SECONDARY);
            random.setTextColor(mode[0] == 1 ? RED : MallUi.SECONDARY);
            normal.setSelected(mode[0] == 0);
            random.setSelected(mode[0] == 1);
        };
        paintMode.run();

        TextView amountLabel = text("总金额 · " + asset[0], 13, MallUi.SECONDARY);
        content.addView(amountLabel);
        EditText amount = new EditText(activity);
        amount.setTextSize(34);
        amount.setTextColor(MallUi.INK);
        amount.setSingleLine(true);
        amount.setHint("0.00");
        amount.setHintTextColor(0xffc6bcb3);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setPadding(dp(16), dp(14), dp(16), dp(14));
        amount.setBackground(MallUi.surface(activity, Color.WHITE, 14, false));
        amount.setContentDescription("红包总金额 " + asset[0]);
        // Seventeen characters fits the longest value the send check accepts: ten integer digits,
        // the point and six decimals.
        amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        content.addView(amount, new LinearLayout.LayoutParams(-1, dp(78)));

        // For a one-to-one chat the count is fixed at 1 and disabled; the send check also rejects
        // any other count when groupId is 0.
        EditText count = field(content, groupId > 0 ? "红包个数" : "红包个数 · 个人红包固定 1 个",
                "1–100 个", InputType.TYPE_CLASS_NUMBER);
        count.setText("1");
        count.setEnabled(groupId > 0);
        count.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        TextView allocation = text("", 12, MallUi.SECONDARY);
        content.addView(allocation);
        // In ordinary mode shows the per-person share, total divided by count truncated to six
        // decimals: 10 over 3 gives 3.333333. An empty or non-numeric field falls to the generic
        // text, and a count of 0 shows the "same amount each" text.
        Runnable updateAllocation = () -> {
            if (mode[0] == 1) {
                allocation.setText("每人随机金额，试试谁的手气最好");
                return;
            }
            try {
                BigDecimal total = new BigDecimal(amount.getText().toString());
                int number = Integer.parseInt(count.getText().toString());
                allocation.setText(number > 0
                        ? "每人 " + pretty(total.divide(BigDecimal.valueOf(number),
                        6, RoundingMode.DOWN).toPlainString()) + " " + asset[0] : "每人金额相同");
            } catch (Exception ignored) {
                allocation.setText("总金额按红包个数平均分配");
            }
        };
        normal.setOnClickListener(ignored -> {
            mode[0] = 0;
            paintMode.run();
            updateAllocation.run();
        });
        random.setOnClickListener(ignored -> {
            mode[0] = 1;
            paintMode.run();
            updateAllocation.run();
        });
        // One watcher serves both the amount and count fields, so editing either refreshes the
        // share text.
        TextWatcher allocationWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                updateAllocation.run();
            }
            public void afterTextChanged(Editable value) {}
        };
        amount.addTextChangedListener(allocationWatcher);
        count.addTextChangedListener(allocationWatcher);
        updateAllocation.run();

        EditText greeting = field(content, "祝福语", "恭喜发财，大吉大利", InputType.TYPE_CLASS_TEXT);
        greeting.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        greeting.setImeOptions(EditorInfo.IME_ACTION_DONE);
        TextView availableBalance = text("可用余额读取中…", 12, MallUi.SECONDARY);
        content.addView(availableBalance);
        // Captured once when the composer opens, so any balance reply arriving after a logout or
        // server switch is dropped.
        String balanceServer = ApiClient.baseUrl(activity);
        String balanceToken = ApiClient.token(activity);
        // Held in an array so the error handler's retry click can call the same runnable again.
        Runnable[] refreshBalance = new Runnable[1];
        refreshBalance[0] = new Runnable() {
            public void run() {
                availableBalance.setText("可用余额读取中…");
                ApiClient.get(activity, "wallet", null, new ApiClient.Callback() {
                    public void onSuccess(Object data) {
                        if (!ChatRedPacket.this.session(balanceServer, balanceToken)
                                || !ChatRedPacket.this.visible(page)) return;
                        String value = "0";
                        // Keeps the balance of the last wallet entry whose symbol matches and
                        // whose chain is BSC, a missing chain counting as BSC; with no match the
                        // balance shows as 0.
                        if (data instanceof JSONArray) {
                            JSONArray wallets = (JSONArray) data;
                            for (int i = 0; i < wallets.length(); i++) {
                                JSONObject wallet = wallets.optJSONObject(i);
                                if (wallet != null && asset[0].equals(wallet.optString("symbol"))
                                        && "BSC".equals(wallet.optString("chain", "BSC"))) {
                                    value = wallet.optString("balance", "0");
                                }
                            }
                        }
                        availableBalance.setText("可用余额 " + pretty(value) + " " + asset[0]);
                        // Removes the retry listener an earlier failed request may have set.
                        availableBalance.setOnClickListener(null);
                    }

                    public void onError(String message) {
                        if (!ChatRedPacket.this.session(balanceServer, balanceToken)
                                || !ChatRedPacket.this.visible(page)) return;
                        availableBalance.setText("余额暂未获取 · 点击重试");
                        availableBalance.setOnClickListener(ignored -> refreshBalance[0].run());
                    }
                });
            }
        };
        refreshBalance[0].run();
        // Repaints the asset tabs, relabels the amount and subtitle, recomputes the share and
        // reloads the balance for the new symbol; it runs once below to paint the initial tab
        // state.
        Runnable updateAsset = () -> {
            boolean xkrsSelected = "XKRS".equals(asset[0]);
            spx.setBackground(MallUi.surface(activity, xkrsSelected
                    ? Color.TRANSPARENT : Color.WHITE, 9, false));
            xkrs.setBackground(MallUi.surface(activity, xkrsSelected
                    ? Color.WHITE : Color.TRANSPARENT, 9, false));
            spx.setTextColor(xkrsSelected ? MallUi.SECONDARY : RED);
            xkrs.setTextColor(xkrsSelected ? RED : MallUi.SECONDARY);
            amountLabel.setText("总金额 · " + asset[0]);
            amount.setContentDescription("红包总金额 " + asset[0]);
            heroSubtitle.setText(asset[0] + " · 领取后自动存入钱包");
            updateAllocation.run();
            refreshBalance[0].run();
        };
        spx.setOnClickListener(ignored -> {
            // Tapping the tab that is already selected does nothing, so it triggers no extra
            // balance request.
            if ("SPX001".equals(asset[0])) return;
            asset[0] = "SPX001";
            updateAsset.run();
        });
        xkrs.setOnClickListener(ignored -> {
            if ("XKRS".equals(asset[0])) return;
            asset[0] = "XKRS";
            updateAsset.run();
        });
        updateAsset.run();
        content.addView(text("24 小时未领完自动退回 · 每人限领一次"
                + (groupId > 0 ? "\n仅发送时的群成员可以领取" : ""), 12, MallUi.SECONDARY));

        LinearLayout footer = col();
        footer.setPadding(dp(24), dp(4), dp(24), dp(14));
        footer.setBackgroundColor(PAPER);
        // Kept in fields, not locals, so sendState() can update them when replies arrive after
        // this method returns.
        sendingStatus = new LinearLayout(activity);
        sendingStatus.setGravity(Gravity.CENTER_VERTICAL);
        sendingStatus.setVisibility(View.GONE);
        sendProgress = new ProgressBar(activity);
        sendProgress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(RED));
        sendingStatus.addView(sendProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        sendStatus = text("", 12, MallUi.SECONDARY);
        sendStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, -2, 1);
        statusParams.leftMargin = dp(10);
        sendingStatus.addView(sendStatus, statusParams);
        footer.addView(sendingStatus, new LinearLayout.LayoutParams(-1, -2));
        sendButton = button(footer, "塞进红包", () -> {
            // Ignores taps while a send or lookup is running or the payment dialog is open.
            if (sending || recovering || (payment != null && payment.isShowing())) return;
            // Read at tap time: if an earlier outcome is still unknown the button only looks it up
            // and never starts a second send; unreadable stored JSON is removed and the button
            // label reset.
            String waiting = pending(key);
            if (!waiting.isEmpty()) {
                try { recover(new JSONObject(waiting), key, page); }
                catch (Exception corrupt) { clearPending(key); sendState(false); }
                return;
            }
            String value = amount.getText().toString().trim();
            BigDecimal total;
            try {
                // Accepts up to ten integer digits with no leading zero except a lone 0, and up to
                // six decimals: "0.5" and "12.000001" pass, while "00.5", ".5", "1e3" and
                // "1.1234567" fail. The bounds then reject 0 and anything above one billion, such
                // as "9999999999".
                if (!value.matches("(0|[1-9][0-9]{0,9})([.][0-9]{1,6})?")) throw new Exception();
                total = new BigDecimal(value);
                if (total.signum() <= 0 || total.compareTo(new BigDecimal("1000000000")) > 0) {
                    throw new Exception();
                }
            } catch (Exception invalid) {
                amount.setError("请输入有效金额，最多 6 位小数");
                amount.requestFocus();
                return;
            }
            int number;
            try {
                number = Integer.parseInt(count.getText().toString());
                // A group packet allows 1 to 100; a one-to-one packet allows exactly 1.
                // Non-numeric text fails parseInt and shows the same error.
                if (number < 1 || number > 100 || (groupId == 0 && number != 1)) {
                    throw new Exception();
                }
            } catch (Exception invalid) {
                count.setError("请输入 1–100 个红包");
                count.requestFocus();
                return;
            }
            // Moving the point six places counts millionths: 0.00005 is 50 units, so splitting it
            // into 60 packets is rejected because some would be below 0.000001.
            if (total.movePointRight(6).compareTo(BigDecimal.valueOf(number)) < 0) {
                amount.setError("每个红包至少 0.000001 " + asset[0]);
                amount.requestFocus();
                return;
            }
            // Ordinary packets need the millionths to divide exactly: 1 over 3 is 1000000 mod 3 =
            // 1 and is rejected, while 1.2 over 3 is 1200000 mod 3 = 0 and passes.
            if (mode[0] == 0 && total.movePointRight(6)
                    .remainder(BigDecimal.valueOf(number)).signum() != 0) {
                amount.setError("普通红包总额须能按 6 位小数均分");
                amount.requestFocus();
                return;
            }
            // A fresh UUID per attempt becomes the id recover() later queries by. The amount is
            // sent as the checked string rather than the BigDecimal, keeping exactly the digits
            // the user typed.
            JSONObject request = obj("request_id", UUID.randomUUID().toString(),
                    "scope", groupId > 0 ? "group" : "chat",
                    "target_id", groupId > 0 ? groupId : chatId,
                    "mode", mode[0] == 0 ? "ordinary" : "random",
                    "count", number, "amount", value,
                    "greeting", greeting.getText().toString().trim(),
                    "symbol", asset[0]);
            confirm(request, key, page);
        });
        page.addView(footer);
        activity.redPacketShow(page);
        page.requestFocus();
    }

    /**
     * Sends only after the server reports a configured payment password; parent is null when no
     * composer is involved, which skips the visibility check. The epoch check comes before
     * clearing checkingPayment because dispose() already reset it for the new generation.
     */
    private void confirm(JSONObject request, String key, LinearLayout parent) {
        if (checkingPayment) return;
        checkingPayment = true;
        int epoch = generation;
        String server = ApiClient.baseUrl(activity);
        String token = ApiClient.token(activity);
        ApiClient.get(activity, "payment.password.status", null, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                if (epoch != generation) return;
                checkingPayment = false;
                if (!session(server, token) || (parent != null && !visible(parent))) return;
                if (!(data instanceof JSONObject)) {
                    toast("支付密码状态异常，请重试");
                    return;
                }
                // Without a password the user is offered the settings screen; nothing is stored
                // yet, since the pending request is written only when the password is submitted.
                if (!((JSONObject) data).optBoolean("configured")) {
                    new AlertDialog.Builder(activity).setTitle("请先设置支付密码")
                            .setMessage("发红包需要独立的六位数字支付密码，首次可直接设置。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去设置", (settings, option) ->
                                    activity.openPaymentPasswordSettings())
                            .show();
                    return;
                }
                confirmPayment(request, key, parent);
            }

            public void onError(String message) {
                if (epoch != generation) return;
                checkingPayment = false;
                if (session(server, token)) toast(message);
            }
        });
    }

    /**
     * The positive button gets no listener at build time and is rewired in the show listener, so a
     * malformed password leaves the dialog open instead of the default auto-dismiss.
     */
    private void confirmPayment(JSONObject request, String key, LinearLayout parent) {
        if (payment != null && payment.isShowing()) return;
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("输入六位数字支付密码");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Keeps the typed password out of saved view state.
        input.setSaveEnabled(false);
        AlertDialog confirm = new AlertDialog.Builder(activity)
                .setTitle("发送 " + pretty(request.optString("amount")) + " "
                        + request.optString("symbol", "SPX001"))
                .setMessage("将从钱包扣除总金额，发送后不可撤回。")
                .setView(input).setNegativeButton("取消", null)
                .setPositiveButton("确认发送", null).create();
        payment = confirm;
        // Wipes the field on any dismissal and resets payment only if a newer dialog has not
        // already replaced it.
        confirm.setOnDismissListener(ignored -> {
            input.setText("");
            if (payment == confirm) payment = null;
        });
        confirm.setOnShowListener(ignored -> confirm.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(submit -> {
                    if (sending) return;
                    if (!input.getText().toString().matches("[0-9]{6}")) {
                        input.setError("请输入六位数字支付密码");
                        return;
                    }
                    int epoch = generation;
                    String server = ApiClient.baseUrl(activity);
                    String token = ApiClient.token(activity);
                    JSONObject settled;
                    try {
                        // The password goes only into this copy; request stays password-free
                        // because it is what gets persisted and reused for lookups and retries.
                        settled = new JSONObject(request.toString())
                                .put("payment_password", input.getText().toString());
                    } catch (Exception invalid) { return; }
                    input.setText("");
                    // Kept until the outcome is known so an unconfirmed send can be looked up later.
                    activity.getSharedPreferences("spx_red_packets", Context.MODE_PRIVATE)
                            .edit().putString(key, request.toString()).apply();
                    sendState(true);
                    InputMethodManager keyboard = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    // Closing the dialog before the reply arrives lets the user return to the chat
                    // while the send runs.
                    confirm.dismiss();
                    toast("正在发送红包，可返回聊天等待");
                    // A reply with a body goes to finishSend(). A transport failure keeps the
                    // stored request and starts a lookup, because the packet may have been created
                    // anyway. Only statuses 400, 401, 403, 409, 422 and 429 count as a definite
                    // refusal that removes the stored request; any other status, such as 500 or
                    // 502, goes through onError into the lookup.
                    ApiClient.post(activity, "redpackets.create", settled, new ApiClient.Callback() {
                        public void onSuccess(Object data) {
                            confirm.dismiss();
                            if (epoch != generation || !session(server, token)) return;
                            sendState(false);
                            finishSend(data, request, key, parent);
                        }

                        public void onError(String message) {
                            confirm.dismiss();
                            if (epoch != generation || !session(server, token)) return;
                            sendState(false);
                            toast("发送结果待确认，正在查询");
                            recover(request, key, parent);
                        }

                        public void onHttpError(int status, String message) {
                            if (status == 400 || status == 401 || status == 403
                                    || status == 409 || status == 422
                                    || status == 429) {
                                confirm.dismiss();
                                if (epoch != generation || !session(server, token)) return;
                                clearPending(key);
                                sendState(false);
                                toast(message);
                            } else {
                                onError(message);
                            }
                        }
                    });
                }));
        confirm.show();
        PaymentPasswordSettings.focusNumericInput(confirm, input);
    }

    /**
     * Counts as sent only when the reply holds a "packet" object; both the create reply and an
     * existing lookup result pass through here. The chat message goes to the host as (target, 0)
     * for a chat scope and (0, target) for a group scope. Without a packet the stored request
     * stays, so the button offers a lookup.
     */
    private void finishSend(Object data, JSONObject request, String key, LinearLayout parent) {
        if (data instanceof JSONObject && ((JSONObject) data).optJSONObject("packet") != null) {
            clearPending(key);
            sendState(false);
            if (parent != null) activity.redPacketClose(parent);
            JSONObject message = ((JSONObject) data).optJSONObject("message");
            if (message != null) {
                activity.redPacketSent("chat".equals(request.optString("scope"))
                                ? request.optInt("target_id") : 0,
                        "group".equals(request.optString("scope"))
                                ? request.optInt("target_id") : 0, message);
            }
            toast("红包已发送");
        } else {
            toast("发送结果未确认，请查询后重试");
            sendState(false);
        }
    }

    /**
     * Asks the server whether a packet was created for this request_id. If one exists the send is
     * finished as normal; if none exists the user may drop the stored request or continue, which
     * reruns the password check with the same request and request_id. A failed lookup offers a
     * retry. visible() is false for a null parent, so a missing or closed composer is passed on as
     * null.
     */
    private void recover(JSONObject request, String key, LinearLayout parent) {
        if (recovering) return;
        int epoch = generation;
        recovering = true;
        sendState(true);
        String server = ApiClient.baseUrl(activity);
        String token = ApiClient.token(activity);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("request_id", request.optString("request_id"));
        ApiClient.get(activity, "redpackets.request", parameters, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                if (epoch != generation || !session(server, token)) return;
                recovering = false;
                sendState(false);
                // A reply that is not an object is handled like a failed lookup and shows the
                // retry dialog.
                if (!(data instanceof JSONObject)) {
                    onError("结果暂未确认");
                    return;
                }
                if (((JSONObject) data).optBoolean("exists")) {
                    finishSend(data, request, key, parent);
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("红包未发送")
                        .setMessage("未扣款，可继续发送这笔 "
                                + pretty(request.optString("amount")) + " "
                                + request.optString("symbol", "SPX001") + " 红包。")
                        .setNegativeButton("放弃", (ignored, option) -> {
                            clearPending(key);
                            sendState(false);
                        })
                        .setPositiveButton("继续发送", (ignored, option) ->
                                confirm(request, key, visible(parent) ? parent : null))
                        .show();
            }

            public void onError(String message) {
                if (epoch != generation || !session(server, token)) return;
                recovering = false;
                sendState(false);
                new AlertDialog.Builder(activity).setTitle("发送结果待确认")
                        .setMessage("请恢复网络后查询，避免重复创建红包。")
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("查询结果",
                                (ignored, option) -> recover(request, key,
                                        visible(parent) ? parent : null))
                        .show();
            }
        });
    }

    /**
     * A body that is not valid JSON falls back to a placeholder greeting with an empty id. Only
     * 32-character ids get a repaint closure and a states query. Cards the user sent never dim and
     * always show the "in wallet" subline.
     */
    View card(String packetData, boolean sent) {
        JSONObject initial;
        try { initial = new JSONObject(packetData); }
        catch (Exception invalid) { initial = obj("greeting", "红包信息不可用"); }
        JSONObject data = initial;
        String id = data.optString("packet_id");
        LinearLayout card = col();
        card.setPadding(dp(16), dp(12), dp(16), dp(10));
        MallUi.touch(card, 12);
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity);
        line.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView greeting = text(data.optString("greeting",
                "恭喜发财，大吉大利"), 16, Color.WHITE);
        greeting.setMaxLines(2);
        LinearLayout.LayoutParams greetingParams = new LinearLayout.LayoutParams(0, -2, 1);
        greetingParams.leftMargin = dp(10);
        line.addView(greeting, greetingParams);
        card.addView(line);
        TextView subline = text("轻触打开红包", 12, SUB_BRIGHT);
        card.addView(subline);
        View divider = new View(activity);
        card.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        String cardAsset = data.optString("symbol", "SPX001");
        TextView assetLabel = text(("random".equals(data.optString("mode"))
                ? "拼手气红包" : "普通红包") + " · " + cardAsset, 11, SUB_BRIGHT);
        card.addView(assetLabel);
        Runnable[] paintCard = new Runnable[1];
        paintCard[0] = () -> {
            // Only received cards consult the state map; a packet with no known state renders
            // bright.
            boolean settled = !sent && dimFor(id);
            card.setBackground(MallUi.surface(activity, settled
                    ? RED_DIM : RED_BRIGHT, 12, false));
            mark.setImageDrawable(new ChatControlIcon("redpacket",
                    settled ? GOLD_DIM : GOLD));
            greeting.setTextColor(settled ? GOLD_DIM : Color.WHITE);
            subline.setTextColor(settled ? SUB_DIM : SUB_BRIGHT);
            assetLabel.setTextColor(settled ? SUB_DIM : SUB_BRIGHT);
            divider.setBackgroundColor(settled ? 0x22ffffff : 0x33ffffff);
            String reason = dimReason(id);
            subline.setText(sent ? "已存入钱包"
                    : reason.isEmpty() ? "轻触打开红包" : reason);
        };
        // Registration happens before the first paint so the batched states reply can repaint this
        // card.
        if (id != null && id.length() == 32) {
            packetRepaint.put(id, paintCard[0]);
            queuePacketState(id);
        }
        paintCard[0].run();
        card.setContentDescription(cardAsset + " 红包，点击领取或查看详情");
        // detail() rejects ids that are not 32 hex characters with a toast, which covers the
        // placeholder card.
        card.setOnClickListener(ignored -> detail(id));
        return card;
    }

    /**
     * A packet dims once the user has an amount or its status is anything but "active": {"active",
     * ""} stays bright, while {"expired", ""} and {"active", "0.5"} both dim.
     */
    private boolean dimFor(String packetId) {
        if (packetId == null) return false;
        String[] state = packetStates.get(packetId);
        if (state == null) return false;
        if (!(state[1] == null ? "" : state[1]).isEmpty()) return true;
        return !"active".equals(state[0] == null ? "" : state[0]);
    }

    /**
     * A claimed amount takes priority over the status; "active" or an unknown status keeps the
     * default tap hint.
     */
    private String dimReason(String packetId) {
        String[] state = packetStates.get(packetId);
        if (state == null) return "";
        if (!(state[1] == null ? "" : state[1]).isEmpty()) {
            return "已领取 " + pretty(state[1]);
        }
        return "completed".equals(state[0]) ? "红包已领完"
                : "expired".equals(state[0]) ? "红包已过期" : "轻触打开红包";
    }

    /**
     * The first id posts a flush 180 ms later; ids queued within that window ride along, so a
     * screen of cards shares one request.
     */
    private void queuePacketState(String packetId) {
        packetWaiting.add(packetId);
        if (packetStatesScheduled) return;
        packetStatesScheduled = true;
        packetHandler.postDelayed(this::flushPacketStates, 180);
    }

    /**
     * The flag is cleared first so ids queued while the request runs schedule a new flush. When
     * the session check fails the ids stay queued for the next flush. A failed request is ignored
     * and its ids are not queued again.
     */
    private void flushPacketStates() {
        packetStatesScheduled = false;
        if (packetWaiting.isEmpty()) return;
        String server = ApiClient.baseUrl(activity);
        String token = ApiClient.token(activity);
        if (!session(server, token)) return;
        List<String> ids = new ArrayList<>(packetWaiting);
        packetWaiting.clear();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) joined.append(',');
            joined.append(ids.get(i));
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ids", joined.toString());
        ApiClient.get(activity, "redpackets.states", parameters, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                if (!(data instanceof JSONObject)) return;
                JSONObject states = (JSONObject) data;
                Iterator<String> keys = states.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    JSONObject item = states.optJSONObject(id);
                    if (item == null) continue;
                    // A null or missing my_amount is stored as "", which dimFor() treats as
                    // unclaimed.
                    packetStates.put(id, new String[]{
                            item.optString("status", ""),
                            item.isNull("my_amount") ? "" : item.optString("my_amount", "")});
                }
                // Every registered card repaints, not just those in the reply, so all of them read
                // the latest map.
                for (Runnable paint : packetRepaint.values()) paint.run();
            }

            public void onError(String message) {}
        });
    }

    /**
     * If the same packet is already open, or a claim in that popup is still running, the current
     * popup stays; otherwise it is replaced.
     */
    void detail(String packetId) {
        if (packetId == null || !packetId.matches("[a-fA-F0-9]{32}")) {
            toast("红包信息不可用");
            return;
        }
        if (popup != null && popup.dialog.isShowing()) {
            if (popup.id.equals(packetId) || popup.claiming) return;
            popup.dialog.dismiss();
        }
        popup = new PacketPopup(packetId);
        popup.show();
    }

    /**
     * Server and token are captured when the popup is created so alive() can tell whether replies
     * still belong to the same login. loading and claiming keep detail requests and claims from
     * overlapping.
     */
    private final class PacketPopup {
        final String id;
        final String server = ApiClient.baseUrl(activity);
        final String token = ApiClient.token(activity);
        final Dialog dialog = new Dialog(activity);
        final LinearLayout root = col();
        final LinearLayout cover = col();
        final LinearLayout details = col();
        final TextView sender = center("红包", 17, GOLD);
        final TextView greeting = center("恭喜发财，大吉大利", 23, GOLD);
        final TextView status = center("正在读取红包…", 13, GOLD);
        final TextView link = center("", 13, GOLD);
        final CoinView coin = new CoinView();
        final ProgressBar progress = new ProgressBar(activity);
        final ScrollView records = new ScrollView(activity);
        final FrameLayout coinHost = new FrameLayout(activity);
        JSONObject packet;
        boolean loading;
        boolean claiming;
        /**
         * Set when a claim starts; the next render() consumes it to report a positive claim to the
         * host, and failure()'s retry link passes it on so a failed check retries as a claim
         * check.
         */
        boolean awaitingClaimReceipt;

        PacketPopup(String packetId) { id = packetId; }

        boolean alive() {
            return session(server, token) && dialog.isShowing() && popup == this;
        }

        /**
         * The coin starts disabled and faded until load() renders a claimable packet. The dismiss
         * listener stops any spin and clears popup only if it still points at this instance.
         */
        void show() {
            root.setBackground(MallUi.surface(activity, RED, 22, false));
            root.setClipToOutline(true);
            root.setTag("red-packet-popup");
            FrameLayout hero = new FrameLayout(activity);
            hero.setBackground(new EnvelopeArt());
            cover.setPadding(dp(22), 0, dp(22), dp(12));
            hero.addView(cover, new FrameLayout.LayoutParams(-1, -2));
            TextView close = center("×", 29, GOLD);
            close.setContentDescription("关闭红包");
            close.setOnClickListener(ignored -> dialog.dismiss());
            hero.addView(close, new FrameLayout.LayoutParams(dp(48), dp(48),
                    Gravity.TOP | Gravity.RIGHT));
            View spacer = new View(activity);
            cover.addView(spacer, new LinearLayout.LayoutParams(1, dp(40)));
            ImageView mark = new ImageView(activity);
            mark.setImageDrawable(new ChatControlIcon("redpacket", GOLD));
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(38), dp(38));
            markParams.gravity = Gravity.CENTER;
            cover.addView(mark, markParams);
            sender.setMaxLines(1);
            sender.setEllipsize(TextUtils.TruncateAt.END);
            cover.addView(sender);
            greeting.setMaxLines(2);
            greeting.setEllipsize(TextUtils.TruncateAt.END);
            greeting.setTypeface(null, Typeface.BOLD);
            cover.addView(greeting);
            cover.addView(status);
            LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(-1, dp(122));
            cover.addView(coinHost, hostParams);
            FrameLayout.LayoutParams coinParams = new FrameLayout.LayoutParams(dp(100), dp(100), Gravity.CENTER);
            coinHost.addView(coin, coinParams);
            coin.setEnabled(false);
            coin.setAlpha(.65f);
            coin.setContentDescription("拆红包");
            coin.setOnClickListener(ignored -> claim());
            // A larger camera distance keeps the Y-axis spin of the coin from looking stretched.
            coin.setCameraDistance(dp(1400));
            progress.setIndeterminateTintList(android.content.res.ColorStateList
                    .valueOf(GOLD));
            coinHost.addView(progress, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            cover.addView(link);
            root.addView(hero, new LinearLayout.LayoutParams(-1, -2));
            details.setPadding(dp(20), dp(12), dp(20), dp(18));
            details.setBackgroundColor(PAPER);
            records.setFillViewport(false);
            records.addView(details);
            records.setVisibility(View.GONE);
            root.addView(records, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog.setContentView(root);
            dialog.setOnDismissListener(ignored -> {
                coin.animate().cancel();
                coin.setRotationY(0f);
                if (popup == this) popup = null;
            });
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(.55f);
                window.setGravity(Gravity.CENTER);
                window.setLayout(Math.min(dp(336), activity.getResources()
                                .getDisplayMetrics().widthPixels - dp(48)), -2);
            }
            load(false);
        }

        /**
         * While busy the coin is disabled and its label hidden so the spinner, drawn over it in
         * the same frame, is readable.
         */
        void busy(boolean active, String message) {
            coin.setEnabled(!active);
            coin.setAlpha(active ? .65f : 1f);
            progress.setVisibility(active ? View.VISIBLE : View.GONE);
            coin.showLabel(!active);
            status.setText(message);
        }

        /**
         * verifyClaim changes only the status wording and the error prefix; the loading flag also
         * makes claim() return until the reply arrives.
         */
        void load(boolean verifyClaim) {
            if (loading || !alive()) return;
            loading = true;
            busy(true, verifyClaim ? "正在确认领取结果…" : "正在读取红包…");
            link.setText("");
            link.setOnClickListener(null);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("id", id);
            ApiClient.get(activity, "redpackets.detail", parameters, new ApiClient.Callback() {
                public void onSuccess(Object data) {
                    if (!alive()) return;
                    loading = false;
                    claiming = false;
                    if (data instanceof JSONObject) render((JSONObject) data);
                    else failure("红包信息返回异常，请重试");
                }

                public void onError(String message) {
                    if (!alive()) return;
                    loading = false;
                    claiming = false;
                    failure(verifyClaim ? "领取结果待确认：" + message : message);
                }

                // onError runs first and shows the generic retry link; for 403, 404 and 422 the
                // view is then overridden to hide the coin and records and show a fixed,
                // non-clickable explanation, since retrying would not help.
                public void onHttpError(int statusCode, String message) {
                    onError(message);
                    if (!alive()) return;
                    if (statusCode == 403 || statusCode == 404 || statusCode == 422) {
                        packet = null;
                        records.setVisibility(View.GONE);
                        coinHost.setVisibility(View.GONE);
                        status.setText(message);
                        link.setText(statusCode == 404
                                ? "红包不存在或已被移除" : "当前账号无法打开此红包");
                        link.setOnClickListener(null);
                    }
                }
            });
        }

        /**
         * Stops the spin, hides the coin and offers a retry link; an empty or blank message gets a
         * default network hint.
         */
        void failure(String message) {
            coin.animate().cancel();
            coin.setRotationY(0f);
            coinHost.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            coin.setEnabled(false);
            status.setText(message == null || message.trim().isEmpty()
                    ? "网络连接失败，请重新查询红包" : message);
            link.setText("点击重新查询");
            link.setOnClickListener(ignored -> load(awaitingClaimReceipt));
        }

        /**
         * Requires a loaded packet whose can_claim is true. The coin spins one full turn over 480
         * ms while the claim request runs.
         */
        void claim() {
            if (!alive() || loading || claiming || packet == null || !packet.optBoolean("can_claim")) return;
            claiming = true;
            awaitingClaimReceipt = true;
            busy(true, "正在拆红包…");
            coin.animate().rotationYBy(360f).setDuration(480).setInterpolator(new DecelerateInterpolator()).start();
            ApiClient.post(activity, "redpackets.claim", obj("id", id), new ApiClient.Callback() {
                // The receipt reaches the host before the alive() check, so a claim finishing
                // after the popup closed is still passed on when the session is unchanged and the
                // ids match. A reply that is not an object triggers a detail reload in verify
                // mode.
                public void onSuccess(Object data) {
                    if (!session(server, token)) return;
                    if (data instanceof JSONObject && id.equals(((JSONObject) data).optString("id"))) {
                        activity.redPacketReceipt((JSONObject) data);
                    }
                    if (!alive()) return;
                    claiming = false;
                    if (data instanceof JSONObject) render((JSONObject) data);
                    else load(true);
                }

                // A transport failure leaves the outcome unknown, so the detail is reloaded in
                // verify mode instead of reporting failure; claiming stays set until that load's
                // reply clears it.
                public void onError(String message) {
                    if (!alive()) return;
                    coin.animate().cancel();
                    coin.setRotationY(0f);
                    load(true);
                }

                // A 4xx other than 408 is a definite refusal that clears both claim flags and
                // shows the message; 408 and 5xx are treated as unknown and go through onError.
                public void onHttpError(int statusCode, String message) {
                    if (statusCode >= 400 && statusCode < 500 && statusCode != 408) {
                        if (!alive()) return;
                        claiming = false;
                        awaitingClaimReceipt = false;
                        failure(message);
                    } else {
                        onError(message);
                    }
                }
            });
        }

        /**
         * Consumes awaitingClaimReceipt and reports a claim only when the amount is positive and
         * the ids match. The state map and this id's chat card are updated, so the card matches
         * the popup. A packet that is claimable and not yet claimed shows the coin; anything else
         * shows the result view with records.
         */
        void render(JSONObject data) {
            String currency = data.optString("symbol", "SPX001");
            if (awaitingClaimReceipt) {
                awaitingClaimReceipt = false;
                if (positiveClaim(data) && id.equals(data.optString("id"))) {
                    activity.redPacketClaimed(id);
                }
            }
            packet = data;
            coin.animate().cancel();
            coin.setRotationY(0f);
            progress.setVisibility(View.GONE);
            coin.showLabel(true);
            sender.setText(data.optString("sender_name", "好友") + "的红包");
            greeting.setText(data.optString("greeting", "恭喜发财，大吉大利"));
            String packetStatus = data.optString("status");
            boolean claimed = data.has("my_amount") && !data.isNull("my_amount");
            boolean active = data.optBoolean("can_claim") && !claimed;
            boolean settled = "expired".equals(packetStatus)
                    || "completed".equals(packetStatus);
            packetStates.put(id, new String[]{packetStatus,
                    claimed ? data.optString("my_amount", "") : ""});
            Runnable dimPacket = packetRepaint.get(id);
            if (dimPacket != null) dimPacket.run();
            details.removeAllViews();
            records.setVisibility(View.GONE);
            Window window = dialog.getWindow();
            if (window != null) window.setLayout(Math.min(dp(336), activity.getResources()
                            .getDisplayMetrics().widthPixels - dp(48)), -2);
            if (active) {
                coinHost.setVisibility(View.VISIBLE);
                busy(false, "发来一份好心意");
                coin.setVisibility(View.VISIBLE);
                link.setText("轻触铜钱 · 拆开红包");
                link.setOnClickListener(null);
                if (data.has("claims")) {
                    link.setText("查看领取详情 ›");
                    link.setOnClickListener(ignored -> showRecords(data));
                }
                return;
            }
            coinHost.setVisibility(View.GONE);
            coin.setVisibility(View.GONE);
            // Checked in order: own claim, expired, completed, then the sender's own packet, and
            // finally the server's reason, with a default text when none is given.
            status.setText(claimed ? "已领取，心意已到账"
                    : "expired".equals(packetStatus) ? "红包已过期"
                    : "completed".equals(packetStatus) ? "手慢了，红包已领完"
                    : data.optInt("sender_id") == activity.mallUserId()
                    ? "红包已发出，等待对方领取"
                    : data.optString("claim_disabled_reason", "当前账号不在红包领取范围内"));
            link.setText(currency + (settled || claimed ? " · 心意已送达" : " · 红包"));
            link.setOnClickListener(null);
            if (claimed) {
                TextView amount = center(pretty(data.optString("my_amount")), 34, RED);
                amount.setTypeface(null, Typeface.BOLD);
                details.addView(amount);
                details.addView(center(currency, 13, MallUi.SECONDARY));
                details.addView(center("已存入钱包可用余额", 12, MallUi.SECONDARY));
                button(details, "查看钱包 / 提现", () -> {
                    dialog.dismiss();
                    activity.redPacketWallet();
                });
            }
            appendRecords(data);
            records.setVisibility(View.VISIBLE);
            resizeResult();
        }

        /**
         * Toggles the claims list for an open packet; collapsing it restores the wrap-content
         * height, and each toggle swaps the link's click action.
         */
        void showRecords(JSONObject data) {
            details.removeAllViews();
            appendRecords(data);
            records.setVisibility(View.VISIBLE);
            resizeResult();
            link.setText("收起领取详情 ‹");
            link.setOnClickListener(ignored -> {
                records.setVisibility(View.GONE);
                if (dialog.getWindow() != null) dialog.getWindow().setLayout(Math.min(dp(336),
                                activity.getResources().getDisplayMetrics().widthPixels - dp(48)), -2);
                link.setText("查看领取详情 ›");
                link.setOnClickListener(ignored2 -> showRecords(data));
            });
        }

        /**
         * For example at density 3 on a 1080 by 2400 px screen: width min(1008, 1080 − 144) = 936
         * px and height min(1860, 2016) = 1860 px.
         */
        void resizeResult() {
            Window window = dialog.getWindow();
            if (window == null) return;
            int width = Math.min(dp(336), activity.getResources().getDisplayMetrics().widthPixels - dp(48));
            int height = Math.min(dp(620), (int) (activity.getResources()
                    .getDisplayMetrics().heightPixels * .84f));
            window.setLayout(width, height);
        }

        /**
         * Adds the claimed-count summary, the refund line for expired packets that report one,
         * then one row per claim; a missing claims array stops after the summary.
         */
        void appendRecords(JSONObject data) {
            String currency = data.optString("symbol", "SPX001");
            details.addView(text("已领取 " + data.optInt("claimed_count") + " / "
                    + data.optInt("total_count") + " 个"
                    + (data.has("total_amount") ? " · 共 "
                    + pretty(data.optString("total_amount")) + " " + currency : ""), 12, MallUi.SECONDARY));
            if ("expired".equals(data.optString("status")) && data.has("refund_amount")) {
                details.addView(text("未领取金额 " + pretty(data.optString("refund_amount"))
                        + " " + currency + " 已原路退回", 12, MallUi.SECONDARY));
            }
            JSONArray claims = data.optJSONArray("claims");
            if (claims == null) return;
            for (int i = 0; i < claims.length(); i++) {
                JSONObject claim = claims.optJSONObject(i);
                if (claim == null) continue;
                LinearLayout line = new LinearLayout(activity);
                line.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = text(claim.optString("nickname", "好友"), 14, MallUi.INK);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                line.addView(text(pretty(claim.optString("amount")) + " " + currency, 13, RED));
                details.addView(line);
            }
        }
    }

    /**
     * False for null, a missing or JSON-null my_amount, text that does not parse, or zero:
     * "0.000000" gives false and "0.01" gives true. getString() throws for a missing key, which
     * the catch turns into false.
     */
    static boolean positiveClaim(JSONObject packet) {
        if (packet == null || packet.isNull("my_amount")) return false;
        try { return new BigDecimal(packet.getString("my_amount")).signum() > 0; }
        catch (Exception invalid) { return false; }
    }

    /**
     * A hardware layer keeps the claim spin from redrawing the coin on every frame; the label flag
     * decides whether the centre character is drawn.
     */
    private final class CoinView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF arc = new RectF();
        boolean label = true;

        CoinView() {
            super(activity);
            setFocusable(true);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        void showLabel(boolean value) {
            label = value;
            invalidate();
        }

        /**
         * The diagonal gradient spans the view's full size, so it is rebuilt whenever the size
         * changes.
         */
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            paint.setShader(new android.graphics.LinearGradient(0, 0, width, height,
                    new int[]{0xffffe4a6, 0xffe8bb6b, 0xfff5d58f},
                    null, android.graphics.Shader.TileMode.CLAMP));
        }

        /**
         * Fills the disc with the gradient, then removes the shader to draw two solid rings and
         * the label in one colour, and restores it at the end so the next frame's fill uses the
         * gradient again. A 100 dp coin at density 3 is 300 px, giving radius 150 − 12 = 138 px
         * and rings at 123 and 114 px.
         */
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float radius = Math.min(centerX, centerY) - dp(4);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            canvas.drawCircle(centerX, centerY, radius, paint);
            android.graphics.Shader gradient = paint.getShader();
            paint.setShader(null);
            paint.setColor(0xffbd8848);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawCircle(centerX, centerY, radius - dp(5), paint);
            canvas.drawCircle(centerX, centerY, radius - dp(8), paint);
            if (label) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(dp(32));
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so subtracting the mean of ascent and descent centres the
                // glyph vertically on centerY.
                float baseline = centerY - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText("拆", centerX, baseline, paint);
            }
            paint.setShader(gradient);
        }

        /**
         * Stops a running spin when the coin leaves the window, so the animation does not outlive
         * it.
         */
        protected void onDetachedFromWindow() {
            animate().cancel();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Draws the red envelope flap: a rectangle down to 68% of the height whose lower edge curves
     * toward a control point at 94%, filled with a vertical gradient.
     */
    private final class EnvelopeArt extends android.graphics.drawable.Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Path flap = new android.graphics.Path();

        protected void onBoundsChange(android.graphics.Rect bounds) {
            float width = bounds.width();
            float height = bounds.height();
            flap.reset();
            flap.moveTo(0, 0);
            flap.lineTo(width, 0);
            flap.lineTo(width, height * .68f);
            flap.quadTo(width / 2f, height * .94f, 0, height * .68f);
            flap.close();
            // Math.max(1, height) keeps the gradient from having zero length when the bounds are
            // empty.
            paint.setShader(new android.graphics.LinearGradient(0, 0, 0, Math.max(1, height),
                    0xffe56350, 0xffd64d40, android.graphics.Shader.TileMode.CLAMP));
        }

        public void draw(Canvas canvas) { canvas.drawPath(flap, paint); }
        public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        public void setColorFilter(android.graphics.ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Shows sent and received packets in a bottom sheet; tapping a row closes the sheet and opens
     * that packet's popup, where a missing id ends in detail()'s "unavailable" toast. The success
     * path also checks the session, while the error path only checks that the sheet is still
     * showing.
     */
    void history() {
        LinearLayout content = col();
        Dialog dialog = sheet("红包记录", content);
        content.addView(text("正在读取…", 14, MallUi.SECONDARY));
        String server = ApiClient.baseUrl(activity);
        String token = ApiClient.token(activity);
        ApiClient.get(activity, "redpackets.mine", null, new ApiClient.Callback() {
            public void onSuccess(Object data) {
                if (!session(server, token) || !dialog.isShowing()) return;
                content.removeAllViews();
                if (!(data instanceof JSONArray) || ((JSONArray) data).length() == 0) {
                    content.addView(text("还没有红包记录", 15, MallUi.SECONDARY));
                    return;
                }
                JSONArray packets = (JSONArray) data;
                for (int i = 0; i < packets.length(); i++) {
                    JSONObject packet = packets.optJSONObject(i);
                    if (packet == null) continue;
                    // A row counts as sent when its sender_id equals the current user's id; its
                    // status is labelled expired, finished, or otherwise in progress.
                    TextView row = text((packet.optInt("sender_id") == activity.mallUserId()
                            ? "发出" : "收到") + " · " + packet.optString("greeting") + "\n"
                            + packet.optInt("claimed_count") + "/"
                            + packet.optInt("total_count") + " 个 · "
                            + ("expired".equals(packet.optString("status")) ? "已过期"
                            : "completed".equals(packet.optString("status")) ? "已领完" : "进行中"),
                            15, MallUi.INK);
                    content.addView(row);
                    row.setOnClickListener(ignored -> {
                        dialog.dismiss();
                        detail(packet.optString("id"));
                    });
                }
            }

            public void onError(String message) {
                if (dialog.isShowing()) {
                    content.removeAllViews();
                    content.addView(text(message, 15, RED));
                }
            }
        });
    }
}
