package dk.talbetia.plugin.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Hands the downloaded APK to the system installer.
 *
 * <p>The system installer activity runs in a different process, so the APK
 * has to be exposed through a {@code content://} URI that the installer can
 * read. We use {@link AppUpdateFileProvider} (a FileProvider subclass) to do
 * that without requiring runtime permissions.</p>
 *
 * <p>If the user hasn't enabled "install from unknown sources" for this app
 * (Android 8+ requires per-app consent), we route them to that settings page
 * and re-attempt installation when they come back.</p>
 */
public class ApkInstaller {

    public interface Listener {
        void onInstallerLaunched();
        void onError(String message);
    }

    private static final int REQUEST_UNKNOWN_SOURCES = 4201;
    private static final String PROVIDER_AUTHORITY_SUFFIX = ".appupdate.provider";

    private final CordovaPlugin plugin;
    private final CordovaInterface cordova;
    private final Listener listener;

    private File pendingApk;

    public ApkInstaller(CordovaPlugin plugin, CordovaInterface cordova, Listener listener) {
        this.plugin = plugin;
        this.cordova = cordova;
        this.listener = listener;
    }

    public void install(File apkFile) {
        Activity activity = cordova.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apkFile;
            Intent settings = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            cordova.startActivityForResult(plugin, settings, REQUEST_UNKNOWN_SOURCES);
            return;
        }
        launchInstall(apkFile);
    }

    /**
     * Call this from {@link CordovaPlugin#onActivityResult(int, int, Intent)}
     * to resume the install flow after the user has toggled the
     * "install from unknown sources" setting.
     */
    public void handleActivityResult(int requestCode) {
        if (requestCode != REQUEST_UNKNOWN_SOURCES || pendingApk == null) return;
        File apk = pendingApk;
        pendingApk = null;
        if (cordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
            launchInstall(apk);
        } else {
            listener.onError("install from unknown sources denied");
        }
    }

    private void launchInstall(File apkFile) {
        Activity activity = cordova.getActivity();
        try {
            String authority = activity.getPackageName() + PROVIDER_AUTHORITY_SUFFIX;
            Uri uri = FileProvider.getUriForFile(activity, authority, apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            listener.onInstallerLaunched();
        } catch (Exception e) {
            listener.onError("could not launch installer: " + e.getMessage());
        }
    }
}
