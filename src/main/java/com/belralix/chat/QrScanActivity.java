/*
 * Full-screen activity that scans one QR code and returns its text. onCreate builds the layout in
 * code: a DecoratedBarcodeView with continuous focus and a QR-only decoder, a close button and a
 * torch toggle. onResume requests the camera permission when it is missing and otherwise calls
 * startScanning, which the permission callback can also call. The started flag stops a second
 * resume and is reset in onPause. The first non-blank decode pauses the camera, vibrates and
 * finishes with RESULT_OK and the trimmed text; a denied permission finishes with RESULT_CANCELED.
 */
package com.belralix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Collections;

/**
 * 扫码页（基于 ZXing journeyapps zxing-android-embedded）。<br>
 * - 通过 DecoratedBarcodeView 获得连续解码、自动对焦、扫描框叠加.<br>
 * - 使用连续模式 {@code decodeContinuous}，成功后暂停并震动反馈.
 */
public class QrScanActivity extends Activity implements BarcodeCallback {
    /**
     * Intent extra key under which the caller reads the scanned text.
     */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    /**
     * Matched in onRequestPermissionsResult so that results for other requests are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 23057;

    private DecoratedBarcodeView barcodeView;
    private boolean started = false;
    /**
     * Latches after the first accepted result so that later decodes are dropped.
     */
    private boolean scanned = false;
    private TextView torchButton;
    /**
     * The button label follows this local flag, which is flipped on every tap.
     */
    private boolean torchEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 构建布局
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // 添加扫描视图
        barcodeView = new DecoratedBarcodeView(this);
        CameraSettings settings = new CameraSettings();
        settings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        settings.setRequestedCameraId(0);
        barcodeView.setCameraSettings(settings);
        // Only QR codes are decoded; all other barcode formats are ignored.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        barcodeView.setStatusText("把二维码放进框内 · 自动识别，无需按快门");
        root.addView(barcodeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部：关闭按钮
        TextView closeBtn = new TextView(this);
        closeBtn.setText("关闭");
        closeBtn.setTextColor(0xFFFFFFFF);
        closeBtn.setTextSize(16);
        int btnPad = dp(18);
        closeBtn.setPadding(btnPad, dp(10), btnPad, dp(10));
        // Closing finishes without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        closeBtn.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLp.gravity = Gravity.TOP | Gravity.START;
        closeLp.setMargins(dp(10), dp(36), 0, 0);
        root.addView(closeBtn, closeLp);

        // 手电筒按钮
        torchButton = new TextView(this);
        torchButton.setText("手电筒 关");
        torchButton.setTextColor(0xFFFFFFFF);
        torchButton.setTextSize(15);
        torchButton.setPadding(dp(22), dp(12), dp(22), dp(12));
        torchButton.setBackgroundColor(0x66000000);
        torchButton.setOnClickListener(v -> toggleTorch());
        FrameLayout.LayoutParams torchLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        torchLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        torchLp.setMargins(0, 0, 0, dp(56));
        root.addView(torchButton, torchLp);

        setContentView(root);
    }

    private int dp(int px) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5 and rounds to 50.
        return Math.round(px * getResources().getDisplayMetrics().density);
    }

    private void toggleTorch() {
        torchEnabled = !torchEnabled;
        if (torchEnabled) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
        torchButton.setText(torchEnabled ? "手电筒 开" : "手电筒 关");
    }

    // ---------- 权限与生命周期 ----------

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startScanning() {
        // Stops a second start when both onResume and the permission callback call in, and stops a
        // start while the activity is finishing.
        if (started || isFinishing()) return;
        started = true;
        barcodeView.resume();
        barcodeView.decodeContinuous(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            startScanning();
        } else {
            // Scanning stays stopped while the permission prompt is open; the answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) return;
        // An empty grantResults array, as from an interrupted request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else {
            Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
        // Reset so that the next onResume starts the camera again.
        started = false;
    }

    // ---------- 扫码回调 ----------

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Continuous decoding can deliver more results before the pause takes effect; the scanned
        // latch keeps only the first.
        if (scanned || result == null) return;
        String text = result.getText();
        // Blank text is skipped without setting the latch, so scanning carries on.
        if (text == null || text.trim().isEmpty()) return;
        scanned = true;

        // 扫码成功后暂停
        if (barcodeView != null) {
            barcodeView.pause();
        }

        // 震动反馈
        vibrate();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_SCAN_RESULT, text.trim());
        setResult(RESULT_OK, intent);
        finish();
    }

    /** 扫码成功震动 */
    private void vibrate() {
        // Vibration is best effort: any exception is swallowed so the result is still returned.
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // API 26 and above use a 60 ms one-shot VibrationEffect; older devices use the plain
            // duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(60L);
            }
        } catch (Exception ignored) {}
    }
}
