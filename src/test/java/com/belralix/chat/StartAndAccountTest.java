/*
 * Tests account start-up in the main activity: a fresh launch shows the login screen, registration
 * leads to the tabs, and the session survives a relaunch until sign-out clears the token. Login
 * shows the server's refusal text, then succeeds with the right password. The registration form
 * refuses mismatched passwords before sending and refuses a wrong emailed code.
 */
package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Start, register, log in, stay logged in, sign out. */
public class StartAndAccountTest extends AppTestBase {

    @Test
    public void registerStayLoggedInAndSignOut() throws Exception {
        ActivityController<MainActivity> first = launch();
        MainActivity activity = first.get();
        assertTrue(showsText(activity, "欢迎回来"));
        String name = unique("user");
        register(activity, name, "secret1");
        waitUntil("tabs", () -> showsText(activity, "联系人") && showsText(activity, "我的"));
        // A registered session exposes a positive user id, which the relaunch below must keep.
        int id = activity.mallUserId();
        assertTrue(id > 0);
        // Destroys the first activity, so the next launch must restore the session from stored
        // state.
        first.pause().stop().destroy();

        MainActivity again = launch().get();
        // The same id after a new launch shows that the login was kept, since no credentials were
        // entered again.
        assertEquals(id, again.mallUserId());
        assertTrue(showsText(again, "生态"));
        click(again, "我的");
        assertTrue(showsText(again, name));
        click(again, "退出登录");
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(showsText(again, "欢迎回来"));
        // Sign-out leaves the stored token as an empty string.
        assertEquals("", ApiClient.token(again));
    }

    @Test
    public void loginShowsTheServersMessageAndThenSucceeds() throws Exception {
        MainActivity activity = launch().get();
        String name = unique("login");
        register(activity, name, "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        // Signs out directly through the activity instead of the Me tab, leaving the login form on
        // screen.
        activity.signOut();

        type(activity, "用户名或邮箱", name);
        type(activity, "密码", "wrong-password");
        click(activity, "登录");
        waitUntil("login refused", () -> showsText(activity, "用户名或密码错误"));
        type(activity, "密码", "secret1");
        click(activity, "登录");
        waitUntil("tabs", () -> showsText(activity, "我的"));
    }

    @Test
    public void registerFormRefusesAWrongCodeAndAMismatchedPassword() throws Exception {
        MainActivity activity = launch().get();
        String email = unique("form") + "@example.com";
        click(activity, "创建账号");
        type(activity, "请输入用户名", unique("form"));
        type(activity, "请输入有效邮箱地址", email);
        click(activity, "发送验证码");
        waitUntil("code mail", () -> showsText(activity, "验证码已发送，请检查邮箱"));
        String code = mailedCode(email);
        type(activity, "密码", "secret1");
        type(activity, "确认密码", "secret2");
        type(activity, "6 位邮箱验证码", code);
        click(activity, "注册");
        // The mismatch is caught without a wait, because the refusal is already on screen right
        // after the click.
        assertTrue(showsText(activity, "两次输入的密码不一致"));

        type(activity, "确认密码", "secret1");
        // Uses a code sure to differ from the mailed one: 111111 when the mail held 000000,
        // otherwise 000000.
        type(activity, "6 位邮箱验证码", code.equals("000000") ? "111111" : "000000");
        click(activity, "注册");
        waitUntil("code refused", () -> showsText(activity, "验证码错误或已过期"));
        // The wrong code keeps the user out, so the Me tab never appears.
        assertFalse(showsText(activity, "我的"));
    }
}
