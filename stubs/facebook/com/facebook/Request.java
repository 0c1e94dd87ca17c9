/*
 * Stand-in for the Facebook SDK's upload Request (Facebook's Graph service can't be reached here,
 * so it is not rebuilt): a request carries the file and its parameters (title, description); run
 * by RequestAsyncTask, the upload answers an error without the publish_actions permission or a
 * readable file, or for a video upload of a JPEG photo, else a graph object with a new id.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final AtomicLong lastId = new AtomicLong();

    private final Session session;
    private final File file;
    private final boolean video;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public interface Callback {
        void onCompleted(Response response);
    }

    private Request(Session session, File file, boolean video, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.session = session;
        this.file = file;
        this.video = video;
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, false, callback);
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, true, callback);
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
        if (video && isJpeg()) {
            return new Response(null, new FacebookRequestError("(#352) The video file is in a format that is not supported"));
        }
        try {
            JSONObject answer = new JSONObject();
            answer.put("id", String.valueOf(lastId.incrementAndGet()));
            return new Response(new GraphObject(answer), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    /** A JPEG file starts with the bytes FF D8. */
    private boolean isJpeg() {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        } catch (IOException e) {
            return false;
        }
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
