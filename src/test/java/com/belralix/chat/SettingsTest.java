/*
 * Tests the settings screens reached from the Me tab: switching the language relabels the tabs and
 * settings at once, and About shows the version. Clearing the cache waits for running chat media
 * work and spares a file held by a lease. The update check downloads a published release with
 * progress, refuses a corrupted package and hands a verified one to the installer. Each test
 * registers a fresh user through meTab, and releases are published through the operator endpoint
 * before they are checked.
 */
package com.belralix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/** Language, clear cache, about, app update. */
public class SettingsTest extends AppTestBase {

    /**
     * Registers a unique user and waits for the tabs before opening the Me tab, so every settings
     * test starts signed in on that screen.
     */
    private static MainActivity meTab() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("set"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        click(activity, "我的");
        return activity;
    }

    /**
     * Creates missing parent directories first, so nested cache paths can be written into a fresh
     * files or cache directory.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Operator publish_release: the release the stand-in offers next. */
    private static void publish(MainActivity activity, int code, String name, byte[] apk, boolean corrupt) throws Exception {
        JSONObject body = new JSONObject().put("version_code", code).put("version_name", name)
                .put("notes", "修复问题 " + name).put("apk_base64", Base64.getEncoder().encodeToString(apk))
                .put("corrupt", corrupt);
        HttpURLConnection c = ApiClient.openConnection(activity, server.baseUrl() + "/operator?op=publish_release");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void languageSwitchesTabsAndSettingsAtOnceAndAboutShowsTheVersion() throws Exception {
        MainActivity activity = meTab();
        click(activity, "语言");
        click(activity, "English");
        assertEquals("en", ApiClient.language(activity));
        // Each label is the assert message, so a failure names the missing text.
        for (String text : new String[]{"Chats", "Ecosystem", "Me", "Language", "Clear Cache", "About", "Sign Out"}) {
            assertTrue(text, textView(activity, text) != null);
        }
        click(activity, "Language");
        click(activity, "日本語");
        for (String text : new String[]{"チャット", "マイページ", "言語", "キャッシュを削除", "ログアウト"}) {
            assertTrue(text, textView(activity, text) != null);
        }
        click(activity, "言語");
        click(activity, "简体中文");
        assertTrue(textView(activity, "聊天") != null && textView(activity, "清除缓存") != null);
        // The Japanese Me-tab label must be gone after switching to Chinese, which shows that the
        // views were relabelled and not only added to.
        assertFalse(showsText(activity, "マイページ"));

        click(activity, "关于");
        assertTrue(showsText(activity, "版本 v1.0.0 · SPX"));
    }

    @Test
    public void clearCacheWaitsForMediaWorkAndKeepsAFileInUse() throws Exception {
        MainActivity activity = meTab();
        byte[] bytes = "media".getBytes(StandardCharsets.UTF_8);
        File chat = new File(activity.getFilesDir(), "media-cache/chat");
        File cached = write(new File(chat, "a.jpg"), bytes);
        File playing = write(new File(chat, "b.mp4"), bytes);
        File image = write(new File(activity.getCacheDir(), "mall-images-v2/c"), bytes);
        // running signals that the media task has started, and finish holds it open until the test
        // releases it.
        CountDownLatch running = new CountDownLatch(1), finish = new CountDownLatch(1);
        ChatMediaWork.execute(() -> {
            running.countDown();
            try {
                finish.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Waits until the task is really executing, so the cache is cleared while media work is in
        // progress and not before it.
        running.await();
        // The lease covers the whole clear, and try-with-resources releases it only after the
        // final checks.
        try (ChatMediaFiles.Lease lease = ChatMediaFiles.protect(playing)) {
            click(activity, "清除缓存");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            // Gives a wrongly immediate clear 300 ms to happen, so the check below can catch it
            // while the task is still blocked.
            Thread.sleep(300);
            assertTrue("cleared while a media task ran", cached.exists());
            finish.countDown();
            waitUntil("cache cleared", () -> !cached.exists() && !image.exists());
            // The file held by the lease keeps its exact bytes after the rest of the cache is
            // gone.
            assertArrayEquals(bytes, Files.readAllBytes(playing.toPath()));
        }
    }

    @Test
    public void updateDownloadsWithProgressIsVerifiedAndACorruptedPackageIsRefused() throws Exception {
        MainActivity activity = meTab();
        // 300,000 bytes from a seed of 7 give the same content on every run, and are large enough
        // to report progress between 0 and 100.
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        publish(activity, 2, "1.1.0", apk, true);
        click(activity, "检查更新");
        waitUntil("release", () -> showsText(activity, "新版本  v1.1.0"));
        click(activity, "下载并安装");
        waitUntil("refused", () -> showsText(activity, "更新包校验失败，请重新下载。"));
        assertTrue(textView(activity, "重新下载") != null);
        // The corrupted package must not start any activity, so no installer is launched.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Leaves the failed update screen before publishing a newer release.
        activity.onBackPressed();
        publish(activity, 3, "1.2.0", apk, false);
        AppUpdateDownload update = AppUpdateDownload.get(activity);
        List<Integer> percents = new ArrayList<>();
        // Records percents only in the DOWNLOADING stage, so progress from other stages is left
        // out of the list.
        AppUpdateDownload.Listener progress = () -> {
            if (update.stage == AppUpdateDownload.Stage.DOWNLOADING) percents.add(update.percent);
        };
        update.addListener(progress);
        click(activity, "检查更新");
        waitUntil("release", () -> showsText(activity, "新版本  v1.2.0") && showsText(activity, "修复问题 1.2.0"));
        click(activity, "下载并安装");
        // A one-element array lets the lambda below store the started Intent, because a lambda can
        // assign only to effectively final locals.
        Intent[] started = new Intent[1];
        waitUntil("installer", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        update.removeListener(progress);
        // Needs at least one partial percent and a final 100. The list is the failure message.
        assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 0 && p < 100) && percents.contains(100));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertEquals("com.belralix.chat.fileprovider", started[0].getData().getAuthority());
        assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file handed to the installer holds exactly the published bytes.
        assertArrayEquals(apk, Files.readAllBytes(update.file.toPath()));
        assertTrue(showsText(activity, "打开安装程序"));
    }
}
