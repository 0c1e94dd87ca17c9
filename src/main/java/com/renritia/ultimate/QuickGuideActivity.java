/*
 * Shows the guide layout without a title bar; closeClick, given the tapped view, just finishes the
 * activity.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Shows the quick guide; a tap anywhere closes it.
 */
public class QuickGuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quick_guide);
	}

	public void closeClick(View v) {
		finish();
	}
}
