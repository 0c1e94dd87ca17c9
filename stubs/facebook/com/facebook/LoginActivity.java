/*
 * Stand-in for the Facebook SDK's LoginActivity, the screen where the user grants what a session
 * asks (Facebook's sign-in can't be reached here, so it is not rebuilt): it grants at once.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
