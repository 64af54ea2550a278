package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the feedback service's SDK, which no package registry serves and whose server can't
 * be reached here: there is nothing to sync with, so sync only logs that.
 */
public class FeedbackAgent {

    private Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void sync() {
        // The real agent syncs with the server.
        Log.i("FeedbackAgent", "no feedback service for " + mContext.getPackageName() + ", nothing to sync");
    }
}
