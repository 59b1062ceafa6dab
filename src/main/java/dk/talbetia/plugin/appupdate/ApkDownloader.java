/*
 * Downloads one file over HTTP to a fixed name, update.apk, in an updates folder under
 * app-specific external files, or under the cache dir when that is unavailable. Results go to a
 * Listener on whatever thread calls run. run first empties the folder, then streams the response
 * in 16 KB chunks. Before each write it checks a volatile flag, so cancel() from another thread
 * stops the loop. Progress is sent only when the computed percent changes. Cancellation and errors
 * end with a listener call and delete the partial file.
 */
package dk.talbetia.plugin.appupdate;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.LOG;

/**
 * Downloads the APK referenced in the update XML to app-specific external
 * storage ({@code files/updates/}), or to the cache dir when external storage
 * is unavailable.
 *
 * Runs on a background thread. Emits progress callbacks as it goes so the
 * plugin can update the UI progress bar.
 */
public class ApkDownloader implements Runnable {

    private static final String TAG = "AppUpdatePlugin";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String APK_FILE_NAME = "update.apk";

    public interface Listener {
        /** Called periodically with download progress (0-100). Reports -1 when total size unknown. */
        void onProgress(int percent);
        /** Called once the file is fully downloaded and ready for installation. */
        void onComplete(File apkFile);
        /** Called if the download was cancelled by the user. */
        void onCancelled();
        /** Called on any error. */
        void onError(String message);
    }

    private final Context context;
    private final String apkUrl;
    private final Listener listener;
    /**
     * volatile so a write from cancel() on another thread is seen by the loop in run without
     * locking.
     */
    private volatile boolean cancelled = false;

    public ApkDownloader(Context context, String apkUrl, Listener listener) {
        this.context = context;
        this.apkUrl = apkUrl;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void run() {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        File target = null;

        try {
            // getDownloadDir deletes every file already in the folder, so an earlier update.apk is
            // gone before this download starts.
            File dir = getDownloadDir();
            target = new File(dir, APK_FILE_NAME);

            URL url = new URL(apkUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.connect();

            int code = connection.getResponseCode();
            // Any status but 200 throws here, lands in the catch below and reaches onError with
            // the status and URL in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + apkUrl);
            }

            // getContentLength gives -1 when the server sends no length. Keeping it as long makes
            // downloaded * 100 below long arithmetic.
            long total = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(target);

            byte[] buffer = new byte[16 * 1024];
            long downloaded = 0;
            // -2 matches neither -1 nor any computed percent, so the first chunk always triggers
            // onProgress.
            int lastReportedPercent = -2;

            int read;
            while ((read = input.read(buffer)) > 0) {
                // The flag is only checked after a read returns data. A cancel that arrives after
                // the last chunk still ends in onComplete.
                if (cancelled) {
                    // The stream is closed before delete so the file handle is released. The
                    // finally block still closes input and disconnects after the return.
                    closeQuietly(output);
                    if (target != null) {
                        //noinspection ResultOfMethodCallIgnored
                        target.delete();
                    }
                    listener.onCancelled();
                    return;
                }
                output.write(buffer, 0, read);
                downloaded += read;

                int percent;
                if (total > 0) {
                    // Example: total 2,000,000 and downloaded 16,384 gives 1,638,400 / 2,000,000 =
                    // 0 by integer division. Reaching 20,000 bytes gives 1.
                    percent = (int) (downloaded * 100 / total);
                } else {
                    percent = -1;
                }
                // With an unknown length every chunk yields -1, so onProgress(-1) fires only once.
                if (percent != lastReportedPercent) {
                    lastReportedPercent = percent;
                    listener.onProgress(percent);
                }
            }
            output.flush();
            closeQuietly(output);
            // Set to null so the finally block does not close it a second time.
            output = null;

            // onComplete runs inside the try, so an exception thrown by the listener is caught
            // below. The file is then deleted and onError is reported as well.
            listener.onComplete(target);
        } catch (Exception e) {
            // target is still null only when getDownloadDir threw.
            if (target != null) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            // getMessage may be null, which gives "download failed: null".
            listener.onError("download failed: " + e.getMessage());
        } finally {
            // Runs on the success, cancel and error paths alike.
            closeQuietly(output);
            closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, hence the cache dir
     * fallback.
     */
    private File getDownloadDir() throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "updates");
        // mkdirs returns false when the folder already exists, so isDirectory separates that case
        // from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not create download dir: " + dir.getAbsolutePath());
        }
        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File f : stale) {
                // A failed delete, such as a non-empty subfolder, is only logged and does not stop
                // the download.
                boolean deleted = f.delete();
                if (!deleted) {
                    LOG.w(TAG, "could not delete stale file: " + f.getAbsolutePath());
                }
            }
        }
        return dir;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
