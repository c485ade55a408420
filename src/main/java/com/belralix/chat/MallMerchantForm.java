/*
 * Builds a merchant form screen, used either to apply for a new shop or to edit an existing shop's
 * profile. The `application` flag decides which inputs stay editable, which sections appear and
 * which server action is called. The constructor seeds state from an optional JSON object, lays
 * out cards of inputs and registers each text input in `fields` under its request key. Gallery
 * picks use request code PICK_IMAGE, and the hosting activity must forward results to
 * activityResult, which uploads the image and stores the returned logo URL or qualification id.
 * While either `uploading` or `sending` is set, picks, removals and submission return early, and
 * send() validates the inputs, posts them and hands control back to the activity on success.
 */
package com.belralix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MallMerchantForm {
    /**
     * Request code that activityResult matches to claim gallery results; any other code returns
     * false so the caller can route it elsewhere.
     */
    static final int PICK_IMAGE = 4260;

    private final MainActivity activity;
    private final boolean application;
    /**
     * Insertion-ordered map from JSON key to input; send() iterates it to build the request body,
     * so every field() call adds a key to the payload, and the required keys must be registered
     * before send() looks them up.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Qualification image ids in upload order; pick() stops adding at six, and renderPhotos
     * numbers rows from this list.
     */
    private final ArrayList<String> qualifications = new ArrayList<>();
    /**
     * One-element array so the map picker can overwrite the coordinate system through the shared
     * reference; send() reads slot 0.
     */
    private final String[] system;
    /**
     * The coordinates live in EditTexts that are never added to the layout; the map picker writes
     * into them and hasPoint() and send() read them.
     */
    private final EditText latitude;
    private final EditText longitude;
    private String logo;
    private String level;
    private boolean uploading;
    private boolean sending;
    private ImageView avatar;
    private TextView logoPick;
    private TextView qualificationPick;
    private TextView uploadStatus;
    private TextView submit;
    private LinearLayout photos;
    /**
     * Kind of the pending gallery pick, set just before the gallery opens and cleared when a
     * result arrives, so a second or stale result finds it null.
     */
    private String pickKind;

    MallMerchantForm(MainActivity activity, JSONObject value, boolean application) {
        this.activity = activity;
        this.application = application;
        logo = text(value, "logo_url");
        // The tier falls back to "basic" when there is no source object or it lacks the key.
        level = value != null ? value.optString("level", "basic") : "basic";
        latitude = new EditText(activity);
        latitude.setText(text(value, "latitude"));
        longitude = new EditText(activity);
        longitude.setText(text(value, "longitude"));
        system = new String[]{value != null ? value.optString("coordinate_system", "gcj02") : "wgs84"};

        JSONArray array = value == null ? null : value.optJSONArray("qualification_images");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                qualifications.add(array.optString(index));
            }
        }

        // Every card below is appended to the container this returns.
        LinearLayout root = activity.mallMerchantPage(application ? "申请开店" : "店铺资料");

        LinearLayout guide = card(root, "开店资料");
        guide.addView(text("提交真实资料，平台审核通过后缴纳保证金即可营业。", 13, MallUi.SECONDARY));

        LinearLayout basic = card(root, "基本信息");
        field(basic, "name", "店铺名称 *", text(value, "name"), false);
        EditText category = field(basic, "category", "经营类目 *", text(value, "category"), false);
        // Category is editable only while applying; on profile edits it is still registered and
        // therefore still sent.
        category.setEnabled(application);
        field(basic, "contact_name", "联系人 *", text(value, "contact_name"), false);
        field(basic, "contact_phone", "联系电话 *", text(value, "contact_phone"), false)
                .setInputType(InputType.TYPE_CLASS_PHONE);

        LinearLayout logoSection = card(root, "店铺头像");
        avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(MallUi.surface(activity, MallUi.TINT, 16, false));
        avatar.setClipToOutline(true);
        avatar.setContentDescription("店铺头像");
        logoSection.addView(avatar, new LinearLayout.LayoutParams(dp(96), dp(96)));
        MallImages.bind(avatar, logo, false);

        // An empty logo URL gives the upload prompt, otherwise the change label.
        logoPick = action(logoSection, logo.isEmpty() ? "从手机上传头像" : "更换头像",
                () -> pick("logo"), false);
        // Removing clears the URL locally only; the empty string is what send() later posts as
        // logo_url.
        action(logoSection, "移除头像", () -> {
            if (uploading || sending) {
                return;
            }
            logo = "";
            MallImages.bind(avatar, logo, false);
            logoPick.setText("从手机上传头像");
        }, false);
        field(logoSection, "description", "店铺简介（选填）", text(value, "description"), true);

        LinearLayout qual = card(root, "经营资质");
        qual.addView(text(application ? "上传营业执照或经营许可证，最多六张。图片仅本人和平台审核人员可查看。" :
                "已审核资质由平台保存，需要变更请联系平台。", 13, MallUi.SECONDARY));
        photos = col();
        qual.addView(photos);
        // Must run after photos is created; the initial ids come from the constructor's JSON
        // array.
        renderPhotos();
        if (application) {
            qualificationPick = action(qual, "从手机上传资质图片",
                    () -> pick("qualification"), false);
        }
        field(qual, "qualification", "资质说明（选填）",
                text(value, "qualification"), true).setEnabled(application);

        LinearLayout store = card(root, "门店位置");
        field(store, "business_hours", "营业时间（选填）", text(value, "business_hours"), false);
        field(store, "address", "详细地址（含楼层、门牌）", text(value, "address"), true);
        // Created with a no-op click because the real listener needs the returned view itself, so
        // it is attached on the next line.
        TextView pick = action(store, hasPoint() ? "已选择店铺位置 · 重新选择" : "从地图选择店铺位置", () -> {
        }, false);
        // The map screen gets the coordinate inputs and the system array to fill, and the callback
        // relabels this button once a point is chosen.
        pick.setOnClickListener(view -> activity.mallMerchantMap(latitude, longitude, system,
                () -> pick.setText("已选择店铺位置 · 重新选择")));

        if (application) {
            LinearLayout level = card(root, "店铺等级");
            TextView levelPick = action(level, tierLabel(), () -> {
            }, false);
            levelPick.setOnClickListener(view -> new AlertDialog.Builder(activity)
                    .setTitle("选择店铺等级")
                    .setItems(new String[]{
                            "初级 · 保证金 100,000 SPX001",
                            "黄金 · 保证金 1,000,000 SPX001 · 优先曝光"
                    }, (dialog, which) -> {
                        // Dialog item 0 maps to "basic"; any other index maps to "gold".
                        this.level = which == 0 ? "basic" : "gold";
                        levelPick.setText(tierLabel());
                    })
                    .show());
            level.addView(text("申请时不扣款，审核通过后再缴纳保证金。", 12, MallUi.SECONDARY));
        }

        uploadStatus = text("", 13, MallUi.SECONDARY);
        root.addView(uploadStatus);
        // mallPin receives the page root together with the submit button.
        submit = action(root, application ? "提交开店申请" : "保存店铺资料", this::send, true);
        activity.mallPin(root, submit);
    }

    private boolean hasPoint() {
        // A point counts as chosen only when both coordinate texts are non-empty; one of them
        // alone counts as no point.
        return !latitude.getText().toString().isEmpty() && !longitude.getText().toString().isEmpty();
    }

    private String tierLabel() {
        return "gold".equals(level) ? "黄金店铺 · 1,000,000 SPX001 · 优先曝光" :
                "初级店铺 · 100,000 SPX001";
    }

    /**
     * Ignored while busy, and a seventh qualification image is refused before the gallery opens.
     * If the gallery cannot be opened, pickKind is reset so a later unrelated result is not taken
     * as this pick.
     */
    private void pick(String kind) {
        if (uploading || sending) {
            return;
        }
        if ("qualification".equals(kind) && qualifications.size() >= 6) {
            toast("最多上传六张资质图片");
            return;
        }
        pickKind = kind;
        if (!ChatGallery.open(activity, "image/*", PICK_IMAGE)) {
            pickKind = null;
        }
    }

    /**
     * Returns true for PICK_IMAGE, meaning the result was consumed even when nothing ends up
     * uploaded.
     */
    boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE) {
            return false;
        }
        String kind = pickKind;
        pickKind = null;
        if (kind == null) {
            toast("本次选图已失效，请重新选择");
            return true;
        }
        Uri image = ChatGallery.selectedUri(data);
        // A missing URI with a non-OK result is treated as the user backing out; a missing URI
        // despite RESULT_OK is handled next with a toast as well.
        if (image == null && resultCode != Activity.RESULT_OK) {
            uploadStatus.setText("未选择图片，点击上传按钮可重试");
            return true;
        }
        if (image == null) {
            uploadStatus.setText("未读取到相册图片，请重新选择");
            toast("未读取到相册图片，请重新选择");
            return true;
        }

        // The flag is set before starting so busy() disables submit and the pick buttons for the
        // whole upload.
        uploading = true;
        busy();
        uploadStatus.setText("正在处理并上传图片…");
        MallUpload.upload(activity,
                "logo".equals(kind) ? "merchant.logo.upload" : "merchant.qualification.upload",
                image, new ApiClient.Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        uploading = false;
                        busy();
                        if (!(data instanceof JSONObject)) {
                            onError("上传未完成，请重试");
                            return;
                        }
                        // Logo uploads answer with a displayable "url", qualification uploads with
                        // an "id" that is later fetched through privateImage.
                        String value = ((JSONObject) data).optString(
                                "logo".equals(kind) ? "url" : "id");
                        // optString yields "" for a missing key, so an absent url or id is
                        // reported as an unfinished upload.
                        if (value.isEmpty()) {
                            onError("上传未完成，请重试");
                            return;
                        }
                        if ("logo".equals(kind)) {
                            logo = value;
                            MallImages.bind(avatar, logo, false);
                            logoPick.setText("更换头像");
                        } else {
                            qualifications.add(value);
                            renderPhotos();
                        }
                        uploadStatus.setText("图片已上传");
                    }

                    @Override
                    public void onError(String message) {
                        uploading = false;
                        busy();
                        uploadStatus.setText(message + "，点击上传按钮可重试");
                        toast(message);
                    }
                });
        return true;
    }

    /**
     * Recomputes enablement from both flags, so it must be called after either flag changes;
     * qualificationPick is null outside application mode.
     */
    private void busy() {
        submit.setEnabled(!uploading && !sending);
        submit.setAlpha(uploading || sending ? 0.5f : 1f);
        logoPick.setEnabled(!uploading && !sending);
        if (qualificationPick != null) {
            qualificationPick.setEnabled(!uploading && !sending);
        }
    }

    private void renderPhotos() {
        // Rebuilds every row from scratch, so it is called after each add or delete.
        photos.removeAllViews();
        for (String each : new ArrayList<>(qualifications)) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(MallUi.BACKGROUND);
            image.setContentDescription("经营资质图片");
            row.addView(image, new LinearLayout.LayoutParams(dp(104), dp(104)));
            privateImage(image, each);
            // Numbering is one-based: the first id in the list is labelled 1.
            TextView label = text("资质图片 " + (qualifications.indexOf(each) + 1),
                    13, MallUi.INK);
            label.setPadding(dp(12), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // Delete buttons exist only while applying, and they too do nothing while busy.
            if (application) {
                action(row, "删除", () -> {
                    if (uploading || sending) {
                        return;
                    }
                    // remove(Object) drops the first matching id, then the list is redrawn.
                    qualifications.remove(each);
                    renderPhotos();
                }, false);
            }
            photos.addView(row);
            // Tapping a thumbnail downloads the same image again into a fresh view shown in a
            // dialog.
            image.setOnClickListener(view -> {
                ImageView large = new ImageView(activity);
                large.setScaleType(ImageView.ScaleType.FIT_CENTER);
                privateImage(large, each);
                new AlertDialog.Builder(activity)
                        .setTitle("经营资质")
                        .setView(large)
                        .setPositiveButton("关闭", null)
                        .show();
            });
        }
    }

    // Loads a qualification image that is only served to the authenticated owner.
    private void privateImage(ImageView image, String id) {
        // The token is read on the UI thread before the worker starts, so the header and the later
        // staleness check use the same value.
        String token = ApiClient.token(activity);
        // The stock gallery icon stays as a placeholder until a bitmap arrives, and stays on
        // failure.
        image.setImageResource(android.R.drawable.ic_menu_gallery);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                connection = ApiClient.openConnection(activity,
                        ApiClient.actionUrl(activity, "merchant.qualification.image", params));
                // Redirects are not followed, so only the direct response of this action is read.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                byte[] data;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int count;
                    // The size check runs before each write, so an oversized body throws into the
                    // catch below and sets the failure description.
                    while ((count = input.read(chunk)) != -1) {
                        // Refuse images larger than 5 MB.
                        if (buffer.size() + count > 5 * 1024 * 1024) {
                            throw new IOException();
                        }
                        buffer.write(chunk, 0, count);
                    }
                    data = buffer.toByteArray();
                }
                // The first decode pass reads only the dimensions without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                bounds.inSampleSize = 1;
                // Downsample until the decoded bitmap stays under about two million pixels.
                while ((long) bounds.outWidth * bounds.outHeight / (bounds.inSampleSize *
                        bounds.inSampleSize) > 2_000_000L) {
                    bounds.inSampleSize *= 2;
                }
                bounds.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                activity.runOnUiThread(() -> {
                    // The bitmap is dropped if the signed-in token changed while loading or the
                    // bytes could not be decoded.
                    if (!token.equals(ApiClient.token(activity)) || bitmap == null) {
                        return;
                    }
                    image.setImageBitmap(bitmap);
                });
            } catch (Exception | OutOfMemoryError ignored) {
                activity.runOnUiThread(() -> image.setContentDescription("资质图片加载失败，可重新打开查看"));
            } finally {
                // Disconnecting in finally releases the connection on both the success and failure
                // paths.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "shop-private-image").start();
    }

    /**
     * A second tap during an upload or submission does nothing.
     */
    private void send() {
        if (uploading || sending) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Every registered field is trimmed and sent, disabled ones included.
            for (String key : fields.keySet()) {
                body.put(key, fields.get(key).getText().toString().trim());
            }
            // Required keys are checked in this order; the first empty one gets an error and
            // focus, and nothing is sent.
            for (String key : new String[]{"name", "category", "contact_name", "contact_phone"}) {
                if (body.optString(key).isEmpty()) {
                    fields.get(key).setError("请填写此项");
                    fields.get(key).requestFocus();
                    return;
                }
            }
            // A detailed address becomes required only once a map point is chosen.
            if (hasPoint() && body.optString("address").isEmpty()) {
                fields.get("address").setError("请补充门店详细地址");
                fields.get("address").requestFocus();
                return;
            }
            // Non-text values are added after validation, under keys that no input uses.
            body.put("logo_url", logo);
            body.put("qualification_images", new JSONArray(qualifications));
            body.put("latitude", latitude.getText().toString());
            body.put("longitude", longitude.getText().toString());
            body.put("coordinate_system", system[0]);
            body.put("level", level);
        } catch (JSONException error) {
            toast("请检查资料后重试");
            return;
        }
        sending = true;
        busy();
        submit.setText("正在提交…");
        ApiClient.post(activity, application ?
                "merchant.apply" : "merchant.profile.save", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                // On success control passes to mallMerchantDone.
                sending = false;
                toast(application ? "申请已提交，等待平台审核" : "店铺资料已保存");
                activity.mallMerchantDone();
            }

            @Override
            public void onError(String message) {
                sending = false;
                busy();
                submit.setText(application ? "提交开店申请" : "保存店铺资料");
                toast(message);
            }
        });
    }

    private String text(JSONObject value, String key) {
        // isNull covers both a missing key and a JSON null, so neither turns into the text "null".
        return value == null || value.isNull(key) ? "" : value.optString(key);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels with rounding; at density 2.75, dp(96) is
        // 96 * 2.75 + 0.5 = 264.5, truncated to 264.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void toast(String message) {
        AppNotice.show(activity, message);
    }

    private LinearLayout col() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Overload of text(JSONObject, String) that builds a styled label instead of reading a value.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    /**
     * Adds the card to parent with a bottom margin and returns the card itself, whose first child
     * is the bold heading.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout box = col();
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(MallUi.surface(activity, Color.WHITE, 18, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12));
        parent.addView(box, params);
        TextView heading = text(title, 18, MallUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(14));
        box.addView(heading);
        return box;
    }

    /**
     * The input is registered in fields under key, which becomes its JSON name in send(); reusing
     * a key replaces the earlier entry.
     */
    private EditText field(LinearLayout parent, String key, String label, String value,
                           boolean multiline) {
        TextView caption = text(label, 12, MallUi.SECONDARY);
        caption.setPadding(0, dp(12), 0, dp(6));
        parent.addView(caption);
        EditText input = new EditText(activity);
        input.setText(value);
        input.setTextSize(15);
        input.setTextColor(MallUi.INK);
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setMinLines(2);
            input.setGravity(Gravity.TOP);
        }
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setBackground(MallUi.surface(activity, MallUi.BACKGROUND, 12, false));
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        fields.put(key, input);
        return input;
    }

    /**
     * Buttons fill the width in vertical parents and wrap their content in rows, as with the
     * delete buttons; a click runs the given Runnable.
     */
    private TextView action(LinearLayout parent, String label, Runnable click, boolean primary) {
        TextView button = text(label, 14, primary ? Color.WHITE : MallUi.PRIMARY);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(13), dp(12), dp(13));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(primary ? MallUi.primaryButton(activity) :
                MallUi.surface(activity, MallUi.TINT, 14, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.VERTICAL ? -1 : -2, -2);
        params.setMargins(0, dp(8), 0, dp(4));
        MallUi.touch(button, 14);
        parent.addView(button, params);
        button.setOnClickListener(view -> click.run());
        return button;
    }
}
