/*
 * Sends a JSON string as a Volley JSON object request and parses the reply into a JSONObject.
 * Headers come from the caller's IUploadCallback. The retry policy gives up after the first
 * timeout instead of resending.
 */
package com.fenrozo.synchableapplication.volleyrequests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenrozo.synchableapplication.callbacks.IUploadCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUploadRequest extends JsonObjectRequest {
    private static final String TAG = "JSONUploadRequest";
    protected static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    protected Response.Listener<JSONObject> requestListener;

    private final IUploadCallback mCallback;


    public JsonUploadRequest(int method, String url, String body, Response.Listener<JSONObject> response, Response.ErrorListener error,
                             IUploadCallback callback) throws JSONException {
        // The body string is parsed here, so a malformed string throws JSONException and no
        // request is built.
        super(method, url, new JSONObject(body), response, error);

        Log.d(TAG, "Creating new json object request from " + body);
        // The same listener is also passed to the superclass constructor above.
        requestListener = response;

        // Volley's default timeout and backoff; -1 retries means a timeout fails the request
        // without another attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(policy);

        mCallback = callback;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Falls back to an empty map when the callback supplies none; otherwise the map the
        // callback returns is sent as it is.
        Map<String, String> headers = new HashMap<>();
        if (mCallback.getHeaders() != null) {
            headers = mCallback.getHeaders();
        }

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, "Parsing netwoork response: " + response.statusCode);

        try {
            // Decodes with the charset named in the Content-Type header, or utf-8 when the header
            // names none.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // An empty or non-JSON reply throws here and becomes a ParseError, which Volley passes
            // to the error listener.
            JSONObject jsonObject = new JSONObject(jsonString);

            // Cache metadata is built from the response headers, so Volley can cache the reply as
            // those headers allow.
            return Response.success(jsonObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            je.printStackTrace();
            return Response.error(new ParseError(je));
        }
    }
}
