/*
 * Main screen of the camera app: it shows either a no-connection message or three sliders whose
 * labels and positions mirror the photo and video settings held on the application object. One
 * receiver handles four local broadcast actions, and each action repaints only its part of the
 * screen. onResume and focus changes repaint everything through populateViews. On first launch the
 * quick guide opens once, using the "guideShown" preference as a flag.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MainActivity extends Activity {
	/**
	 * One receiver serves all four registrations, and each action refreshes only the matching
	 * part. The connection action reruns populateViews so the screen can swap between the
	 * no-connection group and the sliders.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(RENRITIAApplication.deviceStateNotification))
				updateState();
			if (action.equals(RENRITIAApplication.photoStateNotification))
				updatePhotoSetting();
			if (action.equals(RENRITIAApplication.videoStateNotification))
				updateVideoSetting();
			if (action.equals(RENRITIAApplication.connectedStateNotification))
				populateViews();
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The same receiver is added once per action, so the single unregister call in onDestroy
		// removes all four registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.deviceStateNotification));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.videoStateNotification));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.photoStateNotification));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.connectedStateNotification));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    // A missing key reads as 0, so a fresh install shows the guide. The flag is written right
	    // after the guide starts, so the guide is shown only once even if the user leaves it at
	    // once.
	    int guideShown = settings.getInt("guideShown", 0);
	
	    if (guideShown == 0)
	    {
	    	Intent intent = new Intent( this, QuickGuideActivity.class);
	    	startActivity( intent);
	    	
    		SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("guideShown", 1);
	    	editor.commit();
	    }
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
		app.currentActivity = this;
		app.checkConnection(true);
		
		// populateViews sets group visibility and slider modes first. setLanguage then applies
		// translated labels and the font and rebuilds the photo and video slider texts, since
		// those texts contain translated unit strings.
		populateViews();
		setLanguage();
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Repaints on every focus change, gaining or losing, so the screen shows current settings
		// when it comes back from an overlaid window.
		populateViews();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void populateViews()
	{
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		// When connected, the slider group replaces the no-connection group and all three sliders
		// are refreshed. When not connected, only visibility changes and slider contents stay as
		// they were.
		if ( app.checkConnection() )
		{
			View v = findViewById(R.id.noWifiGroup);
			v.setVisibility(View.INVISIBLE);

			v = findViewById(R.id.sliderGroup);
			v.setVisibility(View.VISIBLE);

			updatePhotoSetting();
			updateVideoSetting();
			updateState();
		}
		else
		{
			View v = findViewById(R.id.noWifiGroup);
			v.setVisibility(View.VISIBLE);

			v = findViewById(R.id.sliderGroup);
			v.setVisibility(View.INVISIBLE);
		}		
	}
	
	private void setLanguage()
	{
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		// The font is loaded from assets on every call. The version text gets the font, but its
		// content is not changed here.
		Typeface typeface = Typeface.createFromAsset( getAssets(), "fonts/BrNBd.ttf");
		
		TextView tv = (TextView) findViewById(R.id.liveText);
		tv.setText(app.getString("LIVE"));
		tv.setTypeface(typeface);

		tv = (TextView) findViewById(R.id.libraryText);
		tv.setText(app.getString("#MOMENTS"));
		tv.setTypeface(typeface);
		
		tv = (TextView) findViewById(R.id.settingText);
		tv.setText(app.getString("SETTINGS"));
		tv.setTypeface(typeface);
		
		tv = (TextView) findViewById(R.id.noWifiText);
		tv.setText(app.getString("Connect your UltiMate to your end device"));
		tv.setTypeface(typeface);
		
		tv = (TextView) findViewById(R.id.versionText);
		tv.setTypeface(typeface);
		
		updatePhotoSetting();
		updateVideoSetting();
	}
	
    public void settingClick(View v)
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		// Settings, like live view below, opens only when connected; otherwise the tap does
		// nothing.
		if ( app.checkConnection() )
		{
	    	Intent intent = new Intent( this, SettingActivity.class);
	    	startActivity( intent);
		}
    }
	
	
    /**
     * The library always opens. Without a connection it gets isRenritia false and no folder; with one
     * it browses DCIM on the device.
     */
    public void libraryClick(View v)
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();

		Intent intent = new Intent( this, LibraryActivity.class);
		    
		if ( ! app.checkConnection() )
		{
			intent.putExtra("isRenritia", false);
		}
		else
		{
			intent.putExtra("folder", "DCIM");
			intent.putExtra("isRenritia", true);
		}
	    	
    	startActivity( intent);
    }
    
    public void liveClick(View v)
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
	    if ( app.checkConnection() )
	    {
	    	Intent intent = new Intent( this, LiveActivity.class);
	    	startActivity( intent);
	    }
    }
    
    private void updatePhotoSetting()
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		SliderView sv1 = (SliderView) findViewById(R.id.sliderView1);
		SliderView sv3 = (SliderView) findViewById(R.id.sliderView3);
		
    	// These feed the blue and pink texts of slider 3; for example, a value of 5 gives "5"
    	// followed by the translated "sec/pic" unit.
    	String text = app.timeLapseValue + app.getString("sec/pic");
    	String text2 = app.timeLapseValue2 + app.getString("sec/pic");

        // photoResolution 0, 1 and 2 give 16MP, 8MP and 5MP; any other value leaves the previous
        // texts of both sliders in place.
        switch ( app.photoResolution )
        {
	        case 0:	
	            sv1.blueText = "   16MP";
	            sv1.pinkText = "16MP BURST";
	            sv3.blueText = "16MP " + text;
	            sv3.pinkText = "16MP " + text2;
	        	break;
	        case 1:	       	
	            sv1.blueText = "   8MP";
	            sv1.pinkText = "8MP BURST";
	            sv3.blueText = "8MP " + text;
	            sv3.pinkText = "8MP " + text2;
	        	break;
	        case 2:	       	
	            sv1.blueText = "   5MP";
	            sv1.pinkText = "5MP BURST";
	            sv3.blueText = "5MP " + text;
	            sv3.pinkText = "5MP " + text2;
	        	break;
        }
        
        // In videoMode 1, slider 1's blue text shows the video resolution instead of the photo
        // size; for example, videoResolution 12 gives "720P", and unknown codes give an empty
        // label. The pink burst text keeps the photo size.
        if ( 1 == app.videoMode )
        {
	        switch ( app.videoResolution )
	        {
	    	        case 3:
			            sv1.blueText = "1080P";
	    	        	break;
	    	        case 12:
			            sv1.blueText = "720P";
	    	        	break;
	    	        case 13:
			            sv1.blueText = "720P";
	    	        	break;
	    	        case 5:
			            sv1.blueText = "1080i";
	    	        	break;
	        
	    	        default:
			            sv1.blueText = "";
	    	        	break;
	        	
	        }
        }
        
    	sv1.populateView();
    	sv3.populateView();
    }
    
	private void updateVideoSetting()
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		SliderView sv2 = (SliderView) findViewById(R.id.sliderView2);
		
        // Each known code maps to a label and a nominal frame rate passed through getRealFPS. For
        // example, 13 gives "720P " plus getRealFPS(30) plus the translated "fps". Unknown codes
        // give an empty blue text.
        switch ( app.videoResolution )
        {
	        case 3:
	            sv2.blueText = "1080P " + app.getRealFPS(30) + app.getString("fps");
	        	break;
	        case 12:
	            sv2.blueText = "720P " + app.getRealFPS(60) + app.getString("fps");
	        	break;
	        case 13:
	            sv2.blueText = "720P " + app.getRealFPS(30) + app.getString("fps");
	        	break;
	        case 5:
	            sv2.blueText = "1080i " + app.getRealFPS(60) + app.getString("fps");
	        	break;
        
	        default:
	            sv2.blueText = "";
	        	break;
        }
        
        // The pink text does not depend on videoResolution and always uses getRealFPS(120).
        sv2.pinkText = "WVGA " + app.getRealFPS(120) + app.getString("fps");

    	sv2.populateView();
    }

	private void updateState()
    {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		
		SliderView sv1 = (SliderView) findViewById(R.id.sliderView1);
		SliderView sv2 = (SliderView) findViewById(R.id.sliderView2);
		SliderView sv3 = (SliderView) findViewById(R.id.sliderView3);
		
        // The photo modes are tested before the time-lapse modes, so photoMode 1 or 2 wins even
        // when timeLapseMode is also set. Only the matching slider stays visible, with mode and
        // icon position 1/0 or 2/2. When no mode is set, all three sliders show in mode 0 at icon
        // position 1.
        if( 0 == app.videoMode )
        {
        	sv2.sliderMode = 0;
        	sv2.iconPosition = 1;
        	
            if( 1 == app.photoMode )
            {
                sv1.setVisibility(View.VISIBLE);
                sv2.setVisibility(View.INVISIBLE);
                sv3.setVisibility(View.INVISIBLE);
                sv1.sliderMode = 1;
                sv1.iconPosition = 0;
            }
            else if( 2 == app.photoMode )
            {
                sv1.setVisibility(View.VISIBLE);
                sv2.setVisibility(View.INVISIBLE);
                sv3.setVisibility(View.INVISIBLE);
                sv1.sliderMode = 2;
                sv1.iconPosition = 2;
            }
            else if( 1 == app.timeLapseMode ) 
            {
                sv1.setVisibility(View.INVISIBLE);
                sv2.setVisibility(View.INVISIBLE);
                sv3.setVisibility(View.VISIBLE);
                sv3.sliderMode = 1;
                sv3.iconPosition = 0;
            }
            else if( 2 == app.timeLapseMode )
            {
                sv1.setVisibility(View.INVISIBLE);
                sv2.setVisibility(View.INVISIBLE);
                sv3.setVisibility(View.VISIBLE);
                sv3.sliderMode = 2;
                sv3.iconPosition = 2;
            } 
            else
            {
                sv1.setVisibility(View.VISIBLE);
                sv1.sliderMode = 0;
                sv1.iconPosition = 1;
                sv2.setVisibility(View.VISIBLE);
                sv2.sliderMode = 0;
                sv2.iconPosition = 1;
                sv3.setVisibility(View.VISIBLE);
                sv3.sliderMode = 0;
                sv3.iconPosition = 1;
            }
        }
        else
        {
            // Any nonzero videoMode shows sliders 1 and 2 and hides slider 3. Slider 1 is hidden
            // again when dual_stream is nonzero or videoMode is not 1; for example, videoMode 2
            // leaves slider 2 alone in mode 2 at icon position 2.
            sv1.setVisibility(View.VISIBLE);
            sv2.setVisibility(View.VISIBLE);
            sv3.setVisibility(View.INVISIBLE);
            sv1.sliderMode = 1;
            // With dual_stream 0, slider 1 sits at icon position 0 when photoMode is 1 and at 1
            // otherwise.
            if ( 0 == app.dual_stream )
            {
                if( 1 == app.photoMode )
                {
                    sv1.iconPosition = 0;
                }
	            else
	            {
	                sv1.iconPosition = 1;
	            }
                sv1.setVisibility(View.VISIBLE);
            }
            else
            {
                sv1.setVisibility(View.INVISIBLE);
            }
            if( 1 == app.videoMode )
            {
                sv2.sliderMode = 1;
                sv2.iconPosition = 0;
            }
            else
            {
                sv1.setVisibility(View.INVISIBLE);
                sv2.sliderMode = 2;
                sv2.iconPosition = 2;
            }
        }
        
        // updatePhotoSetting repaints sliders 1 and 3, including the video label on slider 1, so
        // only slider 2 needs its own repaint here.
        updatePhotoSetting();
        sv2.populateView();
    }
}
