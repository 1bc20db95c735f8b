/*
 * Stand-in for the web view bridge runtime (Capacitor): the base of a native plugin. The bridge
 * makes one instance per registered class and hands itself in.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.getPermissionState(this, alias);
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, alias, call, callbackName);
    }

    /** Runs when the activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
