/*
 * Plays a video from a fixed local camera address on a landscape, title-less screen. Each time the
 * screen resumes it asks the application whether a connection exists and finishes if not.
 * Otherwise it reads the "folder" extra, builds the stream address through the application's
 * cameraURL, and shows a localized loading label that is hidden once the player is prepared.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoViewActivity extends Activity {

	private String folder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    // The title feature has to be requested before setContentView installs the layout, because
	    // Android rejects window features requested after content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	    setContentView(R.layout.activity_video_view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		RENRITIAApplication renritiaApplication = ((RENRITIAApplication)getApplication());		
		if (!renritiaApplication.checkConnection()) {
			finish();
		} else {
			// The folder is read again on every resume and stored before loadVideo, which builds
			// the stream address from it.
			folder = this.getIntent().getStringExtra("folder");
			loadVideo();

			setLanguage();
		}
	}
	private void setLanguage() {		
		RENRITIAApplication renritiaApplication = ((RENRITIAApplication)getApplication());

		TextView textView;
		textView = (TextView)this.findViewById(R.id.loadingText);
		textView.setText(renritiaApplication.getString("loading")); 
	}

	private void loadVideo(){

		Log.i("loadVideo", "Starting to play "+folder);

		final VideoView vv = (VideoView) this.findViewById(R.id.videoView);
		vv.setVideoURI(Uri.parse(((RENRITIAApplication)getApplication()).cameraURL("http://192.168.42.1/" + folder)));

		MediaController mediaController = new MediaController(this);
		vv.setMediaController(mediaController);

		vv.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only after preparation. The view's background is then made
				// transparent and the loading label hidden, so the label stays visible while the
				// stream is still buffering.
				vv.start();
				vv.setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				TextView textView = (TextView)VideoViewActivity.this.findViewById(R.id.loadingText);
				textView.setVisibility(View.INVISIBLE);
			}
		});
	}

}
