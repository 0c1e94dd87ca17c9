/*
 * Pages through the file names passed in the intent and opens at the intent's index. Each name
 * ending in .jpg, in any case, gets a PhotoFragment and any other name gets a VideoFragment. Every
 * page change is sent as a local broadcast. The button handlers take the current page's name from
 * the same list, so files must not be null.
 */
package com.renritia.ultimate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * Pages through a folder's photos and videos, starting at the tapped one. It holds the handlers of
 * the download and Facebook buttons of its fragments.
 */
public class PhotoVideoViewActivity extends FragmentActivity {

	private String folder;
	private ArrayList<String> files;
	private ArrayList<String> thumbs;
	private boolean isRenritia;
	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_video_view);

		Intent intent = getIntent();
		folder = intent.getStringExtra("folder");
		files = intent.getStringArrayListExtra("files");
		thumbs = intent.getStringArrayListExtra("thumbs");
		isRenritia = intent.getBooleanExtra("isRenritia", false);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				String filename = files.get(position);
				if (filename.toLowerCase().endsWith(".jpg")) {
					return PhotoFragment.newInstance(folder, filename, isRenritia);
				}
				return VideoFragment.newInstance(folder, filename, isRenritia);
			}

			@Override
			public int getCount() {
				return files.size();
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RENRITIAApplication) getApplication()).sendLocalBroadcast(new Intent(RENRITIAApplication.pagerChangedPageNotification));
			}
		});
		// Called after the adapter is set; ViewPager clamps an index past either end to the first
		// or last page.
		pager.setCurrentItem(intent.getIntExtra("index", 0));
	}

	/**
	 * Saves the shown camera file into the album, with its "_thm" companion where the listing had
	 * one, and hides the button while they download.
	 */
	public void downloadClick(View v) {
		RENRITIAApplication app = (RENRITIAApplication) getApplication();
		String filename = files.get(pager.getCurrentItem());
		app.getURLFileToGallery("http://192.168.42.1/" + folder + "/" + filename, filename);
		if (thumbs != null && thumbs.contains(filename)) {
			// Puts "_thm" before the last four characters, taken as the extension: "VID_1.MP4"
			// becomes "VID_1_thm.MP4". The name must have at least four characters.
			String tname = filename.substring(0, filename.length() - 4) + "_thm" + filename.substring(filename.length() - 4);
			app.getURLFileToGallery("http://192.168.42.1/" + folder + "/" + tname, tname);
		}
		// Hidden as soon as the download calls return; nothing here waits for them to finish or
		// shows the button again.
		v.setVisibility(View.INVISIBLE);
	}

	public void facebookClick(View v) {
		Intent intent = new Intent(this, FBUploadActivity.class);
		intent.putExtra("filename", files.get(pager.getCurrentItem()));
		startActivity(intent);
	}
}
