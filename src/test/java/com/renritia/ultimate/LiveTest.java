/*
 * Robolectric tests cover the live view screen, which shows camera frames and the GPS position
 * only while it is in the foreground, and the static PathProcessor helpers that parse NMEA GGA
 * sentences and split seconds into hours, minutes and seconds.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LiveTest extends CameraTestCase {

	@Test
	public void showsFramesAndPositionWhileShown() throws Exception {
		connect();
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
		LiveActivity live = controller.get();
		ImageView image = (ImageView) live.findViewById(R.id.liveImage);
		TextView position = (TextView) live.findViewById(R.id.gpsText);

		// The text is expected as latitude, longitude and altitude on three lines, in degrees with
		// º, minutes, and seconds to two decimals.
		waitFor("the position shows", () -> position.getText().length() > 0);
		String shown = "48º07'2.28\"N\n11º31'0.00\"E\n545.4 m";
		assertEquals(shown, position.getText().toString());
		// the stand-in's next sentences, a second apart, have no fix
		idleFor(1500);
		// A sentence with no fix must not clear or replace the last position shown.
		assertEquals(shown, position.getText().toString());
		waitFor("a frame shows", () -> image.getDrawable() != null);
		Drawable first = image.getDrawable();
		// Frames are compared by Drawable identity, so each new frame is expected to be a new
		// object.
		waitFor("the next frame shows", () -> image.getDrawable() != first);

		controller.pause();
		// The 300 ms lets a frame that is already under way land before the last one is recorded;
		// after 500 ms more, the very same Drawable must still be shown.
		idleFor(300);
		Drawable last = image.getDrawable();
		idleFor(500);
		assertSame("no frames once paused", last, image.getDrawable());
	}

	@Test
	public void closesWithoutConnection() {
		LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
		assertTrue(live.isFinishing());
	}

	@Test
	public void parsesGpggaSentences() {
		// Worked example: 3352.000,S is 33 degrees 52 minutes, 33 + 52/60 = 33.8666667, negative
		// for south; 15112.000,W is 151 + 12/60 = 151.2, negative for west; 235959.50 gives 23 h
		// 59 min 59.5 s.
		Bundle fix = PathProcessor.getDetailsFromString("$GPGGA,235959.50,3352.000,S,15112.000,W,1,08,0.9,-12.5,M,46.9,M,,*47");
		assertEquals(23, fix.getInt("hour"));
		assertEquals(59, fix.getInt("minute"));
		assertEquals(59.5, fix.getDouble("second"), 1e-9);
		assertEquals(-33.8666667, fix.getDouble("latitude"), 1e-6);
		assertEquals(-151.2, fix.getDouble("longitude"), 1e-6);
		assertEquals(-12.5, fix.getDouble("altitude"), 1e-9);
		assertEquals("33º52'0.00\"S", PathProcessor.convertGeoToMinutes(fix.getDouble("latitude"), true));
		assertEquals("151º12'0.00\"W", PathProcessor.convertGeoToMinutes(fix.getDouble("longitude"), false));

		// Empty position fields still give the time, but they give no latitude key at all rather
		// than a zero.
		Bundle noFix = PathProcessor.getDetailsFromString("$GPGGA,123520.00,,,,,0,00,,,M,,M,,*4F");
		assertEquals(12, noFix.getInt("hour"));
		assertFalse(noFix.containsKey("latitude"));

		// This sentence ends after the second M with fewer fields than a full GGA line, and the
		// parser is expected to return null.
		assertNull("a field missing", PathProcessor.getDetailsFromString("$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M"));
	}

	@Test
	public void convertsSecondsToHoursMinutesSeconds() {
		// 3725.5 s = 3600 + 120 + 5.5, which is 1 h, 2 min and 5.5 s.
		Bundle b = PathProcessor.convertTimeToDictionary(3725.5);
		assertEquals(1, b.getInt("hour"));
		assertEquals(2, b.getInt("minute"));
		assertEquals(5.5, b.getDouble("second"), 1e-9);
	}
}
