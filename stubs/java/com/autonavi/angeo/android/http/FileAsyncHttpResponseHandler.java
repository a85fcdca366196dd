package com.autonavi.angeo.android.http;

import android.content.Context;

/**
 * Stand-in for the engine SDK's download handler: hands on to android-async-http's
 * FileAsyncHttpResponseHandler, which saves the response to a temporary file.
 */
public abstract class FileAsyncHttpResponseHandler
        extends com.loopj.android.http.FileAsyncHttpResponseHandler {

    public FileAsyncHttpResponseHandler(Context context) {
        super(context);
    }
}
