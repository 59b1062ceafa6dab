package dk.talbetia.plugin.exitreport;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects evidence of fatal WebView / process failures that the JavaScript layer cannot
 * observe because they kill JS execution itself.
 *
 * Sources:
 *  - WebView: RenderProcessGoneDetail via onRenderProcessGone(). Reports clean renderer
 *    deaths (crash, kill). NOT a renderer hang - no callback exists for that.
 *  - Android 11+ app side: ActivityManager.getHistoricalProcessExitReasons(). Reports deaths
 *    of this app as reason + status + process-state blob (incl. ANR trace).
 *  - Uncaught Java exceptions in the app process, persisted so they outlive the dying process.
 *
 * Control: ActivityManager.setProcessStateSummary(<current state>) so the OS records the
 * state set from JS when the app died.
 *
 * Cleanup is cursor-based by record timestamp: ack() advances the cursor so each report is
 * returned by collect() only until it has been acknowledged.
 */
public class ExitReportPlugin extends CordovaPlugin {

    private static final String TAG = "ExitReportPlugin";
    private static final String PREFS = "exitreport";
    private static final String PREF_LAST_ACK = "lastAck";
    private static final String DIR = "exitreport";
    private static final String JAVA_PREFIX = "java-";
    private static final String RENDERER_PREFIX = "renderer-";
    private static final int MAX_FILES_PER_KIND = 10;
    private static final int MAX_TRACE_BYTES = 32_768;
    private static final int MAX_STATE_BYTES = 128; // setProcessStateSummary hard limit

    // Current state, set from JS. Read by the crash handler, so must survive in-process.
    private static volatile String currentState = "";

    private static boolean handlerInstalled = false;

    private Context appContext;

    @Override
    protected void pluginInitialize() {
        appContext = cordova.getActivity().getApplicationContext();
        installCrashHandler(appContext);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case "collect":
                // Collecting does file and system-service I/O, so it runs on the thread pool. ack
                // and setState run inline on the calling thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callbackContext.success(collect());
                        } catch (Exception e) {
                            callbackContext.error(e.toString());
                        }
                    }
                });
                return true;

            case "ack":
                // A missing or non-numeric argument throws JSONException out of execute().
                long timestamp = args.getLong(0);
                ack(timestamp);
                callbackContext.success();
                return true;

            case "setState":
                setState(args.optString(0, ""));
                callbackContext.success();
                return true;
        }
        return false;
    }

    // --- vital signs ---------------------------------------------------------

    /**
     * WebView renderer died. Records the death and returns false, leaving the event unhandled
     * by this plugin. A renderer wedged on the main thread produces no callback at all, which
     * is why the historical-exit sweep exists.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            long timestamp = System.currentTimeMillis();
            JSONObject record = new JSONObject();
            record.put("timestamp", timestamp);
            record.put("didCrash", detail.didCrash());
            record.put("rendererPriorityAtExit", detail.rendererPriorityAtExit());
            record.put("state", currentState);
            writeRecord(appContext, RENDERER_PREFIX, timestamp, record.toString());
        } catch (Throwable t) {
            LOG.e(TAG, "could not record renderer death", t);
        }
        return false;
    }

    private static synchronized void installCrashHandler(final Context context) {
        // Static flag under a class lock, so a second pluginInitialize() in the same process does
        // not wrap the handler twice. The wrapper keeps the first context it was given.
        if (handlerInstalled) return;
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previousHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    StringWriter sw = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(sw));

                    long timestamp = System.currentTimeMillis();
                    JSONObject record = new JSONObject();
                    record.put("timestamp", timestamp);
                    record.put("thread", thread.getName());
                    record.put("exception", throwable.getClass().getName());
                    record.put("message", String.valueOf(throwable.getMessage()));
                    record.put("stack", sw.toString());
                    record.put("state", currentState);
                    writeRecord(context, JAVA_PREFIX, timestamp, record.toString());
                } catch (Throwable ignored) {
                    // Never let reporting replace the original failure mode.
                }
                // Chaining keeps the previous handler's behaviour after the record is written.
                // Without a previous handler, the process is killed here so it does not continue
                // after an uncaught exception.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    // --- control -------------------------------------------------------------

    private void setState(String state) {
        byte[] bytes = state.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STATE_BYTES) {
            // Truncating to 128 bytes can split a multi-byte UTF-8 character. The in-memory string
            // gets a replacement character there, while the OS receives the raw truncated bytes.
            bytes = Arrays.copyOf(bytes, MAX_STATE_BYTES);
        }
        currentState = new String(bytes, StandardCharsets.UTF_8);

        // Below Android 11 the state only reaches the plugin's own records, not the OS exit info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager)
                    appContext.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                am.setProcessStateSummary(bytes);
            } catch (Exception e) {
                // Never fatal.
                LOG.w(TAG, "setProcessStateSummary failed: " + e);
            }
        }
    }

    // --- collection ----------------------------------------------------------

    private JSONObject collect() throws JSONException {
        // A default of 0 means nothing has been acknowledged yet, so every record with a positive
        // timestamp is returned.
        long lastAck = prefs().getLong(PREF_LAST_ACK, 0);

        JSONObject result = new JSONObject();
        // This flag covers exit reasons only. Java and renderer records are read on every version.
        result.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);

        result.put("exits", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? collectExits(lastAck)
                : new JSONArray());
        result.put("javaCrashes", readRecords(JAVA_PREFIX, lastAck));
        result.put("rendererGone", readRecords(RENDERER_PREFIX, lastAck));
        return result;
    }

    private JSONArray collectExits(long lastAck) throws JSONException {
        ActivityManager am = (ActivityManager)
                appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // pid 0 and maxNum 0 request every recorded exit of any process in this package. The loop
        // filters them further.
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                appContext.getPackageName(), 0, 0);

        JSONArray out = new JSONArray();
        for (ApplicationExitInfo exit : exits) {
            // One cursor covers all three sources, so a single ack retires OS exits, Java crashes
            // and renderer records together. Exit timestamps come from the OS clock, and file
            // timestamps from System.currentTimeMillis() at write time.
            if (exit.getTimestamp() <= lastAck) continue;
            // Keep only exits of the app's main process.
            if (!appContext.getPackageName().equals(exit.getProcessName())) continue;

            JSONObject e = new JSONObject();
            e.put("timestamp", exit.getTimestamp());
            e.put("reason", exit.getReason());
            e.put("status", exit.getStatus());
            e.put("importance", exit.getImportance());
            e.put("pssKb", exit.getPss());
            e.put("rssKb", exit.getRss());
            e.put("description", exit.getDescription() == null
                    ? JSONObject.NULL : exit.getDescription());

            // The state blob is what survives the death - the state at the moment the
            // process died.
            byte[] state = exit.getProcessStateSummary();
            e.put("state", state == null ? JSONObject.NULL
                    : new String(state, StandardCharsets.UTF_8));

            e.put("trace", readTrace(exit));
            out.put(e);
        }
        return out;
    }

    private Object readTrace(ApplicationExitInfo exit) {
        // Only ANRs carry a trace worth shipping.
        if (exit.getReason() != ApplicationExitInfo.REASON_ANR) return JSONObject.NULL;
        try (InputStream in = exit.getTraceInputStream()) {
            if (in == null) return JSONObject.NULL;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while (buffer.size() < MAX_TRACE_BYTES && (read = in.read(chunk)) != -1) {
                // The loop stops once 32,768 bytes are buffered, and min() trims the last chunk so
                // the cap is never passed. For example, four full 8192-byte reads fill the buffer
                // exactly and reading stops. A cut inside a multi-byte UTF-8 character decodes as
                // a replacement character.
                buffer.write(chunk, 0, Math.min(read, MAX_TRACE_BYTES - buffer.size()));
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "could not read trace: " + e;
        }
    }

    private void ack(long timestamp) {
        // The cursor is stored before files are deleted. apply() persists it asynchronously.
        prefs().edit().putLong(PREF_LAST_ACK, timestamp).apply();
        // Delete only what has been acknowledged - never blindly, or a record written
        // between collect() and ack() would be lost without ever being sent.
        File[] files = dir(appContext).listFiles();
        if (files == null) return;
        for (File file : files) {
            // timestampOf() returns 0 for names it cannot parse, so such files are deleted by any
            // ack of 0 or more.
            if (timestampOf(file) <= timestamp) {
                file.delete();
            }
        }
    }

    // --- storage -------------------------------------------------------------

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File dir(Context context) {
        File directory = new File(context.getFilesDir(), DIR);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    private static void writeRecord(Context context, String kind, long timestamp, String json)
            throws Exception {
        File directory = dir(context);
        // The file name is prefix + millis + ".json", for example "java-12345.json". timestampOf()
        // reads it back as 12345, so the name is the only record of the cursor timestamp. Two
        // records of one kind in the same millisecond overwrite each other.
        File file = new File(directory, kind + timestamp + ".json");
        // Sync to disk explicitly: this can run while the process is dying.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // Hard cap per kind so an exception loop cannot fill the device.
        File[] files = directory.listFiles((d, name) -> name.startsWith(kind));
        if (files != null && files.length > MAX_FILES_PER_KIND) {
            Arrays.sort(files, (a, b) ->
                    Long.compare(timestampOf(a), timestampOf(b)));
            // Files are sorted ascending, so the oldest are removed. On the 11th write, the lowest
            // timestamp goes and 10 remain.
            for (int i = 0; i < files.length - MAX_FILES_PER_KIND; i++) {
                files[i].delete();
            }
        }
    }

    private JSONArray readRecords(String kind, long lastAck) {
        JSONArray out = new JSONArray();
        File[] files = dir(appContext).listFiles((d, name) -> name.startsWith(kind));
        if (files == null) return out;
        Arrays.sort(files, (a, b) ->
                Long.compare(timestampOf(a), timestampOf(b)));
        for (File file : files) {
            if (timestampOf(file) <= lastAck) continue;
            try (FileInputStream in = new FileInputStream(file)) {
                // The buffer is sized from the length at open time, and the loop tolerates short
                // reads. Only the bytes actually read are decoded.
                byte[] data = new byte[(int) file.length()];
                int offset = 0;
                int read;
                while (offset < data.length
                        && (read = in.read(data, offset, data.length - offset)) != -1) {
                    offset += read;
                }
                out.put(new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Corrupted record (e.g. process died mid-write). Drop it rather than
                // reporting it forever.
                file.delete();
            }
        }
        return out;
    }

    private static long timestampOf(File file) {
        String name = file.getName();
        // Each prefix holds exactly one dash, so the number runs from the first dash to the last
        // dot.
        int dash = name.indexOf('-');
        int dot = name.lastIndexOf('.');
        try {
            return Long.parseLong(name.substring(dash + 1, dot));
        } catch (Exception e) {
            return 0;
        }
    }
}
