/*
 * Uploads a file's raw bytes as an application/octet-stream body. It reuses the header handling
 * and text response parsing of StringBodyUploadRequest. The file is read only when Volley asks for
 * the body, so the bytes sent are the file's contents at send time.
 */
package com.fenrozo.synchableapplication.volleyrequests;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.fenrozo.synchableapplication.SynchableConstants;
import com.fenrozo.synchableapplication.callbacks.IUploadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.entity.ContentType;

public class FileUploadRequest extends StringBodyUploadRequest {

    private static final String TAG = "FileUploadRequest";
    private final File file;

    public FileUploadRequest(int method, String url, File body, Response.Listener<String> response, Response.ErrorListener error,
                             IUploadCallback callback) throws IOException {
        // The parent's body-less constructor leaves requestListener null, so it is assigned just
        // below.
        super(method, url, error, callback);

        file = body;
        requestListener = response;

        // Replaces the parent's default policy with a 150000 ms timeout and -1 retries, so a
        // timeout fails the request without resending it.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                150000,
                -1, SynchableConstants.RETRY_DEFAULT_BACKOFF_MULT);

        setRetryPolicy(policy);
    }

    public byte[] getBody() {
        byte[] body = new byte[]{};
        try {
            // If the read fails, the empty array is kept, so an empty body is sent instead of the
            // request failing.
            body = convertFileToByteArray(file);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to get file!", ex);
        }

        return body;
    }

    public static byte[] convertFileToByteArray(File f) throws IOException {
        Log.d(TAG, "Getting byte array for file...");
        // Sized from the file length, so a zero-length file gives an empty array and the loop
        // never reads.
        byte[] bytesArray = new byte[(int) f.length()];

        FileInputStream fis = new FileInputStream(f);
        int offset = 0;
        int read = -1;
        // Keep reading until the buffer is full or the stream ends
        while (offset < bytesArray.length
                && (read = fis.read(bytesArray, offset, bytesArray.length - offset)) > -1) {
            offset += read;
        }
        fis.close();

        Log.d(TAG, "finished getting bytes: " + bytesArray.length);
        return bytesArray;
    }

    @Override
    public String getBodyContentType() {
        return ContentType.APPLICATION_OCTET_STREAM.toString();
    }
}
