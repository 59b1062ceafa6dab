/*
 * Cordova plugin that runs one update flow per call. execute starts an UpdateChecker on the thread
 * pool. Its listener either ends the call or shows a notice dialog, and accepting that dialog
 * shows a progress dialog and starts an ApkDownloader. The downloader's listener dismisses the
 * dialog and passes the file to ApkInstaller, whose outcome also returns through the stored
 * CallbackContext. A busy flag guarded by lock refuses a second call until sendFinal or sendError
 * clears it. Intermediate events set keepCallback so the JS callback stays open. dialogs and
 * installer are replaced on every accepted call, and downloader on every started download.
 */
package dk.talbetia.plugin.appupdate;

import android.content.Intent;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point. Exposes a single {@code checkAppUpdate} action that:
 * <ol>
 *   <li>Fetches the update XML at {@code updateXmlURL}</li>
 *   <li>Compares the remote {@code <version>} to the installed
 *       {@code android:versionCode}</li>
 *   <li>If a newer version is available (or {@code forceUpdate} is true),
 *       shows a dialog, downloads the APK in the background with a
 *       progress dialog, then hands it to the system installer</li>
 *   <li>Reports each step to JS via the success/error callback messages</li>
 * </ol>
 *
 * <p>Expected XML schema:
 *
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <update>
 *   <version>59</version>
 *   <name>v2.9.59</name>
 *   <url>https://downloads.example/app-v2.9.59.apk</url>
 * </update>
 * }</pre>
 */
public class AppUpdatePlugin extends CordovaPlugin {

    public static final String TAG = "AppUpdatePlugin";

    // Plugin's custom result codes (the 2xx family)
    public static final int UPDATE_AVAILABLE = 201;
    /**
     * 202 to 204 end the call as success through sendFinal. 201 goes out through sendEvent and
     * keeps the callback open.
     */
    public static final int UP_TO_DATE = 202;
    public static final int UPDATE_POSTPONED = 203;
    public static final int INSTALLER_LAUNCHED = 204;

    // Errors
    public static final int ERROR_XML_FETCH = 404;
    /**
     * 404 and 405 come from UpdateChecker, 406 from the downloader, 407 from the installer and
     * from a refused overlapping call, and 408 from UpdateChecker's local version lookup.
     */
    public static final int ERROR_XML_INVALID = 405;
    public static final int ERROR_DOWNLOAD = 406;
    public static final int ERROR_INSTALL = 407;
    public static final int ERROR_LOCAL_VERSION = 408;

    /**
     * Replaced only after busy has been claimed, so a refused call never overwrites the running
     * flow's callback.
     */
    private CallbackContext callbackContext;
    private UpdateDialogs dialogs;
    private ApkDownloader downloader;
    private ApkInstaller installer;

    private final Object lock = new Object();
    /**
     * true from an accepted execute until sendFinal or sendError runs.
     */
    private boolean busy = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Returning false tells Cordova the action is unknown.
        if (!"checkAppUpdate".equals(action)) {
            return false;
        }

        // getString throws JSONException when the URL argument is missing. That exception leaves
        // execute before busy is claimed.
        String updateXmlUrl = args.getString(0);
        // A missing or non-object second argument becomes an empty object, so every option falls
        // back to its default.
        JSONObject options = args.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }
        boolean forceUpdate = options.optBoolean("forceUpdate", false);

        // The check and the set happen under one lock, so two concurrent calls cannot both start a
        // flow.
        synchronized (lock) {
            if (busy) {
                // The refusal goes to this call's own callbackContext parameter, not to the stored
                // field of the running flow.
                callbackContext.error(makeResult(ERROR_INSTALL, "an update flow is already running"));
                return true;
            }
            busy = true;
        }

        this.callbackContext = callbackContext;
        // strings is null when the option is absent.
        this.dialogs = new UpdateDialogs(cordova.getActivity(), options.optJSONObject("strings"));
        this.installer = new ApkInstaller(this, cordova, installListener);

        UpdateChecker checker = new UpdateChecker(
                cordova.getActivity(), updateXmlUrl, forceUpdate, checkListener);
        // The check does network I/O, so it runs on a pool thread rather than the caller's.
        cordova.getThreadPool().execute(checker);
        return true;
    }

    private void startDownload(final UpdateChecker.RemoteUpdate remote) {
        // The cancel action reads the downloader field when pressed and only sets its flag. The
        // flow then ends through downloadListener.onCancelled.
        dialogs.showProgressDialog(new Runnable() {
            @Override
            public void run() {
                if (downloader != null) downloader.cancel();
            }
        });
        downloader = new ApkDownloader(cordova.getActivity(), remote.apkUrl, downloadListener);
        cordova.getThreadPool().execute(downloader);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // installer is null until the first accepted execute.
        if (installer != null) {
            installer.handleActivityResult(requestCode);
        }
    }

    // ── UpdateChecker callbacks ───────────────────────────────────────────────

    private final UpdateChecker.Listener checkListener = new UpdateChecker.Listener() {
        @Override
        public void onUpToDate(UpdateChecker.LocalVersion local, UpdateChecker.RemoteUpdate remote) {
            sendFinal(UP_TO_DATE, "up to date");
        }

        @Override
        public void onUpdateAvailable(UpdateChecker.LocalVersion local, final UpdateChecker.RemoteUpdate remote) {
            // Kept alive so the final result of the same flow can still reach the JS callback.
            sendEvent(UPDATE_AVAILABLE, "update available");
            // The first Runnable is the accept action that starts the download. The second ends
            // the flow as postponed.
            dialogs.showNoticeDialog(local, remote,
                new Runnable() { @Override public void run() { startDownload(remote); } },
                new Runnable() { @Override public void run() { sendFinal(UPDATE_POSTPONED, "user postponed update"); } });
        }

        @Override
        public void onError(int code, String message) {
            sendError(code, message);
        }
    };

    private final ApkDownloader.Listener downloadListener = new ApkDownloader.Listener() {
        @Override
        public void onProgress(int percent) {
            dialogs.updateProgress(percent);
        }

        @Override
        public void onComplete(File apkFile) {
            dialogs.dismissProgressDialog();
            // The result arrives through installListener. When the unknown-sources settings page
            // is shown first, nothing is sent until onActivityResult resumes the install.
            installer.install(apkFile);
        }

        @Override
        public void onCancelled() {
            dialogs.dismissProgressDialog();
            // A user cancel is reported as success with UPDATE_POSTPONED, not as an error.
            sendFinal(UPDATE_POSTPONED, "user cancelled download");
        }

        @Override
        public void onError(String message) {
            dialogs.dismissProgressDialog();
            sendError(ERROR_DOWNLOAD, message);
        }
    };

    private final ApkInstaller.Listener installListener = new ApkInstaller.Listener() {
        @Override
        public void onInstallerLaunched() {
            sendFinal(INSTALLER_LAUNCHED, "system installer launched");
        }

        @Override
        public void onError(String message) {
            sendError(ERROR_INSTALL, message);
        }
    };

    // ── Result helpers ────────────────────────────────────────────────────────

    /** Send a non-terminal intermediate event (keeps callback alive). */
    private void sendEvent(int code, String message) {
        LOG.d(TAG, "event " + code + ": " + message);
        PluginResult result = new PluginResult(PluginResult.Status.OK, makeResult(code, message));
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /** Send a terminal success result; releases the busy lock. */
    private void sendFinal(int code, String message) {
        LOG.d(TAG, "done " + code + ": " + message);
        // busy is cleared before the result is sent.
        synchronized (lock) { busy = false; }
        callbackContext.success(makeResult(code, message));
    }

    private void sendError(int code, String message) {
        LOG.e(TAG, "error " + code + ": " + message);
        synchronized (lock) { busy = false; }
        callbackContext.error(makeResult(code, message));
    }

    /**
     * Example: makeResult(202, "up to date") yields {"code":202,"msg":"up to date"}.
     */
    private static JSONObject makeResult(int code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("msg", message);
        } catch (JSONException ignored) {
            // never happens with these inputs
        }
        return o;
    }
}
