package com.renritia.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
		Session.setActiveSession(null);
		Files.write(new File(app.getAlbumStorageDir(), "clip.mp4").toPath(), new byte[] {1, 2, 3});
		upload = Robolectric.buildActivity(FBUploadActivity.class, new Intent().putExtra("filename", "clip.mp4")).setup().get();
	}

	private void login() {
		upload.findViewById(R.id.buttonText).performClick();
		Intent login = shadowOf(upload).getNextStartedActivity();
		assertEquals(FBLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue("login closes once the session is open", Robolectric.buildActivity(FBLoginActivity.class, login).setup().get().isFinishing());
	}

	@Test
	public void uploadCompletesAfterLoginAndPermission() throws Exception {
		login();
		upload.findViewById(R.id.buttonText).performClick();
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals("nothing uploads yet", View.INVISIBLE, upload.findViewById(R.id.progress).getVisibility());
		((EditText) upload.findViewById(R.id.titleEdit)).setText("Summit");
		((EditText) upload.findViewById(R.id.descriptionEdit)).setText("Top of the hill");
		upload.findViewById(R.id.buttonText).performClick();
		assertEquals(View.VISIBLE, upload.findViewById(R.id.progress).getVisibility());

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
		Session.setActiveSession(null);
		upload.findViewById(R.id.buttonText).performClick();
		assertNull("no login: the session comes from the cache", shadowOf(upload).getNextStartedActivity());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		idleFor(200);
		assertNull("nothing uploads yet", ShadowAlertDialog.getLatestAlertDialog());
	}
}
