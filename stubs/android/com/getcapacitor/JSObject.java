/*
 * Stand-in for the web view bridge runtime (Capacitor): a JSON object whose put throws nothing.
 * A null string is held as JSON null, so the page reads the key as null instead of missing.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject put(String key, String value) {
        return putValue(key, value == null ? NULL : value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // Only a null key gets here, and the app never passes one.
        }
        return this;
    }
}
