package ir.dalvodex.app.ui.screen.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.khoyapp.R;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The parts a WebView and the system play for the app: page callbacks, requests, errors, network. */
final class WebHost {
    static final String PORTAL = "https://app.portal.example/?platform=apk";

    private WebHost() {
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The page loads and its render check answers "true". */
    static void renderPage(MainActivity activity, String url) {
        WebView webView = webView(activity);
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    /** Launches the app and lets the first page render and the splash end. */
    static MainActivity launchPastSplash() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.launch();
        AppLauncher.idle(200);
        renderPage(activity, PORTAL);
        AppLauncher.idle(3500);
        return activity;
    }

    /**
     * Pull-to-refresh: the widget tells its listener once its spinner has settled, an animation that
     * runs only in drawn frames, which Robolectric does not draw; this makes that call.
     */
    static void pullToRefresh(MainActivity activity) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).clearAllNetworks();
            return;
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }
}
