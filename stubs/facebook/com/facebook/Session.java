/*
 * Stand-in for the Facebook SDK's Session (Facebook's sign-in is a service that can't be reached
 * here, so it is not rebuilt): login opens a session at once, with no publish permission; a
 * publish-permission request opens the permission screen (LoginActivity) for a result, and grants
 * what it asks once the activity hands that result to onActivityResult. The opened session is kept
 * in the app's preferences, as the SDK's token cache is.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    private static final String CACHE = "com.facebook.SessionCache";
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static Session activeSession;

    private final Context context;
    private final List<String> permissions;
    private final StatusCallback callback;
    private List<String> pendingPermissions;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }

    private Session(Context context, List<String> permissions, StatusCallback callback) {
        this.context = context.getApplicationContext();
        this.permissions = permissions;
        this.callback = callback;
        setActiveSession(this);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity, new ArrayList<String>(), callback);
        session.save();
        callback.call(session, SessionState.OPENED, null);
        return session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        String cached = cache(context).getString("permissions", null);
        if (cached == null) {
            return null;
        }
        List<String> permissions = new ArrayList<String>();
        if (cached.length() > 0) {
            permissions.addAll(Arrays.asList(cached.split(",")));
        }
        return new Session(context, permissions, null);
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        pendingPermissions = request.permissions;
        request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the permission screen's result: RESULT_OK grants the pending request. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingPermissions == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            for (String permission : pendingPermissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            save();
            if (callback != null) {
                callback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
            }
        }
        pendingPermissions = null;
        return true;
    }

    private void save() {
        cache(context).edit().putString("permissions", TextUtils.join(",", permissions)).commit();
    }

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
