package com.renritia.ultimate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import camera.CameraStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as the host runs it, on Wi-Fi, pointed at a camera stand-in on a loopback address with a
 * card folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestCase {
	static final String ADDRESS = "127.0.0.7";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	RENRITIAApplication app;
	CameraStandIn camera;
	File card;

	@Before
	public void setUpHost() throws Exception {
		app = (RENRITIAApplication) RuntimeEnvironment.getApplication();
		card = folder.newFolder("card");
		new File(card, "DCIM/100MEDIA").mkdirs();
		prefs().edit().putString("cameraAddress", ADDRESS).putInt("guideShown", 1).commit();
		setWifi(true);
	}

	@After
	public void tearDownHost() throws Exception {
		if (camera != null) {
			camera.stop();
		}
		// The support library keeps one LocalBroadcastManager per process; the next test's
		// application gets a new one
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Starts the camera stand-in with its settings file, changed by the given "key=value" lines. */
	void startCamera(String... changes) throws Exception {
		List<String> settings = new ArrayList<String>(Files.readAllLines(new File("stubs/camera/settings.properties").toPath()));
		settings.addAll(Arrays.asList(changes));
		File settingsFile = folder.newFile();
		Files.write(settingsFile.toPath(), settings);
		camera = new CameraStandIn(ADDRESS, card, settingsFile, new File("stubs/camera/gps.nmea"));
	}

	/** Starts the camera stand-in (settings changed as startCamera's) and connects the app to it, as the main screen does. */
	void connect(String... changes) throws Exception {
		startCamera(changes);
		app.checkConnection(true);
		waitFor("the app connects", () -> app.checkConnection() && app.fwName.length() > 0);
	}

	/** Runs the main thread until the condition holds, for ten seconds at most. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue(what, condition.getAsBoolean());
	}

	/** Runs the main thread for a while; what it shows then has had time to settle. */
	static void idleFor(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 20; i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
