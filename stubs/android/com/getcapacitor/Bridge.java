/*
 * Stand-in for the web view bridge runtime (Capacitor). It makes one instance of each registered
 * plugin, loads the start page named by server.url in the assets' capacitor.config.json, and
 * joins the page to the plugins through one JavaScript interface, "androidBridge":
 * postMessage('{"pluginId": name, "methodName": method, "options": {...}, "callbackId": id}')
 * runs that @PluginMethod off the UI thread, and each resolve or reject goes back to the page as
 * window.Capacitor.fromNative({"callbackId": id, "success": true, "data": {...}}), or with
 * "success": false and "error": {"message": ...}.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    private static final String TAG = "Bridge";
    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    /** The saved calls of unanswered permission requests, by request code. */
    private final Map<Integer, Runnable> permissionCallbacks = new ConcurrentHashMap<>();
    private final AtomicInteger lastRequestCode = new AtomicInteger(1000);
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links stay in the web view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                // Capacitor also calls each plugin's load() once the plugin is set up; this stub
                // only creates the instance and hands it the bridge, so no load step runs here.
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create the plugin " + type.getName(), error);
            }
        }
        webView.loadUrl(startUrl());
    }

    public WebView getWebView() {
        return webView;
    }

    BridgeActivity getActivity() {
        return activity;
    }

    /**
     * Capacitor serves the app's bundled web assets when the config has no server.url, whereas
     * this stub always reads server.url and throws if it is absent or the file cannot be read.
     */
    private String startUrl() {
        try (InputStream config = activity.getAssets().open("capacitor.config.json")) {
            return new JSONObject(new String(config.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("server").getString("url");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("capacitor.config.json names no server.url", error);
        }
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject options = json.optJSONObject("options");
            PluginCall call = new PluginCall(this, json.getString("callbackId"),
                    options != null ? options : new JSONObject());
            run(plugins.get(json.getString("pluginId")), json.getString("methodName"), call, PluginMethod.class);
        } catch (JSONException error) {
            Log.e(TAG, "Malformed message from the page", error);
        }
    }

    private void run(Plugin plugin, String name, PluginCall call, Class<? extends Annotation> marker) {
        pluginThread.execute(() -> {
            try {
                if (plugin == null) throw new NoSuchMethodException(name);
                Method method = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
                if (!method.isAnnotationPresent(marker)) throw new NoSuchMethodException(name);
                method.setAccessible(true);
                method.invoke(plugin, call);
            } catch (NoSuchMethodException missing) {
                call.reject("Not implemented: " + name);
            } catch (ReflectiveOperationException error) {
                // The plugin threw: the page hears of it instead of waiting for an answer.
                Log.e(TAG, name, error.getCause());
                call.reject(String.valueOf(error.getCause()));
            }
        });
    }

    void respond(String callbackId, boolean success, JSObject payload) {
        String message = "{\"callbackId\":" + JSONObject.quote(callbackId) + ",\"success\":" + success
                + (success ? ",\"data\":" : ",\"error\":") + payload + "}";
        main.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }

    private static String[] permissions(Plugin plugin, String alias) {
        for (Permission permission : plugin.getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    PermissionState getPermissionState(Plugin plugin, String alias) {
        PermissionState state = PermissionState.GRANTED;
        for (String permission : permissions(plugin, alias)) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (!asked().getBoolean(permission, false)) return PermissionState.PROMPT;
            state = PermissionState.DENIED;
        }
        return state;
    }

    void requestPermissions(Plugin plugin, String alias, PluginCall call, String callbackName) {
        String[] permissions = permissions(plugin, alias);
        int requestCode = lastRequestCode.incrementAndGet();
        permissionCallbacks.put(requestCode, () -> run(plugin, callbackName, call, PermissionCallback.class));
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, requestCode));
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback == null) return;
        // Android remembers the answer, so an alias that is not granted now reads as denied.
        SharedPreferences.Editor answered = asked().edit();
        for (String permission : permissions) answered.putBoolean(permission, true);
        answered.apply();
        callback.run();
    }

    private SharedPreferences asked() {
        return activity.getSharedPreferences("bridge-permissions", Context.MODE_PRIVATE);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        pluginThread.shutdown();
    }
}
