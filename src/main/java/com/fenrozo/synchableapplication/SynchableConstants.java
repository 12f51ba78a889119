/*
 * Shared constants: upload status labels stored on models, retry defaults, a key name, and two
 * enums for body kinds and HTTP method codes.
 */
package com.fenrozo.synchableapplication;

public class SynchableConstants {
    public static final String UPLOAD_STATUS_UPLOADED = "UPLOADED";
    public static final String UPLOAD_STATUS_NOT_UPLOADED = "NOT_UPLOADED";
    public static final String UPLOAD_STATUS_UPLOADING = "UPLOADING";

    public static int RETRY_DEFAULT_MAX_RETRIES = 3;
    public static int RETRY_DEFAULT_TIMEOUT_MS = 5000;
    public static float RETRY_DEFAULT_BACKOFF_MULT = 2f;

    public static final String KEY_CONCURRENT_UPLOAD_LIMIT = "syncableApp_upload_limit";

    /**
     * Synchronizer.sendModel branches on the callback's body type to choose a JSON, file or plain
     * string request.
     */
    public enum BODY_TYPE{
        STRING(0),
        JSON(1),
        FILE(2);

        private final int value;

        BODY_TYPE(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

    }

    /**
     * The value from getValue() is what Synchronizer passes as the method argument to each upload
     * request constructor.
     */
    public enum UPLOAD_METHOD{
        UPLOAD_METHOD_GET(0),
        UPLOAD_METHOD_POST(1),
        UPLOAD_METHOD_PUT(2),
        UPLOAD_METHOD_DELETE(3);
        private final int value;

        UPLOAD_METHOD(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
