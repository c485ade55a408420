/*
 * Prepares a photo picked from a content Uri and uploads it on a background thread named
 * "mall-upload". The photo is decoded at a reduced sample size, turned upright from its EXIF
 * orientation, and written as a JPEG to a temporary file in the cache directory. The file is
 * handed to ApiClient.uploadCaptured with the endpoint and token read before the thread started.
 * The file is deleted when the upload reports back, or when any earlier step fails, and failures
 * reach the callback on the UI thread as a user-facing message.
 */
package com.belralix.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Downscales, orients and compresses a picked photo before uploading it. */
final class MallUpload {
    /**
     * Endpoint, token and base URL are read on the calling thread so the upload uses the account
     * and node that were active when the photo was chosen.
     */
    static void upload(Activity activity, String text, Uri source, ApiClient.Callback cb) {
        String endpoint = ApiClient.endpoint(activity);
        String token = ApiClient.token(activity);
        String baseUrl = ApiClient.baseUrl(activity);
        new Thread(() -> {
            File tempFile = null;
            try {
                BitmapFactory.Options probe = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                probe.inJustDecodeBounds = true;
                try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                    BitmapFactory.decodeStream(in, null, probe);
                }
                // A stream that is not a decodable image leaves the dimensions unset, which is
                // caught here.
                if (probe.outWidth < 1 || probe.outHeight < 1) throw new IOException("无法读取图片");
                // Halve the decode size until width, height and pixel count are within limits
                probe.inSampleSize = 1;
                // Example: a 4000x3000 photo fails the width test at 1 (4000 > 2048), then passes
                // at 2 (2000 wide, 1500 high, 3,000,000 pixels).
                while (probe.outWidth / probe.inSampleSize > 2048
                        || probe.outHeight / probe.inSampleSize > 12000
                        || ((long) probe.outWidth * probe.outHeight)
                        / (probe.inSampleSize * probe.inSampleSize) > 12_000_000L) {
                    probe.inSampleSize *= 2;
                }
                probe.inJustDecodeBounds = false;
                final Bitmap decoded;
                // The first stream was consumed by the bounds decode, so the source is opened
                // again.
                try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                    decoded = BitmapFactory.decodeStream(in, null, probe);
                }
                if (decoded == null) throw new IOException("无法解码图片");
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // The ExifInterface constructor that takes an InputStream needs API 24, so older
                // devices keep normal orientation.
                if (Build.VERSION.SDK_INT >= 24) {
                    // Missing or unreadable EXIF data leaves the image as decoded
                    try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                        orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                    } catch (Exception ignored) {}
                }
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                    // A vertical flip is done as a 180-degree rotation followed by a horizontal
                    // mirror; the transpose cases pair a quarter turn with the same mirror.
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                }
                Bitmap oriented;
                if (matrix.isIdentity()) {
                    oriented = decoded;
                } else {
                    oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    // createBitmap may return the same instance, which must not be recycled while
                    // it is still in use.
                    if (oriented != decoded) decoded.recycle();
                }
                // The temporary file is tracked in tempFile so the outer catch can delete it.
                tempFile = File.createTempFile("mall-upload-", ".jpg", activity.getCacheDir());
                int[] qualities = {90, 78, 64, 50};
                try {
                    // Lower the JPEG quality step by step until the file is under 5 MiB
                    for (int quality : qualities) {
                        try (FileOutputStream out = new FileOutputStream(tempFile)) {
                            if (!oriented.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                                throw new IOException("无法压缩图片");
                            }
                        }
                        // Each pass overwrites the file. If even quality 50 does not get below the
                        // limit, the loop ends with that last output.
                        if (tempFile.length() < 5 * 1024 * 1024) break;
                    }
                } catch (Throwable t) {
                    oriented.recycle();
                    throw t;
                }
                oriented.recycle();
                if (tempFile.length() > 5 * 1024 * 1024) throw new IOException("图片过大，请裁剪后重试");
                // Aborts if the screen is closing or the signed-in account or node changed during
                // processing, rather than uploading with stale credentials.
                if (activity.isFinishing() || activity.isDestroyed() || !baseUrl.equals(ApiClient.baseUrl(activity))
                        || !token.equals(ApiClient.token(activity))) {
                    throw new IOException("账号或节点已切换，请重新选择图片");
                }
                File upload = tempFile;
                // Both outcomes delete the temporary file before forwarding to the caller's
                // callback.
                ApiClient.uploadCaptured(activity, text, Uri.fromFile(upload), endpoint, token, new ApiClient.Callback() {
                    @Override public void onSuccess(Object r) {
                        upload.delete();
                        cb.onSuccess(r);
                    }

                    @Override public void onError(String m) {
                        upload.delete();
                        cb.onError(m);
                    }
                });
            } catch (Exception | OutOfMemoryError e) {
                if (tempFile != null) tempFile.delete();
                // Permission and missing-file errors get specific messages, and other IOExceptions
                // keep their own message.
                String message = e instanceof SecurityException ? "相册未授予图片读取权限，请重新从相册选择"
                        : e instanceof FileNotFoundException ? "图片无法读取，请先将云端照片下载到手机再选择"
                        : e instanceof OutOfMemoryError ? "图片尺寸过大，请裁剪或缩小后重试"
                        : e instanceof IOException ? e.getMessage() : "图片处理失败，请重新选择图片";
                // Falls back to the generic message when an exception has no message.
                activity.runOnUiThread(() -> cb.onError(message == null ? "图片处理失败，请重新选择图片" : message));
            }
        }, "mall-upload").start();
    }
}
