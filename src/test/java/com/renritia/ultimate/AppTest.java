/*
 * Runs the app through its real command path against the camera that the base class starts, and
 * checks the fields the app fills. The tests cover settings sent and read back, capture modes and
 * deletion, socket frames over 255 bytes, translation, and the frame rate under ntsc.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renritia.ultimate.RENRITIAApplication.deviceCommands;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class AppTest extends CameraTestCase {

	private void send(deviceCommands command) {
		app.sendCommandToDevice(command);
	}

	/**
	 * Waits until the supplied mode equals value, failing after waitFor's ten seconds.
	 */
	private void expect(String what, IntSupplier mode, int value) throws InterruptedException {
		waitFor(what, () -> mode.getAsInt() == value);
	}

	@Test
	public void settingCommandsSetTheirOwnSettings() throws Exception {
		connect();
		// Must stay in the same order as the read array below: command i is sent 20+i and checked
		// at position i, so SetPhotoResolution gets 20 and SetDualStream gets 35.
		deviceCommands[] commands = {deviceCommands.deviceCommandSetPhotoResolution, deviceCommands.deviceCommandSetVideoResolution,
				deviceCommands.deviceCommandSetTimeLapse, deviceCommands.deviceCommandSetTimeLapse2, deviceCommands.deviceCommandSetEIS,
				deviceCommands.deviceCommandSetAF, deviceCommands.deviceCommandSetFOVV, deviceCommands.deviceCommandSetFOVP,
				deviceCommands.deviceCommandSetEVB, deviceCommands.deviceCommandSetDTSV, deviceCommands.deviceCommandSetDTSP,
				deviceCommands.deviceCommandSetVF, deviceCommands.deviceCommandSetLM, deviceCommands.deviceCommandSetWB,
				deviceCommands.deviceCommandSetNTSC, deviceCommands.deviceCommandSetDualStream};
		for (int i = 0; i < commands.length; i++) {
			app.sendCommandToDevice(commands[i], String.valueOf(20 + i));
		}
		app.sendCommandToDevice(deviceCommands.deviceCommandSetClock, "01012031.0930");
		app.sendCommandToDevice(deviceCommands.deviceCommandSetWifi, "Renamed");
		// Read back from the camera, not taken from the replies
		app.photoResolution = app.dual_stream = 0;
		// dual_stream was just zeroed, so its reaching 35 shows that the read replies were
		// handled.
		send(deviceCommands.deviceCommandBatterySpace);
		send(deviceCommands.deviceCommandPhotoSettings);
		send(deviceCommands.deviceCommandVideoSettings);
		send(deviceCommands.deviceCommandSettings);
		send(deviceCommands.deviceCommandSettings2);
		send(deviceCommands.deviceCommandWifi);
		// Only the Wi-Fi name and dual_stream are waited on; the other fields are asserted once
		// these two hold.
		waitFor("the camera's settings are read back", () -> app.wifiName.equals("Renamed") && app.dual_stream == 35);
		int[] read = {app.photoResolution, app.videoResolution, app.timeLapseValue, app.timeLapseValue2, app.eis, app.af, app.fovv,
				app.fovp, app.evb, app.dtsv, app.dtsp, app.vf, app.lm, app.wb, app.ntsc, app.dual_stream};
		for (int i = 0; i < commands.length; i++) {
			assertEquals(commands[i].name(), 20 + i, read[i]);
		}
		// The clock is checked through timeDiff: now plus the offset must fall within 120000 ms,
		// two minutes, of the clock string sent above, parsed in the same format.
		assertEquals(new SimpleDateFormat("ddMMyyyy.HHmm").parse("01012031.0930").getTime(), new Date().getTime() + app.timeDiff, 120000);
	}

	@Test
	public void captureCommandsDriveTheCameraState() throws Exception {
		startCamera();
		send(deviceCommands.deviceCommandStartPhoto);
		idleFor(300);
		// Sent before checkConnection(true), this command must leave no photo on the card.
		assertFalse("no command before the session", new File(card, "DCIM/100MEDIA/IMG_0001.jpg").exists());

		app.checkConnection(true);
		waitFor("the app connects", () -> app.checkConnection() && app.session != 0);
		send(deviceCommands.deviceCommandStartPhoto2);
		expect("burst", () -> app.photoMode, 2);
		send(deviceCommands.deviceCommandStopPhoto);
		expect("burst stops", () -> app.photoMode, 0);
		send(deviceCommands.deviceCommandStartVideo2);
		expect("slow motion", () -> app.videoMode, 2);
		send(deviceCommands.deviceCommandStopVideo);
		expect("slow motion stops", () -> app.videoMode, 0);
		send(deviceCommands.deviceCommandStartVideo);
		expect("video", () -> app.videoMode, 1);
		send(deviceCommands.deviceCommandStartPhotoInVideo);
		File photo = new File(card, "DCIM/100MEDIA/IMG_0001.jpg");
		waitFor("a photo during video", photo::exists);
		// Cleared here so that only the device-state reply can set it back to 1.
		app.videoMode = 0;
		send(deviceCommands.deviceCommandDeviceState);
		expect("the state is read back", () -> app.videoMode, 1);
		send(deviceCommands.deviceCommandStopVideo);
		expect("video stops", () -> app.videoMode, 0);
		send(deviceCommands.deviceCommandStartTimeLapse);
		expect("time lapse", () -> app.timeLapseMode, 1);
		send(deviceCommands.deviceCommandStopTimeLapse);
		expect("time lapse stops", () -> app.timeLapseMode, 0);
		send(deviceCommands.deviceCommandStartTimeLapse2);
		expect("custom time lapse", () -> app.timeLapseMode, 2);
		send(deviceCommands.deviceCommandStopTimeLapse2);
		expect("custom time lapse stops", () -> app.timeLapseMode, 0);

		app.getFolderContent("DCIM/100MEDIA");
		idleFor(200);
		app.sendCommandToDevice(deviceCommands.deviceCommandDeletePhoto, "IMG_0001.jpg");
		waitFor("the photo is deleted", () -> !photo.exists());
	}

	@Test
	public void socketMessagesLongerThan255BytesKeepTheFraming() throws Exception {
		// Points the app at a socket this test opens itself, so it can write raw bytes to the app.
		prefs().edit().putString("cameraAddress", "127.0.0.8").commit();
		try (ServerSocket server = new ServerSocket(7879, 1, InetAddress.getByName("127.0.0.8"))) {
			server.setSoTimeout(5000);
			app.checkConnection(true);
			try (Socket camera = server.accept()) {
				// a message of 264 bytes the app passes over, then the state (1, 12), photo recording
				ByteBuffer frames = ByteBuffer.allocate(280).order(ByteOrder.LITTLE_ENDIAN);
				// The first int, 264, is above 255, the case this test covers; the rest up to
				// offset 268 stays zero. The 12-byte frame after it carries 12 and 1 as shorts and
				// fills the 280-byte buffer.
				frames.putInt(264).putInt(5).position(268);
				frames.putInt(8).putInt(7).putShort((short) 12).putShort((short) 1);
				camera.getOutputStream().write(frames.array());
				expect("the state after it", () -> app.photoMode, 1);
			}
		}
	}

	@Test
	public void translatesThroughLanguageFile() {
		// Without a language set, keys come back as given. With language 1 the German text is
		// returned, a key in other capitals is still found, and an unknown key comes back
		// unchanged.
		assertEquals("Settings", app.getString("Settings"));
		prefs().edit().putInt("language", 1).commit();
		assertEquals("Einstellungen", app.getString("Settings"));
		assertEquals("Weißabgleich", app.getString("WHITE balance"));
		assertEquals("not a key", app.getString("not a key"));
	}

	@Test
	@Config(qualifiers = "de")
	public void startsInGermanOnGermanPhone() {
		// The Config qualifier gives a German locale, from which the app must have stored language
		// 1.
		assertEquals(1, prefs().getInt("language", -1));
		assertEquals("Sek/Bild", app.getString("sec/pic"));
	}

	@Test
	public void realFrameRateFollowsMainsFrequency() {
		// With ntsc 0 the rate passes through. With ntsc 1, 30, 60 and 120 become 25, 50 and 100,
		// while 24 stays 24.
		assertEquals(30, app.getRealFPS(30));
		app.ntsc = 1;
		assertEquals(25, app.getRealFPS(30));
		assertEquals(50, app.getRealFPS(60));
		assertEquals(100, app.getRealFPS(120));
		assertEquals(24, app.getRealFPS(24));
	}
}
