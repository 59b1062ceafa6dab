/*
 * Connects scanner hardware, Wi-Fi management, home-screen shortcut and key-event broadcasts to
 * JavaScript through a Cordova plugin. JavaScript calls execute with an action name. "init"
 * registers six broadcast receivers on the activity and, on recognised scanner models, starts the
 * vendor driver; "close" and onDestroy unregister them, and the isInited flag keeps registration
 * and unregistration paired. Scan results and key events reach JavaScript only through callbacks
 * left open by "setStatusCbk" and "setDispatchKey". Each receiver builds a JSONObject and posts it
 * to the UI thread, where sendCallbackResultJSON delivers it through the stored callback.
 */
package dk.talbetia.plugin.ww808;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import dk.talbetia.stockmanagerapp.MainActivity;
import dk.talbetia.stockmanagerapp.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ww808Plugin extends CordovaPlugin {

	/**
	 * Driver selector values for ensureDriverAppIsStarted; only DEVICE_IDATA_K1S is compared
	 * there, so any other string takes the zkc branch.
	 */
	private static final String DEVICE_ZKC_WW808 = "DEVICE_ZKC_WW808";
	private static final String DEVICE_IDATA_K1S = "DEVICE_IDATA_K1S";
	private static final String TAG = "Ww808Plugin";
	private static final String ACTION_INIT = "init";
	private static final String ACTION_SCAN = "scan";
	private static final String ACTION_CLOSE = "close";
	private static final String ACTION_SETSTATUSCBK = "setStatusCbk";
	private static final String ACTION_SETDISPATCHKEY = "setDispatchKey";
	private static final String ACTION_GETDEVICEINFO = "getDeviceInfo";
	/**
	 * Permission a sender must hold before the connect-Wi-Fi and remove-Wi-Fi receivers accept its
	 * broadcast.
	 */
	private static final String PERMISSION_MANAGE_WIFI = "dk.talbetia.stockmanagerapp.permission.MANAGE_WIFI";

	/**
	 * True between a successful init and the next close; it stops receivers from being registered
	 * twice or unregistered when they were never registered.
	 */
	private boolean isInited;
	/**
	 * Open callback that receives scan results from both scanner receivers; it is null until
	 * setStatusCbk runs, and results arriving before then are dropped.
	 */
	private CallbackContext mCallbackContext;
	/**
	 * Open callback for key events forwarded by DispatchKeyBroadcastReceiver; it stays null until
	 * setDispatchKey runs.
	 */
	private CallbackContext mCallbackContextDispatchKey;
	private CallbackContext mCallbackContextDeviceInfo;

	private ScanBroadcastReceiverWw808 mScanBroadcastReceiverWw808;
	private ScanBroadcastReceiveriData mScanBroadcastReceiverIData;
	private ConnectToWifiBroadcastReceiver mConnectToWifiBroadcastReceiver;
	private RemoveWifiBroadcastReceiver mRemoveWifiBroadcastReceiver;
	private AddShortcutBroadcastReceiver mAddShortcutBroadcastReceiver;
	private DispatchKeyBroadcastReceiver mDispatchKeyBroadcastReceiver;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(TAG, "Init Ww808Plugin...");
		// Initialization starts with no receivers registered, so the first "init" call does the
		// registration.
		isInited = false;
	}

	/**
	* Executes the request.
	*
	* @param action          The action to execute.
	* @param args            The exec() arguments in JSON form.
	* @param callbackContext The callback context used when calling back into JavaScript.
	* @return				 Whether the action was valid.
	*/
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		
		// Each recognised action returns true and answers through its own request method; an
		// unknown action gets an error callback and returns false.
		if ( ACTION_INIT.equals(action) ) {
			initReq(callbackContext);
		}
		else if ( ACTION_SCAN.equals(action) ) {
			scan();
		}
		else if ( ACTION_CLOSE.equals(action) ) {
			close();
			// Close always reports success, even when the plugin was not initialized and close
			// only logged.
			callbackContext.success();
		}
		else if ( ACTION_SETSTATUSCBK.equals(action) ) {
			setStatusCbkReq(callbackContext);
		}
		else if ( ACTION_SETDISPATCHKEY.equals(action) ) {
			setDispatchKeyReq(callbackContext);
		}
		else if ( ACTION_GETDEVICEINFO.equals(action) ) {
			getDeviceInfoReq(callbackContext);
		}
		else {
			callbackContext.error( String.format("Ww808Plugin - invalid action: %s", action));
			return false;
		}

		return true;
	}

	private void initReq(CallbackContext callbackContext) {
		// init returns false when receivers are already registered, so a repeated "init" yields an
		// error instead of a second registration.
		if ( init() ) {
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			callbackContext.sendPluginResult(result);
		} else {
			callbackContext.error("Already initialized");
		}
	}

	private void setStatusCbkReq(CallbackContext callbackContext) {
		Log.d(TAG, "Setting status cbk...");
		// A later call replaces the stored context, so only the newest JavaScript callback
		// receives scan results.
		mCallbackContext = callbackContext;
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		// Keeping the callback open lets this single context receive an OK result now and then any
		// number of scan results later.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private void setDispatchKeyReq(CallbackContext callbackContext) {
		Log.d(TAG, "Setting dispatch key...");
		// Same pattern as setStatusCbkReq: the newest context replaces the old one and stays open
		// for repeated key events.
		mCallbackContextDispatchKey = callbackContext;
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private void getDeviceInfoReq(CallbackContext callbackContext) {
		Log.d(TAG, "Getting device info...");
		// The runnable below reads this field when it runs, not this parameter, so the result goes
		// to whichever context is stored at that moment.
		mCallbackContextDeviceInfo = callbackContext;

		final String androidRelease = Build.VERSION.RELEASE;
		final int androidSdk = Build.VERSION.SDK_INT;
		final String androidBuildNumber = Build.DISPLAY;
		// ANDROID_ID comes from the secure settings provider, unlike the other values, which are
		// static Build fields.
		String androidSecureId = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		String androidBoard = Build.BOARD;
		String androidBootLoader = Build.BOOTLOADER;
		String androidBrand = Build.BRAND;
		String androidDevice = Build.DEVICE;
		String androidFingerprint = Build.FINGERPRINT;
		String androidHardware = Build.HARDWARE;
		String androidHost = Build.HOST;
		String androidId = Build.ID;
		String androidManufacturer = Build.MANUFACTURER;
		String androidModel = Build.MODEL;
		String androidProduct = Build.PRODUCT;
		long androidTime = Build.TIME;
		String androidType = Build.TYPE;
		String androidUser = Build.USER;

		final JSONObject ret = new JSONObject();
		try {
			ret.put("androidRelease", androidRelease);
			ret.put("androidSdk", androidSdk);
			ret.put("androidBuildNumber", androidBuildNumber);
			ret.put("androidBoard", androidBoard);
			ret.put("androidBootLoader", androidBootLoader);
			ret.put("androidBrand", androidBrand);
			ret.put("androidDevice", androidDevice);
			ret.put("androidFingerprint", androidFingerprint);
			ret.put("androidHardware", androidHardware);
			ret.put("androidHost", androidHost);
			ret.put("androidId", androidId);
			ret.put("androidSecureId", androidSecureId);
			ret.put("androidManufacturer", androidManufacturer);
			ret.put("androidModel", androidModel);
			ret.put("androidProduct", androidProduct);
			ret.put("androidTime", androidTime);
			ret.put("androidType", androidType);
			ret.put("androidUser", androidUser);

			// The result is posted to the UI thread in the same way as the scanner results;
			// sendCallbackResultJSON also keeps this callback open.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("UI thread", "I am the UI thread");
					sendCallbackResultJSON(mCallbackContextDeviceInfo, PluginResult.Status.OK, ret);
				}
			});
		} catch (JSONException e) {
			// On a JSON failure the error text carries the build display string.
			mCallbackContextDeviceInfo.error(String.format("Ww808Plugin - invalid return value. text: %s", androidBuildNumber));
		}
	}

	protected void scan() {
	}

	protected void close() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// check makes a repeated close, or onDestroy after close, only log.
		if ( !isInited ) {
            Log.d(TAG, "plugin is not initialized");
        } else {
			cordova.getActivity().unregisterReceiver(mScanBroadcastReceiverWw808);
			cordova.getActivity().unregisterReceiver(mScanBroadcastReceiverIData);
			cordova.getActivity().unregisterReceiver(mConnectToWifiBroadcastReceiver);
			cordova.getActivity().unregisterReceiver(mRemoveWifiBroadcastReceiver);
			cordova.getActivity().unregisterReceiver(mAddShortcutBroadcastReceiver);
			cordova.getActivity().unregisterReceiver(mDispatchKeyBroadcastReceiver);

			// Clearing the flag lets a later "init" register fresh receivers.
			isInited = false;
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the receivers when the plugin is destroyed, so they do not outlive the
		// activity that registered them.
		close();
	}

	/**
	 * On API 33 and later, the overload with RECEIVER_EXPORTED is used so that broadcasts from
	 * other apps, such as scanner drivers, still arrive. Older versions have no such flag. The
	 * scheduler argument is null, so onReceive runs on the main thread, and a null
	 * senderPermission lets any app send.
	 */
	private void registerExportedReceiver(BroadcastReceiver receiver, IntentFilter filter, String senderPermission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Call the new method only on supported versions
			cordova.getActivity().registerReceiver(receiver, filter, senderPermission, null, Context.RECEIVER_EXPORTED);
		} else {
			cordova.getActivity().registerReceiver(receiver, filter, senderPermission, null);
		}
	}
	
	/**
	* Initializes the plugin from javascript: registers the broadcast receivers
	* and starts the barcode scanner driver app where needed.
	* @return			true if the plugin was initialized now, false if it was already initialized.
	*/
	protected boolean init() {
		// Registration happens only when not yet initialized; otherwise init logs and returns
		// false.
		if ( !isInited ) {

			// Create the broadcast receiver for zkc barcode scanner
			mScanBroadcastReceiverWw808 = new ScanBroadcastReceiverWw808();
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zkc.scancode");

			// Broadcasts with action "com.zkc.scancode" carry the scanned text in the "code"
			// extra, read by ScanBroadcastReceiverWw808.
			registerExportedReceiver(mScanBroadcastReceiverWw808, filter, null);

			// Create the broadcast receiver for iData barcode scanner
			mScanBroadcastReceiverIData = new ScanBroadcastReceiveriData();

			IntentFilter iDataLaserFilter = new IntentFilter();
			iDataLaserFilter.addAction("android.intent.action.SCANRESULT");

			registerExportedReceiver(mScanBroadcastReceiverIData, iDataLaserFilter, null);

			// Create the broadcast receiver for instructing the app to connect to a certain WiFi
			mConnectToWifiBroadcastReceiver = new ConnectToWifiBroadcastReceiver();
			
			IntentFilter connectFilter = new IntentFilter();
			connectFilter.addAction("dk.talbetia.stockmanagerapp.intent.action.CONNECTTOWIFI");

			// Both Wi-Fi receivers pass PERMISSION_MANAGE_WIFI, so broadcasts from senders without
			// that permission are not delivered to them.
			registerExportedReceiver(mConnectToWifiBroadcastReceiver, connectFilter, PERMISSION_MANAGE_WIFI);

			// Create the broadcast receiver for instructing the app to remove a certain WiFi
			mRemoveWifiBroadcastReceiver = new RemoveWifiBroadcastReceiver();
			
			IntentFilter removeFilter = new IntentFilter();
			removeFilter.addAction("dk.talbetia.stockmanagerapp.intent.action.REMOVEWIFI");

			registerExportedReceiver(mRemoveWifiBroadcastReceiver, removeFilter, PERMISSION_MANAGE_WIFI);

			// Create the broadcast receiver for instructing the app to add a shortcut to the lagersystem
			mAddShortcutBroadcastReceiver = new AddShortcutBroadcastReceiver();
			
			IntentFilter addFilter = new IntentFilter();
			addFilter.addAction("dk.talbetia.stockmanagerapp.intent.action.ADDSHORTCUT");

			// The shortcut and dispatch-key receivers pass null, so any sender can trigger them.
			registerExportedReceiver(mAddShortcutBroadcastReceiver, addFilter, null);

			// Create the broadcast receiver for handling dispatchKeyEvent intents
			mDispatchKeyBroadcastReceiver = new DispatchKeyBroadcastReceiver();
			
			IntentFilter dispatchKeyFilter = new IntentFilter();
			dispatchKeyFilter.addAction("dk.talbetia.stockmanagerapp.broadcast.DISPATCH_KEY");

			registerExportedReceiver(mDispatchKeyBroadcastReceiver, dispatchKeyFilter, null);

			// Ensure the necessary barcode scanner driver app is running, by sending an intent to start its service
			if ( ( Build.MANUFACTURER.equals("iData") ) && ( Build.MODEL.equals("iData K1") ) ) {
				ensureDriverAppIsStarted(DEVICE_IDATA_K1S);
			} else if (Build.MANUFACTURER.equals("alps")) {
			    if (Build.MODEL.equals("3501" ) || Build.MODEL.equals("ww808_emmc")) {		    
				    ensureDriverAppIsStarted(DEVICE_ZKC_WW808);
			    }
			} else if (Build.MANUFACTURER.equals("unknown")) {
			    if (Build.MODEL.equals("zkc3503")) {
				    ensureDriverAppIsStarted(DEVICE_ZKC_WW808);
			    }
			}

			// The flag is set only after all six registrations, which is what close relies on when
			// it unregisters all six.
			isInited = true;
			return true;
        }
        Log.d(TAG, "plugin is already initialized");
        return false;
	}

	/**
	 * Adds a WPA/WPA2 pre-shared-key network and switches to it at once.
	 */
	private void connectToWifi(String SSID, String password) {

		WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects a text SSID and passphrase wrapped in double quotes, so an
		// SSID of Lager is stored as "Lager" with the quotes included.
		wifiConfig.SSID = "\"".concat(SSID).concat("\"");
		wifiConfig.status = WifiConfiguration.Status.DISABLED;
		// Priority 40 is a fixed value that ranks this network against other saved networks.
		wifiConfig.priority = 40;

		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

		// The group ciphers include the two WEP key sizes as well as CCMP and TKIP.
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		wifiConfig.preSharedKey = "\"".concat(password).concat("\"");

		// addNetwork returns the new network id; enableNetwork with true also disables other saved
		// networks, so the device moves to this one.
		int netId = wifiManager.addNetwork(wifiConfig);
		wifiManager.enableNetwork(netId, true);
	}

	/**
	 * Removes every saved network whose quoted SSID matches, disconnecting before each removal.
	 */
	private void removeWifi(String SSID) {

		WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		for (WifiConfiguration wifiConfig : wifiManager.getConfiguredNetworks()) {
			// Saved SSIDs are stored in quotes, so the argument is quoted the same way before
			// comparing, and null SSIDs are skipped.
			if( (wifiConfig.SSID != null) && (wifiConfig.SSID.equals("\"".concat(SSID).concat("\""))) ) {
				wifiManager.disconnect();
				wifiManager.removeNetwork(wifiConfig.networkId);
			}
		}
	}

	/**
	 * Asks the launcher to pin a shortcut that opens MainActivity.
	 */
	private void addShortcut() {

		ShortcutManager shortcutManager = null;
		// ShortcutManager exists only from API 25, so on older versions it stays null and the
		// method returns without doing anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			shortcutManager = cordova.getActivity().getSystemService(ShortcutManager.class);
		}

		if(shortcutManager == null)
		{
			return;
		}

		Context context = cordova.getActivity().getApplicationContext();

		Intent shortcutIntent = new Intent(context, MainActivity.class);
		// The launch intent is given ACTION_MAIN because shortcut intents must carry an action.
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		ShortcutInfo shortcutInfo = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			// The fixed id means repeated requests refer to the same shortcut rather than creating
			// new ones.
			shortcutInfo = new ShortcutInfo.Builder(cordova.getActivity(), "lagersystem-shortcut-launch")
				.setRank(1)
				.setShortLabel("Lagersystem")
				.setIcon(Icon.createWithResource(cordova.getActivity(), R.mipmap.ic_launcher))
				.setIntent(shortcutIntent)
				.build();
		}

		// Pin requests need API 26; on API 25 the shortcut info is built but nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			shortcutManager.requestPinShortcut(shortcutInfo, null);
		}
	}

	/**
	 * Starts the vendor scanner service through an explicit component. If startService throws, the
	 * fallback launches the vendor app's launch activity, if the package has one; if startService
	 * returns without throwing, no fallback is tried.
	 */
	private void ensureDriverAppIsStarted(String type) {

		if ( type.equals(DEVICE_IDATA_K1S) ) {
			try {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.android.auto.iscan", "com.android.auto.iscan.ScannerServices"));
				cordova.getActivity().getApplicationContext().startService(intent);
			} catch (Exception e) {
				Intent launchIntent = cordova.getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.android.auto.iscan");
				if (launchIntent != null) {
					cordova.getActivity().getApplicationContext().startActivity(launchIntent);
				}
			}
		} else {
			try {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.zkc.barcodescan", "com.zkc.Service.CaptureService"));
				cordova.getActivity().getApplicationContext().startService(intent);
			} catch (Exception e) {
				Intent launchIntent = cordova.getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.zkc.barcodescan");
				if (launchIntent != null) {
					cordova.getActivity().getApplicationContext().startActivity(launchIntent);
				}
			}
		}
	}

	/**
	 * helper to reduce code when send
	 * @param callbackContext the callback to send the result to
	 * @param status the result status
	 * @param data the result payload
	 */
	private void sendCallbackResultJSON(CallbackContext callbackContext, PluginResult.Status status, JSONObject data) {
		Log.d(TAG, "sendCallbackResultJSON... callback is null: " + (callbackContext == null));
		// A missing callback drops the result silently; this is what happens to scans that arrive
		// before setStatusCbk or to key events that arrive before setDispatchKey.
		if (callbackContext == null) {
			return;
		}
		PluginResult pluginResult = new PluginResult(status, data);
		// Keeping the callback open lets the same JavaScript callback receive later results too.
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
    
    /**
	 * This broadcast receiver listens to broadcast from zkc barcode scanner
	 *
	 */
	class ScanBroadcastReceiverWw808 extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Reads the scanned text from the "code" extra of the zkc broadcast and forwards it as
			// {"code": text}.
			String code = intent.getExtras().getString("code");
		    Log.d(TAG, "MyBroadcastReceiver code:" + code);

			final JSONObject ret = new JSONObject();
			try {
				ret.put("code", code);

				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("UI thread", "I am the UI thread");
						// mCallbackContext is read when the runnable runs on the UI thread, so the
						// latest registered status callback receives the scan.
						sendCallbackResultJSON(mCallbackContext, PluginResult.Status.OK, ret);
					}
				});
			} catch (JSONException e) {
				mCallbackContext.error(String.format("Ww808Plugin - invalid return value. text: %s", code));
			}
		}
	};

	/**
	 * This broadcast receiver listens to broadcast from iData barcode scanner
	 *
	 */
	class ScanBroadcastReceiveriData extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing int extras read as 0, and a missing byte array or string reads as null.
			Bundle bundle = intent.getExtras();
			byte[] byteArray = bundle.getByteArray("bytedata");
			int decodeTime = bundle.getInt("decodetime");
			int length = bundle.getInt("length");
			int type = bundle.getInt("type");
			String value = bundle.getString("value");

			Log.d(TAG, "MyBroadcastReceiver code:" + value);

			final JSONObject ret = new JSONObject();
            try {
				// Each byte becomes a signed number in a JSON array; for example, bytes 0x31 0x32
				// give [49,50]. A null array becomes JSON null, so the key is always present.
				ret.put("bytedata", (byteArray != null) ? new JSONArray(byteArray) : JSONObject.NULL);
                ret.put("decodetime", decodeTime);
                ret.put("length", length);
                ret.put("type", type);
				// The decoded text goes under "code", the same key the zkc receiver uses, so
				// JavaScript reads both scanners the same way.
				ret.put("code", value);

				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("UI thread", "I am the UI thread");
						sendCallbackResultJSON(mCallbackContext, PluginResult.Status.OK, ret);
					}
				});
            } catch (JSONException e) {
				mCallbackContext.error(String.format("Ww808Plugin - invalid return value. text: %s", value));
			}
		}
	};

	/**
	 * This broadcast receiver listens to broadcast that triggers the app to connect to a certain WiFi
	 *
	 */
	class ConnectToWifiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			try {
				String SSID = bundle.getString("ssid");
				String password = bundle.getString("password");
				
				// A connection is attempted only when both ssid and password are present; an
				// incomplete broadcast is ignored.
				if ( ( SSID != null ) && ( password != null ) ) {
					connectToWifi(SSID, password);
				}
			} catch (Exception e) {
			} 
		}
	};

	/**
	 * This broadcast receiver listens to broadcast that triggers the app to remove a certain WiFi
	 *
	 */
	class RemoveWifiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			try {
				String SSID = bundle.getString("ssid");
				
				// Without an ssid extra nothing is removed; as in the connect receiver, exceptions
				// are swallowed.
				if ( ( SSID != null ) ) {
					removeWifi(SSID);
				}
			} catch (Exception e) {
			} 
		}
	};

	/**
	 * This broadcast receiver listens to broadcast that triggers the app to add a shortcut to the lagersystem
	 *
	 */
	class AddShortcutBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The broadcast's extras are not read; every delivery makes a new pin request.
			addShortcut();
		}
	};
	
	/**
	 * This broadcast receiver listens to broadcast that triggers the app to receive dispatchKeyEvent intents
	 *
	 */
	class DispatchKeyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final JSONObject ret = new JSONObject();
            try {
				// Each key-event field is copied from an extra of the same name. Missing int and
				// long extras default to -1 and missing char extras to a space, so JavaScript can
				// tell which fields the sender left out.
				ret.put("action", intent.getIntExtra("action", -1));
				ret.put("characters", intent.getStringExtra("characters"));
				ret.put("deviceId", intent.getIntExtra("deviceId", -1));
				ret.put("displayLabel", intent.getCharExtra("displayLabel", ' '));
				ret.put("downTime", intent.getLongExtra("downTime", -1));
				ret.put("keyCode", intent.getIntExtra("keyCode", -1));
				ret.put("repeatCount", intent.getIntExtra("repeatCount", -1));
				ret.put("flags", intent.getIntExtra("flags", -1));
				ret.put("metaState", intent.getIntExtra("metaState", -1));
				ret.put("modifiers", intent.getIntExtra("modifiers", -1));
				ret.put("number", intent.getCharExtra("number", ' '));
				ret.put("scanCode", intent.getIntExtra("scanCode", -1));
				ret.put("unicodeChar", intent.getIntExtra("unicodeChar", -1));
				ret.put("source", intent.getIntExtra("source", -1));

				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("UI thread", "I am the UI thread");
						// Key events go only to the dispatch-key callback, never to the
						// scan-result callback.
						sendCallbackResultJSON(mCallbackContextDispatchKey, PluginResult.Status.OK, ret);
					}
				});
            } catch (JSONException e) {
				mCallbackContextDispatchKey.error("Ww808Plugin - invalid dispatch key event.");
			}
		}
	};
}
