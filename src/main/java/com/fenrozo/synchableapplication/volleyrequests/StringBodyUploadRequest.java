/*
 * Volley request that sends a byte body with headers from the caller and hands the decoded
 * response text to a string listener. One constructor takes the body as a string. The other leaves
 * the body and listener null, for subclasses such as FileUploadRequest to set or override. Both
 * constructors install a retry policy with no resends.
 */
package com.fenrozo.synchableapplication.volleyrequests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenrozo.synchableapplication.SynchableConstants;
import com.fenrozo.synchableapplication.callbacks.IUploadCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StringBodyUploadRequest extends Request<String> {
    private static final String TAG = "StringBodyUploadRequest";

    protected Response.Listener<String> requestListener;
    protected byte[] mBodyBytes;

    private IUploadCallback mCallback;

    public StringBodyUploadRequest(int method, String url, Response.ErrorListener error, IUploadCallback callback) {
        // Body and listener stay null here, so getBody returns null unless overridden, and
        // requestListener must be set before a response is delivered.
        super(method, url, error);

        mCallback = callback;
        setDefaultRetryPolicy();
    }

    public StringBodyUploadRequest(int method, String url, String body, Response.Listener<String> response, Response.ErrorListener error, IUploadCallback callback) {
        super(method, url, error);
        // Encoded with the platform default charset, because getBytes is called without one.
        mBodyBytes = body.getBytes();
        requestListener = response;
        mCallback = callback;

        setDefaultRetryPolicy();
    }

    private void setDefaultRetryPolicy() {
        // With -1 retries, a request that times out fails instead of being sent again.
        setRetryPolicy(new DefaultRetryPolicy(
                SynchableConstants.RETRY_DEFAULT_TIMEOUT_MS,
                -1,
                SynchableConstants.RETRY_DEFAULT_BACKOFF_MULT));
    }

    @Override
    public byte[] getBody() {
        return mBodyBytes;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        if (mCallback.getHeaders() != null) {
            headers = mCallback.getHeaders();
        }

        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, "Parsing netwoork response: " + response.statusCode);

        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(jsonString,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this only after a successful parse; a ParseError goes to the error listener
        // given to the constructor.
        requestListener.onResponse(response);
    }
}
