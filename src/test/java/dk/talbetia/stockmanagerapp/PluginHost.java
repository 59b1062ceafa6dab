package dk.talbetia.stockmanagerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.core.content.FileProvider;
import dk.talbetia.plugin.exitreport.ExitReportPlugin;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaTestAccess;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper: starts MainActivity as the app starts and calls the plugins through the host. */
final class PluginHost {
    /** Stands for the handler that the process had before ExitReport's: records instead of dying. */
    static final List<Throwable> UNCAUGHT = new ArrayList<>();
    static final Thread.UncaughtExceptionHandler RECORDER = (thread, throwable) -> UNCAUGHT.add(throwable);

    final MainActivity activity;
    final CordovaWebView webView;

    private PluginHost(MainActivity activity) {
        this.activity = activity;
        this.webView = CordovaTestAccess.appView(activity);
    }

    static PluginHost start() throws Exception {
        // Statics outlive a Robolectric test, each of which gets new data folders.
        setStatic(ExitReportPlugin.class, "handlerInstalled", false);
        setStatic(ExitReportPlugin.class, "currentState", "");
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        UNCAUGHT.clear();
        Thread.setDefaultUncaughtExceptionHandler(RECORDER);
        return new PluginHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    CordovaPlugin plugin(String feature) {
        return webView.getPluginManager().getPlugin(feature);
    }

    /** Runs an action as the host's PluginManager does: raw JSON arguments, a callback per call. */
    Callback exec(String feature, String action, Object... args) throws JSONException {
        Callback callback = new Callback(webView);
        callback.handled = plugin(feature).execute(action, new JSONArray(args).toString(), callback);
        return callback;
    }

    /** Idles the main looper until the condition holds (background work runs on the host's pool). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle(); // what the background work posted on its way
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A CallbackContext that keeps what it is sent. */
    static final class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();
        boolean handled;

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        synchronized int count() {
            return results.size();
        }

        synchronized PluginResult last() {
            return results.get(results.size() - 1);
        }

        JSONObject lastJson() throws JSONException {
            return new JSONObject(last().getMessage());
        }

        boolean lastOk() {
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
