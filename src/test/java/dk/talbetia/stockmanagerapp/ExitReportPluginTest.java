/*
 * Runs the ExitReport plugin against a Robolectric host whose ActivityManager shadow captures
 * setProcessStateSummary. setState sends the state to the OS and keeps it for the records that
 * renderer deaths and uncaught exceptions write as JSON files under filesDir/exitreport. collect
 * returns the main process's OS exit infos together with those records, oldest first. ack retires
 * everything up to a given timestamp. Records on disk are cut to the ten newest renderer deaths,
 * and corrupt files are deleted.
 */
package dk.talbetia.stockmanagerapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * Installs the shadow that captures or refuses the state summary given to the OS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStateActivityManager.class)
public class ExitReportPluginTest {
    private PluginHost host;
    private File records;

    @Before
    public void startApp() throws Exception {
        host = PluginHost.start();
        records = new File(host.activity.getFilesDir(), "exitreport");
    }

    /** The WebView tells the host's client that its renderer died. */
    private boolean rendererGone() throws InterruptedException {
        Thread.sleep(2); // records are named by the millisecond
        WebView view = (WebView) host.webView.getView();
        // Calls the WebViewClient that the Cordova host installed, with a detail reporting a crash
        // at priority 2. The client's return value says whether the death was handled.
        return shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        });
    }

    private JSONObject collect() throws Exception {
        PluginHost.Callback callback = host.exec("ExitReport", "collect");
        // collect answers asynchronously, so the test waits for its first result.
        PluginHost.await("collect", () -> callback.count() > 0);
        assertTrue(callback.lastOk());
        return callback.lastJson();
    }

    private void addExit(String process, int reason, long timestamp, byte[] trace) {
        ShadowActivityManager am = Shadow.extract(host.activity.getSystemService(ActivityManager.class));
        // Every exit gets status 6, importance 100, pss 1000, rss 2000, the description "exit
        // <reason>" and the summary "in orders". A null trace gives no trace stream.
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(reason).setTimestamp(timestamp).setStatus(6)
                .setImportance(100).setPss(1000).setRss(2000).setDescription("exit " + reason)
                .setProcessStateSummary("in orders".getBytes(UTF_8))
                .setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace)).build());
    }

    @Test
    public void setStateGoesToTheOsAndIntoRendererRecords() throws Exception {
        assertTrue(host.exec("ExitReport", "setState", "picking").lastOk());
        assertArrayEquals("picking".getBytes(UTF_8), ShadowStateActivityManager.summary);

        char[] longState = new char[200];
        Arrays.fill(longState, 'x');
        // A 200-character state reaches the OS cut to 128 bytes. The renderer record below keeps
        // the same first 128 characters.
        host.exec("ExitReport", "setState", new String(longState));
        assertEquals(128, ShadowStateActivityManager.summary.length);
        assertFalse("renderer death is left unhandled", rendererGone());

        // With the OS call throwing, setState still answers OK, and the new state is still written
        // into the next record.
        ShadowStateActivityManager.failure = new SecurityException("refused");
        assertTrue(host.exec("ExitReport", "setState", "after").lastOk());
        rendererGone();

        JSONArray gone = collect().getJSONArray("rendererGone");
        assertEquals(2, gone.length());
        assertEquals(new String(longState, 0, 128), gone.getJSONObject(0).getString("state"));
        assertTrue(gone.getJSONObject(0).getBoolean("didCrash"));
        assertEquals(2, gone.getJSONObject(0).getInt("rendererPriorityAtExit"));
        assertEquals("after", gone.getJSONObject(1).getString("state"));
    }

    @Test
    public void uncaughtExceptionIsRecordedBeforeThePreviousHandlerRuns() throws Exception {
        host.exec("ExitReport", "setState", "saving");
        IllegalStateException boom = new IllegalStateException("boom");
        // The worker's exception goes to the plugin's default handler. That handler writes a
        // java-<millis>.json record first and then passes the exception on to RECORDER, which is
        // why UNCAUGHT holds it.
        Thread worker = new Thread(() -> { throw boom; }, "worker");
        worker.start();
        worker.join();
        assertEquals(Arrays.asList(boom), PluginHost.UNCAUGHT);

        String[] files = records.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("java-\\d+\\.json"));
        JSONObject crash = collect().getJSONArray("javaCrashes").getJSONObject(0);
        assertEquals("worker", crash.getString("thread"));
        assertEquals("java.lang.IllegalStateException", crash.getString("exception"));
        assertEquals("boom", crash.getString("message"));
        assertTrue(crash.getString("stack").contains("ExitReportPluginTest"));
        assertEquals("saving", crash.getString("state"));
    }

    @Test
    public void collectGivesMainProcessExitsAndKeptRecordsOldestFirst() throws Exception {
        String pkg = host.activity.getPackageName();
        byte[] trace = new byte[40_000];
        Arrays.fill(trace, (byte) 't');
        addExit(pkg, ApplicationExitInfo.REASON_ANR, 1000, trace);
        // The ":remote" process exit is filtered out, which leaves two exits.
        addExit(pkg + ":remote", ApplicationExitInfo.REASON_CRASH, 1001, null);
        addExit(pkg, ApplicationExitInfo.REASON_LOW_MEMORY, 1002, null);

        records.mkdirs();
        // Ten renderer records with timestamps 1 to 10, plus one more from rendererGone, make
        // eleven. Only the ten newest are kept, so timestamp 1 goes and the list starts at 2.
        for (int i = 1; i <= 10; i++) {
            Files.write(new File(records, "renderer-" + i + ".json").toPath(), ("{\"timestamp\":" + i + "}").getBytes(UTF_8));
        }
        Files.write(new File(records, "java-5.json").toPath(), "{cut off".getBytes(UTF_8));
        rendererGone(); // the eleventh renderer record: the oldest goes

        JSONObject report = collect();
        assertTrue(report.getBoolean("supported"));
        JSONArray exits = report.getJSONArray("exits");
        assertEquals(2, exits.length());
        // The order of the two exits is not asserted, so the ANR is picked by its timestamp.
        JSONObject anr = exits.getJSONObject(0).getLong("timestamp") == 1000 ? exits.getJSONObject(0) : exits.getJSONObject(1);
        assertEquals(ApplicationExitInfo.REASON_ANR, anr.getInt("reason"));
        assertEquals(6, anr.getInt("status"));
        assertEquals(100, anr.getInt("importance"));
        assertEquals(1000, anr.getLong("pssKb"));
        assertEquals(2000, anr.getLong("rssKb"));
        // The description is "exit 6" because the platform's REASON_ANR value is 6.
        assertEquals("exit 6", anr.getString("description"));
        assertEquals("in orders", anr.getString("state"));
        // The 40,000-byte trace is cut to 32,768 characters.
        assertEquals(32_768, anr.getString("trace").length());

        assertEquals(0, report.getJSONArray("javaCrashes").length());
        // The unparsable java-5.json gives no crash entry and is deleted from disk.
        assertFalse("a corrupt record is dropped", new File(records, "java-5.json").exists());
        JSONArray gone = report.getJSONArray("rendererGone");
        assertEquals(10, gone.length());
        assertEquals(2, gone.getJSONObject(0).getLong("timestamp"));
        assertTrue(gone.getJSONObject(9).getLong("timestamp") > 10);
    }

    @Test
    public void ackRetiresWhatWasCollected() throws Exception {
        String pkg = host.activity.getPackageName();
        addExit(pkg, ApplicationExitInfo.REASON_CRASH, 1000, null);
        rendererGone();
        long acked = collect().getJSONArray("rendererGone").getJSONObject(0).getLong("timestamp");

        // ack takes the renderer record's timestamp. The exit at 1000 and that record are retired,
        // while the record and exit dated after it are still reported.
        assertTrue(host.exec("ExitReport", "ack", acked).lastOk());
        rendererGone();
        addExit(pkg, ApplicationExitInfo.REASON_CRASH, acked + 1, null);

        JSONObject report = collect();
        assertEquals(1, report.getJSONArray("exits").length());
        assertEquals(acked + 1, report.getJSONArray("exits").getJSONObject(0).getLong("timestamp"));
        JSONArray gone = report.getJSONArray("rendererGone");
        assertEquals(1, gone.length());
        assertTrue(gone.getJSONObject(0).getLong("timestamp") > acked);
        assertFalse(new File(records, "renderer-" + acked + ".json").exists());
        assertEquals(1, records.list().length);

        // ack with no argument throws JSONException instead of sending a result.
        assertThrows(JSONException.class, () -> host.exec("ExitReport", "ack"));
    }
}
