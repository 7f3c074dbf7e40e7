/*
 * Entry activity that registers both plugins before super.onCreate, so the bridge built there
 * exposes them.
 */
package top.fenvivex.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(FenvivexPlugin.class);
		registerPlugin(FenvivexUpdater.class);
		super.onCreate(savedInstanceState);
	}
}
