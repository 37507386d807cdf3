/*
 * Hosts the app's WebView screen: it plays an animated splash while the start page loads, shows an
 * error overlay on a load failure or a 10-second timeout, and fades the splash out once both the
 * animation and the first real page load have ended. WebView requests for files, camera,
 * microphone and geolocation are turned into Android runtime permission prompts and picker
 * intents, with the pending WebView callback kept in a field until onRequestPermissionsResult or
 * onActivityResult answers it. Request codes route each result back to the callback that waits on
 * it. A worker thread fetches the latest version record as JSON and, when it is higher than the
 * installed version, posts an update dialog to the UI thread. Timed startup steps, the load timer
 * and splash stages all run through mainHandler on the main looper.
 */
package ir.dalvodex.app.ui.screen.main;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.khoyapp.R;

import ir.dalvodex.app.ui.bridge.WebViewBridge;
import ir.dalvodex.app.ui.component.AppWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {

    /**
     * Request codes route onRequestPermissionsResult and onActivityResult to the pending callback
     * they belong to. REQUEST_FILE_CHOOSER_CODE is used by the camera, gallery and audio intents
     * alike, and REQUEST_MEDIA_PERMISSION_CODE is shared by microphone requests and page
     * camera/microphone requests.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 2001;
    private static final int REQUEST_FILE_CHOOSER_CODE = 2002;
    private static final int REQUEST_MEDIA_PERMISSION_CODE = 2003;
    private static final int REQUEST_CHOOSER_CAMERA_PERMISSION_CODE = 2004;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 2005;
    /**
     * A load gets this long from the moment the timer is armed (page start or a retry) until
     * onLoadTimeout swaps in the splash retry state or the error overlay.
     */
    private static final long WEB_LOAD_TIMEOUT_MS = 10000L;

    private AppWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View splashOverlay;
    private View offlinePageOverlay;
    private Button offlineRetryButton;
    private View offlineLoader;
    private TextView splashRetryButton;
    private View splashLoader;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Non-null only while a timeout is queued on mainHandler; cancelLoadTimeout removes exactly
     * this runnable and clears the field.
     */
    private Runnable webLoadTimeoutRunnable;
    /**
     * Base address for the first load and every retry; loadUrl overwrites it with the platform
     * query added, so retries reuse the tagged form.
     */
    private String currentUrl = "https://app.portal.example/";
    /**
     * Bound to the main looper, so posted steps run on the UI thread. It carries the load timeout,
     * the startup posts and the splash timings; removeCallbacksAndMessages(null) in
     * startCinematicSplashAnimation and onDestroy drops all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ثبت وضعیت انیمیشن و بارگذاری صفحه وب جهت بستن لایه شروع نرم
    private boolean isSplashAnimationFinished = false;
    /**
     * Set by onPageFinishedUrl for any page other than about:blank; this class never clears it, so
     * later reloads do not bring the splash back.
     */
    private boolean isPageLoaded = false;
    /**
     * Latches after the first fade-out so tryDismissSplashOverlay starts the fade once, even
     * though both the animation end and every page finish call it.
     */
    private boolean isSplashDismissed = false;

    /**
     * The WebView's pending file chooser answer; at most one is held. onShowFileChooser answers an
     * older one with null before replacing it, and every path that answers it then sets the field
     * to null so it is never answered twice.
     */
    private ValueCallback<Uri[]> uploadMessageCallback;
    /**
     * Content URI passed to the camera app as EXTRA_OUTPUT; onActivityResult returns it when the
     * camera reports success without data of its own, then clears it.
     */
    private Uri pendingCameraPhotoUri;
    /**
     * Kept so the storage permission result can open the gallery with the same single or multiple
     * selection mode.
     */
    private WebChromeClient.FileChooserParams pendingFileChooserParams;

    /**
     * Held while the location rationale dialog or system prompt is open; answered by
     * onRequestPermissionsResult or denyPendingGeolocation, or dropped by
     * onGeolocationPermissionsHidePrompt.
     */
    private GeolocationPermissions.Callback pendingGeolocationCallback;
    private String pendingGeolocationOrigin;
    /**
     * A page's camera or microphone request parked during the rationale dialog and the
     * REQUEST_MEDIA_PERMISSION_CODE prompt.
     */
    private PermissionRequest pendingWebPermissionRequest;

    /**
     * Does nothing when no timeout is queued, so finish, error and retry paths call it without
     * checking first.
     */
    private void cancelLoadTimeout() {
        if (webLoadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(webLoadTimeoutRunnable);
            webLoadTimeoutRunnable = null;
        }
    }

    /**
     * Builds a capture intent that writes into a fresh cache file through FileProvider. Returns
     * null when no app handles ACTION_IMAGE_CAPTURE, the file cannot be made, or getUriForFile
     * throws.
     */
    private Intent createCameraIntent() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    // The authority has to match a FileProvider declared for the app, otherwise
                    // getUriForFile throws and the catch below yields null.
                    pendingCameraPhotoUri = FileProvider.getUriForFile(this, "com.khoyapp.fileprovider", photoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraPhotoUri);
                    // The grant flags let the camera app write to the content URI without any
                    // storage permission of its own.
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    return captureIntent;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private File createImageFile() {
        // Locale.US keeps the digits ASCII whatever the device locale. createTempFile appends
        // random digits to the prefix, giving names of the form
        // IMG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two shots in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is the fallback; neither needs a storage permission.
        File storageDir = getExternalCacheDir();
        if (storageDir == null) {
            storageDir = getCacheDir();
        }
        try {
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Any lookup failure yields a fixed fallback string, which then serves both the User-Agent
     * header and the update comparison.
     */
    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "2.1.0";
        }
    }

    /**
     * Undoes retryConnection's loading state: overlay and loader hide and the retry button comes
     * back, so the next error shows a usable button.
     */
    private void hideOfflinePage() {
        if (offlinePageOverlay != null) {
            offlinePageOverlay.setVisibility(View.GONE);
        }
        if (offlineLoader != null) {
            offlineLoader.setVisibility(View.GONE);
        }
        if (offlineRetryButton != null) {
            offlineRetryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when an active network declares NET_CAPABILITY_INTERNET. That capability does not
     * mean the connection was validated, so a load may still fail and is then caught by the error
     * listener or the timeout.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Compares dotted versions part by part as integers, stripping non-digits from each part and
     * padding the shorter one with zeros. Examples: "2.10" vs "2.9" gives 10 > 9, true; "1.2" vs
     * "1.2.0" has every part equal, false; "2.1.0-beta" vs "2.1.0" turns "0-beta" into 0, false. A
     * blank remote version gives false, a blank current one true.
     */
    private boolean isVersionHigher(String remoteVer, String currentVer) {
        if (remoteVer == null || remoteVer.trim().isEmpty()) return false;
        if (currentVer == null || currentVer.trim().isEmpty()) return true;
        try {
            String[] remoteParts = remoteVer.trim().split("\\.");
            String[] currentParts = currentVer.trim().split("\\.");
            int len = Math.max(remoteParts.length, currentParts.length);
            for (int i = 0; i < len; i++) {
                // A part with no digits leaves an empty string, and a part too large for int also
                // fails; parseInt then throws and the catch turns the whole comparison into false.
                int remoteValue = i < remoteParts.length ? Integer.parseInt(remoteParts[i].replaceAll("[^0-9]", "")) : 0;
                int currentValue = i < currentParts.length ? Integer.parseInt(currentParts[i].replaceAll("[^0-9]", "")) : 0;
                if (remoteValue > currentValue) return true;
                if (remoteValue < currentValue) return false;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Runs on the thread started by checkAppUpdateFromRemote, since Android refuses network I/O on
     * the main thread. It expects {"success":true,"data":{...}}; a timeout, a non-200 status or
     * bad JSON is swallowed and no dialog appears.
     */
    private void fetchLatestVersionInfo() {
        try {
            URL url = new URL("https://app.portal.example/wp-json/portal/v1/app/version/latest");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Six-second connect and read limits bound how long the worker thread can block.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "KhoyApp/" + getAppVersionName());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(responseBuilder.toString());
                if (json.optBoolean("success")) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String remoteVersion = data.optString("version_number", "");
                        boolean isForcedUpdate = data.optBoolean("is_forced_update", false);
                        // download_link wins, file_url is the fallback, then an empty string,
                        // which later sends the user to the options dialog instead of a direct
                        // download.
                        String downloadLink = data.optString("download_link", data.optString("file_url", ""));

                        // استخراج لیست تغییرات جدید از فیلد features
                        JSONArray featuresArray = data.optJSONArray("features");
                        // Each feature becomes a "• text" line; trim drops the last newline, and a
                        // missing or empty array leaves "", which keeps the changelog section
                        // hidden in the dialog.
                        StringBuilder changelogBuilder = new StringBuilder();
                        if (featuresArray != null) {
                            for (int i = 0; i < featuresArray.length(); i++) {
                                changelogBuilder.append("• ").append(featuresArray.optString(i)).append("\n");
                            }
                        }
                        String finalChangelog = changelogBuilder.toString().trim();

                        String currentVersion = getAppVersionName();
                        if (isVersionHigher(remoteVersion, currentVersion)) {
                            // Dialog work has to happen on the UI thread; showUpdateDialog returns
                            // early if the activity is finishing or destroyed by the time this
                            // runs.
                            runOnUiThread(() -> showRemoteUpdateDialog(
                                    remoteVersion, isForcedUpdate, finalChangelog, downloadLink));
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    private void onSplashRetryClicked(View v) {
        retrySplashLoading();
    }

    private void onOfflineRetryClicked(View v) {
        retryConnection();
    }

    /**
     * Posted from onCreate; going through loadUrl adds the platform tag and headers to the very
     * first load.
     */
    private void loadCurrentUrl() {
        loadUrl(currentUrl);
    }

    /**
     * Answers the page with allow=false and retain=false, so the refusal is not remembered and the
     * page may ask again later.
     */
    private void denyPendingGeolocation() {
        if (pendingGeolocationCallback != null) {
            pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
            pendingGeolocationCallback = null;
            pendingGeolocationOrigin = null;
        }
    }

    /**
     * Uses REQUEST_MEDIA_PERMISSION_CODE, so the media branch of onRequestPermissionsResult grants
     * or denies pendingWebPermissionRequest as a whole.
     */
    private void requestPermissionList(List<String> permissionsToRequest) {
        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_MEDIA_PERMISSION_CODE);
    }

    private void denyPendingWebPermission() {
        if (pendingWebPermissionRequest != null) {
            pendingWebPermissionRequest.deny();
            pendingWebPermissionRequest = null;
        }
    }

    /**
     * Only audio and video capture map to runtime permissions; any other resource set is granted
     * as asked. When the needed permissions are already held, all resources are granted at once;
     * otherwise the request is parked and a rationale dialog offers to ask for the missing ones.
     * Example: resources {AUDIO, VIDEO} with camera already granted gives the list [RECORD_AUDIO],
     * while the dialog text covers camera and microphone because both were requested.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        boolean needsMicrophone = false;
        boolean needsCamera = false;
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                needsMicrophone = true;
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                needsCamera = true;
            }
        }

        if (!needsMicrophone && !needsCamera) {
            request.grant(resources);
            return;
        }

        List<String> permissionsToRequest = new ArrayList<>();
        if (needsMicrophone && !hasMicrophonePermission()) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }
        if (needsCamera && !hasCameraPermission()) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        if (permissionsToRequest.isEmpty()) {
            request.grant(resources);
        } else {
            // Stored before the dialog opens so its cancel action and the later permission result
            // can answer it.
            pendingWebPermissionRequest = request;
            showPermissionRationaleDialog(needsMicrophone, needsCamera,
                    () -> requestPermissionList(permissionsToRequest),
                    this::denyPendingWebPermission);
        }
    }

    /**
     * Answers the WebView with null, meaning no file was chosen; used as the cancel action of
     * rationale dialogs and when a picker cannot start.
     */
    private void clearPendingUploadCallback() {
        if (uploadMessageCallback != null) {
            uploadMessageCallback.onReceiveValue(null);
            uploadMessageCallback = null;
        }
    }

    /**
     * On API 33 and later images and video are asked for in place of the older storage permission;
     * the result branch treats any single grant as enough.
     */
    private void requestStorageMediaPermission() {
        String[] chooserPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            chooserPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            chooserPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        ActivityCompat.requestPermissions(this, chooserPermissions, REQUEST_STORAGE_PERMISSION_CODE);
    }

    private void requestCameraPermissionNow() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CHOOSER_CAMERA_PERMISSION_CODE);
    }

    /**
     * Both precisions are asked; the location result branch accepts either one being granted.
     */
    private void requestLocationPermissionNow() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_LOCATION_PERMISSION_CODE);
    }

    private void requestMicrophonePermissionNow() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MEDIA_PERMISSION_CODE);
    }

    /**
     * Stops the timer and spinner, then picks the failure view by what is on screen: while the
     * splash is visible its own retry state shows instead of the error overlay.
     */
    private void onPageLoadError(String failingUrl, int errorType, String errorCode, String errorDescription) {
        cancelLoadTimeout();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
            showSplashRetryState();
        } else {
            showErrorPage(errorType, errorCode, failingUrl);
        }
    }

    /**
     * Each reported page start restarts the 10-second timer, replacing any earlier one.
     */
    private void onPageStartedUrl(String url) {
        startLoadTimeout();
    }

    /**
     * A finished about:blank neither marks the page loaded nor hides the overlays or splash.
     */
    private void onPageFinishedUrl(String url) {
        cancelLoadTimeout();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (url != null && !"about:blank".equals(url)) {
            isPageLoaded = true;
            hideOfflinePage();
            tryDismissSplashOverlay();
        }
    }

    /**
     * dismiss() does not fire the dialog's cancel listener, so a button click runs only its own
     * action; a null action just closes the dialog.
     */
    private static void dismissDialogAndRun(AlertDialog dialog, Runnable runnable, View v) {
        dialog.dismiss();
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can turn a refused
     * permission back on; a failure to start it is ignored.
     */
    private void openAppSettingsScreen() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private static void dismissUpdateDialogOnClick(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void finishActivityOnClick(View v) {
        finish();
    }

    /**
     * The remote record carries no mirror or fallback address, so both are passed as null.
     */
    private void showRemoteUpdateDialog(String versionNumber, boolean isForcedUpdate, String changelog, String downloadLink) {
        showUpdateDialog(versionNumber, isForcedUpdate, changelog, downloadLink, null, null);
    }

    /**
     * Called 500 ms after the footer fade ends; the splash still waits for a finished page before
     * hiding.
     */
    private void onSplashAnimationFinished() {
        isSplashAnimationFinished = true;
        tryDismissSplashOverlay();
    }

    /**
     * End action of the fade in tryDismissSplashOverlay; GONE takes the overlay out of layout and
     * touch handling once its alpha reaches 0.
     */
    private void hideSplashOverlay() {
        splashOverlay.setVisibility(View.GONE);
    }

    /**
     * Starts the camera for the pending upload. When it cannot start, the upload callback is
     * answered with null so the page is not left waiting; the boolean tells the caller whether the
     * camera opened.
     */
    private boolean launchCameraCapture() {
        Intent captureIntent = createCameraIntent();
        if (captureIntent != null) {
            try {
                // The camera result comes back under REQUEST_FILE_CHOOSER_CODE like picker
                // results; onActivityResult tells them apart by whether the returned intent
                // carries data.
                startActivityForResult(captureIntent, REQUEST_FILE_CHOOSER_CODE);
                return true;
            } catch (android.content.ActivityNotFoundException ignored) {
                if (uploadMessageCallback != null) {
                    uploadMessageCallback.onReceiveValue(null);
                    uploadMessageCallback = null;
                }
                return false;
            }
        }
        if (uploadMessageCallback != null) {
            uploadMessageCallback.onReceiveValue(null);
            uploadMessageCallback = null;
        }
        return false;
    }

    /**
     * Offers any openable audio file through a system chooser, single selection only; the result
     * arrives under the file chooser code.
     */
    private void launchAudioPicker() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("audio/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, "انتخاب صدا");

        try {
            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER_CODE);
        } catch (android.content.ActivityNotFoundException ignored) {
            clearPendingUploadCallback();
        }
    }

    /**
     * Offers only images, whatever the page's accept types; multi-select is asked for when the
     * page's chooser mode allows several files.
     */
    private void launchGalleryPicker(WebChromeClient.FileChooserParams params) {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");

        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.chooser_title));
        try {
            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER_CODE);
        } catch (android.content.ActivityNotFoundException ignored) {
            if (uploadMessageCallback != null) {
                uploadMessageCallback.onReceiveValue(null);
                uploadMessageCallback = null;
            }
        }
    }

    /**
     * Splash-level retry: with no network it just shows the retry button again; otherwise it swaps
     * the button for the loader, arms the timer and reloads currentUrl.
     */
    private void retrySplashLoading() {
        if (!isNetworkConnected()) {
            showSplashRetryState();
            return;
        }

        if (splashRetryButton != null) splashRetryButton.setVisibility(View.GONE);
        if (splashLoader != null) splashLoader.setVisibility(View.VISIBLE);

        startLoadTimeout();
        loadUrl(currentUrl);
    }

    /**
     * Colors both bars with the main page background and asks for dark bar icons through the light
     * appearance flags; used once the splash is gone or the error overlay shows.
     */
    private void setMainSystemBars() {
        Window window = getWindow();
        int mainBackgroundColor = Color.parseColor("#f2f3f5");
        window.setStatusBarColor(mainBackgroundColor);
        window.setNavigationBarColor(mainBackgroundColor);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        }
    }

    /**
     * Same as setMainSystemBars but with the splash background, applied at startup before any
     * content is shown.
     */
    private void setSplashSystemBars() {
        Window window = getWindow();
        int splashBackgroundColor = Color.parseColor("#FFFFFF");
        window.setStatusBarColor(splashBackgroundColor);
        window.setNavigationBarColor(splashBackgroundColor);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        }
    }

    /**
     * Pulling down runs retryConnection, which stops the spinner itself when offline; otherwise
     * page finish, load error and timeout stop it.
     */
    private void setupSwipeRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.teal_primary);
            swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
            swipeRefresh.setOnRefreshListener(this::retryConnection);
        }
    }

    /**
     * setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
     * translucent flags cleared, hence the flag changes before the colors.
     * setDecorFitsSystemWindows(true) keeps content out from under the bars.
     */
    private void setupSystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setSplashSystemBars();
    }

    /**
     * Pages reach the bridge object as window.AndroidBridge. The three listeners drive the load
     * timer, the splash dismissal and the error overlay.
     */
    private void setupWebView() {
        if (webView != null) {
            webView.addJavascriptInterface(new WebViewBridge(this), "AndroidBridge");
            webView.setOnPageStartedListener(this::onPageStartedUrl);
            webView.setOnPageFinishedListener(this::onPageFinishedUrl);
            webView.setOnLoadErrorListener(this::onPageLoadError);
        }
    }

    /**
     * Builds a non-cancelable dialog from the permission layout; null texts keep the layout's own
     * labels and a null action means the button only closes. Returns quietly while the activity is
     * finishing or destroyed, when a dialog can no longer be attached to its window.
     */
    private void showCustomPermissionDialog(String title, String message, String positiveText, String negativeText,
                                            Runnable onPositiveAction, Runnable onNegativeAction) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_request, null);
        TextView tvTitle = dialogView.findViewById(R.id.permissionDialogTitle);
        TextView tvMessage = dialogView.findViewById(R.id.permissionDialogMessage);
        Button btnConfirm = dialogView.findViewById(R.id.permissionDialogBtnConfirm);
        Button btnCancel = dialogView.findViewById(R.id.permissionDialogBtnCancel);

        if (tvTitle != null) tvTitle.setText(title);
        if (tvMessage != null) tvMessage.setText(message);
        if (btnConfirm != null && positiveText != null) btnConfirm.setText(positiveText);
        if (btnCancel != null && negativeText != null) btnCancel.setText(negativeText);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogThemeUpdate)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> dismissDialogAndRun(dialog, onPositiveAction, v));
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dismissDialogAndRun(dialog, onNegativeAction, v));
        }

        // With setCancelable(false), back presses and outside taps do not cancel, so this listener
        // runs only on an explicit cancel() of the dialog.
        dialog.setOnCancelListener(dialogInterface -> {
            if (onNegativeAction != null) {
                onNegativeAction.run();
            }
        });

        dialog.show();
    }

    /**
     * Fills the error overlay by type, unknown types falling to the general texts, then hides the
     * splash and switches the bar colors so the overlay is what the user sees.
     */
    private void showErrorPage(int errorType, String errorCode, String failingUrl) {
        if (offlinePageOverlay == null) return;
        cancelLoadTimeout();

        if (offlineRetryButton != null) {
            offlineRetryButton.setVisibility(View.VISIBLE);
            offlineRetryButton.setEnabled(true);
        }
        if (offlineLoader != null) {
            offlineLoader.setVisibility(View.GONE);
        }

        android.widget.ImageView ivIcon = offlinePageOverlay.findViewById(R.id.errorIcon);
        TextView tvTitle = offlinePageOverlay.findViewById(R.id.errorTitle);
        TextView tvMessage = offlinePageOverlay.findViewById(R.id.errorMessage);
        TextView tvCode = offlinePageOverlay.findViewById(R.id.errorDetailsCode);

        switch (errorType) {
            case AppWebView.ERROR_TYPE_OFFLINE:
                if (ivIcon != null) ivIcon.setImageResource(R.drawable.ic_error_wifi_off);
                if (tvTitle != null) tvTitle.setText(R.string.error_offline_title);
                if (tvMessage != null) tvMessage.setText(R.string.error_offline_message);
                break;
            case AppWebView.ERROR_TYPE_SERVER:
                if (ivIcon != null) ivIcon.setImageResource(R.drawable.ic_error_server);
                if (tvTitle != null) tvTitle.setText(R.string.error_server_title);
                if (tvMessage != null) tvMessage.setText(R.string.error_server_message);
                break;
            case AppWebView.ERROR_TYPE_SSL:
                if (ivIcon != null) ivIcon.setImageResource(R.drawable.ic_error_ssl);
                if (tvTitle != null) tvTitle.setText(R.string.error_ssl_title);
                if (tvMessage != null) tvMessage.setText(R.string.error_ssl_message);
                break;
            default:
                if (ivIcon != null) ivIcon.setImageResource(R.drawable.ic_error_general);
                if (tvTitle != null) tvTitle.setText(R.string.error_general_title);
                if (tvMessage != null) tvMessage.setText(R.string.error_general_message);
                break;
        }

        if (tvCode != null) {
            // The code line shows only for a non-blank code, formatted through error_code_prefix,
            // for example "NET::TIMEOUT" from onLoadTimeout.
            if (errorCode != null && !errorCode.trim().isEmpty()) {
                tvCode.setVisibility(View.VISIBLE);
                tvCode.setText(getString(R.string.error_code_prefix, errorCode));
            } else {
                tvCode.setVisibility(View.GONE);
            }
        }

        // The splash is hidden here directly, without its fade, and isSplashDismissed is left as
        // it was.
        if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
            splashOverlay.setVisibility(View.GONE);
        }

        setMainSystemBars();
        offlinePageOverlay.setVisibility(View.VISIBLE);
    }

    private void showLocationPermissionRationaleDialog(Runnable onGranted, Runnable onDenied) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showCustomPermissionDialog(
                getString(R.string.permission_location_title),
                getString(R.string.permission_location_message),
                getString(R.string.permission_grant_button),
                getString(R.string.cancel),
                onGranted,
                onDenied
        );
    }

    /**
     * Uses the offline type with the code "NET::OFFLINE" for the current address.
     */
    private void showOfflinePage() {
        showErrorPage(AppWebView.ERROR_TYPE_OFFLINE, "NET::OFFLINE", currentUrl);
    }

    /**
     * Title and message follow which capture devices were requested, not which are missing; the
     * camera texts are the fallback when neither flag is set.
     */
    private void showPermissionRationaleDialog(boolean needsMicrophone, boolean needsCamera,
                                               Runnable positiveAction, Runnable negativeAction) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        String title;
        String message;

        if (needsCamera && needsMicrophone) {
            title = getString(R.string.permission_camera_and_mic_title);
            message = getString(R.string.permission_camera_and_mic_message);
        } else if (needsMicrophone) {
            title = getString(R.string.permission_microphone_title);
            message = getString(R.string.permission_microphone_message);
        } else {
            title = getString(R.string.permission_camera_title);
            message = getString(R.string.permission_camera_message);
        }

        showCustomPermissionDialog(title, message, getString(R.string.permission_grant_button), getString(R.string.cancel),
                positiveAction, negativeAction);
    }

    /**
     * Shown after a denial once the system will no longer show a rationale; the confirm button
     * opens app settings and cancel only closes.
     */
    private void showSettingsGuidanceDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showCustomPermissionDialog(
                getString(R.string.permission_settings_title),
                getString(R.string.permission_settings_message),
                getString(R.string.permission_settings_button),
                getString(R.string.cancel),
                this::openAppSettingsScreen,
                null
        );
    }

    /**
     * Cancels the timer even when the splash is already gone; while the splash is visible it swaps
     * the loader for the retry button.
     */
    private void showSplashRetryState() {
        cancelLoadTimeout();
        if (splashOverlay == null || splashOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        if (splashLoader != null) splashLoader.setVisibility(View.GONE);
        if (splashRetryButton != null) {
            splashRetryButton.setVisibility(View.VISIBLE);
        }
    }

    private void showStoragePermissionRationaleDialog(Runnable onGranted, Runnable onDenied) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showCustomPermissionDialog(
                getString(R.string.permission_storage_title),
                getString(R.string.permission_storage_message),
                getString(R.string.permission_grant_button),
                getString(R.string.cancel),
                onGranted,
                onDenied
        );
    }

    /**
     * Resets the splash views to their start poses, then runs one AnimatorSet: the gate and center
     * glow grow in over 700 ms while seven icons pop in one after another. A delayed post then
     * lifts the emblem and fades in title, subtitle and footer, and the footer's end marks the
     * animation finished.
     */
    private void startCinematicSplashAnimation() {
        if (splashOverlay == null) {
            return;
        }

        isSplashAnimationFinished = false;
        isSplashDismissed = false;
        // Drops every message on mainHandler, including a queued load timeout or earlier splash
        // steps, which is why onCreate posts its startup steps after calling this.
        mainHandler.removeCallbacksAndMessages(null);

        View centerGlow = splashOverlay.findViewById(R.id.splashCenterGlow);
        View warmGlow = splashOverlay.findViewById(R.id.splashWarmGlow);
        View emblemContainer = splashOverlay.findViewById(R.id.splashEmblemContainer);
        android.widget.ImageView splashGate = splashOverlay.findViewById(R.id.splashGate);

        android.widget.ImageView splashCenter = splashOverlay.findViewById(R.id.splashCenter);
        android.widget.ImageView splashLeft1 = splashOverlay.findViewById(R.id.splashLeft1);
        android.widget.ImageView splashLeft2 = splashOverlay.findViewById(R.id.splashLeft2);
        android.widget.ImageView splashLeft3 = splashOverlay.findViewById(R.id.splashLeft3);
        android.widget.ImageView splashRight1 = splashOverlay.findViewById(R.id.splashRight1);
        android.widget.ImageView splashRight2 = splashOverlay.findViewById(R.id.splashRight2);
        android.widget.ImageView splashRight3 = splashOverlay.findViewById(R.id.splashRight3);

        TextView splashTitle = splashOverlay.findViewById(R.id.splashTitle);
        TextView splashSubtitle = splashOverlay.findViewById(R.id.splashSubtitle);
        View splashTextContainerView = splashOverlay.findViewById(R.id.splashTextContainer);
        View splashFooterContainerView = splashOverlay.findViewById(R.id.splashFooterContainer);

        // Position in this array sets each icon's start delay, so the center pops first, then the
        // right side, then the left side.
        android.widget.ImageView[] sideIcons = {
                splashCenter, splashRight1, splashRight2, splashRight3, splashLeft3, splashLeft2, splashLeft1
        };

        if (emblemContainer != null) {
            // Hardware layers make the repeated alpha and scale changes cheaper to draw.
            emblemContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            emblemContainer.setAlpha(1f);
            emblemContainer.setScaleX(1f);
            emblemContainer.setScaleY(1f);
            emblemContainer.setTranslationY(0f);
        }

        if (centerGlow != null) {
            centerGlow.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            centerGlow.setAlpha(0f);
            centerGlow.setScaleX(0.6f);
            centerGlow.setScaleY(0.6f);
        }

        if (warmGlow != null) {
            warmGlow.setAlpha(0f);
        }

        if (splashGate != null) {
            splashGate.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            splashGate.setAlpha(0f);
            splashGate.setScaleX(0.7f);
            splashGate.setScaleY(0.7f);
        }

        final float density = getResources().getDisplayMetrics().density;
        // 30 dp in pixels, the distance title and subtitle rise; at density 2.0 that is 60 px.
        final float translateDpDown = 30f * density;

        if (splashTextContainerView != null) {
            splashTextContainerView.setAlpha(1f);
            splashTextContainerView.setTranslationY(0f);
        }
        if (splashTitle != null) {
            splashTitle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            splashTitle.setAlpha(0f);
            splashTitle.setTranslationY(translateDpDown);
        }
        if (splashSubtitle != null) {
            splashSubtitle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            splashSubtitle.setAlpha(0f);
            splashSubtitle.setTranslationY(translateDpDown);
        }
        if (splashFooterContainerView != null) {
            splashFooterContainerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            splashFooterContainerView.setAlpha(0f);
            // INVISIBLE keeps the footer's layout space, so nothing shifts when it is shown later.
            splashFooterContainerView.setVisibility(View.INVISIBLE);
        }

        for (android.widget.ImageView icon : sideIcons) {
            if (icon != null) {
                icon.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                icon.setAlpha(0f);
                icon.setScaleX(0.6f);
                icon.setScaleY(0.6f);
            }
        }

        splashOverlay.setVisibility(View.VISIBLE);

        final long peelDelay = 85L;
        // Number of gaps after the first of the seven icons, so the last icon starts 6 × 85 = 510
        // ms after the first.
        final long visibleSidesCount = 6L;

        AnimatorSet sequence = new AnimatorSet();
        ArrayList<android.animation.Animator> animatorList = new ArrayList<>();

        if (splashGate != null) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(splashGate, View.ALPHA, 0f, 1f);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(splashGate, View.SCALE_X, 0.7f, 1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(splashGate, View.SCALE_Y, 0.7f, 1f);
            AnimatorSet group = new AnimatorSet();
            group.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            group.setDuration(700L);
            group.setInterpolator(new DecelerateInterpolator());
            animatorList.add(group);
        }

        if (centerGlow != null) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(centerGlow, View.ALPHA, 0f, 0.8f);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(centerGlow, View.SCALE_X, 0.6f, 1.1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(centerGlow, View.SCALE_Y, 0.6f, 1.1f);
            AnimatorSet group = new AnimatorSet();
            group.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            group.setDuration(700L);
            group.setInterpolator(new DecelerateInterpolator());
            animatorList.add(group);
        }

        for (int index = 0; index < sideIcons.length; index++) {
            android.widget.ImageView icon = sideIcons[index];
            if (icon == null) continue;

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(icon, View.ALPHA, 0f, 1f);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(icon, View.SCALE_X, 0.6f, 1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(icon, View.SCALE_Y, 0.6f, 1f);

            AnimatorSet group = new AnimatorSet();
            group.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            group.setDuration(280L);
            // Start delays run from 450 ms for index 0 to 450 + 6 × 85 = 960 ms for index 6; with
            // 280 ms each, the last icon settles at 1240 ms.
            group.setStartDelay(index * peelDelay + 450L);
            group.setInterpolator(new OvershootInterpolator(1.15f));
            animatorList.add(group);
        }

        sequence.playTogether(animatorList);
        sequence.start();

        // 950 + 6 × 85 = 1460 ms after the set starts, about 220 ms after the last icon settles at
        // 1240 ms.
        final long triggerTextAnimationsDelay = 950L + (visibleSidesCount * peelDelay);

        mainHandler.postDelayed(() -> {
            // Negative Y moves the emblem up by 36 dp, 72 px at density 2.0, to make room for the
            // text.
            float pullDrawerOffset = -36f * density;

            if (emblemContainer != null) {
                emblemContainer.animate()
                        .translationY(pullDrawerOffset)
                        .setDuration(600L)
                        .setInterpolator(new DecelerateInterpolator(1.5f))
                        .withLayer()
                        .start();
            }

            if (splashTitle != null) {
                splashTitle.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(500L)
                        .setStartDelay(80L)
                        .setInterpolator(new DecelerateInterpolator(1.2f))
                        .withLayer()
                        .start();
            }

            if (splashSubtitle != null) {
                splashSubtitle.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(500L)
                        .setStartDelay(200L)
                        .setInterpolator(new DecelerateInterpolator(1.2f))
                        .withLayer()
                        .start();
            }

            // The footer fade ends at 1460 + 320 + 400 = 2180 ms; the 500 ms hold in its end
            // action makes onSplashAnimationFinished run at about 2680 ms.
            if (splashFooterContainerView != null) {
                splashFooterContainerView.setVisibility(View.VISIBLE);
                splashFooterContainerView.animate()
                        .alpha(1f)
                        .setDuration(400L)
                        .setStartDelay(320L)
                        .withLayer()
                        .withEndAction(() -> mainHandler.postDelayed(this::onSplashAnimationFinished, 500L))
                        .start();
            }

        }, triggerTextAnimationsDelay);
    }

    /**
     * Same split as onPageLoadError: the splash retry state while the splash is visible, otherwise
     * the offline error overlay with code "NET::TIMEOUT".
     */
    private void onLoadTimeout() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
            showSplashRetryState();
        } else {
            showErrorPage(AppWebView.ERROR_TYPE_OFFLINE, "NET::TIMEOUT", currentUrl);
        }
    }

    /**
     * Cancelling first keeps at most one timeout queued; the stored runnable is what
     * cancelLoadTimeout later removes.
     */
    private void startLoadTimeout() {
        cancelLoadTimeout();
        webLoadTimeoutRunnable = this::onLoadTimeout;
        mainHandler.postDelayed(webLoadTimeoutRunnable, WEB_LOAD_TIMEOUT_MS);
    }

    /**
     * Both gates must be open, in either order: the animation has ended and a real page has
     * finished. Example: the page finishes at 900 ms and this returns; the animation ends near
     * 2680 ms and this call starts the fade.
     */
    private void tryDismissSplashOverlay() {
        if (isSplashDismissed || !isSplashAnimationFinished || !isPageLoaded) {
            return;
        }

        isSplashDismissed = true;
        setMainSystemBars();

        if (splashOverlay != null) {
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(500L)
                    .withEndAction(this::hideSplashOverlay)
                    .start();
        }
    }

    /**
     * The fetch runs on a new thread; any dialog comes back through runOnUiThread.
     */
    public void checkAppUpdateFromRemote() {
        new Thread(this::fetchLatestVersionInfo).start();
    }

    public void close() {
        finish();
    }

    /**
     * Finishes the task with this screen and removes it from the recent tasks.
     */
    public void closeApp() {
        finishAndRemoveTask();
    }

    /**
     * Finishes every screen of the app below and including this one.
     */
    public void exitApp() {
        finishAffinity();
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Checks only CAMERA, the permission requestCameraPermissionNow asks for.
     */
    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasMicrophonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 33 and later only READ_MEDIA_IMAGES is checked, while the request also asks for
     * READ_MEDIA_VIDEO.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void loadUrl(String url) {
        if (url != null && !url.contains("platform=apk")) {
            url = url.contains("?") ? url + "&platform=apk" : url + "?platform=apk";
        }
        currentUrl = url;
        if (webView != null && url != null) {
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("X-Khoy-Platform", "apk");
            extraHeaders.put("X-Requested-With", getPackageName());
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Handles every REQUEST_FILE_CHOOSER_CODE return from gallery, audio and camera. A single pick
     * arrives as the data URI, a multi-select as ClipData, and success without data means the
     * camera wrote to pendingCameraPhotoUri. Cancel answers null; with no waiting callback the
     * result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER_CODE) {
            if (uploadMessageCallback == null) {
                return;
            }

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && (data.getData() != null || data.getClipData() != null)) {
                    // The data string is tried first, so when an intent carries both a data URI
                    // and ClipData only the single URI is returned.
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (data.getClipData() != null) {
                        int itemCount = data.getClipData().getItemCount();
                        results = new Uri[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            ClipData.Item item = data.getClipData().getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                } else {
                    // Camera apps given EXTRA_OUTPUT usually return no data intent, so the
                    // prepared URI stands in as the result.
                    if (pendingCameraPhotoUri != null) {
                        results = new Uri[]{pendingCameraPhotoUri};
                    }
                }
            }

            uploadMessageCallback.onReceiveValue(results);
            uploadMessageCallback = null;
            pendingCameraPhotoUri = null;
        }
    }

    /**
     * While the error overlay shows, back leaves the activity instead of walking WebView history
     * hidden behind the overlay.
     */
    @Override
    public void onBackPressed() {
        if (offlinePageOverlay != null && offlinePageOverlay.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: bars are set before content, views are found before listeners use them, and
     * the splash starts before the delayed posts because it clears mainHandler. The page loads 200
     * ms in and the update check starts at 1500 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSystemBars();
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        splashOverlay = findViewById(R.id.splashOverlay);
        offlinePageOverlay = findViewById(R.id.offlinePageOverlay);

        if (splashOverlay != null) {
            splashLoader = splashOverlay.findViewById(R.id.splashLoader);
            splashRetryButton = splashOverlay.findViewById(R.id.splashRetryButton);

            if (splashRetryButton != null) {
                splashRetryButton.setOnClickListener(this::onSplashRetryClicked);
            }
        }

        if (offlinePageOverlay != null) {
            offlineRetryButton = offlinePageOverlay.findViewById(R.id.offlineRetryButton);
            offlineLoader = offlinePageOverlay.findViewById(R.id.offlineLoader);

            if (offlineRetryButton != null) {
                offlineRetryButton.setOnClickListener(this::onOfflineRetryClicked);
            }
        }

        setupWebView();
        setupSwipeRefresh();
        startCinematicSplashAnimation();

        mainHandler.postDelayed(this::loadCurrentUrl, 200L);
        mainHandler.postDelayed(this::checkAppUpdateFromRemote, 1500L);
    }

    /**
     * Clearing every pending post keeps a queued load, update check or splash step from running
     * after destroy.
     */
    @Override
    public void onDestroy() {
        cancelLoadTimeout();
        mainHandler.removeCallbacksAndMessages(null);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Drops the pending callback and origin without answering them.
     */
    public void onGeolocationPermissionsHidePrompt() {
        if (pendingGeolocationCallback != null) {
            pendingGeolocationCallback = null;
            pendingGeolocationOrigin = null;
        }
    }

    /**
     * Switches to the UI thread, which dialogs and permission requests need. With permission
     * already held the origin gets allow and retain; otherwise callback and origin are parked
     * until the dialog's cancel or the permission result answers them.
     */
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (callback == null) {
            return;
        }
        runOnUiThread(() -> {
            if (hasLocationPermission()) {
                callback.invoke(origin, true, true);
            } else {
                pendingGeolocationOrigin = origin;
                pendingGeolocationCallback = callback;
                showLocationPermissionRationaleDialog(
                        this::requestLocationPermissionNow,
                        this::denyPendingGeolocation
                );
            }
        });
    }

    public void onPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        // Handled on the UI thread because it may open a dialog or a permission prompt.
        runOnUiThread(() -> handleWebPermissionRequest(request));
    }

    /**
     * Clears only when it is the same request; no deny is sent for a request the page has
     * withdrawn.
     */
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingWebPermissionRequest != null && pendingWebPermissionRequest.equals(request)) {
            pendingWebPermissionRequest = null;
        }
    }

    /**
     * Routes each code to what is pending. Location and storage accept any single grant, media
     * needs every result granted, and the chooser camera looks at its first result. On denial each
     * branch answers its pending callback and, when the system will no longer show a rationale,
     * offers the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }

            if (pendingGeolocationCallback != null) {
                pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, granted);
                pendingGeolocationCallback = null;
                pendingGeolocationOrigin = null;
            }

            // After a denial, no rationale for either location permission means the system will
            // not prompt again, so only settings can restore access.
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showSettingsGuidanceDialog();
            }
        } else if (requestCode == REQUEST_MEDIA_PERMISSION_CODE) {
            // Starting from grantResults.length > 0 makes an interrupted request with an empty
            // result array count as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                if (pendingWebPermissionRequest != null) {
                    // Grants the full resource set the page asked for, not only the permissions
                    // just requested.
                    pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
                    pendingWebPermissionRequest = null;
                }
                // The audio file chooser waits on this same request code for the microphone.
                if (uploadMessageCallback != null) {
                    launchAudioPicker();
                }
            } else {
                if (pendingWebPermissionRequest != null) {
                    pendingWebPermissionRequest.deny();
                    pendingWebPermissionRequest = null;
                }
                if (uploadMessageCallback != null) {
                    uploadMessageCallback.onReceiveValue(null);
                    uploadMessageCallback = null;
                }

                // Counted as permanent unless at least one permission still allows a rationale; a
                // first plain refusal of the microphone therefore shows no settings dialog.
                boolean permanentlyDenied = true;
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        permanentlyDenied = false;
                        break;
                    }
                }
                if (permanentlyDenied) {
                    showSettingsGuidanceDialog();
                }
            }
        } else if (requestCode == REQUEST_CHOOSER_CAMERA_PERMISSION_CODE) {
            // Only CAMERA is requested with this code, so the first result decides. The bridge asks
            // with this code too, so the camera opens only for an upload that waits on it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (uploadMessageCallback != null) {
                    launchCameraCapture();
                }
            } else {
                if (uploadMessageCallback != null) {
                    uploadMessageCallback.onReceiveValue(null);
                    uploadMessageCallback = null;
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showSettingsGuidanceDialog();
                }
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION_CODE) {
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }

            if (granted) {
                // Uses the params stored by onShowFileChooser, so multi-select survives the
                // permission detour.
                launchGalleryPicker(pendingFileChooserParams);
            } else {
                if (uploadMessageCallback != null) {
                    uploadMessageCallback.onReceiveValue(null);
                    uploadMessageCallback = null;
                }
                boolean permanentlyDenied = true;
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        permanentlyDenied = false;
                        break;
                    }
                }
                if (permanentlyDenied) {
                    showSettingsGuidanceDialog();
                }
            }
        }
    }

    /**
     * Every path returns true and keeps filePathCallback, so it is answered later by a picker
     * result, a permission result or a null from a cancel action. Audio accept types are checked
     * before the capture flag; otherwise capture opens the camera and the rest goes to the image
     * gallery.
     */
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (uploadMessageCallback != null) {
            uploadMessageCallback.onReceiveValue(null);
            uploadMessageCallback = null;
        }

        uploadMessageCallback = filePathCallback;
        pendingFileChooserParams = fileChooserParams;

        String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
        if (acceptTypes != null && acceptTypes.length > 0) {
            for (String type : acceptTypes) {
                if (type != null && type.toLowerCase(Locale.ROOT).contains("audio")) {
                    if (!hasMicrophonePermission()) {
                        // The microphone result arrives under the media code, whose grant branch
                        // opens the audio picker for this waiting callback.
                        showPermissionRationaleDialog(true, false,
                                this::requestMicrophonePermissionNow,
                                this::clearPendingUploadCallback);
                        return true;
                    }

                    // The callback is answered either way, so the chooser counts as handled.
                    launchAudioPicker();
                    return true;
                }
            }
        }

        // isCaptureEnabled reflects the page's capture attribute; accept types other than audio
        // are not consulted on this path.
        boolean isCaptureEnabled = fileChooserParams != null && fileChooserParams.isCaptureEnabled();
        if (isCaptureEnabled) {
            if (!hasCameraPermission()) {
                showPermissionRationaleDialog(false, true,
                        this::requestCameraPermissionNow,
                        this::clearPendingUploadCallback);
                return true;
            }
            launchCameraCapture();
            return true;
        } else {
            if (!hasStoragePermission()) {
                showStoragePermissionRationaleDialog(
                        this::requestStorageMediaPermission,
                        this::clearPendingUploadCallback);
                return true;
            }
            launchGalleryPicker(fileChooserParams);
            return true;
        }
    }

    /**
     * Opens the trimmed address with whatever app handles ACTION_VIEW; a blank address does
     * nothing and a failure to start is ignored.
     */
    public void openExternalDownloadUrl(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl.trim()));
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * No-op when already granted; with a null cancel action the dialog just closes. The result has
     * no pending upload, so no camera opens.
     */
    public void requestCameraPermissionFromBridge() {
        if (hasCameraPermission()) {
            return;
        }
        showPermissionRationaleDialog(false, true,
                this::requestCameraPermissionNow, null);
    }

    /**
     * The location result then finds no pending geolocation callback and at most shows the
     * settings dialog.
     */
    public void requestLocationPermissionFromBridge() {
        if (hasLocationPermission()) {
            return;
        }
        showLocationPermissionRationaleDialog(
                this::requestLocationPermissionNow, null);
    }

    /**
     * The result goes through the media branch, which has nothing pending to grant when called
     * this way.
     */
    public void requestMicrophonePermissionFromBridge() {
        if (hasMicrophonePermission()) {
            return;
        }
        showPermissionRationaleDialog(true, false,
                this::requestMicrophonePermissionNow, null);
    }

    /**
     * Full-screen retry: when offline it shows the error overlay and stops the spinner; otherwise
     * it hides the retry button behind the loader, keeping its space with INVISIBLE, arms the
     * timer and reloads. A page finish hides the overlay, and an error or timeout refills it.
     */
    public void retryConnection() {
        if (!isNetworkConnected()) {
            showOfflinePage();
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }

        if (offlineRetryButton != null) offlineRetryButton.setVisibility(View.INVISIBLE);
        if (offlineLoader != null) offlineLoader.setVisibility(View.VISIBLE);

        startLoadTimeout();
        if (webView != null) {
            loadUrl(currentUrl);
        }
    }

    /**
     * A forced update cannot be dismissed: the dialog is not cancelable, the later button is gone
     * and a close button ends this activity. A blank download address routes to the options dialog
     * instead of an external open.
     */
    public void showUpdateDialog(String latestVersion, boolean forceUpdate, String changelog,
                                 String downloadUrl, String preferredMirror, String fallbackUrl) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);

        TextView dialogTitle = dialogView.findViewById(R.id.updateDialogTitle);
        TextView dialogMessage = dialogView.findViewById(R.id.updateDialogMessage);
        TextView changesLabel = dialogView.findViewById(R.id.updateChangesLabel);
        View changesScroll = dialogView.findViewById(R.id.updateChangesScroll);
        TextView changesText = dialogView.findViewById(R.id.updateChangesText);
        Button btnUpdate = dialogView.findViewById(R.id.updateDialogBtnUpdate);
        Button btnLater = dialogView.findViewById(R.id.updateDialogBtnLater);
        Button btnCloseApp = dialogView.findViewById(R.id.updateDialogBtnCloseApp);

        if (dialogTitle != null) {
            dialogTitle.setText(getString(R.string.update_dialog_title));
        }

        if (dialogMessage != null) {
            dialogMessage.setText(forceUpdate ?
                    getString(R.string.update_dialog_message_forced, latestVersion != null ? latestVersion : "") :
                    getString(R.string.update_dialog_message_optional, latestVersion != null ? latestVersion : ""));
        }

        // نمایش لیست تغییرات فقط در صورت وجود محتوا
        if (changelog != null && !changelog.trim().isEmpty()) {
            if (changesLabel != null) changesLabel.setVisibility(View.VISIBLE);
            if (changesScroll != null) changesScroll.setVisibility(View.VISIBLE);
            if (changesText != null) changesText.setText(changelog);
        }

        if (btnUpdate != null) {
            btnUpdate.setText(getString(forceUpdate ? R.string.update_forced_button : R.string.update_button));
        }

        if (btnLater != null) {
            btnLater.setText(getString(R.string.update_later));
            btnLater.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
        }

        if (btnCloseApp != null) {
            btnCloseApp.setText(getString(R.string.close_app));
            btnCloseApp.setVisibility(forceUpdate ? View.VISIBLE : View.GONE);
        }

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogThemeUpdate)
                .setView(dialogView)
                .setCancelable(!forceUpdate)
                .create();

        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(v -> {
                // Dismissed before opening the link or the next dialog, so the two dialogs never
                // stack.
                dialog.dismiss();
                if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
                    openExternalDownloadUrl(downloadUrl);
                } else {
                    showUpdateOptionsDialog(downloadUrl, preferredMirror, fallbackUrl);
                }
            });
        }

        if (btnLater != null) {
            btnLater.setOnClickListener(v -> dismissUpdateDialogOnClick(dialog, v));
        }

        if (btnCloseApp != null) {
            // finish() ends this activity; the forced dialog has no other way out.
            btnCloseApp.setOnClickListener(this::finishActivityOnClick);
        }

        dialog.show();
    }

    /**
     * The direct button opens directUrl, or a built-in download address when directUrl is blank;
     * cancel only closes.
     */
    public void showUpdateOptionsDialog(String directUrl, String mirrorUrl, String fallbackUrl) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_update_options, null);
        Button btnDirectDownload = dialogView.findViewById(R.id.updateOptionsBtnDirect);
        Button btnCancel = dialogView.findViewById(R.id.updateOptionsBtnCancel);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogThemeUpdate)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (btnDirectDownload != null) {
            btnDirectDownload.setOnClickListener(v -> {
                dialog.dismiss();
                openExternalDownloadUrl(
                        directUrl != null && !directUrl.trim().isEmpty() ?
                                directUrl : "https://app.portal.example/wp-content/uploads/2026/09/PortalApp-2.1.0.apk"
                );
            });
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dismissUpdateDialogOnClick(dialog, v));
        }

        dialog.show();
    }
}
