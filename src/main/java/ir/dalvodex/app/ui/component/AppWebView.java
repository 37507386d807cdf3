/*
 * Configures a WebView for a web app and turns its load events into three listener callbacks: page
 * started, page finished and load error. A page start resets isRenderCompleted. Progress reaching
 * 100 and WebViewClient.onPageFinished both call checkPageFullyRendered, which polls the DOM every
 * 300 ms until the body has visible text, then fires the finished listener once. On a load error,
 * each error hook stops loading, swaps in about:blank and reports the URL, one of the ERROR_TYPE
 * constants and two message strings; the start and finish hooks ignore about:blank. Links with
 * external schemes or download-like endings go to other apps through intents. Chooser, geolocation
 * and permission prompts go to MainActivity when the context is that activity.
 */
package ir.dalvodex.app.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import ir.dalvodex.app.ui.screen.main.MainActivity;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public final class AppWebView extends WebView {
    // --- ثابت‌های نوع خطا ---
    public static final int ERROR_TYPE_OFFLINE = 1; // وضعیت آفلاین یا عدم اتصال
    public static final int ERROR_TYPE_SERVER = 2;  // خطای سمت سرور (۵۰۰+ یا ۴۰۴)
    public static final int ERROR_TYPE_SSL = 3;     // مشکلات HTTPS/SSL
    public static final int ERROR_TYPE_GENERAL = 4; // سایر خطاهای عمومی

    // --- رابط‌های Listener داخلی ---
    public interface OnLoadErrorListener {
        /**
         * errorType is one of the ERROR_TYPE constants. userMessage is the error description or a
         * fallback such as ERROR_ followed by the code, or HTTP with the status. technicalReason
         * is the raw description or a prefixed form of it.
         */
        void onLoadError(String url, int errorType, String userMessage, String technicalReason);
    }

    public interface OnPageFinishedListener {
        void onPageFinished(String url);
    }

    public interface OnPageStartedListener {
        void onPageStarted(String url);
    }

    /**
     * Each listener is optional; every call site checks for null, so an unset listener simply
     * drops its events.
     */
    private OnLoadErrorListener onLoadErrorListener;
    private OnPageFinishedListener onPageFinishedListener;
    private OnPageStartedListener onPageStartedListener;
    // متغیر کنترلی برای جلوگیری از فراخوانی چندباره onPageFinished
    private boolean isRenderCompleted = false;

    // --- سازنده‌های کلاس ---
    public AppWebView(Context context) {
        this(context, null);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends here after super, so settings and clients are in place before any
        // load starts.
        initView();
    }

    /**
     * متد بررسی وضعیت پایان رندرینگ با تزریق JavaScript
     */
    private void checkPageFullyRendered(WebView view) {
        // Polling stops once the finished event has fired or when no view is given; a new page
        // start clears the flag so the next page can be checked.
        if (view == null || isRenderCompleted) return;

        // کد جاوااسکریپت برای بررسی وضعیت اجرایی سند و وجود المنت‌های HTML
        String jsCheck = "(function() { " +
                "return (document.readyState === 'complete' && " +
                "document.body && " +
                "document.body.children.length > 0 && " +
                "document.body.innerText.trim().length > 0); " +
                "})();";

        // evaluateJavascript returns the script result as a JSON-encoded string, so success
        // arrives as the text true. Any other result, including false or null, schedules another
        // check.
        view.evaluateJavascript(jsCheck, result -> {
            // نتیجه true بازگشتی از مرورگر به معنای اتمام موفقیت‌آمیز بارگذاری و پردازش DOM است
            if ("true".equals(result)) {
                // onProgressChanged and onPageFinished can both start polling chains for the same
                // page, so this second check keeps the listener to one call per load.
                if (!isRenderCompleted) {
                    isRenderCompleted = true;
                    if (onPageFinishedListener != null) {
                        // فراخوانی رسمی event پایان رندر به صورت کنترل شده توسط بررسی مرکزی
                        onPageFinishedListener.onPageFinished(view.getUrl());
                    }
                }
            } else {
                // در صورت عدم آمادگی لایه‌های داخلی سند، با تاخیر کوتاه وضعیت مجدداً بررسی می‌شود
                view.postDelayed(() -> checkPageFullyRendered(view), 300);
            }
        });
    }

    // --- طبقه‌بندی دقیق خطاها بر اساس پارامترهای سطح وب ---
    private int classifyError(int errorCode, String description) {
        // A null description becomes empty so the contains checks below cannot throw. Lower-casing
        // lets names such as ERR_NAME_NOT_RESOLVED match the lower-case patterns.
        String safeDesc = description != null ? description.toLowerCase(Locale.ROOT) : "";

        // ۱. خطاهای مربوط به قطعی یا نبود شبکه
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_CONNECT ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_IO ||
                safeDesc.contains("err_internet_disconnected") ||
                safeDesc.contains("err_name_not_resolved") ||
                safeDesc.contains("err_connection_refused") ||
                safeDesc.contains("err_connection_timed_out") ||
                safeDesc.contains("err_address_unreachable") ||
                safeDesc.contains("err_network_changed")) {
            // The checks run in order and the first match wins. For example, ERROR_TIMEOUT returns
            // OFFLINE even if its text mentions ssl.
            return ERROR_TYPE_OFFLINE;
        }

        // ۲. خطاهای مربوط به سرور یا آدرس اشتباه (۵۰۰، ۵۰۲، ۵۰۳، ۵۰۴ و ۴۰۴)
        if (errorCode == WebViewClient.ERROR_BAD_URL ||
                errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                safeDesc.contains("500") || safeDesc.contains("502") || safeDesc.contains("503") || safeDesc.contains("504") ||
                safeDesc.contains("404")) {
            // Status numbers are matched anywhere in the text. A description such as "net error
            // 503", with a code not caught above, returns SERVER.
            return ERROR_TYPE_SERVER;
        }

        // ۳. خطاهای مربوط به صحت گواهینامه دیجیتال (عدم امنیت SSL)
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                safeDesc.contains("ssl") ||
                safeDesc.contains("cert")) {
            // SSL is tested last among the specific types, so a description naming both a network
            // error and "cert" is classed OFFLINE.
            return ERROR_TYPE_SSL;
        }

        // ۴. خطاهای عمومی و ناشناخته
        return ERROR_TYPE_GENERAL;
    }

    private void initView() {
        // The view is made focusable in touch mode so that page form fields can receive focus.
        setFocusable(true);
        setFocusableInTouchMode(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only, since the setting takes the view
        // as an argument.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getContext().getFilesDir().getPath());

        // File and content URLs are blocked, and an https page may not load http subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Media may play without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        String originalUA = settings.getUserAgentString();
        // The contains check stops the client token from being appended twice if the user agent
        // already carries it.
        if (originalUA != null && !originalUA.contains("CityClient")) {
            settings.setUserAgentString(originalUA + " CityClient/2.1.0");
        }

        // Safe Browsing is switched on explicitly where API 26 or later offers the setter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // Dark-mode changes are turned off in two ways: algorithmic darkening on API 33 and later,
        // and the older force-dark flag wherever the androidx feature check passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(false);
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
        }

        // A download started by the page is handed to an external viewer through ACTION_VIEW
        // instead of being fetched by the WebView. If no app can handle it, the exception is
        // swallowed and nothing happens.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
            } catch (Exception ignored) {
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Each chrome callback forwards to MainActivity only when the view's context is
                // that activity. Otherwise the prompt is refused: no file chooser, location denied
                // and not remembered, and the permission request denied.
                Context context = getContext();
                if (context instanceof MainActivity) {
                    return ((MainActivity) context).onShowFileChooser(filePathCallback, fileChooserParams);
                }
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Context context = getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onGeolocationPermissionsShowPrompt(origin, callback);
                } else {
                    callback.invoke(origin, false, false);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                Context context = getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onGeolocationPermissionsHidePrompt();
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Context context = getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onPermissionRequest(request);
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                Context context = getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onPermissionRequestCanceled(request);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // آزاد‌سازی سنسور رندرینگ وقتی نوار ۱۰۰ درصد پیشرفت نشان می‌دهد
                if (newProgress >= 100) {
                    // Progress can reach 100 before or after onPageFinished; whichever comes first
                    // starts the polling.
                    checkPageFullyRendered(view);
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // جلوگیری از اجرای عملیات پایانی در صورتی که در حال رفرش یا صفحه سفید داخلی باشیم
                if ("about:blank".equals(url)) {
                    // about:blank is what the error hooks load, so skipping it keeps an error swap
                    // from being reported as a finished page.
                    return;
                }

                // در هنگام دریافت این سیگنال از وب‌ویو، بلافاصله کنترل دقت DOM و رندرینگ داخلی فعال می‌شود
                checkPageFullyRendered(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // جلوگیری از فراخوانی رویداد Loading Screen در هنگام بارگذاری صفحه سفید داخلی
                if ("about:blank".equals(url)) {
                    // Skipping about:blank also leaves isRenderCompleted untouched, so the blank
                    // page swapped in after an error neither resets the flag nor triggers the
                    // start listener.
                    return;
                }

                // ری‌ست کردن وضعیت رندرینگ در شروع هر بارگذاری جدید
                isRenderCompleted = false;
                if (onPageStartedListener != null) {
                    onPageStartedListener.onPageStarted(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the request itself.
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String url = request.getUrl().toString();

                // A matching link never loads in the WebView. True is returned even when no app
                // takes the intent, so the click is consumed silently.
                if (isExternalSchemeOrDownload(url)) {
                    try {
                        // An intent: link is turned into the intent it describes; other links are viewed as they are.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (url.startsWith("intent:")) {
                            // As in a browser, the page's link may not name the component that it starts.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }
                        getContext().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    return true;
                }

                // http and https links fall through to the default, which keeps them inside this
                // WebView.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a failed image or script is ignored
                // here.
                if (request != null && request.isForMainFrame()) {
                    try {
                        // Stopping and loading about:blank hides the built-in error page, and the
                        // start and finish hooks skip the blank page.
                        view.stopLoading();
                        view.loadUrl("about:blank");
                    } catch (Exception ignored) {
                    }

                    String failingUrl = (request.getUrl() != null) ? request.getUrl().toString() : "";
                    // Without an error object, the code is -1 and the description is empty.
                    // classifyError turns that into GENERAL, and the message becomes ERROR_-1.
                    int errorCode = (error != null) ? error.getErrorCode() : -1;
                    String technicalDesc = (error != null && error.getDescription() != null) ? error.getDescription().toString() : "";

                    int errorType = classifyError(errorCode, technicalDesc);
                    String userReadableMsg = technicalDesc.trim().isEmpty() ? "ERROR_" + errorCode : technicalDesc;

                    if (onLoadErrorListener != null) {
                        onLoadErrorListener.onLoadError(failingUrl, errorType, userReadableMsg, technicalDesc);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request == null || !request.isForMainFrame()) return;

                // A missing response counts as status 0, which is below 400, so nothing is
                // reported.
                int status = (errorResponse != null) ? errorResponse.getStatusCode() : 0;

                if (status >= 400) {
                    try {
                        view.stopLoading();
                        view.loadUrl("about:blank");
                    } catch (Exception ignored) {
                    }

                    String failingUrl = (request.getUrl() != null) ? request.getUrl().toString() : "";
                    String userReadableMsg = "HTTP " + status;
                    String technicalReason = "HTTP Error " + status;

                    // For example, 503 and 404 give SERVER, while 401 or 403 give GENERAL. This
                    // hook never uses classifyError.
                    int errorType = status >= 500 || status == 404 ? ERROR_TYPE_SERVER : ERROR_TYPE_GENERAL;

                    if (onLoadErrorListener != null) {
                        onLoadErrorListener.onLoadError(failingUrl, errorType, userReadableMsg, technicalReason);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // گواهی نامعتبر هرگز پذیرفته نمی‌شود
                handler.cancel();
                // There is no frame check here, so an SSL error in any frame cancels the handshake
                // and replaces the whole page.
                try {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                } catch (Exception ignored) {
                }

                // The primary error picks a fixed label. An expired certificate gives SSL_EXPIRED
                // and the reason "SSL Error: SSL_EXPIRED".
                String userReadableMsg = getSslErrorString(error);
                String technicalReason = "SSL Error: " + userReadableMsg;
                String failingUrl = error != null ? error.getUrl() : "";

                if (onLoadErrorListener != null) {
                    onLoadErrorListener.onLoadError(failingUrl, ERROR_TYPE_SSL, userReadableMsg, technicalReason);
                }
            }

            // This older overload receives no request, so no main-frame check is possible. It
            // mirrors the request-based handler, using the raw code and description.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                } catch (Exception ignored) {
                }

                int errorType = classifyError(errorCode, description);
                // Here technicalReason is the raw description and may be null, whereas the
                // request-based hook passes an empty string.
                String userReadableMsg = description != null && !description.trim().isEmpty() ? description : "ERROR_" + errorCode;

                if (onLoadErrorListener != null) {
                    onLoadErrorListener.onLoadError(failingUrl, errorType, userReadableMsg, description);
                }
            }
        });
    }

    private String getSslErrorString(SslError error) {
        // Without an SslError the label is SSL_ERROR. Primary errors not listed below, including
        // SSL_INVALID itself, fall to the default.
        if (error == null) return "SSL_ERROR";

        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                return "SSL_NOT_YET_VALID";
            case SslError.SSL_EXPIRED:
                return "SSL_EXPIRED";
            case SslError.SSL_IDMISMATCH:
                return "SSL_ID_MISMATCH";
            case SslError.SSL_UNTRUSTED:
                return "SSL_UNTRUSTED";
            case SslError.SSL_DATE_INVALID:
                return "SSL_DATE_INVALID";
            default:
                return "SSL_INVALID";
        }
    }

    /**
     * Returns exactly what isExternalSchemeOrDownload returns.
     */
    public boolean isExternalScheme(String url) {
        return isExternalSchemeOrDownload(url);
    }

    public boolean isExternalSchemeOrDownload(String url) {
        if (url == null) return false;

        // Matching uses the trimmed, lower-cased URL, so "TEL:123" and paths ending in ".PDF"
        // count. The .apk checks also catch a link with a query, such as /app.apk?v=2. A .zip,
        // .pdf or .rar must end the URL, so /doc.pdf?x=1 stays in the WebView.
        String u = url.trim().toLowerCase(Locale.ROOT);

        // لینک‌های http/https معمولی نباید خارج WebView باز شوند
        // فقط برای شماره، ایمیل، اسکیم‌های خارجی و فایل‌های دانلودی خودکار این‌جا خارج باز می‌شود.

        return u.startsWith("mailto:") ||
                u.startsWith("tel:") ||
                u.startsWith("whatsapp:") ||
                u.startsWith("tg:") ||
                u.startsWith("intent:") ||
                u.startsWith("bazaar:") ||
                u.startsWith("myket:") ||
                u.endsWith(".apk") ||
                u.contains(".apk?") ||
                (u.contains("/uploads/") && u.contains(".apk")) ||
                u.endsWith(".zip") ||
                u.endsWith(".pdf") ||
                u.endsWith(".rar");
    }

    // --- متدهای ست کردن لیسنرها ---
    public void setOnLoadErrorListener(OnLoadErrorListener listener) {
        // Each setter replaces any earlier listener, and passing null turns that event off.
        this.onLoadErrorListener = listener;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    public void setOnPageStartedListener(OnPageStartedListener listener) {
        this.onPageStartedListener = listener;
    }
}
