package com.fenrozo.synchableapplication;

/**
 * Base of the records that an app stores and uploads. A new record starts as NOT_UPLOADED.
 */
public abstract class SynchronizableModel {
    private String uploadStatus = SynchableConstants.UPLOAD_STATUS_NOT_UPLOADED;

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public abstract long getUid();

    /**
     * The record as JSON text; for a FILE body, a JSON object whose "filename" names the file.
     */
    public abstract String getModelSynchString();
}
