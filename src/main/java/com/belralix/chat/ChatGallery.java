/*
 * Starts system pickers for images, videos and files, and reads the chosen uris back from the
 * result intent. The open methods try picker intents in a fixed order, fall back when an intent
 * has no handler, and show a notice and return false when none is left. The selected methods take
 * uris from the data field, the clip data items and the stream extra, keeping only content and
 * file schemes.
 */
package com.belralix.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class ChatGallery {
    /**
     * Returns the first usable uri, checking the data field first, then each clip item in order,
     * then the stream extra. Returns null when none of them has a content or file scheme.
     */
    static Uri selectedUri(Intent data) {
        if (data == null) {
            return null;
        }
        Uri direct = readableUri(data.getData());
        if (direct != null) {
            return direct;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri item = readableUri(clip.getItemAt(index).getUri());
                if (item != null) {
                    return item;
                }
            }
        }
        Parcelable stream = data.getParcelableExtra(Intent.EXTRA_STREAM);
        return stream instanceof Uri ? readableUri((Uri) stream) : null;
    }

    static List<Uri> selectedUris(Intent data) {
        // Duplicates are detected by the uri's string form, while the list keeps first-seen order.
        // A uri given both as data and as a clip item therefore appears once.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            // A null intent gives an empty list, never null.
            return uris;
        }
        Uri direct = readableUri(data.getData());
        if (direct != null && seen.add(direct.toString())) {
            uris.add(direct);
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri item = readableUri(clip.getItemAt(index).getUri());
                if (item != null && seen.add(item.toString())) {
                    uris.add(item);
                }
            }
        }
        Parcelable stream = data.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) {
            Uri item = readableUri((Uri) stream);
            if (item != null && seen.add(item.toString())) {
                uris.add(item);
            }
        }
        return uris;
    }

    /**
     * Any other scheme, or a uri with no scheme, counts as unreadable and yields null.
     */
    private static Uri readableUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        return "content".equals(scheme) || "file".equals(scheme) ? uri : null;
    }

    static boolean open(Activity activity, String type, int requestCode) {
        // The classic picker goes first below API 33 and on HONOR/HUAWEI devices.
        boolean preferLegacy = Build.VERSION.SDK_INT < 33
                || "HONOR".equalsIgnoreCase(Build.MANUFACTURER)
                || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        boolean video = type.startsWith("video");
        Intent legacy = new Intent(Intent.ACTION_PICK).setDataAndType(
                video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type);
        legacy.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (preferLegacy) {
            try {
                activity.startActivityForResult(legacy, requestCode);
                return true;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // Action of the newer photo picker. It runs on every call: first when the classic picker
        // is not preferred, second when it is.
        Intent modern = new Intent("android.provider.action.PICK_IMAGES").setType(type);
        modern.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(modern, requestCode);
            return true;
        } catch (ActivityNotFoundException modernError) {
        }
        // The last attempt reuses the same classic intent. When the classic picker was preferred
        // and missing, this tries it once more before giving up.
        try {
            activity.startActivityForResult(legacy, requestCode);
            return true;
        } catch (ActivityNotFoundException legacyError) {
            // Shows a notice that no gallery app was found. The caller gets false and should not
            // expect a result.
            AppNotice.show(activity, "未找到相册，请安装或启用系统相册");
            return false;
        }
    }

    static boolean openMultiple(Activity activity, String type, int requestCode) {
        Intent picker = new Intent("android.provider.action.PICK_IMAGES").setType(type);
        // Caps the selection at nine items in the newer picker. The classic fallback below sets no
        // such cap.
        picker.putExtra("android.provider.extra.PICK_IMAGES_MAX", 9);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The newer picker is tried only from API 33. A missing handler or a rejected type there
        // falls back to the classic multi-select pick.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                activity.startActivityForResult(picker, requestCode);
                return true;
            } catch (ActivityNotFoundException | IllegalArgumentException ignored) { }
        }
        boolean video = type.startsWith("video");
        Intent classic = new Intent(Intent.ACTION_PICK).setDataAndType(
                video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type);
        classic.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        classic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(classic, requestCode);
            return true;
        } catch (ActivityNotFoundException ignored) {
            AppNotice.show(activity, "未找到相册，请安装或启用系统相册");
            return false;
        }
    }

    static boolean openFiles(Activity activity, int requestCode) {
        // Accepts any openable document type. Multiple selection, a read grant and a persistable
        // grant are all requested, and the results are read back through selectedUris.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(picker, requestCode);
            return true;
        } catch (ActivityNotFoundException ignored) {
            AppNotice.show(activity, "未找到文件选择器");
            return false;
        }
    }

    private ChatGallery() { }
}
