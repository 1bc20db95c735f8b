/*
 * Stand-in for the web view bridge runtime (Capacitor): one call from the page, with its options
 * and the callback id that its answer goes back under.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = options.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * A number with a fraction, such as 2.7, gives 2 here, unlike Capacitor, whose getInt takes
     * only an Integer value and otherwise returns the default.
     */
    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public JSONArray getArray(String name) {
        return options.optJSONArray(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.respond(callbackId, true, data);
    }

    public void reject(String message) {
        bridge.respond(callbackId, false, new JSObject().put("message", message));
    }
}
