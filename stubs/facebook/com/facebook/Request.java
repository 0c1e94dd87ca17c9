/*
 * Stand-in for the Facebook SDK's upload Request (Facebook's Graph service can't be reached here,
 * so it is not rebuilt): a request carries the file and its parameters (title, description); run
 * by RequestAsyncTask, the upload answers an error without the publish_actions permission or a
 * readable file, else a graph object with a new id.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final AtomicLong lastId = new AtomicLong();

    private final Session session;
    private final File file;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public interface Callback {
        void onCompleted(Response response);
    }

    private Request(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.session = session;
        this.file = file;
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, callback);
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    Response upload() {
        if (!session.getPermissions().contains("publish_actions")) {
            return new Response(null, new FacebookRequestError("(#200) Requires extended permission: publish_actions"));
        }
        if (!file.canRead()) {
            return new Response(null, new FacebookRequestError("Cannot read " + file.getName()));
        }
        try {
            JSONObject answer = new JSONObject();
            answer.put("id", String.valueOf(lastId.incrementAndGet()));
            return new Response(new GraphObject(answer), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
