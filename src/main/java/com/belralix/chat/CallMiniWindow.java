package com.belralix.chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.cloud.tuikit.engine.common.TUIVideoView;

/** The minimized call: a small card over the host Activity's content. Tap restores, the red button hangs up. */
final class CallMiniWindow {
    private final Activity host;
    private final Runnable onRestore, onHangup;
    private LinearLayout card;
    private FrameLayout videoBox;
    private TextView name, status;

    CallMiniWindow(Activity host, Runnable onRestore, Runnable onHangup) {
        this.host = host;
        this.onRestore = onRestore;
        this.onHangup = onHangup;
    }

    /** Shows or refreshes the card; a video call hosts the given view (moved from wherever it is). */
    void show(boolean video, String peerName, String statusText, TUIVideoView view) {
        if (card == null) build();
        if (card.getParent() == null) {
            ViewGroup content = host.findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(136),
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            params.setMargins(0, dp(72), dp(12), 0);
            content.addView(card, params);
        }
        videoBox.removeAllViews();
        boolean showVideo = video && view != null;
        if (showVideo) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.setVisibility(View.VISIBLE);
            videoBox.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        videoBox.setVisibility(showVideo ? View.VISIBLE : View.GONE);
        update(peerName, statusText);
        card.bringToFront();
    }

    void update(String peerName, String statusText) {
        if (card == null) return;
        name.setText(peerName);
        status.setText(statusText);
    }

    /** Hides the card; show() brings it back. */
    void dismiss() {
        if (card == null) return;
        videoBox.removeAllViews();
        if (card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card);
    }

    private void build() {
        card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0283C43);
        background.setCornerRadius(dp(18));
        card.setBackground(background);
        card.setElevation(dp(12));
        card.setClickable(true);
        card.setContentDescription(I18n.translate(host, ApiClient.language(host), "返回通话"));
        card.setOnClickListener(v -> onRestore.run());
        videoBox = new FrameLayout(host);
        card.addView(videoBox, new LinearLayout.LayoutParams(-1, dp(160)));
        name = label(14, 0xFFFFFFFF);
        name.setTypeface(null, Typeface.BOLD);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        status = label(12, 0xFFCFDBDE);
        card.addView(status, new LinearLayout.LayoutParams(-1, -2));
        ImageView hangup = new ImageView(host);
        hangup.setImageDrawable(new ChatControlIcon("hangup", 0xFFFFFFFF));
        hangup.setPadding(dp(9), dp(9), dp(9), dp(9));
        GradientDrawable red = new GradientDrawable();
        red.setColor(0xFFDF525C);
        red.setCornerRadius(dp(20));
        hangup.setBackground(red);
        hangup.setContentDescription(I18n.translate(host, ApiClient.language(host), "挂断"));
        hangup.setOnClickListener(v -> onHangup.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
        params.topMargin = dp(8);
        card.addView(hangup, params);
    }

    private TextView label(float size, int color) {
        TextView view = new TextView(host);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    private int dp(float value) {
        return MallUi.dp(host, value);
    }
}
