/*
 * Shows a dialog that sets a six-digit payment password kept apart from the login password, or
 * resets it after an emailed code. show() builds the dialog and calls load(), which fetches
 * payment.password.status; its configured flag decides whether render() adds the email-code field
 * and resend button. sendCode() and save() post to the server. controls() toggles the shared busy
 * flag, and the tick runnable on the main-thread handler drives a 60-second resend countdown.
 * Every callback first checks alive(), so a reply is dropped if it arrives after the dialog closes
 * or after the server or token changes.
 */
package com.belralix.chat;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

/** 设置和重设独立于登录密码的六位数字支付密码。 */
final class PaymentPasswordSettings {
    /**
     * Each call builds a fresh instance, so no form state carries over between openings.
     */
    static void open(MainActivity activity) {
        new PaymentPasswordSettings(activity).show();
    }

    private final MainActivity activity;
    /**
     * Server and token are captured at construction so that alive() can tell whether the account
     * or server changed while a request was in flight.
     */
    private final String server;
    private final String token;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout body;
    private final TextView status;
    private AlertDialog dialog;
    private EditText code, password, confirmation;
    private Button sendCode, save;
    /**
     * Elapsed-realtime instant when resending is allowed again; it stays 0 until a code has been
     * sent, so the button starts enabled.
     */
    private long resendAt;
    /**
     * busy is set while a request runs, and loaded becomes true only after a valid status reply;
     * both gate save() and sendCode().
     */
    private boolean busy, configured, loaded;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!alive() || sendCode == null) return;
            // Rounds the remaining milliseconds up to whole seconds: with 1500 ms left, (1500 +
            // 999) / 1000 gives 2; once the deadline has passed, the value is clamped to 0.
            long left = Math.max(0, (resendAt - SystemClock.elapsedRealtime() + 999) / 1000);
            sendCode.setText(left > 0 ? left + " 秒后重发" : "发送邮箱验证码");
            sendCode.setEnabled(!busy && left == 0);
            // Reposts itself once a second only while counting down, so one call starts a chain
            // that ends at zero.
            if (left > 0) handler.postDelayed(this, 1000);
        }
    };

    private PaymentPasswordSettings(MainActivity activity) {
        this.activity = activity;
        server = ApiClient.baseUrl(activity);
        token = ApiClient.token(activity);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        status = new TextView(activity);
        status.setTextSize(14);
    }

    private boolean alive() {
        // Also requires the base URL and token to match those captured at construction, so a reply
        // meant for an earlier session is discarded.
        return dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && server.equals(ApiClient.baseUrl(activity)) && token.equals(ApiClient.token(activity));
    }

    private EditText field(String hint, boolean secure) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        // 显式 ID 供 setNextFocusForwardId 在字段间跳转使用。
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        // A numeric keyboard, a digits-only key listener and a 6-character length filter together
        // keep input to at most six digits; secure fields are also masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (secure ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        if (secure) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Turning off state saving and autofill keeps the entered digits out of saved instance
        // state and out of autofill services.
        input.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        body.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * The fields are added only after the dialog is created, so the flags that stop the window
     * from taking focus or the IME are cleared, and the keyboard is asked to stay visible with the
     * content resizing above it.
     */
    static void enableKeyboard(AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void focusNumericInput(AlertDialog dialog, EditText input) {
        enableKeyboard(dialog);
        input.setShowSoftInputOnFocus(true);
        input.requestFocus();
        // Posted so it runs after layout; the guard skips the keyboard if by then the dialog has
        // closed or the field is detached, disabled or no longer focused.
        input.post(() -> {
            if (!dialog.isShowing() || !input.isAttachedToWindow() || !input.isEnabled() || !input.hasFocus()) return;
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(input);
            if (controller != null) controller.show(WindowInsetsCompat.Type.ime());
        });
    }

    private void show() {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        body.addView(status);
        status.setText("正在读取支付密码状态…");
        dialog = new AlertDialog.Builder(activity).setTitle("支付密码").setView(scroll)
                .setNegativeButton("关闭", null).create();
        // Dismissal stops the countdown and any pending posts, closes the code notice and wipes
        // the entered digits.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacksAndMessages(null);
            if (codeNotice != null) codeNotice.dismiss();
            clearSecrets();
        });
        dialog.show();
        // Called after show() because alive() needs the dialog to be showing; otherwise the reply
        // would be dropped.
        load();
    }
    private void load() {
        // Cleared before each request so that save and send stay blocked until a fresh status
        // arrives.
        loaded = false;
        ApiClient.get(activity, "payment.password.status", null, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                if (!alive()) return;
                if (!(data instanceof JSONObject)) {
                    onError("支付密码状态返回异常，请重试");
                    return;
                }
                // optBoolean yields false when the key is missing, so such a reply is treated as
                // not yet configured.
                configured = ((JSONObject) data).optBoolean("configured");
                loaded = true;
                render();
            }

            @Override public void onError(String message) {
                if (!alive()) return;
                status.setText(message);
                body.removeAllViews();
                body.addView(status);
                final Button retry = new Button(activity);
                retry.setText("重新读取");
                body.addView(retry);
                retry.setOnClickListener(v -> {
                    // Disabled at once so repeated taps cannot fire several status requests;
                    // whichever callback arrives rebuilds the body.
                    retry.setEnabled(false);
                    status.setText("正在读取…");
                    load();
                });
            }
        });
    }

    private void render() {
        // Rebuilds the form from scratch, so a reload after a 409 reply replaces the old fields.
        body.removeAllViews();
        body.addView(status);
        status.setText(configured
                ? "已设置独立支付密码。修改时需验证账号绑定邮箱。" : "首次设置无需邮箱验证。请输入独立的六位数字支付密码，用于发送红包。请勿与登录密码共用。");
        if (configured) {
            code = field("邮箱验证码（六位数字）", false);
            sendCode = new Button(activity);
            body.addView(sendCode);
            sendCode.setOnClickListener(v -> sendCode());
            // Sets the button label and enabled state right away, and resumes the countdown if a
            // code was sent recently.
            tick.run();
        }
        password = field("新支付密码（六位数字）", true);
        confirmation = field("再次输入支付密码", true);
        save = new Button(activity);
        save.setText(configured ? "验证并修改支付密码" : "设置支付密码");
        body.addView(save);
        save.setOnClickListener(v -> save());

        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The forward-focus chain runs from code to password to confirmation, using the ids set in
        // field().
        password.setNextFocusForwardId(confirmation.getId());
        confirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (code != null) {
            code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            code.setNextFocusForwardId(password.getId());
        }
        // A configured account starts on the email code; first-time setup starts on the new
        // password.
        focusNumericInput(dialog, configured ? code : password);
    }

    private void controls(boolean value) {
        busy = value;
        if (save != null) {
            save.setEnabled(!value && loaded);
            save.setText(value ? "正在处理…" : (configured ? "验证并修改支付密码" : "设置支付密码"));
        }
        if (password != null) password.setEnabled(!value);
        if (confirmation != null) confirmation.setEnabled(!value);
        if (code != null) code.setEnabled(!value);
        // Removing a queued tick before running it keeps a single countdown chain instead of
        // stacking another one on each call.
        handler.removeCallbacks(tick);
        tick.run();
    }

    private AlertDialog codeNotice;
    private void sendCode() {
        // Ignored while busy, before the status has loaded, or during the resend cooldown.
        if (busy || !loaded || SystemClock.elapsedRealtime() < resendAt) return;
        controls(true);
        ApiClient.post(activity, "payment.password.email.code", new JSONObject(), new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                if (!alive()) return;
                // Set before controls(false) so the tick it runs sees the 60-second cooldown, for
                // example showing 60 秒后重发 with the button disabled.
                resendAt = SystemClock.elapsedRealtime() + 60_000;
                controls(false);
                status.setText("验证码已发送到账号绑定邮箱，请注意查收。");
                // Kept in a field so the dismiss listener can close it together with the main
                // dialog.
                codeNotice = new AlertDialog.Builder(activity).setMessage("验证码已发送，请查收绑定邮箱")
                        .setPositiveButton("知道了", null).show();
            }

            @Override public void onError(String message) {
                if (!alive()) return;
                controls(false);
                status.setText(message);
            }
        });
    }

    private void save() {
        if (busy || !loaded) return;
        String newPassword = password.getText().toString();
        // Checks run in order: a six-digit password, then a matching confirmation, then a
        // six-digit code for configured accounts. The first failure marks its field and stops, so
        // 12345 fails at the first check.
        if (!newPassword.matches("[0-9]{6}")) {
            password.setError("请输入六位数字支付密码");
            return;
        }
        if (!newPassword.equals(confirmation.getText().toString())) {
            confirmation.setError("两次输入不一致");
            return;
        }
        if (configured && !code.getText().toString().matches("[0-9]{6}")) {
            code.setError("请输入邮箱验证码");
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("password", newPassword).put("confirmation", confirmation.getText().toString());
            if (configured) request.put("code", code.getText().toString());
        } catch (Exception ignored) { return; }
        controls(true);
        // Configured accounts use the email-verified change endpoint; all others use the
        // first-time set endpoint.
        ApiClient.post(activity, configured ? "payment.password.change.email" : "payment.password.set", request,
                new ApiClient.Callback() {
                    @Override public void onSuccess(Object data) {
                        if (!alive()) return;
                        // Dismissing triggers the dismiss listener, which clears the entered
                        // digits.
                        dialog.dismiss();
                        AppNotice.show(activity, "支付密码已保存");
                    }

                    @Override public void onError(String message) {
                        if (!alive()) return;
                        // Every field is wiped on failure, so the user re-enters the password, the
                        // confirmation and the code.
                        clearSecrets();
                        controls(false);
                        status.setText(message);
                    }

                    @Override public void onHttpError(int code, String message) {
                        onError(message);
                        // onError has already shown the message; a 409 reply also reloads the
                        // status, which rebuilds the form from the fresh configured flag.
                        if (code == 409 && alive()) load();
                    }
                });
    }

    private void clearSecrets() {
        // The null checks cover dismissal before render() has created the fields, and an
        // unconfigured form that has no code field.
        if (password != null) password.setText("");
        if (confirmation != null) confirmation.setText("");
        if (code != null) code.setText("");
    }
}
