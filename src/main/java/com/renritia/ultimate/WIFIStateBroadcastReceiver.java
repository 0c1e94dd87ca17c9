/*
 * Forwards every broadcast it receives as a local broadcast with the application's
 * connectedStateNotification action and no extras, so components inside the app can react.
 */
package com.renritia.ultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class WIFIStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		Log.i("WIFI State", "Wifi status changed");
    	
    	//Create intent and send
    	Intent deviceNotificationIntent = new Intent(RENRITIAApplication.connectedStateNotification);            	
		// A local broadcast is delivered only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(deviceNotificationIntent);
    }
    
}
