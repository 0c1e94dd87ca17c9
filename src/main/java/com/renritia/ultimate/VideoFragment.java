/*
 * Shows one video inside a pager page. newInstance stores folder, filename and isRenritia in the
 * arguments, and onCreate reads them back, so instances must come from newInstance. Each onResume
 * sets the video source and player listeners, shows the loading text, applies the font and button
 * visibility, and registers a receiver for the pager-changed broadcast; onStop unregisters it. The
 * play button starts the video, and the CustomVideoView play and pause callbacks hide and show
 * that button.
 */
package com.renritia.ultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays one video, streamed from the camera when isRenritia is set and otherwise read from the album
 * folder, and pauses when the pager changes page.
 */
public class VideoFragment extends Fragment {

	/**
	 * Chooses the source in loadVideo and which of downloadButton and facebookButton setLanguage
	 * shows.
	 */
	private boolean isRenritia;
	private String filename;
	private String folder;
	
	public static VideoFragment newInstance(String folder, String filename, boolean isRenritia) {
		VideoFragment newFragment = new VideoFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRenritia", isRenritia);
		args.putString("filename", filename);
		args.putString("folder", folder);
		newFragment.setArguments(args);

		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments is null unless the fragment was built by newInstance, in which case these
		// calls throw.
		this.isRenritia = getArguments().getBoolean("isRenritia");
		this.filename = getArguments().getString("filename");
		this.folder = getArguments().getString("folder");
	}

	@Override
	public void onStop() {
		// Pairs with the registration in onResume, so a stopped fragment receives no pause
		// requests.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The view from onCreateView exists by now, which loadVideo and setLanguage need for their
		// getView lookups.
		loadVideo();
		setLanguage();
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(RENRITIAApplication.pagerChangedPageNotification));
		
		RENRITIAApplication app = (RENRITIAApplication)getActivity().getApplication();
		
		// This check runs after setLanguage, so its result decides the download button's final
		// visibility, overriding what isRenritia gave it there.
		File file = new File(app.getAlbumStorageDir(), filename);
		Button downloadButton = (Button) getView().findViewById(R.id.downloadButton);
		if (!file.exists()) {
			downloadButton.setVisibility(View.VISIBLE);
			
			// Thumbnail name: "_thm" is inserted before the last four characters, so clip.mp4
			// becomes clip_thm.mp4. A filename shorter than four characters makes substring throw.
			String tname = filename.substring(0, filename.length()-4) + "_thm" + filename.substring(filename.length()-4);
			
			// The button stays hidden while either the video or its thumbnail is being downloaded.
			if (app.isDownloading(filename) || app.isDownloading(tname)) {
				downloadButton.setVisibility(View.INVISIBLE);
			} else {
				downloadButton.setVisibility(View.VISIBLE);
			}
		} else {
			downloadButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_video, container, false);
		
		Button button = (Button) fragmentView.findViewById(R.id.playButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The VideoView is looked up at click time, from the fragment's current view.
				VideoView vv = (VideoView)getView().findViewById(R.id.videoView);
				Log.i("Clicked","Clicked");
				if (vv == null) {
					Log.i("Clicked","NULL");
				} else {
					vv.start();
				}
			}
		});
		
		return fragmentView;
	}
	
		@Override
		public void onPause() {
			super.onPause();
		}
		
		/**
		 * Must run after onCreateView, since every lookup here goes through getView; the layout's
		 * videoView is cast to CustomVideoView.
		 */
		public void loadVideo() {
			final CustomVideoView videoView = (CustomVideoView) getView().findViewById(R.id.videoView);
			
			if (isRenritia) {
				// Camera files are streamed over HTTP from the camera's address as folder/filename.
				videoView.setVideoURI(Uri.parse(((RENRITIAApplication)getActivity().getApplication()).cameraURL("http://192.168.42.1/" + folder + "/" + filename)));
			} else {
				RENRITIAApplication app = (RENRITIAApplication)getActivity().getApplication();
				File path = app.getAlbumStorageDir();
				File file = new File(path, filename);
				
				// For a local file that doesn't exist, no source is set, yet the loading text
				// below is still shown.
				if (file.exists()) {
					videoView.setVideoURI(Uri.parse(file.getAbsolutePath()));
				}
			}
			
			// A new MediaController is attached on every resume.
			videoView.setMediaController(new MediaController(getActivity()));
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Preparation finishes asynchronously, so the fragment may no longer be
					// showing; isVisible guards the getView lookup, which is null once the view is
					// gone.
					if (VideoFragment.this.isVisible()) {
						videoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						TextView text = (TextView)getView().findViewById(R.id.loadingText);
						text.setVisibility(View.INVISIBLE);
					}
					
					int height = mp.getVideoHeight();
					int width = mp.getVideoWidth();
					// Stores the video's pixel size on the custom view and runs a measure pass
					// with it, even when the fragment is not visible.
					videoView.w = width;
					videoView.h = height;
					videoView.measure(videoView.w, videoView.h); 
					
					Log.i("video", "Size: " + width + " " + height);
				}
			});
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			
			// Keeps the play button hidden while playing and shown while paused.
			videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
				
				@Override
				public void onPlay() {
					Button button = (Button) getView().findViewById(R.id.playButton);
					button.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onPause() {
					Button button = (Button) getView().findViewById(R.id.playButton);
					button.setVisibility(View.VISIBLE);
				}
			});
			
			// Stays shown until onPrepared hides it.
			TextView text = (TextView)getView().findViewById(R.id.loadingText);
			text.setVisibility(View.VISIBLE);
		}
		
		private void setLanguage() {
			RENRITIAApplication app = (RENRITIAApplication)getActivity().getApplication();
			//Load text
			TextView txt = (TextView)getView().findViewById(R.id.loadingText);
			// The loading text is fetched from the application by key.
			txt.setText(app.getString("loading"));
			
			//Get font
		    Typeface face= Typeface.createFromAsset(getActivity().getAssets(), "fonts/BrNBd.ttf");
			txt.setTypeface(face);
			
			Button downloadButton = (Button) getView().findViewById(R.id.downloadButton);
			
			Button facebookButton = (Button) getView().findViewById(R.id.facebookButton);
			
			// Camera videos get downloadButton and local ones facebookButton; onResume may still
			// change downloadButton afterwards.
			if (!isRenritia) {
				downloadButton.setVisibility(View.INVISIBLE);
				facebookButton.setVisibility(View.VISIBLE);
			} else {
				downloadButton.setVisibility(View.VISIBLE);
				facebookButton.setVisibility(View.INVISIBLE);
			}
		}
		
		//Receivers
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			// Any pager-changed broadcast pauses this fragment's video if it is playing. getView
			// is checked because it is null when the fragment has no view.
			@Override
			public void onReceive(Context context, Intent intent) {
				//Pause video
				if (getView() != null) {
				    VideoView videoView = (VideoView) getView().findViewById(R.id.videoView);
				    if (videoView != null && videoView.isPlaying()) {
				    	videoView.pause();
				    }				
				}
			}
		};
}
