/*
 * Runs the AppUpdate plugin's checkAppUpdate action from end to end, against a JDK HttpServer on a
 * free loopback port. The server serves generated update XML files and a 300,000-byte random APK.
 * Each test registers an XML through updateXml and starts the check through PluginHost. It then
 * drives the dialogs the plugin shows and reads the numbered callback results with code(). Path
 * rules in the server handler produce each failure case: unknown paths, a 500 for /broken.xml, a
 * 302 for /moved.apk, and a body for /slow.apk that pauses until slowApkHeld is released.
 */
package dk.talbetia.stockmanagerapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * Response bodies keyed by request path. It is a concurrent map because the server's handler
     * thread reads it while the test thread adds XML files.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Filled with seeded random bytes in setup, so the downloaded file can be compared with it
     * byte for byte.
     */
    private final byte[] apk = new byte[300_000];
    /** While held, /slow.apk stops after its first 16 KiB. */
    private final CountDownLatch slowApkHeld = new CountDownLatch(1);
    private HttpServer server;
    private PluginHost host;

    @Before
    public void startServerAndApp() throws Exception {
        // The fixed seed 7 gives the same APK bytes on every run.
        new Random(7).nextBytes(apk);
        files.put("/app.apk", apk);
        // Port 0 lets the OS choose a free port, which url() reads back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow.apk always serves the APK body, although it is never put in files.
            byte[] body = path.equals("/slow.apk") ? apk : files.get(path);
            if (body == null) {
                // A length of -1 sends no body. Both the 500 and the 404 are expected to reach the
                // app as plugin code 404.
                exchange.sendResponseHeaders(path.equals("/broken.xml") ? 500 : 404, -1);
                exchange.close();
                return;
            }
            if (path.equals("/moved.apk")) {
                // Only the scheme changes, so the redirect points from http to https on the same
                // port and path; the test expects the download to end with code 406.
                exchange.getResponseHeaders().add("Location", "https" + url(path).substring("http".length()));
            }
            // A fixed length is declared from body.length, so a 302 still carries its HTML body.
            exchange.sendResponseHeaders(path.equals("/moved.apk") ? 302 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.apk")) {
                    // Sends the first 16 KiB and flushes, so the app's progress bar can move above
                    // zero. It then waits up to 10 s on the latch before sending the rest.
                    out.write(body, 0, 16 * 1024);
                    out.flush();
                    slowApkHeld.await(10, TimeUnit.SECONDS);
                    out.write(body, 16 * 1024, body.length - 16 * 1024);
                } else {
                    out.write(body);
                }
            } catch (Exception ignored) {
                // the app hung up
            }
            exchange.close();
        });
        server.start();
        host = PluginHost.start();
    }

    @After
    public void stopServer() {
        // Releases any /slow.apk response still waiting on the latch before the server stops.
        slowApkHeld.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String updateXml(String version, String apkPath) {
        // Without an apkPath the url element is left out; the test expects such an XML to give
        // code 405.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n  <version>" + version
                + "</version>\n  <name>v2.9." + version + "</name>\n"
                + (apkPath == null ? "" : "  <url>" + url(apkPath) + "</url>\n") + "</update>";
        // The name comes from the map size, and files only grows. With only /app.apk present, the
        // first call writes /update-1.xml and the next writes /update-2.xml.
        String path = "/update-" + files.size() + ".xml";
        files.put(path, xml.getBytes(UTF_8));
        return url(path);
    }

    private PluginHost.Callback check(String xmlUrl, JSONObject options) throws Exception {
        return host.exec("AppUpdate", "checkAppUpdate", xmlUrl, options);
    }

    private static JSONObject noOptions() {
        return new JSONObject();
    }

    /** Waits for the callback's n-th result and gives its code. */
    private static int code(PluginHost.Callback callback, int n) throws Exception {
        // n counts from 1. The wait idles the main looper, so results posted there are delivered
        // before the n-th is parsed as JSON for its "code".
        PluginHost.await("result " + n, () -> callback.count() >= n);
        return new JSONObject(callback.results.get(n - 1).getMessage()).getInt("code");
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        // String.valueOf turns a null title into "null", so the comparison fails and the wait goes
        // on instead of throwing.
        PluginHost.await("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the click handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search of the view tree that returns the first view of the given type, or
        // null when none is found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private File downloaded() {
        // The location under the app's external files dir where the tests expect the plugin to
        // write the APK.
        return new File(host.activity.getExternalFilesDir(null), "updates/update.apk");
    }

    @Test
    public void newerVersionAsksWithGivenTextsLaterPostponesOthersAreUpToDate() throws Exception {
        // Only updateTitle is overridden. The empty updateLater still gives the button text
        // "Later", as the assertion below expects.
        JSONObject options = new JSONObject().put("strings",
                new JSONObject().put("updateTitle", "Ny version").put("updateLater", ""));
        PluginHost.Callback first = check(updateXml("59", "/app.apk"), options);
        assertEquals(201, code(first, 1));
        // A kept callback lets the later answer arrive on the same callback as result 2.
        assertTrue("event keeps the callback", first.results.get(0).getKeepCallback());
        AlertDialog notice = awaitDialog("Ny version");
        // The message combines the installed 2.9.41 (41) with the XML's name, v2.9.59.
        assertEquals("Installed: 2.9.41 (41)\nNew: v2.9.59", shadowOf(notice).getMessage().toString());
        assertEquals("Update", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(notice, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(203, code(first, 2));
        assertTrue(first.lastOk());

        PluginHost.Callback same = check(updateXml("41", "/app.apk"), noOptions());
        // An XML with version 41, equal to the installed version, gives 202 and opens no dialog,
        // so the shown-dialog count stays at 1.
        assertEquals(202, code(same, 1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // forceUpdate makes the plugin ask even when the version is equal, using the default
        // title.
        PluginHost.Callback forced = check(updateXml("41", "/app.apk"), new JSONObject().put("forceUpdate", true));
        assertEquals(201, code(forced, 1));
        awaitDialog("Update available");
    }

    @Test
    public void updateDownloadsWithProgressAndInstallsOnceUnknownSourcesAreAllowed() throws Exception {
        // With installs from unknown sources refused, the plugin has to open the settings page
        // before it can install. The loop runs once with the permission granted on return and once
        // without it.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        for (boolean allowed : new boolean[] {true, false}) {
            PluginHost.Callback callback = check(updateXml("59", "/app.apk"), noOptions());
            click(awaitDialog("Update available"), AlertDialog.BUTTON_POSITIVE);

            PluginHost.await("settings page", () -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
            Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:dk.talbetia.stockmanagerapp", settings.getDataString());
            // By the time the settings page has opened, the download is done: the progress dialog
            // is closed at 100, and only the first result has been sent.
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Downloading update…", shadowOf(progress).getTitle().toString());
            assertFalse(progress.isShowing());
            assertEquals(100, find(progress.getWindow().getDecorView(), ProgressBar.class).getProgress());
            assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
            assertEquals(1, callback.count());

            // The permission is changed before the settings result is delivered, because the
            // plugin checks it again when the settings page returns.
            shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
            shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
            if (allowed) {
                assertEquals(204, code(callback, 2));
                Intent install = shadowOf(host.activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                // The install intent carries a content URI from the app's FileProvider authority
                // for updates/update.apk, with read permission granted to the installer.
                assertEquals("content://dk.talbetia.stockmanagerapp.appupdate.provider/updates/update.apk",
                        install.getDataString());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                // Refusing again makes the second round of the loop go through the settings page
                // as well.
                shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
            } else {
                assertEquals(407, code(callback, 2));
                assertFalse(callback.lastOk());
            }
        }
    }

    @Test
    public void cancelDuringDownloadPostponesAndLeavesNoFile() throws Exception {
        PluginHost.Callback callback = check(updateXml("59", "/slow.apk"), noOptions());
        click(awaitDialog("Update available"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = awaitDialog("Downloading update…");
        ProgressBar bar = find(progress.getWindow().getDecorView(), ProgressBar.class);
        // Progress above zero shows the first 16 KiB arrived while the server is still holding the
        // rest.
        PluginHost.await("first bytes", () -> bar.getProgress() > 0);

        click(progress, AlertDialog.BUTTON_NEGATIVE);
        // Releasing the latch lets the server handler finish or fail its write, since the app has
        // hung up.
        slowApkHeld.countDown();
        assertEquals(203, code(callback, 2));
        assertFalse(downloaded().exists());
        assertFalse(progress.isShowing());
    }

    @Test
    public void failuresEndTheFlowWithTheirCodes() throws Exception {
        // A missing XML ends the flow with an error result; its msg is expected to mention "not
        // found".
        PluginHost.Callback missing = check(url("/missing.xml"), noOptions());
        assertEquals(404, code(missing, 1));
        assertFalse(missing.lastOk());
        assertTrue(missing.lastJson().getString("msg").contains("not found"));
        assertEquals(404, code(check(url("/broken.xml"), noOptions()), 1));
        assertEquals(405, code(check(updateXml("59", null), noOptions()), 1));
        // A non-numeric version such as "x59" is rejected with the same 405 as a missing URL.
        assertEquals(405, code(check(updateXml("x59", "/app.apk"), noOptions()), 1));

        files.put("/moved.apk", "<html>Moved</html>".getBytes(UTF_8));
        // A 404 APK and a 302 to https both surface as 406, after Update has been pressed.
        for (String apkPath : new String[] {"/gone.apk", "/moved.apk"}) {
            PluginHost.Callback failed = check(updateXml("59", apkPath), noOptions());
            click(awaitDialog("Update available"), AlertDialog.BUTTON_POSITIVE);
            assertEquals(apkPath, 406, code(failed, 2));
            assertFalse(failed.lastOk());
        }

        PluginHost.Callback running = check(updateXml("59", "/app.apk"), noOptions());
        AlertDialog notice = awaitDialog("Update available");
        // While the first check's dialog is open, a second check is refused at once with one 407
        // error result. The first check can still be finished with Later.
        PluginHost.Callback second = check(updateXml("59", "/app.apk"), noOptions());
        assertEquals("refused at once", 1, second.count());
        assertEquals(407, second.lastJson().getInt("code"));
        click(notice, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(203, code(running, 2));
    }
}
