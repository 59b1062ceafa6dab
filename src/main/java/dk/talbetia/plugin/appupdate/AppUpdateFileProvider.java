package dk.talbetia.plugin.appupdate;

import androidx.core.content.FileProvider;

/**
 * Concrete {@link FileProvider} subclass used to expose the downloaded APK to
 * the system installer. Its authority is the app's package name followed by
 * {@code .appupdate.provider}.
 */
public class AppUpdateFileProvider extends FileProvider {
}
