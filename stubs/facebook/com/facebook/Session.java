/*
 * Stand-in for the Facebook SDK's Session (Facebook's sign-in is a service that can't be reached
 * here, so it is not rebuilt): login opens a session at once, with no publish permission; a
 * publish-permission request grants what it asks. The opened session is kept in the app's
 * preferences, as the SDK's token cache is.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    private static final String CACHE = "com.facebook.SessionCache";
    private static Session activeSession;

    private final Context context;
    private final List<String> permissions;
    private final StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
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
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        save();
        if (callback != null) {
            callback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    private void save() {
        cache(context).edit().putString("permissions", TextUtils.join(",", permissions)).commit();
    }

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
