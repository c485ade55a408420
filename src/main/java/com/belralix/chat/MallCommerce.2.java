package com.belralix.chat;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {
    private final MainActivity activity;
    private long pageEpoch;
    private Pick pick;
    private Value<String> pickStatus;
    private MallSession uploadIdentity;
    private long uploadPage;
    private Consumer<Uri> videoPick;
    private Consumer<String> videoState;
    private boolean imageUploading;
    private int batchGeneration;
    private String multiEndpoint;
    private Value<ArrayList<String>> multiDone;
    private Value<String> multiStatus;
    private int multiMax;
    private ArrayList<Uri> batchUris;
    private int batchIndex;
    private int batchSuccess;
    private boolean batchFailed;
    private String batchFailure = "";

    interface Value<T> { void accept(T value); }
    interface Pick { void selected(Uri uri); }

    private void uploadProductVideo(Uri uri, Value<String> done, Value<String> status) {
        MallSession identity = new MallSession(activity);
        // Identity and page epoch are captured up front so that a result arriving after the page
        // has changed can be dropped on the UI thread.
        long page = pageEpoch;
        new Thread(() -> {
            HttpURLConnection c = null;
            File file = null;
            try {
                status.accept("正在读取视频…");
                // The temp copy lets the upload stream from a known-size local file. It is deleted
                // in finally on every path.
                file = File.createTempFile("product-video-", ".mp4", activity.getCacheDir());
                long size;
                // Copy the picked video into a temp file, refusing anything over 64 MB
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("无法读取视频文件");
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // Checked before writing, so the temp file never holds more than 64 MB
                        // (67,108,864 bytes). Larger videos fail without being uploaded.
                        if (total > 64L * 1024 * 1024) throw new IOException("视频不能超过 64 MB");
                        out.write(buffer, 0, read);
                    }
                    size = total;
                }
                // Anything under 1024 bytes is treated as empty rather than sent.
                if (size < 1024) throw new IOException("视频文件为空");
                status.accept("正在上传视频…");
                String b = "spx" + System.currentTimeMillis();
                c = (HttpURLConnection) new URL(ApiClient.actionUrl(
                        activity, "merchant.product.video", new HashMap<>())).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(20000);
                // A five-minute read timeout (300000 ms) leaves room for a 64 MB body to be sent
                // and for the server to respond.
                c.setReadTimeout(300000);
                c.setRequestProperty("Authorization", "Bearer " + ApiClient.token(activity));
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
                try (OutputStream o = c.getOutputStream();
                     FileInputStream in = new FileInputStream(file)) {
                    // One multipart part named "file". The closing boundary after the bytes ends
                    // the body.
                    o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"video.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) o.write(buffer, 0, read);
                    o.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                // Error responses are read from the error stream, which may be null. In that case
                // the body is empty and the JSON parse below throws.
                InputStream rs = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream br = new ByteArrayOutputStream();
                if (rs != null) { byte[] buf = new byte[8192]; int n;
                    while ((n = rs.read(buf)) != -1) br.write(buf, 0, n); rs.close(); }
                JSONObject json = new JSONObject(br.toString("UTF-8"));
                // Success needs both a 2xx status and a JSON "code" of 0. Otherwise the server's
                // message becomes the error.
                if (code < 200 || code >= 300 || json.optInt("code", -1) != 0)
                    throw new IOException(json.optString("message", "上传失败"));
                JSONObject data = json.optJSONObject("data");
                String url = data == null ? "" : data.optString("url", "");
                if (url.isEmpty()) throw new IOException("服务器未返回视频地址");
                boolean processing = data != null && data.optBoolean("processing", false);
                activity.runOnUiThread(() -> {
                    // Results for a page that is no longer current are discarded.
                    if (!pageValid(identity, page)) return;
                    done.accept(url);
                    status.accept(processing ? "视频已上传，正在转码，稍后可播放" : "视频已上传");
                });
            } catch (Exception error) {
                String message = error.getMessage() == null ? "视频上传失败" : error.getMessage();
                activity.runOnUiThread(() -> { if (pageValid(identity, page)) status.accept("上传失败：" + message); });
            } finally {
                if (c != null) c.disconnect();
                if (file != null) file.delete();
            }
        }, "product-video-upload").start();
    }

    private void pickImage(String endpoint, Value<String> done) { pickImage(endpoint, done, ignored -> {}); }

    private void pickImage(String endpoint, Value<String> done, Value<String> status) {
        // Only one single-image pick or upload may be in progress. A second tap is refused.
        if (imageUploading || pick != null) {
            toast("请等待当前图片上传完成");
            return;
        }
        uploadIdentity = new MallSession(activity);
        uploadPage = pageEpoch;
        // Each pick gets a new generation, so callbacks from an earlier pick or batch fail
        // uploadValid and are ignored.
        int generation = ++batchGeneration;
        pickStatus = status;
        status.accept("已打开相册，请选择一张图片");
        // Stored for activityResult to invoke when request 4250 returns.
        pick = selected -> {
            if (!uploadValid(generation)) return;
            imageUploading = true;
            status.accept("正在处理并上传图片…");
            toast("正在上传图片…");
            MallUpload.upload(activity, endpoint, selected, new ApiClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (!uploadValid(generation)) return;
                    String url = data instanceof JSONObject ? ((JSONObject) data).optString("url", "").trim() : "";
                    // A literal "null" string is also treated as a missing URL.
                    if (url.isEmpty() || url.equals("null")) {
                        // Routed through onError so imageUploading is cleared there.
                        onError("服务器未返回图片地址，请重试"); return;
                    }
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
        // If the gallery cannot open, the pending pick is cleared. Otherwise the guard above would
        // block every later attempt.
        if (!ChatGallery.open(activity, "image/*", 4250)) {
            pick = null;
            pickStatus = null;
            status.accept("无法打开相册，请启用系统相册后重试");
        }
    }

    private void pickImages(String endpoint, int max, Value<ArrayList<String>> done, Value<String> status) {
        if (imageUploading || pick != null || multiDone != null) {
            toast("请等待当前图片上传完成");
            return;
        }
        uploadIdentity = new MallSession(activity);
        uploadPage = pageEpoch;
        // Bumping the generation invalidates any in-flight single-image callbacks.
        batchGeneration++;
        multiEndpoint = endpoint;
        multiDone = done;
        multiStatus = status;
        // A max of zero or less still allows one image.
        multiMax = Math.max(1, max);
        status.accept("已打开相册，请选择多张图片");
        if (!ChatGallery.openMultiple(activity, "image/*", 4250)) {
            multiDone = null;
            multiStatus = null;
            multiEndpoint = null;
            multiMax = 0;
            status.accept("无法打开相册，请启用系统相册后重试");
        }
    }

    // Uploads the batch one image at a time, chaining the next upload from each success
    private void uploadBatch() {
        // Uploads run one at a time. Each success calls this method again for the next image. A
        // failure stops the chain and keeps batchUris and batchIndex, so the failed image can be
        // retried.
        int generation = batchGeneration;
        if (!uploadValid(generation) || batchUris == null) return;
        if (batchIndex >= batchUris.size()) {
            imageUploading = false;
            batchFailed = false;
            // The status target and summary are captured before clearBatch() so they can still be
            // used after it.
            Value<String> status = multiStatus;
            String summary = batchSummary();
            clearBatch();
            if (status != null) status.accept(summary + "；上传结束");
            saveProductLocal();
            return;
        }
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
                batchSuccess++;
                // The index only advances on success, so a failed image stays current.
                batchIndex++;
                // done receives one single-element list per uploaded image, not the whole batch at
                // the end.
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

    boolean activityResult(int requestCode, int resultCode, Intent data) {
        // The callback is cleared before use, so a pick result is delivered at most once.
        if (requestCode == 23089) {
            Consumer<Uri> done = videoPick;
            videoPick = null;
            if (done != null) {
                Uri uri = ChatGallery.selectedUri(data);
                if (uri != null) done.accept(uri);
                else if (videoState != null) videoState.accept("未选择视频，点击上传按钮可重试");
            }
            return true;
        }
        if (requestCode == 23072) {
            // -1 is Activity.RESULT_OK.
            if (resultCode == -1 && data != null) {
                String raw = data.getStringExtra("SCAN_RESULT");
                if (raw != null) confirmRedeem(raw.trim());
            }
            return true;
        }
        // Request 4250 is shared by the single-image and multi-image picks.
        if (requestCode != 4250) return false;
        // A result for an identity or page that is no longer valid is dropped, and any batch state
        // is cleared.
        if (uploadIdentity == null || !pageValid(uploadIdentity, uploadPage)) {
            clearBatch();
            return true;
        }
        // A pending multi-pick takes precedence over the single-image path.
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
            // Extra selections beyond the limit are dropped. For example, 12 chosen with multiMax
            // 9 uploads the first 9.
            batchUris = new ArrayList<>(uris.subList(0, Math.min(uris.size(), multiMax)));
            batchIndex = batchSuccess = 0;
            batchFailed = false;
            uploadBatch();
            return true;
        }
        // Cleared before use so a repeated result cannot fire the same pick twice.
        Pick done = pick;
        Value<String> status = pickStatus;
        pick = null;
        pickStatus = null;
        Uri uri = ChatGallery.selectedUri(data);
        Log.i("SPXGallery", "product result=" + resultCode + " selected=" + (uri != null)
                + " pending=" + (done != null));
        if (done == null) {
            toast("本次选图已失效，请重新点击选择图片");
            return true;
        }
        // No URI with a non-OK result means the user cancelled. No URI with an OK result means the
        // image could not be read.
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

    private String addressText(JSONObject item) {
        return str(item, "name") + "  " + str(item, "phone") + "\n"
                + str(item, "province") + str(item, "city") + str(item, "district") + str(item, "detail");
    }

    private String status(JSONObject item) {
        String s = str(item, "status");
        if (s.equals("pending")) return str(item, "order_type").equals("local") ? "待使用"
                : str(item, "order_type").equals("digital") ? "待交付" : "待发货";
        if (s.equals("shipped")) return str(item, "order_type").equals("digital") ? "待确认交付" : "待收货";
        if (s.equals("delivered") || s.equals("completed")) return "已完成";
        if (s.equals("refunded")) return "已退款";
        if (s.equals("cancelled")) return "已取消";
        // Unknown statuses are shown as their raw value.
        return s;
    }

    void product(JSONObject product) {
        Buy buy = new Buy(product);
        show(() -> detail(buy));
    }

    static final class Buy {
        JSONObject product;
        JSONObject sku;
        JSONObject address;
        JSONObject quote;
        int quantity = 1;
        String note = "";
        Buy(JSONObject product) {
            this.product = product;
            JSONArray variants = product.optJSONArray("variants");
            // With exactly one variant it is preselected. With several, sku stays null until one
            // is chosen.
            if (variants == null || variants.length() == 0) {
                // No variants: build a default SKU from the product itself
                sku = new JSONObject();
                try { sku.put("id", "default"); sku.put("name", "标准规格");
                    sku.put("price", product.optString("spx_price"));
                    sku.put("cny_price", product.optString("cny_price"));
                    sku.put("stock", product.optInt("stock"));
                } catch (Exception ignored) {}
            } else if (variants.length() == 1) sku = variants.optJSONObject(0);
        }
    }
}
