/*
 * Checks the activity's page loading through its WebViewClient: when the splash overlay fades, how
 * failures turn into the splash retry button or a typed error page, the load timeout, retry and
 * pull-to-refresh, back navigation, links that leave the app, and the platform query marker. In
 * these tests a main-frame failure during the splash only reveals its retry button; once past it,
 * failures fill the offline overlay with an icon, title and code picked by kind of error. WebHost
 * supplies the launched activities and the request and error objects fed to the client.
 */
package ir.dalvodex.app.ui.screen.main;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.khoyapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static ir.dalvodex.app.ui.screen.main.WebHost.PORTAL;
import static ir.dalvodex.app.ui.screen.main.WebHost.error;
import static ir.dalvodex.app.ui.screen.main.WebHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the error overlay shows this icon resource, title string and code, the code
     * formatted through error_code_prefix.
     */
    private static void assertErrorPage(MainActivity activity, int icon, int title, String code) {
        assertEquals(View.VISIBLE, visibility(activity, R.id.offlinePageOverlay));
        ImageView iconView = activity.findViewById(R.id.errorIcon);
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(title), text(activity, R.id.errorTitle));
        assertEquals(activity.getString(R.string.error_code_prefix, code), text(activity, R.id.errorDetailsCode));
    }

    @Test
    public void splashFadesWhenAnimationHasEndedAndPageRendered() throws Exception {
        MainActivity pageFirst = (MainActivity) AppLauncher.launch();
        AppLauncher.idle(200);
        // The page renders before the splash animation ends, and the splash still shows until the
        // animation has run.
        WebHost.renderPage(pageFirst, PORTAL);
        assertEquals(View.VISIBLE, visibility(pageFirst, R.id.splashOverlay));
        // Within 3 s more the splash is gone and the status bar switches to its after-splash
        // colour.
        AppLauncher.idle(3000);
        assertEquals(View.GONE, visibility(pageFirst, R.id.splashOverlay));
        assertEquals(Color.parseColor("#f2f3f5"), pageFirst.getWindow().getStatusBarColor());

        MainActivity animationFirst = (MainActivity) AppLauncher.launch();
        // With the animation over but no page, the splash stays and the status bar keeps white.
        AppLauncher.idle(4000);
        assertEquals(View.VISIBLE, visibility(animationFirst, R.id.splashOverlay));
        assertEquals(Color.WHITE, animationFirst.getWindow().getStatusBarColor());
        WebHost.renderPage(animationFirst, PORTAL);
        // A render after the animation clears the splash within 600 ms.
        AppLauncher.idle(600);
        assertEquals(View.GONE, visibility(animationFirst, R.id.splashOverlay));
    }

    @Test
    public void loadErrorShowsSplashRetryThenTheTypedErrorPage() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.launch();
        AppLauncher.idle(200);
        WebView webView = WebHost.webView(activity);
        WebViewClient client = webView.getWebViewClient();
        // During the splash a main-frame lookup failure only brings up the retry button, not the
        // error page.
        client.onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_HOST_LOOKUP, ""));
        assertEquals(View.VISIBLE, visibility(activity, R.id.splashRetryButton));
        assertEquals(View.GONE, visibility(activity, R.id.offlinePageOverlay));

        activity = WebHost.launchPastSplash();
        webView = WebHost.webView(activity);
        // Past the splash, a connect error is classed as offline, shows its description as the
        // code and blanks the web view.
        webView.getWebViewClient().onReceivedError(webView, request(PORTAL, true),
                error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        assertErrorPage(activity, R.drawable.ic_error_wifi_off, R.string.error_offline_title, "net::ERR_CONNECTION_REFUSED");
        assertEquals(activity.getString(R.string.error_offline_message), text(activity, R.id.errorMessage));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noPageWithinTenSecondsTimesOut() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.launch();
        AppLauncher.idle(200);
        WebView webView = WebHost.webView(activity);
        // A load that starts but never renders brings up the splash retry button after 10 s.
        webView.getWebViewClient().onPageStarted(webView, PORTAL, null);
        AppLauncher.idle(10_000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.splashRetryButton));

        activity = WebHost.launchPastSplash();
        webView = WebHost.webView(activity);
        webView.getWebViewClient().onPageStarted(webView, "https://app.portal.example/news/", null);
        // Past the splash the timeout fires at 10 s, not before: nothing at 9.9 s, the error page
        // 100 ms later.
        AppLauncher.idle(9_900);
        assertEquals(View.GONE, visibility(activity, R.id.offlinePageOverlay));
        AppLauncher.idle(100);
        assertErrorPage(activity, R.drawable.ic_error_wifi_off, R.string.error_offline_title, "NET::TIMEOUT");
    }

    @Test
    public void retryAndPullToRefreshReloadOrShowOffline() throws Exception {
        WebHost.setOnline(true);
        MainActivity activity = WebHost.launchPastSplash();
        WebView webView = WebHost.webView(activity);
        webView.getWebViewClient().onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_TIMEOUT, ""));
        // With WebHost online, retry reloads the portal and shows the overlay's loader until a
        // render clears it.
        activity.findViewById(R.id.offlineRetryButton).performClick();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.offlineLoader));
        WebHost.renderPage(activity, PORTAL);
        assertEquals(View.GONE, visibility(activity, R.id.offlinePageOverlay));

        webView.loadUrl("about:blank");
        // Pull-to-refresh loads the portal URL even from a blank page.
        WebHost.pullToRefresh(activity);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        WebHost.setOnline(false);
        // With WebHost offline, pull-to-refresh goes straight to the offline page.
        WebHost.pullToRefresh(activity);
        assertErrorPage(activity, R.drawable.ic_error_wifi_off, R.string.error_offline_title, "NET::OFFLINE");
    }

    @Test
    public void splashRetryReloadsOrKeepsWaitingOffline() throws Exception {
        WebHost.setOnline(true);
        MainActivity activity = (MainActivity) AppLauncher.launch();
        AppLauncher.idle(200);
        WebView webView = WebHost.webView(activity);
        webView.getWebViewClient().onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_IO, ""));
        // Splash retry reloads the portal, hides its button and shows the splash loader.
        activity.findViewById(R.id.splashRetryButton).performClick();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(activity, R.id.splashRetryButton));
        assertEquals(View.VISIBLE, visibility(activity, R.id.splashLoader));

        WebHost.setOnline(false);
        webView.getWebViewClient().onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_IO, ""));
        // Offline, splash retry leaves about:blank as the last load and keeps its button showing.
        activity.findViewById(R.id.splashRetryButton).performClick();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.splashRetryButton));
    }

    @Test
    public void backLeavesFromErrorPageElseGoesBackInHistory() throws Exception {
        MainActivity activity = WebHost.launchPastSplash();
        WebView webView = WebHost.webView(activity);
        // With history, back goes back one page and the activity stays.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, back finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = WebHost.launchPastSplash();
        webView = WebHost.webView(activity);
        shadowOf(webView).setCanGoBack(true);
        // On the error page back finishes the activity without any goBack call, even with history
        // to go back to.
        webView.getWebViewClient().onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_TIMEOUT, ""));
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalLinksAndDownloadsOpenOutsideWebLinksStay() throws Exception {
        MainActivity activity = WebHost.launchPastSplash();
        WebView webView = WebHost.webView(activity);
        WebViewClient client = webView.getWebViewClient();
        // A non-web scheme and a link to a PDF, even with an upper-case extension, open in another
        // app.
        for (String url : new String[]{"tg://resolve?domain=city", "https://app.portal.example/files/form.PDF"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // An intent URL becomes a data URI rebuilt from the scheme it names, plus its target
        // package.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                request("intent://resolve?domain=city#Intent;scheme=tg;package=org.example.chat;end", true)));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("tg://resolve?domain=city", app.getDataString());
        assertEquals("org.example.chat", app.getPackage());
        // An ordinary portal page stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.portal.example/news/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A download opens its URL in another app.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.portal.example/a.bin", "ua", "", "application/octet-stream", 10);
        assertEquals("https://app.portal.example/a.bin", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void errorsAreClassifiedByCodeDescriptionAndStatus() throws Exception {
        MainActivity activity = WebHost.launchPastSplash();
        WebView webView = WebHost.webView(activity);
        WebViewClient client = webView.getWebViewClient();

        // A disconnect description makes even an unknown code count as offline.
        client.onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_UNKNOWN, "net::ERR_INTERNET_DISCONNECTED"));
        assertErrorPage(activity, R.drawable.ic_error_wifi_off, R.string.error_offline_title, "net::ERR_INTERNET_DISCONNECTED");
        client.onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_FILE_NOT_FOUND, ""));
        // With no description the code reads ERROR_ followed by the numeric error code.
        assertErrorPage(activity, R.drawable.ic_error_server, R.string.error_server_title, "ERROR_" + WebViewClient.ERROR_FILE_NOT_FOUND);
        // Through the older four-argument callback, a certificate description selects the SSL
        // page.
        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "bad certificate", PORTAL);
        assertErrorPage(activity, R.drawable.ic_error_ssl, R.string.error_ssl_title, "bad certificate");
        // An unsupported scheme falls into the general category, its description as code.
        client.onReceivedError(webView, request(PORTAL, true), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "odd"));
        assertErrorPage(activity, R.drawable.ic_error_general, R.string.error_general_title, "odd");

        // Sub-frame failures and a 200 status change nothing; the general page from before stays.
        client.onReceivedError(webView, request(PORTAL, false), error(WebViewClient.ERROR_HOST_LOOKUP, "frame"));
        client.onReceivedHttpError(webView, request(PORTAL, false), response(503));
        client.onReceivedHttpError(webView, request(PORTAL, true), response(200));
        assertErrorPage(activity, R.drawable.ic_error_general, R.string.error_general_title, "odd");
        // A main-frame HTTP error status shows the server page with HTTP and the status as code.
        client.onReceivedHttpError(webView, request(PORTAL, true), response(503));
        assertErrorPage(activity, R.drawable.ic_error_server, R.string.error_server_title, "HTTP 503");
        client.onReceivedHttpError(webView, request(PORTAL, true), response(404));
        assertErrorPage(activity, R.drawable.ic_error_server, R.string.error_server_title, "HTTP 404");
    }

    @Test
    public void sslErrorsAreAlwaysCancelled() throws Exception {
        MainActivity activity = WebHost.launchPastSplash();
        WebView webView = WebHost.webView(activity);
        // Robolectric's shadow of this handler records whether cancel or proceed was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), PORTAL);
        // An untrusted certificate is cancelled, never proceeded with, and shows the SSL page
        // named by the error kind.
        webView.getWebViewClient().onReceivedSslError(webView, handler, sslError);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertErrorPage(activity, R.drawable.ic_error_ssl, R.string.error_ssl_title, "SSL_UNTRUSTED");
    }

    @Test
    public void platformMarkerIsAddedOnce() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.launch();
        WebView webView = WebHost.webView(activity);
        // The marker joins with ? or & and is not added again when the query already holds it.
        activity.loadUrl("https://app.portal.example/news/");
        assertEquals("https://app.portal.example/news/?platform=apk", shadowOf(webView).getLastLoadedUrl());
        activity.loadUrl("https://app.portal.example/news/?page=2");
        assertEquals("https://app.portal.example/news/?page=2&platform=apk", shadowOf(webView).getLastLoadedUrl());
        activity.loadUrl("https://app.portal.example/?platform=apk&page=3");
        assertEquals("https://app.portal.example/?platform=apk&page=3", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Only the status matters here; headers and body are null.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, null);
    }
}
