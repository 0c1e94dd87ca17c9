/*
 * Robolectric tests start the main screen as the launcher would and operate its three sliders by
 * dragging their knobs with touch events sent to the window. They then check the slider labels,
 * modes and visibility, the app's state and what the camera did. launch stores the new activity in
 * main, which slider and drag read, so each later call works on the most recent launch.
 * connectMain is the usual start: the camera is started, the screen is launched, and the test
 * waits until the sliders show and the camera's video setting has arrived.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends CameraTestCase {

	private MainActivity main;

	private MainActivity launch() {
		// This is the launcher intent for the app's own package, so MainActivity starts as it
		// would from the home screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		main = controller.get();
		return main;
	}

	private void connectMain() throws Exception {
		startCamera();
		launch();
		waitFor("the sliders show", () -> main.findViewById(R.id.sliderGroup).getVisibility() == View.VISIBLE);
		// Waiting for slider 2's label, not just for visibility, ensures that the camera's
		// settings have been read before any drag.
		waitFor("the camera's settings arrive", () -> "1080P 25fps".equals(slider(R.id.sliderView2).blueText));
	}

	private SliderView slider(int id) {
		return (SliderView) main.findViewById(id);
	}

	/** Drags the slider's knob by dy, as a finger on the screen does, and lets it go there. */
	private void drag(int id, float dy) throws Exception {
		int[] at = new int[2];
		// Window coordinates are used because the events go to the decor view, which routes them
		// to the view under that point as a real touch would be routed.
		slider(id).findViewById(R.id.knob).getLocationInWindow(at);
		View window = main.getWindow().getDecorView();
		// The touch lands 10 px inside the knob's top-left corner so that the down event lands on
		// the knob.
		float x = at[0] + 10, y = at[1] + 10;
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves of dy/4 each; for example, dy = -300 gives steps of -75 and ends at y + dy.
		for (int i = 1; i <= 4; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
			// the knob moves under the finger
			idle();
		}
		// The finger lifts at the last moved position, so the knob is released where the drag
		// ended.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/**
	 * Removing guideShown makes this count as a first launch: the guide must be the first activity
	 * started, and the second launch must start none.
	 */
	@Test
	public void firstLaunchOpensGuideAndConnects() throws Exception {
		prefs().edit().remove("guideShown").commit();
		connectMain();

		assertEquals(QuickGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, prefs().getInt("language", -1));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.noWifiGroup).getVisibility());
		assertEquals("   8MP", slider(R.id.sliderView1).blueText);
		assertEquals("8MP 5sec/pic", slider(R.id.sliderView3).blueText);
		assertEquals("WVGA 100fps", slider(R.id.sliderView2).pinkText);

		// The second launch builds a new MainActivity with the preference now set, and the
		// next-started check reads that new screen.
		launch();
		assertNull("the guide opens once", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void withoutWifiTheNoWifiPanelStays() throws Exception {
		startCamera();
		setWifi(false);
		launch();
		// The 300 ms gives the screen time to react; session 0 shows that no camera session was
		// opened.
		idleFor(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.noWifiGroup).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sliderGroup).getVisibility());
		assertEquals(0, app.session);
	}

	/**
	 * Dragging slider 1 up takes a single photo and returns to idle; dragging it down starts
	 * burst, which hides the other two sliders; a shorter drag back up ends the burst.
	 */
	@Test
	public void photoSliderTakesPictureAndBurst() throws Exception {
		connectMain();
		drag(R.id.sliderView1, -300);
		File photo = new File(card, "DCIM/100MEDIA/IMG_0001.jpg");
		waitFor("the camera takes a photo", photo::exists);
		waitFor("the slider shows idle again", () -> app.photoMode == 0 && slider(R.id.sliderView1).iconPosition == 1);

		drag(R.id.sliderView1, 300);
		waitFor("burst shows", () -> slider(R.id.sliderView1).sliderMode == 2);
		assertEquals(2, slider(R.id.sliderView1).iconPosition);
		assertEquals(View.INVISIBLE, slider(R.id.sliderView2).getVisibility());
		assertEquals(View.INVISIBLE, slider(R.id.sliderView3).getVisibility());

		drag(R.id.sliderView1, -85);
		waitFor("burst stops", () -> slider(R.id.sliderView1).sliderMode == 0);
		assertEquals(View.VISIBLE, slider(R.id.sliderView3).getVisibility());
	}

	@Test
	public void videoSliderStartsAndStopsRecording() throws Exception {
		connectMain();
		drag(R.id.sliderView2, -300);
		waitFor("recording shows", () -> slider(R.id.sliderView2).sliderMode == 1);
		assertEquals(0, slider(R.id.sliderView2).iconPosition);
		assertEquals(View.INVISIBLE, slider(R.id.sliderView3).getVisibility());
		// sliderView1 takes a photo during video: its blue label shows the video resolution
		assertEquals("1080P", slider(R.id.sliderView1).blueText);

		drag(R.id.sliderView2, 85);
		waitFor("recording stops", () -> slider(R.id.sliderView2).sliderMode == 0);
		assertEquals(1, slider(R.id.sliderView2).iconPosition);
		assertEquals(View.VISIBLE, slider(R.id.sliderView3).getVisibility());
	}

	@Test
	public void timeLapseSliderStartsTimeLapse() throws Exception {
		connectMain();
		drag(R.id.sliderView3, -300);
		waitFor("time lapse shows", () -> slider(R.id.sliderView3).sliderMode == 1);
		assertEquals(1, app.timeLapseMode);
		assertEquals(View.INVISIBLE, slider(R.id.sliderView1).getVisibility());
		assertEquals(View.INVISIBLE, slider(R.id.sliderView2).getVisibility());
	}

	@Test
	public void oldFirmwareBringsUpdateDialog() throws Exception {
		// The camera is started with fw_name 0.2.50, and the main screen is expected to show the
		// firmware update dialog.
		startCamera("fw_name=0.2.50");
		launch();
		waitFor("the firmware dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("There is an update to the camera firmware", shadowOf(dialog).getMessage().toString());
		// The dialog's context must wrap the main activity itself, so the dialog shows in that
		// activity's window.
		assertSame("shown in the main screen's window", main, ((ContextWrapper) dialog.getContext()).getBaseContext());
	}

	@Test
	public void wifiChangeChecksConnectionAgain() throws Exception {
		connectMain();
		setWifi(false);
		// The connectivity broadcast is sent by hand after Wi-Fi is switched off; the screen is
		// expected to react to it by showing the no-Wi-Fi panel again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the no-Wi-Fi panel shows", () -> main.findViewById(R.id.noWifiGroup).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sliderGroup).getVisibility());
	}
}
