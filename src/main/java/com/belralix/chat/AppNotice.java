/*
 * Shows a short text popup centred over the activity that last called resume, from any thread.
 * resume and stop track that activity through a weak reference. show moves itself to the main
 * thread, finds the activity behind the given context, and draws only if it is that tracked
 * activity and its window is still attached. At most one popup exists: each new one replaces the
 * last, and a shared HIDE runnable closes it after two seconds.
 */
package com.belralix.chat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Shared in-process notice surface.  It owns nothing except one short-lived
 * popup attached to the currently resumed activity. */
final class AppNotice {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so an activity that never calls stop can still be collected.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static PopupWindow popup;
    private static final Runnable HIDE = AppNotice::dismiss;

    static void resume(Activity host) { current = new WeakReference<>(host); }
    static void stop(Activity host) {
        // Only the tracked activity clears it; a late stop from an older activity after a newer
        // one resumed leaves the newer one in place.
        if (current.get() == host) {
            dismiss();
            current.clear();
        }
    }

    private static void dismiss() {
        // Cancelling the pending timer first keeps an old two-second hide from closing a newer
        // popup.
        MAIN.removeCallbacks(HIDE);
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    static void show(Context source, String message) {
        if (message == null || message.trim().isEmpty()) return;
        // PopupWindow must be built on the UI thread, so calls from other threads are re-posted
        // with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> show(source, message));
            return;
        }
        Context c = source;
        // Unwraps context wrappers until an Activity is found or the chain ends.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context next = ((ContextWrapper) c).getBaseContext();
            // Guards against a wrapper that returns itself, which would otherwise loop forever.
            if (next == c) break;
            c = next;
        }
        // Contexts with no activity behind them, such as the application context, fall back to the
        // tracked activity.
        Activity host = c instanceof Activity ? (Activity) c : current.get();
        // A context for any activity other than the tracked one, or a finishing, destroyed or
        // detached window, shows nothing.
        if (host == null || current.get() != host || host.isFinishing()
                || host.isDestroyed() || !host.getWindow().getDecorView().isAttachedToWindow())
            return;
        dismiss();
        float d = host.getResources().getDisplayMetrics().density;
        TextView body = new TextView(host);
        body.setText(message);
        body.setTextSize(14);
        body.setTextColor(Color.WHITE);
        body.setGravity(Gravity.CENTER);
        int x = (int) (24 * d);
        int y = (int) (15 * d);
        body.setPadding(x, y, x, y);
        // Example: at density 2 on a 600 px wide screen the cap is min(640, 600 − 96) = 504 px.
        body.setMaxWidth(Math.min((int) (320 * d), host.getResources().getDisplayMetrics().widthPixels - (int) (48 * d)));
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(0xEC242830);
        rounded.setCornerRadius(12 * d);
        body.setBackground(rounded);
        // Not focusable and, below, not touchable, so the popup never takes input away from the
        // activity under it.
        popup = new PopupWindow(body, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);
        popup.setElevation(6 * d);
        try {
            popup.showAtLocation(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            MAIN.postDelayed(HIDE, 2000);
        } catch (WindowManager.BadTokenException ignored) {
            dismiss();
        }
    }
}
