/*
 * Runs the Ww808 plugin. init registers six broadcast receivers and starts a scanner service
 * chosen by manufacturer and model. Scan and key broadcasts reach the kept status and dispatch-key
 * callbacks. Wi-Fi and shortcut broadcasts from this app change the system, while broadcasts from
 * another package are ignored. close unregisters everything. Broadcasts are sent through the
 * Application and delivered by idling the main looper.
 */
package dk.talbetia.stockmanagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Ww808PluginTest {
    private static final String ACTIONS = "dk.talbetia.stockmanagerapp.intent.action.";
    private PluginHost host;
    private Application app;

    @Before
    public void startApp() throws Exception {
        host = PluginHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Picks out the receivers the plugin registered by their class's package and gives the first
     * action of each filter, so the list size counts those receivers.
     */
    private List<String> registeredActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().startsWith("dk.talbetia.plugin.ww808")) {
                actions.add(wrapper.intentFilter.getAction(0));
            }
        }
        return actions;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it must idle before results can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PluginHost.Callback initWithStatusCallback() throws Exception {
        assertTrue(host.exec("Ww808", "init").lastOk());
        PluginHost.Callback status = host.exec("Ww808", "setStatusCbk");
        assertTrue(status.lastOk());
        // The status callback's own OK result is kept, so scan results can follow on it.
        assertTrue(status.last().getKeepCallback());
        return status;
    }

    @Test
    public void initRegistersReceiversAndStartsTheScannerDriverOfTheModel() throws Exception {
        String iScan = "com.android.auto.iscan/com.android.auto.iscan.ScannerServices";
        String zkc = "com.zkc.barcodescan/com.zkc.Service.CaptureService";
        String[][] devices = {
            {"iData", "iData K1", iScan}, {"alps", "3501", zkc}, {"unknown", "zkc3503", zkc}, {"alps", "K1", null}};
        for (String[] device : devices) {
            ShadowBuild.setManufacturer(device[0]);
            ShadowBuild.setModel(device[1]);
            assertTrue(host.exec("Ww808", "init").lastOk());
            assertEquals(6, registeredActions().size());
            assertTrue(registeredActions().contains("com.zkc.scancode"));
            Intent started = shadowOf(app).getNextStartedService();
            // The model is the failure message, so a failing assertion names the row.
            assertEquals(device[1], device[2], started == null ? null : started.getComponent().flattenToString());

            PluginHost.Callback again = host.exec("Ww808", "init");
            // A second init fails with "Already initialized". close then resets the plugin for the
            // next row.
            assertFalse(again.lastOk());
            assertEquals("Already initialized", again.last().getStrMessage());
            host.exec("Ww808", "close");
        }
    }

    @Test
    public void scanResultsOfBothScannersReachTheStatusCallback() throws Exception {
        host.exec("Ww808", "init");
        // This scan arrives before any status callback exists and is not delivered. That is why
        // the count below is 3: the callback's OK and the two later scans.
        broadcast(new Intent("com.zkc.scancode").putExtra("code", "scanned before setStatusCbk"));
        PluginHost.Callback status = host.exec("Ww808", "setStatusCbk");
        broadcast(new Intent("com.zkc.scancode").putExtra("code", "5701234567890"));
        assertEquals("5701234567890", status.lastJson().getString("code"));
        assertTrue(status.last().getKeepCallback());

        // The second scan action carries its code in "value", plus raw bytes, decode time, length
        // and type, which all appear in the JSON.
        broadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "ABC")
                .putExtra("bytedata", new byte[] {65, 66, 67}).putExtra("decodetime", 12)
                .putExtra("length", 3).putExtra("type", 28));
        JSONObject scan = status.lastJson();
        assertEquals("ABC", scan.getString("code"));
        assertEquals("[65,66,67]", scan.getJSONArray("bytedata").toString());
        assertEquals(12, scan.getInt("decodetime"));
        assertEquals(3, scan.getInt("length"));
        assertEquals(28, scan.getInt("type"));
        assertEquals(3, status.count());
    }

    @Test
    public void keyEventsReachTheDispatchKeyCallback() throws Exception {
        host.exec("Ww808", "init");
        PluginHost.Callback keys = host.exec("Ww808", "setDispatchKey");
        assertTrue(keys.last().getKeepCallback());
        // No repeatCount extra is sent, and the plugin reports -1 for it. displayLabel is a char
        // extra and compares as its int value.
        broadcast(new Intent("dk.talbetia.stockmanagerapp.broadcast.DISPATCH_KEY")
                .putExtra("action", 0).putExtra("keyCode", 66).putExtra("characters", "\n")
                .putExtra("displayLabel", 'E').putExtra("downTime", 1234L).putExtra("scanCode", 28));
        JSONObject key = keys.lastJson();
        assertEquals(0, key.getInt("action"));
        assertEquals(66, key.getInt("keyCode"));
        assertEquals("\n", key.getString("characters"));
        assertEquals('E', key.getInt("displayLabel"));
        assertEquals(1234L, key.getLong("downTime"));
        assertEquals(28, key.getInt("scanCode"));
        assertEquals(-1, key.getInt("repeatCount"));
    }

    @Test
    public void deviceInfoGivesTheBuildFacts() throws Exception {
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("ww808_emmc");
        // The plugin reports the ANDROID_ID put into secure settings as androidSecureId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PluginHost.Callback info = host.exec("Ww808", "getDeviceInfo");
        JSONObject device = info.lastJson();
        assertEquals("alps", device.getString("androidManufacturer"));
        assertEquals("ww808_emmc", device.getString("androidModel"));
        assertEquals("a1b2c3d4", device.getString("androidSecureId"));
        assertEquals(35, device.getInt("androidSdk"));
        assertEquals(android.os.Build.VERSION.RELEASE, device.getString("androidRelease"));
    }

    @Test
    public void wifiBroadcastsAddAndRemoveNetworks() throws Exception {
        host.exec("Ww808", "init");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        broadcast(new Intent(ACTIONS + "CONNECTTOWIFI").putExtra("ssid", "Lager").putExtra("password", "hemmelig"));
        broadcast(new Intent(ACTIONS + "CONNECTTOWIFI").putExtra("ssid", "Kontor").putExtra("password", "kode1234"));
        // An add without a password is not expected to create a network.
        broadcast(new Intent(ACTIONS + "CONNECTTOWIFI").putExtra("ssid", "Gaest"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context otherApp = app.createPackageContext(other.packageName, 0);
        // A context for another installed package sends an add and a remove. Neither takes effect:
        // Lager is still present and the foreign network is not, which leaves two networks.
        otherApp.sendBroadcast(new Intent(ACTIONS + "CONNECTTOWIFI").putExtra("ssid", "Fremmed").putExtra("password", "x"));
        otherApp.sendBroadcast(new Intent(ACTIONS + "REMOVEWIFI").putExtra("ssid", "Lager"));
        shadowOf(Looper.getMainLooper()).idle();
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(2, networks.size());
        WifiConfiguration lager = networks.get(0);
        // SSID and pre-shared key are stored in quotes, as WifiConfiguration needs, with WPA_PSK
        // key management, and the network is enabled.
        assertEquals("\"Lager\"", lager.SSID);
        assertEquals("\"hemmelig\"", lager.preSharedKey);
        assertTrue(lager.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifi).isNetworkEnabled(lager.networkId));

        // The same remove sent by this app does delete Lager.
        broadcast(new Intent(ACTIONS + "REMOVEWIFI").putExtra("ssid", "Lager"));
        networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Kontor\"", networks.get(0).SSID);
    }

    @Test
    public void addShortcutBroadcastRequestsAPinnedShortcutToMainActivity() throws Exception {
        host.exec("Ww808", "init");
        // The request pins a shortcut labelled Lagersystem, with the launcher icon and an
        // ACTION_MAIN intent to MainActivity.
        broadcast(new Intent(ACTIONS + "ADDSHORTCUT"));
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        ShortcutInfo shortcut = pinned.get(0);
        assertEquals("Lagersystem", shortcut.getShortLabel().toString());
        assertEquals(R.mipmap.ic_launcher, shortcut.getIcon().getResId());
        assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, shortcut.getIntent().getAction());
    }

    @Test
    public void closeUnregistersAndUnknownActionsFail() throws Exception {
        // close before init still counts as handled.
        assertTrue("close before init does nothing", host.exec("Ww808", "close").handled);
        PluginHost.Callback status = initWithStatusCallback();
        host.exec("Ww808", "close");
        assertTrue(registeredActions().isEmpty());
        // After close no receivers are left, so the scan is not delivered and only the callback's
        // first result remains.
        broadcast(new Intent("com.zkc.scancode").putExtra("code", "1"));
        assertEquals(1, status.count());

        // An unknown action is not handled and gets an error naming the action.
        PluginHost.Callback unknown = host.exec("Ww808", "beep");
        assertFalse(unknown.handled);
        assertFalse(unknown.lastOk());
        assertEquals("Ww808Plugin - invalid action: beep", unknown.last().getStrMessage());
    }
}
