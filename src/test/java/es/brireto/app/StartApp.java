package es.brireto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command: launches MainActivity in Robolectric, the host, as Android launches it, and
 * prints what the screen holds. Each line of the file named by the page.messages property is a
 * message from the page to the bridge, for example
 * {"pluginId":"AppEntry","methodName":"getLanguage","options":{},"callbackId":"1"}; each answer
 * the bridge sends back to the page is printed. Service starts that the app asks for are run as
 * Android runs them, and the host's media player takes every source as a 3-minute track. Then 7 s
 * pass, on the app's clock and for its background work, the screen is printed again, and so are
 * the files saved in Downloads.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void run() throws Exception {
            MainActivity activity = Page.launch();
            WebView web = activity.getBridge().getWebView();
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
            print(activity.getWindow().getDecorView(), "");
            Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("androidBridge");
            String messages = System.getProperty("page.messages", "");
            for (String line : messages.isEmpty() ? List.<String>of() : Files.readAllLines(Path.of(messages))) {
                if (line.isBlank()) continue;
                bridge.postMessage(line);
                System.out.println("to the page: " + Page.answer(activity, new JSONObject(line).getString("callbackId")));
                for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null;) {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                }
            }
            for (int wait = 0; wait < 700; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            System.out.println("after 7 s:");
            print(activity.getWindow().getDecorView(), "");
            try (Cursor saved = Page.app().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                while (saved.moveToNext()) {
                    Uri file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.getLong(0));
                    try (InputStream bytes = Page.app().getContentResolver().openInputStream(file)) {
                        System.out.println("Downloads: " + saved.getString(1) + ", " + saved.getString(2) + ", SHA-256 "
                                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.readAllBytes())));
                    }
                }
            }
        }

        private static void print(View view, String indent) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            String url = view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
            System.out.println(indent + view.getClass().getSimpleName() + text + url
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (!(view instanceof ViewGroup) || view instanceof WebView) return;
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                print(((ViewGroup) view).getChildAt(child), indent + "  ");
            }
        }
    }
}
