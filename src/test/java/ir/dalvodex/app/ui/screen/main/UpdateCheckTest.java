package ir.dalvodex.app.ui.screen.main;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.khoyapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HttpServer portal;

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void forcedNewerReleaseShowsUncancelableDialogWithFeatures() throws Exception {
        portal = AppLauncher.servePortal(
                "2.0.9|optional|https://app.portal.example/old.apk|Old",
                "2.4.0|forced|https://app.portal.example/new.apk|Faster start;New map",
                "2.3.5|optional|https://app.portal.example/mid.apk|Mid");
        AppLauncher.launch();
        AppLauncher.finishUpdateCheck();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.updateDialogMessage).contains("2.4.0"));
        assertEquals("• Faster start\n• New map", text(dialog, R.id.updateChangesText));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.updateDialogBtnCloseApp).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.updateDialogBtnLater).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noNewerReleaseShowsNoDialog() throws Exception {
        portal = AppLauncher.servePortal("2.1.0|forced|https://app.portal.example/same.apk|", "2.0.1|optional||");
        AppLauncher.launch();
        AppLauncher.finishUpdateCheck();

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateWithoutLinksOffersTheFallbackDownload() throws Exception {
        portal = AppLauncher.servePortal("2.2.0|optional||Fixes");
        MainActivity activity = (MainActivity) AppLauncher.launch();
        AppLauncher.finishUpdateCheck();

        ShadowDialog.getLatestDialog().findViewById(R.id.updateDialogBtnUpdate).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        options.findViewById(R.id.updateOptionsBtnDirect).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://app.portal.example/wp-content/uploads/2026/09/PortalApp-2.1.0.apk",
                started.getDataString());
        assertFalse(options.isShowing());
    }
}
