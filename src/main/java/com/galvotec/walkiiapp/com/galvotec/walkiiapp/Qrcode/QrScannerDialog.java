/*
 * Shows a full-screen dialog with a camera preview and the overlay, decodes a single QR code and
 * reports its text through Callback. show builds the dialog, shows it, then starts decoding and
 * schedules a timer that swaps in a help hint after 8 seconds. The first accepted result sets
 * handled, strips BOM characters, dismisses the dialog and passes the text to onScanned. Every way
 * of closing runs the dismiss listener, which cancels the timer, pauses the camera and calls
 * onClosed. The host activity is expected to forward its lifecycle to onHostPause and onHostResume
 * so the camera stops in the background.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.galvotec.walkiiapp.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 独立的 QR 扫码对话框：取景框为圆角四角并在框外显示提示文字。
 */
public final class QrScannerDialog {

    public interface Callback {
        /** 扫到结果。 */
        void onScanned(String text);

        /** 对话框关闭（扫到结果、取消、返回或外部dismiss）。 */
        void onClosed();
    }

    private static final long HELP_HINT_DELAY_MS = 8000L;

    private final Dialog dialog;
    private final QrBarcodeView barcodeView;
    private final QrScanOverlayView overlay;
    /**
     * This handler is bound to the main looper, so the delayed help-hint runnable updates the
     * overlay on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    /**
     * handled is set once the first result is accepted. It makes later deliveries no-ops and stops
     * onHostResume from restarting the camera afterwards.
     */
    private boolean handled = false;
    /**
     * hostPaused records that onHostPause was called, so onHostResume only resumes the camera
     * after a real pause.
     */
    private boolean hostPaused = false;

    private final Runnable showHelpHint = new Runnable() {
        @Override
        public void run() {
            // This replaces the initial hint set in the constructor; setHint rebuilds the text
            // layout and redraws.
            overlay.setHint(dialog.getContext().getText(R.string.hint_qr_scan_help));
        }
    };

    private QrScannerDialog(Activity host, Callback callback) {
        this.callback = callback;
        dialog = new Dialog(host, R.style.QrScannerDialog);
        dialog.setContentView(R.layout.dialog_qr_scanner);
        dialog.setCancelable(true);

        View root = dialog.findViewById(R.id.qr_root);
        View sheet = dialog.findViewById(R.id.qr_sheet);
        barcodeView = dialog.findViewById(R.id.qr_barcode_view);
        overlay = dialog.findViewById(R.id.qr_overlay);
        View close = dialog.findViewById(R.id.qr_close);

        overlay.setHint(host.getText(R.string.label_qrcode_scan_hint));

        close.setOnClickListener(v -> dialog.dismiss());
        // 点击蒙层空白区域也视为取消。
        root.setOnClickListener(v -> dialog.dismiss());
        // 点击本体不冒泡到蒙层。
        sheet.setOnClickListener(v -> { });

        // 本体仅上侧圆角：轮廓向下延伸一个半径，使下侧圆角落在可见区域外。
        final float radius = 12f * host.getResources().getDisplayMetrics().density;
        // Example: at density 3 the radius is 36px, so the outline ends 36px below the view and
        // only the two top corners are rounded.
        sheet.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                outline.setRoundRect(0, 0, w, h + (int) radius, radius);
            }
        });
        // Without clipping, the outline would only shape the shadow; with it, the sheet's content,
        // including the camera preview, is cut to the rounded top.
        sheet.setClipToOutline(true);

        setupWindow(root, sheet);
        setupBarcodeView();

        // This runs for every close path: result, close button, backdrop tap, back key and
        // dismiss(). Removing all callbacks cancels a pending help hint so it never fires on a
        // closed dialog.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacksAndMessages(null);
            barcodeView.pause();
            if (this.callback != null) {
                this.callback.onClosed();
            }
        });
    }

    /** 显示对话框并开始扫码。 */
    public static QrScannerDialog show(Activity host, Callback callback) {
        // The dialog is shown before startScan so the barcode view is attached when the camera
        // resumes.
        QrScannerDialog scanner = new QrScannerDialog(host, callback);
        scanner.dialog.show();
        scanner.startScan();
        return scanner;
    }

    @SuppressWarnings("deprecation")
    private void setupWindow(final View root, final View sheet) {
        Window window = dialog.getWindow();
        // If there is no window, all window and inset setup is skipped and the dialog keeps its
        // theme's layout.
        if (window == null) {
            return;
        }
        // 铺满全屏。
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 对话框背后变暗。
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.4f);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 由应用自行处理插图，蒙层铺满全屏（含状态栏区域），本体靠插图顶起。
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        // 状态栏图标白色（前景浅）。
        insets.setAppearanceLightStatusBars(false);
        insets.setAppearanceLightNavigationBars(false);

        // Example: an 8dp margin at density 3 plus a 72px status bar gives a sheet top margin of
        // 96px.
        final int extraMargin = (int) (8f * root.getResources().getDisplayMetrics().density);
        // The inset types include the display cutout, so the sheet also clears a notch and not
        // just the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insetsCompat) -> {
            Insets bars = insetsCompat.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sheet.getLayoutParams();
            lp.topMargin = bars.top + extraMargin;
            sheet.setLayoutParams(lp);
            return insetsCompat;
        });
        // This requests a new inset pass, so the listener runs even if insets were dispatched
        // before it was registered.
        ViewCompat.requestApplyInsets(root);
    }

    private void setupBarcodeView() {
        // A TextureView is drawn as part of the view hierarchy, so the sheet's outline clipping
        // also applies to the preview.
        barcodeView.setUseTextureView(true);

        // This uses one-shot autofocus with metering instead of continuous focus, and turns off
        // the barcode scene mode.
        CameraSettings settings = barcodeView.getCameraSettings();
        settings.setAutoFocusEnabled(true);
        settings.setContinuousFocusEnabled(false);
        settings.setFocusMode(CameraSettings.FocusMode.AUTO);
        settings.setMeteringEnabled(true);
        settings.setBarcodeSceneModeEnabled(false);
        barcodeView.setCameraSettings(settings);

        barcodeView.setDecoderFactory(new DecoderFactory() {
            @Override
            public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {
                // Base hints are copied first, and then three keys are overridden: QR codes only,
                // TRY_HARDER for slower but more thorough decoding, and UTF-8 as the text charset.
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                if (baseHints != null) {
                    hints.putAll(baseHints);
                }
                hints.put(DecodeHintType.POSSIBLE_FORMATS,
                        Collections.singletonList(BarcodeFormat.QR_CODE));
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                MultiFormatReader reader = new MultiFormatReader();
                reader.setHints(hints);
                return new Decoder(reader);
            }
        });
    }

    private void startScan() {
        // decodeSingle is meant to deliver one result, but the handled flag below still guards
        // against repeated calls.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Empty or null results are ignored, and scanning keeps running.
                if (handled || result == null || result.getText() == null) {
                    return;
                }
                handled = true;
                String data = clean(result.getText());
                // The dialog is dismissed before onScanned, so the camera is already being shut
                // down when the caller gets the text.
                dialog.dismiss();
                if (callback != null) {
                    callback.onScanned(data);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        // The callback is registered before resume starts the camera, so no early frame is decoded
        // without a handler.
        barcodeView.resume();
        // The help hint appears only if no result arrives within 8 seconds; dismissing the dialog
        // cancels it.
        handler.postDelayed(showHelpHint, HELP_HINT_DELAY_MS);
    }

    private static String clean(String data) {
        // 去除 BOM。
        return data.replace("\ufeff", "");
    }

    /** 拒绝相机权限后的引导弹窗：可“取消”，或“设置”跳到系统应用信息页开启相机。 */
    public static void showCameraDeniedDialog(final Activity activity) {
        // This avoids attaching an alert to an activity that is missing or already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_camera_denied)
                .setMessage(R.string.cont_camera_denied)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.title_setting, (d, w) -> {
                    // Opens the system app-details page for this package, where camera permission
                    // can be granted.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 无应用信息页时退回系统设置主页。
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                })
                .show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void onHostResume() {
        // The camera resumes only if the host was actually paused, the dialog is still open and no
        // result has been accepted. A resume without an earlier pause does nothing.
        if (hostPaused && dialog.isShowing() && !handled) {
            barcodeView.resume();
        }
        hostPaused = false;
    }

    public void onHostPause() {
        hostPaused = true;
        // The camera is paused unconditionally, even if the dialog is closed or a result has
        // already been handled.
        barcodeView.pause();
    }

    public void dismiss() {
        // The showing check makes a call after the dialog has closed do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
