/*
 * Shows the camera's live image and GPS readout while the screen is in front. onResume checks the
 * connection, sets shown, sends the start-data command and asks for one image. Each finished
 * download arrives as a local broadcast and is drawn, and while shown is true it asks for the
 * next, so frames come one at a time. onPause clears shown and sends the stop command.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The camera's live picture, asked for frame after frame while the screen is shown, and its GPS
 * position.
 */
public class LiveActivity extends Activity {

	/**
	 * Gates the frame-after-frame loop: a frame arriving after onPause is still drawn but asks for
	 * no other.
	 */
	private boolean shown = false;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RENRITIAApplication app = (RENRITIAApplication) getApplication();
			String action = intent.getAction();
			if (action.equals(RENRITIAApplication.liveMJPEGDownloadCompleteNotification)) {
				byte[] image = intent.getByteArrayExtra("image");
				ImageView iv = (ImageView) findViewById(R.id.liveImage);
				iv.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				if (shown) {
					app.getLiveMJPEG();
				}
			}
			if (action.equals(RENRITIAApplication.liveGPSNotification)) {
				// A null bundle or one without latitude leaves the previous readout on screen.
				Bundle b = PathProcessor.getDetailsFromString(intent.getStringExtra("gps"));
				if (b != null && b.containsKey("latitude")) {
					TextView tv = (TextView) findViewById(R.id.gpsText);
					tv.setText(PathProcessor.convertGeoToMinutes(b.getDouble("latitude"), true) + "\n"
							+ PathProcessor.convertGeoToMinutes(b.getDouble("longitude"), false) + "\n"
							+ b.getDouble("altitude") + " m");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_live);

		// One receiver gets two filters, one per notification; the single unregister in onDestroy
		// removes both.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.liveMJPEGDownloadCompleteNotification));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.liveGPSNotification));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		if (!app.checkConnection()) {
			finish();
		} else {
			shown = true;
			app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandStartData);
			app.getLiveMJPEG();
		}
	}

	@Override
	protected void onPause() {
		shown = false;
		((RENRITIAApplication) getApplication()).sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandStopData);
		super.onPause();
	}
}
