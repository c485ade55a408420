/*
 * Turns web addresses in a text view into tappable links and opens them in a browser app. bind
 * scans a copy of the text, trims trailing punctuation from each match, gives bare www addresses
 * an https scheme and sets one clickable span per match. open picks a browser other than this app,
 * preferring the system default and otherwise offering a chooser.
 */
package com.belralix.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatLinks {
    static void bind(Activity activity, TextView view) {
        SpannableString text = new SpannableString(view.getText());
        // A match runs from an http, https or www prefix up to whitespace, an angle bracket, a
        // double quote or one of the listed full-width punctuation marks.
        Matcher matcher = Pattern.compile(
                "(?i)(?:https?://|www[.])[^\\s<>\"，。！？；：、（）【】]+",
                Pattern.UNICODE_CASE).matcher(text);
        boolean linked = false;
        // Existing url spans are stripped from the copy so that only the spans added below handle
        // taps. The copy reaches the view only if at least one link was made.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            text.removeSpan(span);
        }
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            while (end > start && ".,;!?)】}".indexOf(text.charAt(end - 1)) >= 0) {
                end--;
            }
            String raw = text.subSequence(start, end).toString();
            if (raw.toLowerCase(Locale.ROOT).startsWith("www.")) {
                raw = "https://" + raw;
            }
            Uri uri = Uri.parse(raw);
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                continue;
            }
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    open(activity, uri);
                }
                @Override public void updateDrawState(TextPaint paint) {
                    // Draws the link in the view's own text colour, only adding an underline.
                    paint.setColor(view.getCurrentTextColor());
                    paint.setUnderlineText(true);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linked = true;
        }
        if (linked) {
            view.setText(text);
            // Without this movement method, clickable spans in a text view do not receive taps.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void open(Activity activity, Uri uri) {
        // The fixed address only probes for apps that handle web links. The real uri goes into
        // each choice built below.
        Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> browsers = activity.getPackageManager()
                .queryIntentActivities(browserProbe, 0);
        ArrayList<Intent> choices = new ArrayList<>();
        for (ResolveInfo browser : browsers) {
            if (browser.activityInfo == null
                    || activity.getPackageName().equals(browser.activityInfo.packageName)) {
                continue;
            }
            choices.add(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(browser.activityInfo.packageName));
        }
        try {
            ResolveInfo defaultBrowser = activity.getPackageManager()
                    .resolveActivity(browserProbe, PackageManager.MATCH_DEFAULT_ONLY);
            // When the system default is one of the collected browsers, it is launched directly
            // without a chooser.
            if (defaultBrowser != null && defaultBrowser.activityInfo != null) {
                for (Intent choice : choices) {
                    if (defaultBrowser.activityInfo.packageName.equals(choice.getPackage())) {
                        activity.startActivity(choice);
                        return;
                    }
                }
            }
            if (!choices.isEmpty()) {
                // The first choice becomes the chooser's main intent and the rest are passed as
                // initial intents, so every collected browser is listed.
                Intent chooser = Intent.createChooser(choices.remove(0), "选择浏览器");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        choices.toArray(new Intent[0]));
                activity.startActivity(chooser);
                return;
            }
        } catch (Exception ignored) { }
        AppNotice.show(activity, "未找到可用浏览器，请安装或启用浏览器");
    }

    private ChatLinks() { }
}
