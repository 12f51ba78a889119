/*
 * Uploads single models, batches of models, raw strings and files through one lazily created
 * Volley request queue shared by every call. Model uploads wrap the caller's callback in
 * listeners. On success they delete the model or mark it uploaded through the DAO, and on error
 * they mark it not uploaded, before reporting to the callback. File uploads keep a static
 * in-flight counter, refuse new uploads once it exceeds the configured maximum, and decrement it
 * when a response or error arrives. The body type reported by the callback decides which request
 * class is built.
 */
package com.fenrozo.synchableapplication;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenrozo.synchableapplication.SynchableConstants.BODY_TYPE;
import com.fenrozo.synchableapplication.SynchableConstants.UPLOAD_METHOD;
import com.fenrozo.synchableapplication.callbacks.IUploadCallback;
import com.fenrozo.synchableapplication.volleyrequests.FileUploadRequest;
import com.fenrozo.synchableapplication.volleyrequests.JsonUploadRequest;
import com.fenrozo.synchableapplication.volleyrequests.StringBodyUploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.fenrozo.synchableapplication.SynchableConstants.UPLOAD_STATUS_NOT_UPLOADED;
import static com.fenrozo.synchableapplication.SynchableConstants.UPLOAD_STATUS_UPLOADED;

public class Synchronizer {

    private static final String TAG = "Synchronizer";
    /**
     * Created on first use by getRequestQueue and reused for all later requests; it is also the
     * lock that guards requestCount.
     */
    private static RequestQueue requestQueue = null;
    /**
     * Number of file uploads queued but not yet answered; only the two sendFile overloads change
     * it.
     */
    private static volatile int requestCount = 0;

    /**
     * Queues a file upload, returning false without queuing when the in-flight count already
     * exceeds CommonUtility.getMaxQueueLength. For example, with a limit of 5 a call is still
     * accepted at count 5 and refused at 6, so up to limit plus one uploads can be pending. On
     * success the file is optionally deleted, the count released, and the callback told.
     */
    public static boolean sendFile(final Context context, String url, UPLOAD_METHOD method, final String fileName, final IUploadCallback callback, final boolean delete) throws IOException {

        // The queue must exist before it is used as the lock below, since synchronizing on a null
        // reference would throw.
        if (requestQueue == null) {
            getRequestQueue(context);
        }
        if (requestCount > CommonUtility.getMaxQueueLength(context)) {
            return false;
        }
        synchronized (requestQueue) {
            requestCount++;
        }
        File file = new File(fileName);
        Log.d(TAG, "Sending " + fileName);

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Deletion happens only after a successful response, so a failed upload leaves the
                // file on disk.
                if (delete) {
                    File theFile = new File(fileName);
                    if (theFile.exists()) {
                        theFile.delete();
                    }
                }
                // The count is released before the callback runs, so a callback that queues
                // another upload is not blocked by this finished one.
                synchronized (requestQueue) {
                    requestCount--;
                }
                callback.OnSuccess(response);
            }
        };
        // Logs the HTTP status when a response exists, releases the count, and reports the message
        // to the callback; the file is kept.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error response during upload of " + fileName + ": " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.d(TAG, "status code: " + error.networkResponse.statusCode);
                }
                synchronized (requestQueue) {
                    requestCount--;
                }
                callback.OnFailure(error.getMessage());
            }
        };

        RequestQueue queue = getRequestQueue(context);
        // The callback is handed to the request object as well as being reached through the
        // listeners.
        queue.add(new FileUploadRequest(method.getValue(), url, file, requestListener, errorListener, callback));
        return true;
    }

    /**
     * Applies the same admission rule as the other overload, but the caller's listeners handle the
     * result, including any file deletion.
     */
    public static boolean sendFile(final Context context, String url, UPLOAD_METHOD method, final String fileName, final IUploadCallback callback, final Response.Listener<String> requestListener, final Response.ErrorListener errorListener, final boolean delete) throws IOException {

        if (requestQueue == null) {
            getRequestQueue(context);
        }
        if (requestCount > CommonUtility.getMaxQueueLength(context)) {
            return false;
        }
        synchronized (requestQueue) {
            requestCount++;
        }
        File file = new File(fileName);
        Log.d(TAG, "Sending " + fileName);

        // Wrap the caller's listeners so the pending request count is released when the upload ends
        Response.Listener<String> requestListener_override = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Either caller listener may be null, in which case only the count is released.
                if (requestListener != null) {
                    requestListener.onResponse(response);
                }
                synchronized (requestQueue) {
                    requestCount--;
                }
            }
        };
        Response.ErrorListener errorListener_override = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                synchronized (requestQueue) {
                    requestCount--;
                }
            }
        };

        RequestQueue queue = getRequestQueue(context);
        queue.add(new FileUploadRequest(method.getValue(), url, file, requestListener_override, errorListener_override, callback));
        return true;
    }

    /**
     * Uploads one model's sync string, choosing the request type from the callback's body type. On
     * a string or file success the model is deleted when delete is set, and otherwise marked
     * uploaded. The JSON path always marks it uploaded. Any error marks it not uploaded before the
     * callback hears of it.
     */
    public static void sendModel(final Context context, UPLOAD_METHOD method, final String synchURL, final SynchronizableModel model, final ISynchableDao dao, final IUploadCallback callback, final boolean delete) {
        final String synchBody = model.getModelSynchString();

        Log.d(TAG, "sending " + synchBody);

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (delete) {
                    dao.delete(model);
                    // For file bodies the sync string is a JSON object whose filename field gives
                    // the path. Only the string was kept, so it is parsed again here.
                    if (callback.getBodyType() == BODY_TYPE.FILE) {
                        try {
                            JSONObject fileObject = new JSONObject(synchBody);
                            String filename = "";
                            if (fileObject.has("filename")) {
                                filename = fileObject.getString("filename");
                            }
                            Log.d(TAG, "Deleting file: " + filename + " after successful transfer");
                            File theFile = new File(filename);
                            if (theFile.exists()) {
                                theFile.delete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (model.getUploadStatus() != UPLOAD_STATUS_UPLOADED) {
                        model.setUploadStatus(UPLOAD_STATUS_UPLOADED);
                        dao.update(model);
                    }
                }

                callback.OnSuccess(response);
            }
        };
        // Used only for JSON bodies; unlike the string listener it never deletes the model,
        // whatever the delete flag says.
        Response.Listener<JSONObject> jsonRequestListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (model.getUploadStatus() != UPLOAD_STATUS_UPLOADED) {
                    model.setUploadStatus(UPLOAD_STATUS_UPLOADED);
                    dao.update(model);
                }

                // The JSON response reaches the callback in its string form.
                callback.OnSuccess(response.toString());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error response during upload: " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.d(TAG, "Error response during upload: " + error.networkResponse.toString());
                }

                error.printStackTrace();

                if (model.getUploadStatus() != UPLOAD_STATUS_NOT_UPLOADED) {
                    model.setUploadStatus(UPLOAD_STATUS_NOT_UPLOADED);
                    dao.update(model);
                }

                callback.OnFailure(error.getMessage());
            }
        };

        // Body types other than JSON and FILE, including STRING, fall through to the plain string
        // request.
        if (callback.getBodyType() == BODY_TYPE.JSON) {
            Log.d(TAG, "Sending as JSON");
            sendJson(context, method, synchURL, synchBody, jsonRequestListener, errorListener, callback);
        } else if (callback.getBodyType() == BODY_TYPE.FILE) {
            try {
                JSONObject fileObject = new JSONObject(synchBody);
                String filename = "";
                if (fileObject.has("filename")) {
                    filename = fileObject.getString("filename");
                }
                Log.d(TAG, "Sending as a file: " + filename);
                // Goes through the listener-taking sendFile, so the shared requestListener and
                // errorListener run when the upload ends. A refusal by the upload limit is
                // reported through errorListener, which marks the model not uploaded.
                if (!sendFile(context, synchURL, method, filename, callback, requestListener, errorListener, delete)) {
                    errorListener.onErrorResponse(new VolleyError("Upload limit reached; " + filename + " was not queued"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorListener.onErrorResponse(new VolleyError(e));
            } catch (JSONException e) {
                e.printStackTrace();
                errorListener.onErrorResponse(new VolleyError(e));
            }
        } else {
            Log.d(TAG, "Sending as text");
            sendString(context, method, synchURL, synchBody, requestListener, errorListener, callback);

        }

    }

    /**
     * Sends every unsent record from the DAO as one JSON array in a single string request, then
     * deletes or marks the whole batch based on that one response. The callback's body type is not
     * consulted, and an empty result still sends "[]".
     */
    public static void sendModelList(final Context context, UPLOAD_METHOD method, String synchURL, final ISynchableDao dao, SynchableModelSerializer serializer, final IUploadCallback callback, final boolean delete) {
        // Both listeners capture this list, so the records changed afterwards are exactly the ones
        // serialized, even if new records are saved in the meantime.
        final List<SynchronizableModel> syncObjects = dao.getUnsent();
        Log.d(TAG, "Found " + syncObjects.size() + " records waiting to be synced");

        // A null serializer falls back to the default array builder.
        if (serializer == null) {
            serializer = new SynchableModelSerializer();
        }
        String synchBody = serializer.getModelListSynchString(syncObjects);

        Log.d(TAG, "sending " + synchBody);

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (delete) {
                    dao.delete(syncObjects);
                } else {
                    markUploadStatus(UPLOAD_STATUS_UPLOADED, syncObjects, dao);
                }

                callback.OnSuccess(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error response during upload: " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.d(TAG, "Error response during upload: " + error.networkResponse.toString());
                }

                markUploadStatus(UPLOAD_STATUS_NOT_UPLOADED, syncObjects, dao);
                callback.OnFailure(error.getMessage());
            }
        };
        sendString(context, method, synchURL, synchBody, requestListener, errorListener, callback);
    }


    /**
     * Sends an arbitrary string with no DAO involvement; results go straight to the callback, and
     * errors are logged first.
     */
    public static void sendString(Context context, UPLOAD_METHOD method, String synchURL, final String synchBody, final IUploadCallback callback) {

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.OnSuccess(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error response during upload: " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.d(TAG, "Detailed Error response during upload: " + error.networkResponse.toString());
                }
                error.printStackTrace();
                callback.OnFailure(error.getMessage());
            }
        };

        sendString(context, method, synchURL, synchBody, requestListener, errorListener, callback);

    }

    /**
     * Every string upload funnels through here, and the callback is also passed into the request
     * object itself.
     */
    private static void sendString(Context context, UPLOAD_METHOD method, String synchURL, final String synchBody, Response.Listener<String> requestListener, Response.ErrorListener errorListener, final IUploadCallback callback) {
        RequestQueue queue = getRequestQueue(context);
        queue.add(new StringBodyUploadRequest(method.getValue(), synchURL, synchBody, requestListener, errorListener, callback));
    }

    /**
     * If building the request throws JSONException, nothing is queued and the error listener is
     * called at once, so sendModel marks the model not uploaded.
     */
    private static void sendJson(Context context, UPLOAD_METHOD method, String synchURL, final String jsonBody, Response.Listener<JSONObject> requestListener, Response.ErrorListener errorListener, final IUploadCallback callback) {
        RequestQueue queue = getRequestQueue(context);
        try {
            queue.add(new JsonUploadRequest(method.getValue(), synchURL, jsonBody, requestListener, errorListener, callback));
        } catch (JSONException e) {
            e.printStackTrace();
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }


    /**
     * Raw-typed pass-through to the DAO's pending list.
     */
    public static List getUnsentObjects(ISynchableDao dao) {
        return dao.getUnsent();
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one queue; the context
     * is used only on that first call.
     */
    @NonNull
    private synchronized static RequestQueue getRequestQueue(final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Writes the status only to models whose current status differs, compared with equals. For
     * example, a batch of three with one already UPLOADED causes two DAO updates when marking
     * UPLOADED.
     */
    private static void markUploadStatus(String uploadStatus, List<? extends SynchronizableModel> baseObjects, ISynchableDao dao) {
        for (SynchronizableModel object : baseObjects) {
            if (!object.getUploadStatus().equals(uploadStatus)) {
                object.setUploadStatus(uploadStatus);
                Log.d(TAG, "marking object as " + uploadStatus + " " + object.getUid());
                dao.update(object);
            } else {
                Log.d("SyncManager", "not remarking object to " + uploadStatus + " " + object.getUid());
            }
        }

    }

    private static void deleteRecords(List<? extends SynchronizableModel> baseObjects, ISynchableDao dao) {
        for (SynchronizableModel object : baseObjects) {
            dao.update(object);
        }
    }
}
