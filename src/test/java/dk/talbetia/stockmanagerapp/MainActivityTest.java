package dk.talbetia.stockmanagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import dk.talbetia.plugin.appupdate.AppUpdatePlugin;
import dk.talbetia.plugin.exitreport.ExitReportPlugin;
import dk.talbetia.plugin.ww808.Ww808Plugin;
import org.apache.cordova.CordovaTestAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A1, and the README's start command: prints the launch URL and the plugins found. */
    @Test
    public void startsInTheCordovaHostWithThePluginsOfConfigXml() throws Exception {
        PluginHost host = PluginHost.start();
        // ExitReport loads at start-up (onload) and puts its crash handler in front of the old one.
        assertNotSame(PluginHost.RECORDER, Thread.getDefaultUncaughtExceptionHandler());

        // CordovaTestAccess reads the launch URL that CordovaActivity set from config.xml.
        String url = CordovaTestAccess.launchUrl(host.activity);
        assertEquals("https://localhost/index.html", url);
        assertEquals(url, shadowOf((WebView) host.webView.getView()).getLastLoadedUrl());
        System.out.println("launch URL: " + url);

        String[] features = {"AppUpdate", "ExitReport", "Ww808"};
        Class<?>[] classes = {AppUpdatePlugin.class, ExitReportPlugin.class, Ww808Plugin.class};
        // The features and classes arrays pair up by index.
        for (int i = 0; i < features.length; i++) {
            Class<?> found = host.plugin(features[i]).getClass();
            assertEquals(classes[i], found);
            System.out.println("plugin " + features[i] + ": " + found.getName());
        }
    }
}
