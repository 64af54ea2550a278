/*
 * Keeps the Application instance in a static field, set in its constructor, so code without a
 * Context can get one from getContext.
 */
package com.telrovik.talent;

import android.app.Application;
import android.content.Context;

public class RecordApplication extends Application {

    private static Context mContext;

    public RecordApplication() {
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

}
