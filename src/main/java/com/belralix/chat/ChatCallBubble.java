/*
 * Builds a fixed-layout chat bubble for a call record: an icon tile, a title and subtitle column,
 * and a chevron, in one horizontal row. The `mine` flag picks the colors and the side of the
 * bubble's tail. Width is capped at 248dp in `onMeasure`. Accessibility sees the whole bubble as
 * one button described by the title and subtitle.
 */
package com.belralix.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ChatCallBubble extends LinearLayout {
    ChatCallBubble(Context context, boolean mine, int kind, boolean audio,
                          String title, String subtitle, int accent) {
        super(context);
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(15), dp(14), dp(15), dp(14));
        setMinimumHeight(dp(74));
        // 整张气泡作为按钮接收焦点和点击。
        setFocusable(true); setClickable(true);
        // The title and subtitle are joined with a full-width comma for the spoken description.
        setContentDescription(title + "，" + subtitle);
        int titleColor = mine ? 0xffffffff : 0xff20283f;
        GradientDrawable surface = shape(mine ? accent : 0xffffffff, 19);
        float radius = dp(19), tail = dp(6);
        // Radii go top-left, top-right, bottom-right, bottom-left as x,y pairs, so the 6dp tail
        // lands bottom-right for own bubbles and bottom-left otherwise.
        surface.setCornerRadii(new float[] {
            radius, radius, radius, radius,
            mine ? tail : radius, mine ? tail : radius,
            mine ? radius : tail, mine ? radius : tail
        });
        // 对方的气泡加一圈细描边。
        if (!mine) surface.setStroke(Math.max(1, dp(0.75f)), 0xffe9edf5);
        // The copy shares the bubble's corner radii and serves as the ripple mask, which clips the
        // ripple to the bubble's outline. `mutate` keeps the recoloring from affecting `surface`.
        GradientDrawable pressed = (GradientDrawable) surface.getConstantState()
                .newDrawable().mutate();
        pressed.setColor(0xffffffff);
        setBackground(new RippleDrawable(
                ColorStateList.valueOf(mine ? 0x25ffffff : 0x123458ed),
                surface, pressed));
        // 图标放在圆角底材上。
        FrameLayout iconBox = new FrameLayout(context);
        iconBox.setBackground(shape(mine ? 0x20ffffff : 0xffeef2ff, 14));
        ImageView icon = new ImageView(context);
        // Kind 2 picks between "video" and "cameraoff" by the audio flag; any other kind picks
        // between "phone" and "phoneoff".
        String glyph = kind == 2 ? (audio ? "video" : "cameraoff")
                : (audio ? "phone" : "phoneoff");
        icon.setImageDrawable(new ChatControlIcon(glyph, mine ? 0xffffffff : 0xff6174c9));
        iconBox.addView(icon, new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        addView(iconBox, new LayoutParams(dp(41), dp(41)));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        TextView heading = label(title, 16, titleColor);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        text.addView(heading, new LayoutParams(-1, -2));
        TextView body = label(subtitle, 11, mine ? 0xe6ffffff : 0xff7c879e);
        body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams minutes = new LayoutParams(-1, -2);
        minutes.topMargin = dp(5);
        text.addView(body, minutes);
        // Zero width with weight 1 gives the text column whatever space the icon and chevron
        // leave.
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(12);
        addView(text, textParams);
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(new ChatControlIcon("chevronright",
                mine ? 0x99ffffff : 0xffb0b9cb));
        LayoutParams chevronParams = new LayoutParams(dp(12), dp(14));
        chevronParams.leftMargin = dp(5);
        addView(chevron, chevronParams);
        // 子控件不参与无障碍，整张卡片作为单一按钮。
        View[] purelyVisual = {iconBox, icon, text, heading, body, chevron};
        for (View view : purelyVisual)
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The width is always EXACTLY. Example: an AT_MOST offer of 300dp yields 248dp, 200dp
        // yields 200dp, and UNSPECIFIED yields 248dp.
        int compactWidth = dp(248);
        int measuredWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? compactWidth : Math.min(compactWidth, MeasureSpec.getSize(widthSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        // The Button class name makes screen readers announce the bubble as a button.
        super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        // Dropping font padding keeps the 5dp gap between the title and subtitle exact.
        view.setIncludeFontPadding(false);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(float value) {
        // Rounds to whole pixels; at density 2.75, 15dp gives 41.25 and becomes 41.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
