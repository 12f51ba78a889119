package com.fenrozo.synchableapplication;

import android.content.Context;
import android.preference.PreferenceManager;

public class CommonUtility {

    /**
     * The limit on pending file uploads that the app stores under KEY_CONCURRENT_UPLOAD_LIMIT in
     * its default preferences; 3 where none is stored.
     */
    public static int getMaxQueueLength(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SynchableConstants.KEY_CONCURRENT_UPLOAD_LIMIT, 3);
    }
}
