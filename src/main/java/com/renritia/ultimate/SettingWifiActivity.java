/*
 * Edits the camera's Wi-Fi name, starting from app.wifiName. On save it sends the encoded name,
 * then the auto-restart command, and closes.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Renames the camera's Wi-Fi network; the camera's Wi-Fi then restarts.
 */
public class SettingWifiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_wifi);

		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		((EditText) findViewById(R.id.wifiEdit)).setText(app.wifiName);
		((Button) findViewById(R.id.saveButton)).setText(app.getString("OK"));
	}

	public void saveClick(View v) {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		// The raw text is percent-encoded below, so "My Cam" is sent as "My%20Cam".
		String name = ((EditText) findViewById(R.id.wifiEdit)).getText().toString();
		// The name goes into the command's URL
		app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetWifi, Uri.encode(name));
		// Issued only after the rename call, keeping the two commands in this order.
		app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandSetWifiAutoRestart);
		finish();
	}
}
