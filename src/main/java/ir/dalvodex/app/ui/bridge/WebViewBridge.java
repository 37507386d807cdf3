/*
 * Exposes methods to JavaScript in the WebView and forwards them to MainActivity. Permission
 * checks and requests go straight through. App-control, URL and dialog calls are posted with
 * runOnUiThread, because JavaScript interface methods run off the UI thread. Before posting, URL
 * calls pass private filters: external links must be mailto or tel, and reloads must be https on
 * one fixed host; any other URL is dropped silently. The version getters return constants held in
 * this class.
 */
package ir.dalvodex.app.ui.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import ir.dalvodex.app.ui.screen.main.MainActivity;

import java.util.Locale;

/**
 * JavaScript Bridge برای ارتباط WebView با Native Android
 */
public final class WebViewBridge {

    private final MainActivity activity;

    public WebViewBridge(MainActivity activity) {
        this.activity = activity;
    }

    // ========== Permission Methods ==========

    @JavascriptInterface
    public boolean checkLocationPermission() {
        return activity.hasLocationPermission();
    }

    @JavascriptInterface
    public boolean checkCameraPermission() {
        return activity.hasCameraPermission();
    }

    @JavascriptInterface
    public boolean checkMicrophonePermission() {
        return activity.hasMicrophonePermission();
    }

    @JavascriptInterface
    public void requestLocationPermission() {
        activity.requestLocationPermissionFromBridge();
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        activity.requestCameraPermissionFromBridge();
    }

    @JavascriptInterface
    public void requestMicrophonePermission() {
        activity.requestMicrophonePermissionFromBridge();
    }

    // ========== App Control Methods ==========

    @JavascriptInterface
    public void close() {
        // Each app-control call is queued on the UI thread, so it returns to JavaScript before the
        // activity acts.
        activity.runOnUiThread(activity::close);
    }

    @JavascriptInterface
    public void exitApp() {
        activity.runOnUiThread(activity::exitApp);
    }

    @JavascriptInterface
    public void closeApp() {
        activity.runOnUiThread(activity::closeApp);
    }

    @JavascriptInterface
    public void finish() {
        activity.runOnUiThread(activity::finishActivity);
    }

    // ========== App Info Methods ==========

    /**
     * Get app version
     */
    @JavascriptInterface
    public String getAppVersion() {
        return "2.1.0";
    }

    /**
     * Get app version code
     */
    @JavascriptInterface
    public int getAppVersionCode() {
        return 210;
    }

    // ========== Validation ==========

    private boolean isAllowedExternalScheme(String url) {
        if (url == null) return false;
        // Trimming and lower-casing with Locale.ROOT lets " MAILTO:x" pass, and keeps the check
        // independent of the device locale.
        String u = url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("mailto:") || u.startsWith("tel:");
    }

    private boolean isAllowedReloadUrl(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url.trim());
            // Only https passes, and the scheme comparison ignores case, so HTTPS passes too.
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;

            String host = uri.getHost();
            // The host must match exactly, ignoring case, so subdomains and any other host are
            // refused; a URL with no host is refused as well.
            return host != null && host.equalsIgnoreCase("main.portal.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        // Validation runs before posting to the UI thread, so a rejected URL never reaches the
        // activity.
        if (isAllowedExternalScheme(url)) {
            activity.runOnUiThread(() -> openExternalUrlOnUi(url));
        }
    }

    @JavascriptInterface
    public void reloadUrl(String url) {
        if (isAllowedReloadUrl(url)) {
            activity.runOnUiThread(() -> reloadUrlOnUi(url));
        }
    }

    @JavascriptInterface
    public void showUpdateDialog(String newVersion, boolean isForce, String message, String downloadUrl) {
        // The arguments are passed to the activity unchecked, on the UI thread.
        activity.runOnUiThread(() -> showUpdateDialogOnUi(newVersion, isForce, message, downloadUrl));
    }

    /**
     * نمایش Dialog بروزرسانی با گزینه دانلود یا مارکت
     */
    @JavascriptInterface
    public void showUpdateOptions(String message, String bazaarUrl, String myketUrl) {
        activity.runOnUiThread(() -> {
            // Unlike the other UI calls, this one calls the activity directly inside the lambda
            // rather than through a private OnUi helper.
            activity.showUpdateOptionsDialog(message, bazaarUrl, myketUrl);
        });
    }

    private void openExternalUrlOnUi(String url) {
        // Failures, such as no app handling the scheme, are swallowed, so the page receives no
        // error.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void reloadUrlOnUi(String url) {
        activity.loadUrl(url);
    }

    /**
     * نمایش Dialog بروزرسانی از سمت JavaScript
     * */
    private void showUpdateDialogOnUi(String newVersion, boolean isForce, String message, String downloadUrl) {
        activity.showUpdateDialog(newVersion, isForce, message, downloadUrl,null,null);
    }
}
