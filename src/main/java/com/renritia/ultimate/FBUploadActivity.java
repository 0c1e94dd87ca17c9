/*
 * Uploads one photo or video from the phone's album storage directory to Facebook, with a title
 * and description typed by the user. onCreate takes the file name from the "filename" extra and
 * onResume fills the labels with the application's strings and a bundled font. Tapping upload runs
 * publishStory, which finds or restores the active session, starts the login activity when there
 * is none, and asks for publish permission when it is missing. Only when both are in place does it
 * start an asynchronous upload whose callback reports the outcome in a dialog.
 */
package com.renritia.ultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBUploadActivity extends Activity {
    /**
     * Tag shared by every log line written by this activity.
     */
    private static final String TAG = "Facebook";
    /**
     * Name of the file inside the album storage directory, read once in onCreate; publishStory
     * resolves it against that directory and picks a photo or video upload from its extension.
     */
    private String filename;
    /**
     * Forwards session state changes to onSessionStateChange, which only logs them.
     */
    private Session.StatusCallback callback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    onSessionStateChange(session, state, exception);
                }
            };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // has to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_fbupload);
        
        Intent intent = getIntent();
        filename = intent.getStringExtra("filename");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the labels pick up the application's current strings each time
        // the activity comes back to the front.
        setLanguage();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission screen's answer reaches the session only through this call
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Each label's text is looked up by key through RENRITIAApplication.getString, and the bundled
     * font is applied to the labels and both edit fields. The edit fields get only the font, so
     * whatever the user has typed is kept. The font is loaded from assets again on every call.
     */
    private void setLanguage() {
        RENRITIAApplication app = (RENRITIAApplication)getApplication();
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BrNBd.ttf");
        
        TextView titleView = (TextView)findViewById(R.id.titleText);
        titleView.setText(app.getString("Title"));
        titleView.setTypeface(tf);
        
        TextView descriptionView = (TextView)findViewById(R.id.descriptionText);
        descriptionView.setText(app.getString("Description"));
        descriptionView.setTypeface(tf);
        
        TextView buttonView = (TextView)findViewById(R.id.buttonText);
        buttonView.setText(app.getString("Facebook Upload"));
        buttonView.setTypeface(tf);
        
        TextView waitingView = (TextView)findViewById(R.id.waitingText);
        waitingView.setText(app.getString("Please wait while uploading"));
        waitingView.setTypeface(tf);
        
        TextView titleEditView = (TextView)findViewById(R.id.titleEdit);
        titleEditView.setTypeface(tf);
        
        TextView descriptionEditView = (TextView)findViewById(R.id.descriptionEdit);
        descriptionEditView.setTypeface(tf);
    }

    
    
    //--------------------------------------
    // Publishing
    //--------------------------------------
    
    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    
    /**
     * Set to true in publishStory just before publish permission is requested.
     */
    private boolean pendingPublishReauthorization = false;
    
    /**
     * Checks each element of subset with contains and stops at the first one that superset lacks.
     * An empty subset gives true. For example, subset [publish_actions] against superset [email]
     * gives false.
     */
    private boolean isSubsetOf(Collection<String> subset,
                               Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only the opened and closed states are logged; every other state passes through silently.
     */
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }

    /**
     * Steps run in a fixed order: get a session, make sure it has publish permission, build the
     * upload request, add the text fields, run it, show progress. Each early return leaves the
     * screen unchanged, with no upload started.
     */
    private void publishStory() {
        Session session = Session.getActiveSession();
        
        // With no active session the cached token is tried next. If that also yields nothing, the
        // login activity is started and this call ends without uploading.
        if (session == null) {
            session = Session.openActiveSessionFromCache(getApplicationContext());
            if (session == null) {
                Intent login = new Intent(this, FBLoginActivity.class);
                startActivity(login);
                return;
            }
        }

        if (session != null) {
            
            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            // Without publish_actions a permission request is started and this call returns. The
            // upload does not resume by itself, so the user has to tap upload again once
            // permission is granted.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }
            
            // On error the dialog's button hides the progress indicator and the activity stays
            // open. On success the indicator is hidden at once and the dialog's button finishes
            // the activity.
            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    Log.i(TAG, "Callback from upload");
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.i(TAG, "Error: " + error.getErrorMessage());
                        
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FBUploadActivity.this);
                        RENRITIAApplication app = (RENRITIAApplication)getApplication();
                        alertDialog.setMessage(app.getString("Upload"));
                        alertDialog.setPositiveButton(app.getString("Upload failed"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                            }
                        });
                        alertDialog.show();
                    } else {
                        // Only the new post's "id" is read, and it is used just for the log. If it
                        // cannot be read, the exception is logged, no dialog appears and the
                        // progress indicator stays shown.
                        JSONObject graphResponse = response
                                .getGraphObject()
                                .getInnerJSONObject();
                        String postId = null;
                        try {
                            postId = graphResponse.getString("id");
                            Log.i(TAG, "Publish was successful" + postId);
                            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(FBUploadActivity.this);
                            RENRITIAApplication app = (RENRITIAApplication)getApplication();
                            alertDialog.setMessage(app.getString("Upload"));
                            alertDialog.setPositiveButton(app.getString("Upload is completed"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alertDialog.show();
                        } catch (JSONException e) {
                            Log.i(TAG, "JSON error " + e.getMessage());
                        }
                    }
                }
            };
            RENRITIAApplication app = (RENRITIAApplication)getApplication();
            File storageDirectory = app.getAlbumStorageDir();
            // The same album storage directory that LibraryActivity lists in phone mode.
            File f = new File(storageDirectory, filename);
            
            Request request;
            
            try {
                // Names ending in ".jpg", in any case, are sent as photos. Anything else is sent
                // as a video.
                if (filename.toLowerCase().endsWith(".jpg")) {
                    request = Request.newUploadPhotoRequest(session, f, callback);
                } else {
                    request = Request.newUploadVideoRequest(session, f, callback);
                }
            } catch (FileNotFoundException error) {
                Log.e(TAG, "Uploading file not found:" + filename);
                return;
            }
            
            // Title and description are added to the request's existing parameters and then
            // written back. Their text is taken from the edit fields at tap time, so empty fields
            // send empty strings.
            Bundle parameters = request.getParameters();
            EditText titleEdit = (EditText) findViewById(R.id.titleEdit);
            parameters.putString("title", titleEdit.getText().toString());
            
            EditText descriptionEdit = (EditText) findViewById(R.id.descriptionEdit);
            parameters.putString("description", descriptionEdit.getText().toString());
            
            request.setParameters(parameters);
            // The request runs on a background task, so the upload does not block the UI thread.
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
            
            // Shown after the task starts and hidden again by the callback's dialogs.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
    }
    
    //---------------------------------------------
    // View Actions
    //---------------------------------------------
    
    public void uploadClick(View view) {
        // Taking a single View argument is the form Android needs for a layout onClick handler.
        publishStory();
    }
}
