/*
 * Test helpers that start the app from its launcher intent, advance the main looper in simulated
 * time and serve release lines from a local HTTP server. The first servePortal call installs a
 * process-wide handler that routes https requests for the portal host to the latest server and
 * fails every other https host; later calls only update the port it uses. finishUpdateCheck reads
 * that handler's connection counter, so servePortal must have run first.
 */
package ir.dalvodex.app.ui.screen.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does (the manifest's MAIN/LAUNCHER activity, created,
 * started and resumed), with https://app.portal.example routed to the portal's stand-in.
 */
final class AppLauncher {
    private static final String PORTAL_HOST = "app.portal.example";
    // Kept in the system properties: the routing handler outlives the Robolectric sandbox that set it.
    private static final String PORT = "portal.standin.port";
    /**
     * Holds the counter of routed connections; its presence marks the handler as installed.
     */
    private static final String OPENED = "portal.standin.opened";

    private AppLauncher() {
    }

    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    static void idle(long millis) {
        // Runs everything on the paused main looper that falls due within millis of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Serves these release lines (stubs/PortalServer's format) as the portal, until stopped. */
    static HttpServer servePortal(String... releases) throws IOException {
        Path file = Files.createTempFile("releases", ".txt");
        Files.write(file, Arrays.asList(releases));
        file.toFile().deleteOnExit();
        return servePortal(file);
    }

    static synchronized HttpServer servePortal(Path releases) throws IOException {
        HttpServer server = PortalServer.start(0, releases);
        // The handler reads this port at each connection, so the newest server takes over.
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // URL accepts a stream handler factory only once per JVM, so the install is guarded by
        // this flag.
        if (!System.getProperties().containsKey(OPENED)) {
            AtomicInteger opened = new AtomicInteger();
            System.getProperties().put(OPENED, opened);
            // Null for other protocols leaves them to the JVM's default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!PORTAL_HOST.equals(url.getHost())) {
                        throw new IOException("no network here for " + url.getHost());
                    }
                    opened.incrementAndGet();
                    // Keeps the path and query but sends them over plain http to the loopback
                    // address.
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        }
        return server;
    }

    /** Runs the app's update check, 1.5 s after start, to its end, dialogs included. */
    static void finishUpdateCheck() throws InterruptedException {
        AtomicInteger opened = (AtomicInteger) System.getProperties().get(OPENED);
        int before = opened.get();
        idle(1500);
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits until the check has opened a connection and no thread is inside
        // fetchLatestVersionInfo, giving up after 10 s of real time.
        while ((opened.get() == before || updateCheckRunning()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean updateCheckRunning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("fetchLatestVersionInfo"));
    }
}
