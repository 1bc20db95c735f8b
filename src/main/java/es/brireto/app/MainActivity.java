/*
 * Hosts the app's web view together with its native download and playback bridges. onCreate
 * registers the plugins before the bridge exists. It then either loads a page taken from the
 * launch intent or, on a fresh start, shows the welcome, and it installs back handling and a
 * download listener; onNewIntent repeats the intent routing later. Back navigation stays among
 * site pages and closes the activity at the site root. AudioDownloads saves audio in three ways:
 * DownloadManager below Android 10, a background service, or a begin, append, finish sequence that
 * streams base64 chunks from JavaScript into one pending Downloads entry held in the plugin's
 * fields.
 */
package es.brireto.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Loaded by back navigation when history holds no earlier site page.
     */
    private static final String HOME = "https://player-site.example/";
    private AppWelcome welcome;

    private boolean isSitePage(Uri uri) {
        return "https".equals(uri.getScheme())
                && "player-site.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Picks between closing the activity, stepping back through history, or loading HOME.
     */
    private void backToPreviousPage(WebView view) {
        String current = view.getUrl();
        // Back exits instead of navigating while the welcome still covers the page, or when the
        // web view has no URL yet.
        if (current == null || (welcome != null && welcome.isShowing())) {
            finish();
            return;
        }
        Uri uri = Uri.parse(current);
        if (isSitePage(uri) && (uri.getPath().isEmpty() || "/".equals(uri.getPath()))) {
            finish();
            return;
        }
        // Walks earlier entries from newest to oldest, skipping external pages and entries with
        // the current URL, such as reloads of it.
        WebBackForwardList history = view.copyBackForwardList();
        int index = history.getCurrentIndex();
        for (int i = index - 1; i >= 0; i--) {
            String url = history.getItemAtIndex(i).getUrl();
            if (url != null && !url.equals(current) && isSitePage(Uri.parse(url))) {
                // goBackOrForward takes a relative step: current index 4 and a match at index 1
                // give -3.
                view.goBackOrForward(i - index);
                return;
            }
        }
        // With no earlier site page, the home page is loaded as a new entry rather than leaving
        // the app.
        view.loadUrl(HOME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor needs plugins registered before super.onCreate builds the bridge, so these
        // calls must stay above it.
        registerPlugin(AudioDownloads.class);
        registerPlugin(MusicPlayback.class);
        registerPlugin(PublicationService.AlertsPlugin.class);
        registerPlugin(AppWelcome.EntryPreferences.class);
        super.onCreate(savedInstanceState);
        WebView view = getBridge().getWebView();
        // A target from the intent wins. The welcome is created only on a fresh start with no
        // target, so a recreated activity does not show it again; otherwise welcome stays null,
        // which the lifecycle methods check.
        String target = PublicationService.target(getIntent());
        if (target != null) view.loadUrl(target);
        else if (savedInstanceState == null) welcome = new AppWelcome(this, view);
        PublicationService.prepare(this);
        // Enabled from the start, so every system back press goes through backToPreviousPage.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToPreviousPage(view);
            }
        });
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                Uri uri = Uri.parse(url);
                // Non-https links are turned into an exception so they reach the same failure
                // toast as any other error.
                if (!"https".equals(uri.getScheme())) throw new IllegalArgumentException();
                // Slashes and backslashes become underscores, so the guessed name stays a single
                // file name inside Downloads.
                String name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                        .replaceAll("[/\\\\]", "_");
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                // Sends the web view's cookies for this URL, so the download runs with the same
                // session as the page.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) request.addRequestHeader("Cookie", cookies);
                getSystemService(DownloadManager.class).enqueue(request);
                // Confirms only that the request was queued, not that the file arrived.
                Toast.makeText(MainActivity.this, "Descarga iniciada", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                Toast.makeText(MainActivity.this,
                        "No se pudo iniciar la descarga",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String target = PublicationService.target(intent);
        if (target != null) {
            // The welcome is dismissed before loading so it doesn't cover the targeted page, and
            // the web view is given back to accessibility as when the welcome times out.
            if (welcome != null && welcome.isShowing()) welcome.revealWeb();
            getBridge().getWebView().loadUrl(target);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded only when a welcome was created; pause and dispose run
        // before the superclass call.
        if (welcome != null) welcome.resume();
    }

    @Override
    public void onPause() {
        if (welcome != null) welcome.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (welcome != null) welcome.dispose();
        super.onDestroy();
    }

    /**
     * The notifications alias is asked for on Android 13+ before every background or streamed
     * save.
     */
    @CapacitorPlugin(
            name = "AudioDownloads",
            permissions = @Permission(
                    alias = "notifications",
                    strings = Manifest.permission.POST_NOTIFICATIONS
            )
    )
    public static class AudioDownloads extends Plugin {
        /**
         * Channel id shared by every completion notification posted from notifyDownloadComplete.
         */
        private static final String DOWNLOADS_CHANNEL = "meditation-downloads";
        private static final String WAV_MIME_TYPE = "audio/x-wav";
        /**
         * These four fields hold the single streamed save. A non-null target means a save is in
         * progress, and beginSaving refuses a second one until finish, cancel or a failure clears
         * it.
         */
        private Uri target;
        private String filename;
        private String downloadMime;
        private OutputStream output;

        @PluginMethod
        public void saveCloudflare(PluginCall call) {
            // Below Android 10 the file goes through DownloadManager instead of the background
            // service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveCloudflareLegacy(call);
                return;
            }
            // Asks only while the permission is still undecided; the callback continues whether it
            // was granted or refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") == PermissionState.PROMPT) {
                requestPermissionForAlias("notifications", call, "onCloudflareNotificationPermission");
                return;
            }
            launchBackgroundDownload(call, false);
        }

        @PermissionCallback
        private void onCloudflareNotificationPermission(PluginCall call) {
            launchBackgroundDownload(call, false);
        }

        private void saveCloudflareLegacy(PluginCall call) {
            try {
                Uri uri = Uri.parse(call.getString("url"));
                String host = uri.getHost();
                if (!"https".equals(uri.getScheme()) || host == null
                        || (!host.endsWith(".r2.cloudflarestorage.com") && !host.endsWith(".r2.dev"))) {
                    throw new IllegalArgumentException();
                }
                String name = call.getString("name", "SoulStar.wav").replaceAll("[/\\\\]", "_");
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                getContext().getSystemService(DownloadManager.class).enqueue(request);
                call.resolve();
            } catch (Exception error) {
                call.reject("No se pudo iniciar la descarga en Android.");
            }
        }

        @PluginMethod
        public void startMega(PluginCall call) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // startMega has no DownloadManager path, so older Android versions are rejected.
                call.reject("Abre SoulStar en Chrome para guardar este audio.");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") == PermissionState.PROMPT) {
                requestPermissionForAlias("notifications", call, "onMegaNotificationPermission");
                return;
            }
            launchBackgroundDownload(call, true);
        }

        @PermissionCallback
        private void onMegaNotificationPermission(PluginCall call) {
            launchBackgroundDownload(call, true);
        }

        /**
         * Shared by both remote routes; the mega flag is passed through to
         * AudioDownloadService.start.
         */
        private void launchBackgroundDownload(PluginCall call, boolean mega) {
            String endpoint = call.getString("url");
            if (endpoint == null) {
                call.reject("El enlace de descarga no está disponible.");
                return;
            }
            try {
                String id = AudioDownloadService.start(
                        getContext(),
                        endpoint,
                        call.getString("name", "SoulStar.wav"),
                        mega
                );
                JSObject response = new JSObject();
                // The returned id is what JavaScript passes to megaStatus to poll this transfer.
                response.put("id", id);
                call.resolve(response);
            } catch (IllegalStateException error) {
                call.reject(error.getMessage());
            } catch (RuntimeException error) {
                call.reject("No se pudo iniciar la descarga en segundo plano. Abre SoulStar y vuelve a intentarlo.");
            }
        }

        @PluginMethod
        public void megaStatus(PluginCall call) {
            try {
                call.resolve(AudioDownloadService.status(call.getString("id")));
            } catch (IllegalStateException error) {
                call.reject(error.getMessage());
            }
        }

        /**
         * Undoes a streamed save: it closes the stream ignoring errors and deletes the pending
         * Downloads row so no partial file remains. With nothing in progress both checks are
         * skipped and it only resets the fields.
         */
        private void discard() {
            if (output != null) try {
                output.close();
            } catch (Exception ignored) {
            }
            output = null;
            if (target != null) getContext().getContentResolver().delete(target, null, null);
            target = null;
            filename = null;
        }

        @PluginMethod
        public void begin(PluginCall call) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") == PermissionState.PROMPT) {
                requestPermissionForAlias("notifications", call, "onNotificationPermission");
                return;
            }
            beginSaving(call);
        }

        @PermissionCallback
        private void onNotificationPermission(PluginCall call) {
            beginSaving(call);
        }

        /**
         * Starts a streamed save. append must follow it, and then finish or cancel.
         */
        private void beginSaving(PluginCall call) {
            if (target != null) {
                call.reject("Ya hay una descarga en curso.");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                call.reject("Abre SoulStar en Chrome para guardar este audio.");
                return;
            }
            try {
                ContentValues values = new ContentValues();
                // Slashes and backslashes become underscores so the display name stays a single
                // file name.
                String name = call.getString("name", "SoulStar.wav")
                        .replaceAll("[/\\\\]", "_");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                String lowerName = name.toLowerCase(Locale.ROOT);
                // The type comes from the extension without regard to case, e.g. "Track.MP3" gives
                // audio/mpeg; any other name, including .ogg, is labelled audio/x-wav.
                String mime = lowerName.endsWith(".mp3") ? "audio/mpeg" : WAV_MIME_TYPE;
                downloadMime = mime;
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                filename = name;
                // IS_PENDING 1 keeps the entry hidden from other apps until finish clears it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                target = getContext().getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // A null row or stream becomes an IOException, so the catch runs discard and
                // deletes whatever was inserted.
                if (target == null) throw new IOException();
                output = getContext().getContentResolver().openOutputStream(target);
                if (output == null) throw new IOException();
                call.resolve();
            } catch (Exception error) {
                discard();
                call.reject("No se pudo crear el WAV en Descargas.");
            }
        }

        @PluginMethod
        public void append(PluginCall call) {
            try {
                // Each call carries one base64 chunk written in arrival order. Without begin,
                // output is null and the call fails; any failure discards the whole partial file,
                // so JavaScript must start again from begin.
                byte[] bytes = Base64.decode(call.getString("data"), Base64.DEFAULT);
                output.write(bytes);
                call.resolve();
            } catch (Exception error) {
                discard();
                call.reject("Error al escribir el WAV.");
            }
        }

        @PluginMethod
        public void finish(PluginCall call) {
            // The values are copied before the fields are cleared, because the notification needs
            // them afterwards.
            Uri saved = target;
            String savedName = filename;
            String savedMime = downloadMime;
            try {
                output.close();
                output = null;
                ContentValues values = new ContentValues();
                // Clearing IS_PENDING publishes the file. Exactly one updated row counts as
                // success, and any other count goes to discard.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (getContext().getContentResolver()
                        .update(target, values, null, null) != 1) {
                    throw new IOException();
                }
                target = null;
                filename = null;
                downloadMime = null;
            } catch (Exception error) {
                discard();
                call.reject("No se pudo guardar el WAV.");
                return;
            }
            // The file is already saved here, so a notification failure is only logged and the
            // call still resolves.
            try {
                notifyDownloadComplete(getContext(), saved, savedName, savedMime);
            } catch (RuntimeException error) {
                Log.w("AudioDownloads", "Could not show download notification", error);
            }
            call.resolve();
        }

        static void notifyDownloadComplete(Context context, Uri uri,
                                           String filename, String mime) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Returns silently when the user has turned notifications off.
            if (!manager.areNotificationsEnabled()) return;
            // Creating a channel that already exists does not duplicate it, so this runs on every
            // call.
            manager.createNotificationChannel(new NotificationChannel(
                    DOWNLOADS_CHANNEL,
                    "Descargas de SoulStar Music",
                    NotificationManager.IMPORTANCE_DEFAULT
            ));
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent picker = Intent.createChooser(open, "Abrir archivo");
            // The identifier takes part in intent matching, so files sharing request code 0 still
            // get separate PendingIntents instead of reusing one.
            picker.setIdentifier(uri.toString());
            PendingIntent action = PendingIntent.getActivity(
                    context, 0, picker, PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = new Notification.Builder(context, DOWNLOADS_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Descarga completada")
                    .setContentText(filename)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(action)
                    .setAutoCancel(true)
                    .build();
            // The URI string is the tag, so each file keeps its own notification and a repeat for
            // the same file replaces it.
            manager.notify(uri.toString(), 0, notification);
        }

        @PluginMethod
        public void cancel(PluginCall call) {
            discard();
            call.resolve();
        }

        @Override
        protected void handleOnDestroy() {
            // Drops an unfinished streamed save when the plugin is torn down.
            discard();
        }
    }
}
