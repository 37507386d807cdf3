/*
 * Checks the activity just after launch from the launcher: splash shown, error overlay hidden, the
 * initial status bar colour, then the portal URL loaded with platform headers and the JavaScript
 * bridge attached.
 */
package ir.dalvodex.app.ui.screen.main;

import android.view.View;

import com.khoyapp.R;

import ir.dalvodex.app.ui.bridge.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsSplashThenLoadsPortalWithBridge() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlinePageOverlay).getVisibility());
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        ShadowWebView webView = shadowOf(WebHost.webView(activity));

        // The load is checked only after 200 ms of looper time have run.
        AppLauncher.idle(200);
        assertEquals(WebHost.PORTAL, webView.getLastLoadedUrl());
        // Both headers travel with the load request itself, not as URL parameters.
        assertEquals("apk", webView.getLastAdditionalHttpHeaders().get("X-Khoy-Platform"));
        assertEquals("com.khoyapp", webView.getLastAdditionalHttpHeaders().get("X-Requested-With"));
        // The page reaches the bridge under the name AndroidBridge.
        assertTrue(webView.getJavascriptInterface("AndroidBridge") instanceof WebViewBridge);
    }
}
