package es.brireto.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StorageStandIn;

/** Starts the app as Android does and talks to its plugins through the page's route. */
final class Page {
    private static int lastCallback;
    private static StorageStandIn storage;
    static Path files;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Options for a call, from name and value pairs. */
    static String options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) options.put((String) pairs[index], pairs[index + 1]);
        return options.toString();
    }

    /** Posts the page's message to the bridge and returns its callback id. */
    static String send(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(++lastCallback);
        WebView web = activity.getBridge().getWebView();
        ((Bridge) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"callbackId\":\"" + id + "\"}");
        return id;
    }

    /** Waits for what the bridge sends back to the page under that callback id. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView web = activity.getBridge().getWebView();
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** Runs the main looper, as the app's own threads hand work to it, until the condition holds. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int wait = 0; wait < 2000 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    /** Answers a permission request as the system does, through the activity's result dispatch. */
    static void answerPermission(MainActivity activity, int requestCode, int result) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, -1, answer);
    }

    static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
            T found = find(((ViewGroup) view).getChildAt(child), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The storage stand-in on this machine's port 443, serving tone.mp3, one.mp3, two.mp3 and
     * empty.mp3. Inside the host, TLS has to come from Conscrypt.
     */
    static synchronized StorageStandIn storage() throws Exception {
        if (storage == null) {
            files = Files.createTempDirectory("stand-in");
            Random random = new Random(7);
            for (String name : new String[] {"tone.mp3", "one.mp3", "two.mp3", "empty.mp3"}) {
                byte[] bytes = new byte[name.startsWith("empty") ? 0 : name.startsWith("tone") ? 300_003 : 40_000];
                random.nextBytes(bytes);
                Files.write(files.resolve(name), bytes);
            }
            storage = new StorageStandIn(files, 443, "Conscrypt");
        }
        return storage;
    }
}
