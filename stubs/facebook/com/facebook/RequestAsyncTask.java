/* Stand-in for the Facebook SDK's RequestAsyncTask: runs a Request stand-in's upload in the background and hands its answer to the request's callback. */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.upload();
    }

    @Override
    protected void onPostExecute(Response response) {
        request.complete(response);
    }
}
