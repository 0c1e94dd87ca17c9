/*
 * Opens or restores the active Facebook session, letting the SDK show its login screen if needed,
 * and finishes this activity once the callback reports the session open.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the Facebook session, and closes once it is open.
 */
public class FBLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state.isOpened()) {
					finish();
				}
			}
		});
	}
}
