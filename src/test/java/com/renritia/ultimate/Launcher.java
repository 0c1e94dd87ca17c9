package com.renritia.ultimate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import camera.CameraStandIn;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (not part of the test run): the camera stand-in on 127.0.0.1 with an empty card, then
 * the app as the launcher opens it, on Wi-Fi and pointed at the stand-in. Prints what the main
 * screen shows once it shows its sliders.
 * mvn test -Dtest=Launcher
 */
public class Launcher extends CameraTestCase {

	@Test
	public void start() throws Exception {
		prefs().edit().putString("cameraAddress", "127.0.0.1").remove("guideShown").commit();
		camera = new CameraStandIn("127.0.0.1", card, new File("stubs/camera/settings.properties"), new File("stubs/camera/gps.nmea"));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		waitFor("the main screen shows its sliders", () -> main.findViewById(R.id.sliderGroup).getVisibility() == View.VISIBLE);
		idleFor(1000);

		System.out.println("Main screen, connected to the camera stand-in at 127.0.0.1:");
		print(main.getWindow().getDecorView(), "  ");
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("Opened on top, first launch: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof SliderView) {
			SliderView slider = (SliderView) view;
			System.out.println(indent + "slider (icon " + slider.iconMode + ", mode " + slider.sliderMode + ", knob at stop "
					+ slider.iconPosition + "): \"" + slider.blueText + "\" / \"" + slider.pinkText + "\"");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
