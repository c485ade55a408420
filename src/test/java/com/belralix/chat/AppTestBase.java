package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Runs the app under Robolectric against one stand-in server for the whole run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File MAIL = new File("target/test-mail.log");
    /** A 4x4 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4YWMDRwzEcQAREhQBbrqBkwAAAABJRU5ErkJggg==");
    static StubServer server;
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final List<ActivityController<MainActivity>> LAUNCHED = new java.util.ArrayList<>();

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) server = startServer();
        // Each test has an application of its own; the cache singleton would keep the first one's session.
        org.robolectric.util.ReflectionHelpers.setStaticField(ChatCache.class, "instance", null);
        ApiClient.setBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    /** A new stand-in on a free port, with the shipped keystore and the tests' mail log. */
    static StubServer startServer() throws Exception {
        return StubServer.start(0, new File("stubs/server/keystore.p12"), "changeit", MAIL);
    }

    /** Idles the main looper until the condition holds (background requests run meanwhile). */
    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 0, condition);
    }

    /** The same, the app's clock moving stepMs each round (its timers fire); 0 leaves the clock alone. */
    static void waitUntil(String what, long stepMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs));
            else shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(stepMs > 0 ? 10 : 20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LAUNCHED.add(controller);
        return controller;
    }

    /** Closes what a test opened (its polls and timers stop), so late answers land before the next test. */
    @After
    public void closeActivities() throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        for (ActivityController<MainActivity> c : LAUNCHED) {
            if (c.get().isDestroyed()) continue;
            if (!c.get().isFinishing()) c.pause().stop();
            c.destroy();
        }
        LAUNCHED.clear();
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && root.isShown() && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An image view under root shows PNG decoded (a 4x4 bitmap), not a placeholder. */
    static boolean showsPng(View root) {
        return find(root, android.widget.ImageView.class, v -> v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 4) != null;
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The visible text view (button, label) showing exactly this text. */
    static TextView textView(MainActivity activity, String text) {
        return find(root(activity), TextView.class, v -> text.contentEquals(v.getText()));
    }

    static boolean showsText(MainActivity activity, String text) {
        return find(root(activity), TextView.class, v -> v.getText().toString().contains(text)) != null;
    }

    static void click(MainActivity activity, String text) {
        TextView view = textView(activity, text);
        assertNotNull("no view shows " + text, view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void dialogButton(int which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(MainActivity activity, String hint, String value) {
        EditText input = find(root(activity), EditText.class, v -> hint.contentEquals(v.getHint()));
        assertNotNull("no field " + hint, input);
        input.setText(value);
    }

    static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000 + SEQ.incrementAndGet();
    }

    /** The last code the stand-in mailed to this address. */
    static String mailedCode(String email) throws Exception {
        List<String> lines = Files.readAllLines(MAIL.toPath(), StandardCharsets.UTF_8);
        Pattern pattern = Pattern.compile("to=" + Pattern.quote(email) + " .*code=(\\d{6})");
        String code = null;
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) code = m.group(1);
        }
        assertNotNull("no mail to " + email, code);
        return code;
    }

    /** Registers a new user through the register form; the activity is then logged in. */
    static String register(MainActivity activity, String username, String password) throws Exception {
        String email = username + "@example.com";
        click(activity, "创建账号");
        type(activity, "请输入用户名", username);
        type(activity, "请输入有效邮箱地址", email);
        click(activity, "发送验证码");
        waitUntil("code mail", () -> showsText(activity, "验证码已发送，请检查邮箱"));
        type(activity, "6 位邮箱验证码", mailedCode(email));
        type(activity, "密码", password);
        type(activity, "确认密码", password);
        click(activity, "注册");
        return email;
    }

    // ---- the stand-in, driven directly as another client

    /** The reply envelope {code, message, data} to a request (a POST of the body when there is one). */
    static JSONObject envelope(String url, String token, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The reply's data; a refusal fails the test. */
    static Object http(String url, String token, JSONObject body) throws Exception {
        JSONObject reply = envelope(url, token, body);
        assertEquals(url + " " + reply, 0, reply.optInt("code", -1));
        return reply.opt("data");
    }

    static JSONObject obj(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }
}
