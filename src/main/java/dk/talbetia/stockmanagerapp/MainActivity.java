package dk.talbetia.stockmanagerapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: the Cordova host loads config.xml, its plugins and the launch page. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
