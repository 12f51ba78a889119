/*
 * Contract that upload requests call for extra headers, a body type and result hooks.
 */
package com.fenrozo.synchableapplication.callbacks;

import com.fenrozo.synchableapplication.SynchableConstants;

import java.util.HashMap;

public interface IUploadCallback {
    void OnSuccess(String response);
    void OnFailure(String response);

    HashMap<String, String> getHeaders();
    SynchableConstants.BODY_TYPE getBodyType();
}
