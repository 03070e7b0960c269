/*
 * Sends application events (app start, screen view and error) by logging their arguments, but only
 * when built with debuggable set to false. Each method then returns true; in debuggable mode it
 * does nothing and returns false. The context passed to the constructor is not stored.
 */
package com.soltador.common.analytics;

import android.content.Context;

import com.soltador.utilities.Log;

public class ApplicationApi {
    private static final String TAG = ApplicationApi.class.getSimpleName();

    private boolean mDebuggable;

    public ApplicationApi(Context context, boolean debuggable) {
        mDebuggable = debuggable;
    }

    public boolean sendAppStart(String rollupName) {
        if(!mDebuggable) {
            Log.d(TAG,"sendAppStart(" + rollupName + ")");
            return true;
        }
        return false;
    }

    public boolean sendScreen(String screenName) {
        if(!mDebuggable) {
            Log.d(TAG,"sendScreen(" + screenName + ")");
            return true;
        }
        return false;
    }

    public boolean sendError(String label, String action) {
        if(!mDebuggable) {
            Log.d(TAG,"sendError(" + label + ", " + action + ")");
            return true;
        }
        return false;
    }
}
