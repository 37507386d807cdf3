/*
 * Drives the page's access to device features through the activity's WebChromeClient and
 * JavaScript bridge: file uploads, camera and microphone, geolocation, and bridge calls. Each test
 * starts from a freshly launched activity; callbacks handed to the client add what the page is
 * told to answers, in call order. Permission flows are played out by pressing buttons on the
 * latest dialog and by systemAnswers, which replies to the app's runtime permission request as the
 * system screen would, so the order matters: dialog press first, then system answer.
 */
package ir.dalvodex.app.ui.screen.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.khoyapp.R;

import ir.dalvodex.app.ui.bridge.WebViewBridge;
import ir.dalvodex.app.ui.component.AppWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageAccessTest {
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;
    /**
     * Entries are picked Uri arrays or null, granted resource arrays, the string denied, and
     * origin-plus-verdict strings.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = WebHost.launchPastSplash();
        webView = WebHost.webView(activity);
        chrome = webView.getWebChromeClient();
    }

    /**
     * Grants on the application, so the app sees them as already held without any request.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The system's permission screen answers the app's last request. */
    private void systemAnswers(boolean granted) {
        // Robolectric records the permission request as an activity started for result, whose
        // extras carry the permission names.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same request also sits in the plain started-activity list; it is dropped so later
        // checks see only the app's own intents.
        shadowOf(activity).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            grant(names);
        }
        // The reply arrives as that request's activity result, with the names and one result code
        // per name in the extras.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Shows a file chooser as the page would, with one accept type; the result is whether the
     * client took the request.
     */
    private boolean choose(String accept, boolean capture, int mode) {
        ValueCallback<Uri[]> page = answers::add;
        return chrome.onShowFileChooser(webView, page, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /** A camera app; FileProvider's static cache is cleared, as each test has new cache folders. */
    private void installCamera() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        IntentFilter cameraFilter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity answering ACTION_IMAGE_CAPTURE in the default category, so a capture intent
        // resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, cameraFilter);
    }

    private Intent pickerAnswers(int result, Intent data) {
        // Answers the newest activity started for result and returns its intent, so tests can read
        // its extras.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, result, data);
        return started.intent;
    }

    private PermissionRequest pageAsks(String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.portal.example"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add(granted); }
            public void deny() { answers.add("denied"); }
        };
    }

    @Test
    public void uploadsPickImagesPhotosOrAudio() throws Exception {
        // Read access is already held, so the picker opens with no dialog.
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(choose("image/*", false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent data = new Intent();
        data.setClipData(new ClipData("picked", new String[]{"image/*"}, new ClipData.Item(Uri.parse("content://a/1"))));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        // The started intent carries the picker in EXTRA_INTENT; multiple mode sets
        // EXTRA_ALLOW_MULTIPLE on it.
        Intent picker = pickerAnswers(Activity.RESULT_OK, data).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Both clip items reach the page as one array, in clip order.
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")}, (Uri[]) answers.remove(0));

        // With camera granted and a camera app present, capture mode starts the camera itself.
        grant(Manifest.permission.CAMERA);
        installCamera();
        assertTrue(choose("image/*", true, WebChromeClient.FileChooserParams.MODE_OPEN));
        // An OK result with no data still answers with the output Uri the app gave the camera.
        Uri photo = pickerAnswers(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // That Uri comes from the app's FileProvider authority.
        assertEquals("com.khoyapp.fileprovider", photo.getAuthority());
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers.remove(0));

        // Audio access is not held, so the rationale dialog comes first, then the system screen,
        // which grants.
        assertTrue(choose("audio/mpeg", false, WebChromeClient.FileChooserParams.MODE_OPEN));
        press(R.id.permissionDialogBtnConfirm);
        systemAnswers(true);
        // The picker asks for any audio type, although the page accepted only audio/mpeg.
        Intent audio = pickerAnswers(Activity.RESULT_CANCELED, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", audio.getType());
        // A cancelled picker answers null, the only entry left after the two removed above.
        assertEquals(Arrays.asList((Object) null), answers);
    }

    @Test
    public void uploadWithoutPermissionAnswersNull() {
        choose("image/*", true, WebChromeClient.FileChooserParams.MODE_OPEN);
        // Cancel on the rationale dialog answers the page null.
        press(R.id.permissionDialogBtnCancel);
        choose("image/png", false, WebChromeClient.FileChooserParams.MODE_OPEN);
        press(R.id.permissionDialogBtnConfirm);
        // While a rationale is still allowed, the denial leaves no dialog showing, unlike the
        // final denial in cameraAndMicrophoneForThePage.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        systemAnswers(false);
        assertEquals(Arrays.asList(null, null), answers);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraAndMicrophoneForThePage() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Both permissions are held, so this request is answered with no dialog.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Protected media is answered without a dialog of its own even with both permissions
        // denied.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));

        // Video and audio together share one rationale dialog, titled for camera and microphone.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_camera_and_mic_title),
                ((TextView) rationale.findViewById(R.id.permissionDialogTitle)).getText().toString());
        press(R.id.permissionDialogBtnConfirm);
        // The runtime request lists the microphone before the camera.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        systemAnswers(true);
        // One entry per page request so far; the third grants both resources as asked.
        assertEquals(3, answers.size());
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
                (String[]) answers.get(2));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PermissionRequest withdrawn = pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(withdrawn);
        press(R.id.permissionDialogBtnConfirm);
        // The page withdraws the request before the system answers, so the denial adds no entry.
        chrome.onPermissionRequestCanceled(withdrawn);
        systemAnswers(false);
        assertEquals(3, answers.size());

        // A request denied at the system screen answers the page denied.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        press(R.id.permissionDialogBtnConfirm);
        systemAnswers(false);
        assertEquals("denied", answers.get(3));
        // Confirm on the latest dialog now opens the app's details page in the system settings.
        press(R.id.permissionDialogBtnConfirm);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.khoyapp", settings.getDataString());
    }

    @Test
    public void geolocationForThePage() {
        // The first prompt runs through the rationale dialog and the system screen, which grants
        // location.
        chrome.onGeolocationPermissionsShowPrompt("https://app.portal.example", (origin, allow, retain) -> answers.add(origin + allow));
        press(R.id.permissionDialogBtnConfirm);
        systemAnswers(true);
        // Location is now held, so this origin is allowed with no dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", (origin, allow, retain) -> answers.add(origin + allow));
        assertEquals(Arrays.asList("https://app.portal.example" + true, "https://map.example" + true), answers);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> answers.add(origin + allow));
        // Cancel on the dialog answers false for that origin.
        press(R.id.permissionDialogBtnCancel);
        // The prompt for b is hidden before the system answers, so even the grant adds no entry
        // for b.
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", (origin, allow, retain) -> answers.add(origin + allow));
        press(R.id.permissionDialogBtnConfirm);
        chrome.onGeolocationPermissionsHidePrompt();
        systemAnswers(true);
        // A new AppWebView's client answers false here, although location is granted by now.
        new AppWebView(activity.getApplicationContext()).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://c.example", (origin, allow, retain) -> answers.add(origin + allow));
        assertEquals(Arrays.asList("https://app.portal.example" + true, "https://map.example" + true, "https://a.example" + false,
                "https://c.example" + false), answers);
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // The camera permission is not held at first.
        assertFalse(bridge.checkCameraPermission());
        installCamera();
        bridge.requestCameraPermission();
        press(R.id.permissionDialogBtnConfirm);
        systemAnswers(true);
        // The grant starts no further activity, though a camera app is installed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bridge.checkCameraPermission());
        assertEquals("2.1.0", bridge.getAppVersion());
        assertEquals(210, bridge.getAppVersionCode());

        // Only the phone link starts an activity; the https link to another host starts none.
        bridge.openExternalUrl("https://elsewhere.example/");
        bridge.openExternalUrl("tel:+981234");
        assertEquals("tel:+981234", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither plain http nor a host that only begins with the allowed host's name is loaded,
        // so the last load is still the portal.
        bridge.reloadUrl("http://main.portal.example/news");
        bridge.reloadUrl("https://main.portal.example.evil.example/");
        assertEquals(WebHost.PORTAL, shadowOf(webView).getLastLoadedUrl());
        // An accepted reload gains the platform query parameter.
        bridge.reloadUrl("https://main.portal.example/news");
        assertEquals("https://main.portal.example/news?platform=apk", shadowOf(webView).getLastLoadedUrl());

        bridge.showUpdateDialog("3.0.0", false, "• Maps", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        bridge.showUpdateOptions("https://app.portal.example/direct.apk", "", "");
        // The direct option opens the given download link in another app.
        press(R.id.updateOptionsBtnDirect);
        assertEquals("https://app.portal.example/direct.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeClosesTheApp() throws Exception {
        WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // Each of the three bridge exits is checked on its own launched activity.
        bridge.exitApp();
        assertTrue(activity.isFinishing());
        MainActivity second = (MainActivity) AppLauncher.launch();
        ((WebViewBridge) shadowOf(WebHost.webView(second)).getJavascriptInterface("AndroidBridge")).closeApp();
        assertTrue(second.isFinishing());
        MainActivity third = (MainActivity) AppLauncher.launch();
        ((WebViewBridge) shadowOf(WebHost.webView(third)).getJavascriptInterface("AndroidBridge")).finish();
        assertTrue(third.isFinishing());
    }
}
