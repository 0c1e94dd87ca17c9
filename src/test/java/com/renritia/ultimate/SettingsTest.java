/*
 * Robolectric tests run the settings screen against the camera. They check that its status texts
 * and list rows show the camera's values, and that changes made in the value, time and Wi-Fi
 * screens reach the camera and come back after a re-read. open waits for both the storage text and
 * app.wifiName, which together show that the first read has ended. reopen clears wifiName and
 * pauses and resumes the screen, so its wait ends only after a fresh read. Rows are read by
 * position with row and tapped with tapRow; the screens they open are built from the returned
 * intent, and camera asks the camera directly what it stored.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends CameraTestCase {

	/**
	 * Set by open; row, tapRow and reopen all use it, so open must run first.
	 */
	private ActivityController<SettingActivity> controller;

	private SettingActivity open() throws Exception {
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		waitFor("the camera's values show", () -> text(controller.get(), R.id.storageText).length() > 0 && app.wifiName.length() > 0);
		return controller.get();
	}

	/** Back on the settings screen, once the camera's values are read again. */
	private void reopen() throws Exception {
		// Without clearing wifiName first, the wait below would pass at once on the old value.
		app.wifiName = "";
		controller.pause().resume();
		waitFor("the camera's values show again", () -> app.wifiName.length() > 0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String row(int position) {
		ListView list = (ListView) controller.get().findViewById(R.id.valuesList);
		// A fresh row is built from the adapter with a null recycled view, so it shows the
		// adapter's current data.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.titleText)).getText() + ": " + ((TextView) row.findViewById(R.id.valueText)).getText();
	}

	/** Taps a row of the settings list; returns what it opened. */
	private Intent tapRow(int position) {
		ListView list = (ListView) controller.get().findViewById(R.id.valuesList);
		list.performItemClick(null, position, position);
		// Returns null if the tap opened nothing; each call consumes the intent it returns.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Opens the value picker a row opened and taps its value at position. */
	private void pick(Intent picker, int position) throws Exception {
		Activity values = Robolectric.buildActivity(SettingValueActivity.class, picker).setup().get();
		((ListView) values.findViewById(R.id.valuesList)).performItemClick(null, position, position);
		// A value screen is expected to close itself once a value is picked.
		assertTrue(values.isFinishing());
	}

	/** What the camera answers for a setting, asked directly. */
	private static String camera(String key) throws Exception {
		// The key is sent with an empty value, and the reply is name=value lines after a first
		// rval line.
		try (InputStream in = new URL("http://" + ADDRESS + "/cgi-bin/control?cmd=setting_get&" + key + "=").openStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// (?s) lets . span lines, and the key's line needs a newline on each side; for
			// example, "rval=OK\nwhite_balance=13\ncmd=setting_get\n" gives "13". If the line is
			// missing, nothing matches and the whole reply comes back unchanged.
			return reply.replaceAll("(?s).*\n" + key + "=([^\n]*)\n.*", "$1");
		}
	}

	/**
	 * Rows are expected at fixed list positions; the clock row is matched by a pattern because it
	 * shows the current camera time.
	 */
	@Test
	public void showsCameraStatusAndSettings() throws Exception {
		// White balance 11 is not in the row's index list: the row stays empty
		connect("white_balance=11", "reserved_b=2");
		SettingActivity settings = open();
		assertEquals("80%", text(settings, R.id.batteryText));
		assertEquals("2.0 GB / 8.0 GB", text(settings, R.id.storageText));
		assertEquals("0.2.64", text(settings, R.id.versionText));
		assertEquals("8MP", text(settings, R.id.photoSettingText));
		assertEquals("1080P 25fps", text(settings, R.id.videoSettingText));
		assertEquals("8MP 30sec/pic", text(settings, R.id.burstSettingText2));
		assertEquals("EV bias: 6", row(4));
		assertEquals("Date/Time Stamp on Video: On", row(5));
		assertEquals("Looping Mode: Enable", row(8));
		assertEquals("White Balance: ", row(9));
		assertEquals("Frame Rate: 50Hz", row(10));
		assertEquals("Serial Number: UM00012345", row(15));
		assertEquals("Language: English", row(16));
		assertTrue(row(13).matches("Date / Time: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
	}

	@Test
	public void quickPicksSendAndRedraw() throws Exception {
		connect();
		SettingActivity settings = open();
		settings.findViewById(R.id.photoSettingText).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.photoSettingBox).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.clearButton).getVisibility());
		// The tags are strings, and findViewWithTag compares with equals, so "0" finds the choice
		// view tagged "0".
		settings.findViewById(R.id.photoSettingBox).findViewWithTag("0").performClick();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.photoSettingBox).getVisibility());
		waitFor("16MP shows", () -> text(settings, R.id.photoSettingText).equals("16MP"));

		settings.findViewById(R.id.videoSettingText).performClick();
		settings.findViewById(R.id.videoSettingBox).findViewWithTag("1").performClick();
		waitFor("1080i shows", () -> text(settings, R.id.videoSettingText).equals("1080i 50fps"));

		settings.findViewById(R.id.burstSettingText2).performClick();
		settings.findViewById(R.id.burstSettingBox).findViewWithTag("5").performClick();
		waitFor("the pink interval shows", () -> text(settings, R.id.burstSettingText2).equals("16MP 60sec/pic"));
		// The burst pick changes only the interval in the pink text, and both texts are expected
		// to carry 16MP from the earlier photo pick.
		assertEquals("16MP 5sec/pic", text(settings, R.id.burstSettingText));

		settings.findViewById(R.id.burstSettingText).performClick();
		// The clear button is expected to hide the open box without a pick.
		settings.findViewById(R.id.clearButton).performClick();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.burstSettingBox).getVisibility());
	}

	@Test
	public void pickedValueIsSentThroughIndexAndReadBack() throws Exception {
		connect();
		open();
		// List position 10 is expected to reach the camera as 13 and row 9 to read back as
		// Outdoor, so the picker's position is translated through the row's index list in both
		// directions.
		Intent picker = tapRow(9);
		pick(picker, 10);
		reopen();
		assertEquals("13", camera("white_balance"));
		assertEquals("White Balance: Outdoor", row(9));

		pick(tapRow(10), 0);
		reopen();
		assertEquals("Frame Rate: 60Hz", row(10));
	}

	@Test
	public void languageFollowsPick() throws Exception {
		connect();
		SettingActivity settings = open();
		// Position 1 is expected to store language 1 in the preferences; the German texts only
		// appear after reopen redraws the screen.
		pick(tapRow(16), 1);
		assertEquals(1, prefs().getInt("language", 0));
		reopen();
		assertEquals("Einstellungen", text(settings, R.id.settingText));
		assertEquals("Sprache: Deutsch", row(16));
		assertEquals("Weißabgleich: Automatisch", row(9));
		assertEquals("8MP 5Sek/Bild", text(settings, R.id.burstSettingText));
	}

	@Test
	public void setsCameraClock() throws Exception {
		connect();
		open();
		// The time screen is built from the row 13 intent; DatePicker months count from 0, so 11
		// shows as 12 in the row.
		Activity time = Robolectric.buildActivity(SettingTimeActivity.class, tapRow(13)).setup().get();
		((DatePicker) time.findViewById(R.id.datePicker)).updateDate(2030, 11, 24);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(22);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentMinute(15);
		time.findViewById(R.id.saveButton).performClick();
		assertTrue(time.isFinishing());
		reopen();
		assertEquals("Date / Time: 12/24/2030 22:15", row(13));
	}

	@Test
	public void renamesCameraWifi() throws Exception {
		connect();
		open();
		Activity wifi = Robolectric.buildActivity(SettingWifiActivity.class, tapRow(14)).setup().get();
		EditText name = (EditText) wifi.findViewById(R.id.wifiEdit);
		assertEquals("ActionCam", name.getText().toString());
		// Spaces and & must be URL-encoded for the name to reach the camera whole, because &
		// separates query parameters.
		name.setText("My Cam & Co");
		wifi.findViewById(R.id.saveButton).performClick();
		assertTrue(wifi.isFinishing());
		reopen();
		assertEquals("My Cam & Co", app.wifiName);
		assertEquals("0", camera("wifi_set"));
	}

	@Test
	public void formatsCardAndTurnsWifiOffAfterYes() throws Exception {
		connect();
		app.sendCommandToDevice(RENRITIAApplication.deviceCommands.deviceCommandStartPhoto);
		File photo = new File(card, "DCIM/100MEDIA/IMG_0001.jpg");
		waitFor("the camera takes a photo", photo::exists);
		open();
		// Row 19 with position 0 formats the card, so the photo taken above must disappear.
		pick(tapRow(19), 0);
		waitFor("the card is empty", () -> !photo.exists());

		pick(tapRow(20), 0);
		// Row 20 with position 0 turns the camera's Wi-Fi off, after which checkConnection is
		// expected to fail.
		waitFor("the camera's Wi-Fi is off", () -> !app.checkConnection());
	}

	@Test
	public void guideAndFacebookLoginOpenFromSettings() throws Exception {
		connect();
		open();
		assertEquals(FBLoginActivity.class.getName(), tapRow(18).getComponent().getClassName());
		Intent guide = tapRow(17);
		assertEquals(QuickGuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity quickGuide = Robolectric.buildActivity(QuickGuideActivity.class, guide).setup().get();
		((ViewGroup) quickGuide.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Tapping the guide's first content view is expected to close it.
		assertTrue(quickGuide.isFinishing());
	}
}
