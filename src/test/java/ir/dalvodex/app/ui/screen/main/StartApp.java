package ir.dalvodex.app.ui.screen.main;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.khoyapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): `mvn -B test -Dtest=StartApp` launches MainActivity under
 * Robolectric as Android's launcher would, with the portal's stand-in serving stubs/releases.txt,
 * lets it run its first seconds and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer portal = AppLauncher.servePortal(Paths.get("stubs/releases.txt"));
        MainActivity activity = (MainActivity) AppLauncher.launch();
        System.out.println("started " + activity.getComponentName().flattenToShortString());
        System.out.println("splash: " + shown(activity.findViewById(R.id.splashOverlay))
                + ", title " + ((TextView) activity.findViewById(R.id.splashTitle)).getText());
        AppLauncher.finishUpdateCheck();
        ShadowWebView webView = shadowOf(WebHost.webView(activity));
        System.out.println("web view loaded " + webView.getLastLoadedUrl()
                + " with headers " + webView.getLastAdditionalHttpHeaders());
        System.out.println("AndroidBridge: " + webView.getJavascriptInterface("AndroidBridge"));
        System.out.println("error page: " + shown(activity.findViewById(R.id.offlinePageOverlay)));
        Dialog update = ShadowDialog.getLatestDialog();
        if (update != null && update.isShowing()) {
            System.out.println("update dialog: " + text(update, R.id.updateDialogTitle)
                    + " / " + text(update, R.id.updateDialogMessage) + "\n" + text(update, R.id.updateChangesText));
        }
        portal.stop(0);
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
