/*
 * Builds two Android dialogs in code for an app-update flow: a notice that offers to update now or
 * later, and a download dialog with a horizontal progress bar and a percent label. Every visible
 * text comes from a JSON object of strings, and an English default is used when a key is missing
 * or empty. Each public method posts its work to the activity's UI thread, so callers may invoke
 * them from a background thread. The progress views are kept in fields so that updateProgress can
 * change them later, and dismissProgressDialog clears those fields.
 */
package dk.talbetia.plugin.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Programmatically built notice + download progress dialogs.
 * All strings come from the given config, with English defaults as fallback,
 * so no localized strings need to be bundled in the plugin.
 */
public class UpdateDialogs {

    private final Activity activity;
    private final JSONObject strings;
    /**
     * These three fields are set in showProgressDialog and cleared in dismissProgressDialog, and
     * they are read and written only inside UI-thread runnables.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView percentText;

    public UpdateDialogs(Activity activity, JSONObject strings) {
        this.activity = activity;
        // A null config becomes an empty object, so str() never dereferences null and every lookup
        // falls back to its default.
        this.strings = strings != null ? strings : new JSONObject();
    }

    private String str(String key, String fallback) {
        // A key that is present but empty also yields the fallback, so "updateTitle": "" still
        // shows "Update available".
        String v = strings.optString(key, "");
        return v.isEmpty() ? fallback : v;
    }

    /** "Update available" notice with [Update now] / [Later]. */
    public void showNoticeDialog(final UpdateChecker.LocalVersion current,
                                 final UpdateChecker.RemoteUpdate remote,
                                 final Runnable onUpdate,
                                 final Runnable onLater) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = str("updateMessage",
                        "Installed: {currentName} ({currentCode})\nNew: {newName}");
                // Placeholders are replaced as literal text. {newCode} is not in the default
                // message, but custom text may use it. For example, versionName "1.2", code 12 and
                // remote name "1.3" give "Installed: 1.2 (12)\nNew: 1.3".
                message = message.replace("{currentName}", current.versionName)
                        .replace("{currentCode}", String.valueOf(current.versionCode))
                        .replace("{newName}", remote.name)
                        .replace("{newCode}", String.valueOf(remote.versionCode));

                // Because the dialog is not cancelable, back presses and outside taps do not close
                // it. Each button dismisses the dialog before running its callback.
                new AlertDialog.Builder(activity, THEME)
                        .setTitle(str("updateTitle", "Update available"))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(str("updateNow", "Update"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onUpdate.run();
                            }
                        })
                        .setNegativeButton(str("updateLater", "Later"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onLater.run();
                            }
                        })
                        .show();
            }
        });
    }

    /** Non-cancelable-by-back progress dialog for the update download. */
    public void showProgressDialog(final Runnable onCancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts 24 dp to pixels. At density 2.0, pad is 48, so the padding is 48 on the
                // sides, 24 on top and 0 at the bottom.
                int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(pad, pad / 2, pad, 0);

                // The horizontal style is required for a determinate bar; a ProgressBar without it
                // shows a spinner.
                progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                layout.addView(progressBar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                percentText = new TextView(activity);
                percentText.setGravity(Gravity.END);
                percentText.setText("0%");
                layout.addView(percentText, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The dialog is kept in a field so that dismissProgressDialog can close it later;
                // the Cancel button closes it directly.
                progressDialog = new AlertDialog.Builder(activity, THEME)
                        .setTitle(str("downloadingUpdate", "Downloading update…"))
                        .setView(layout)
                        .setCancelable(false)
                        .setNegativeButton(str("cancel", "Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onCancel.run();
                            }
                        })
                        .show();
            }
        });
    }

    /** percent: 0-100, or negative for indeterminate. */
    public void updateProgress(final int percent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates that run before the views exist, or after dismissProgressDialog has
                // cleared them, are ignored.
                if (progressBar == null) return;
                // A negative value, for example -1, switches the bar to indeterminate mode and
                // blanks the percent label.
                if (percent < 0) {
                    progressBar.setIndeterminate(true);
                    percentText.setText("");
                } else {
                    progressBar.setIndeterminate(false);
                    // The ProgressBar clamps the value to its max of 100, while the label shows
                    // the number as given.
                    progressBar.setProgress(percent);
                    percentText.setText(percent + "%");
                }
            }
        });
    }

    public void dismissProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog may already have been closed by its Cancel button, so it is dismissed
                // only if it is still showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Clearing the view fields turns any later updateProgress calls into no-ops until
                // showProgressDialog builds new views.
                progressDialog = null;
                progressBar = null;
                percentText = null;
            }
        });
    }

    // Framework dialog theme, so AlertDialog works without appcompat.
    private static final int THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
}
