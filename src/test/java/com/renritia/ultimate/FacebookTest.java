/*
 * Drives FBUploadActivity through the Facebook SDK flow, starting with no active session and a
 * three-byte file in the album folder. login clicks the button, expects FBLoginActivity and checks
 * that it finishes once its session opens. answerPermissionScreen runs the LoginActivity the
 * upload starts and hands its result back. The tests check that nothing uploads before publish
 * permission, that a cached session still asks for it, and that a capital .JPG name uploads.
 */
package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookTest extends CameraTestCase {

	private FBUploadActivity upload;

	@Before
	public void phoneFileAndNoSession() throws Exception {
		// Cleared before each test so every login starts from no active session.
		Session.setActiveSession(null);
		Files.write(new File(app.getAlbumStorageDir(), "clip.mp4").toPath(), new byte[] {1, 2, 3});
		// setup runs create, start and resume, so the button can be clicked at once.
		upload = Robolectric.buildActivity(FBUploadActivity.class, new Intent().putExtra("filename", "clip.mp4")).setup().get();
	}

	private void login() {
		upload.findViewById(R.id.buttonText).performClick();
		Intent login = shadowOf(upload).getNextStartedActivity();
		assertEquals(FBLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue("login closes once the session is open", Robolectric.buildActivity(FBLoginActivity.class, login).setup().get().isFinishing());
	}

	/** Runs the permission screen that the upload opened, and hands its answer back as Android does. */
	private void answerPermissionScreen() {
		Intent asked = shadowOf(upload).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		shadowOf(upload).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void uploadCompletesAfterLoginAndPermission() throws Exception {
		login();
		// After login, this click must ask for publish permission rather than upload, which the
		// hidden progress bar confirms.
		upload.findViewById(R.id.buttonText).performClick();
		assertEquals("nothing uploads yet", View.INVISIBLE, upload.findViewById(R.id.progress).getVisibility());
		answerPermissionScreen();
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		((EditText) upload.findViewById(R.id.titleEdit)).setText("Summit");
		((EditText) upload.findViewById(R.id.descriptionEdit)).setText("Top of the hill");
		upload.findViewById(R.id.buttonText).performClick();
		assertEquals(View.VISIBLE, upload.findViewById(R.id.progress).getVisibility());

		// The result comes as an alert whose positive button reads that the upload completed;
		// clicking it must finish the activity.
		waitFor("the upload answers", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload is completed", done.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.INVISIBLE, upload.findViewById(R.id.progress).getVisibility());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void cachedSessionWithoutPublishPermissionAsksForIt() throws Exception {
		login();
		// Drops the in-memory session so the next click has to take it from the SDK's cache, which
		// lacks publish permission.
		Session.setActiveSession(null);
		upload.findViewById(R.id.buttonText).performClick();
		Intent asked = shadowOf(upload).getNextStartedActivity();
		assertEquals("no login: the session comes from the cache", LoginActivity.class.getName(), asked.getComponent().getClassName());
		// A cancelled permission screen must leave publish_actions ungranted and start no upload
		// within 200 ms.
		shadowOf(upload).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertFalse("declined, not granted", Session.getActiveSession().getPermissions().contains("publish_actions"));
		idleFor(200);
		assertNull("nothing uploads yet", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void photoNamedInCapitalsUploadsAsPhoto() throws Exception {
		// The name is in capitals, so the upload must treat .JPG as a photo whatever its case.
		Files.write(new File(app.getAlbumStorageDir(), "SUMMIT.JPG").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
		upload = Robolectric.buildActivity(FBUploadActivity.class, new Intent().putExtra("filename", "SUMMIT.JPG")).setup().get();
		login();
		upload.findViewById(R.id.buttonText).performClick();
		answerPermissionScreen();
		upload.findViewById(R.id.buttonText).performClick();
		waitFor("the upload answers", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Upload is completed", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
