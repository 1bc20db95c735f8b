/*
 * Checks the AudioDownloads plugin and AudioDownloadService under Robolectric: fetching files from
 * Cloudflare R2 and MEGA links, saving streamed chunks sent by the page, and publishing results
 * into MediaStore Downloads. A download takes two steps. The plugin call returns a job id and
 * records a service start; run then builds AudioDownloadService with that intent and waits until
 * the status for the id reports done. Expected bytes come from Page.files and are compared with
 * what the content resolver reads back. Completion notifications are looked up by the saved Uri.
 */
package es.brireto.app;

import static es.brireto.app.Page.answer;
import static es.brireto.app.Page.app;
import static es.brireto.app.Page.call;
import static es.brireto.app.Page.error;
import static es.brireto.app.Page.files;
import static es.brireto.app.Page.launch;
import static es.brireto.app.Page.options;
import static es.brireto.app.Page.send;
import static es.brireto.app.Page.storage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;

    @Before
    public void launchWithTheStandIn() throws Exception {
        // Prepares the file host that storage().object and share refer to, then launches a fresh
        // activity for each test.
        storage();
        activity = launch();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private JSONObject status(String id) throws Exception {
        // megaStatus answers for any job id, not only MEGA ones; the tests also read Cloudflare
        // and streamed jobs through it.
        return call(activity, "AudioDownloads", "megaStatus", options("id", id)).getJSONObject("data");
    }

    /** Runs the service start that the plugin recorded, as Android would, until the job is done. */
    private JSONObject run(String id) throws Exception {
        // getNextStartedService removes the oldest recorded start, so successive runs handle jobs
        // in the order they were started.
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(AudioDownloadService.class, started).create().startCommand(0, 1);
        // Polls the service's static status; optBoolean gives false until the entry for the id has
        // done set.
        Page.until(() -> AudioDownloadService.status(id).optBoolean("done"));
        return status(id);
    }

    private String start(String method, String url, String name) throws Exception {
        return call(activity, "AudioDownloads", method, options("url", url, "name", name)).getJSONObject("data").getString("id");
    }

    private JSONObject download(String method, String url, String name) throws Exception {
        return run(start(method, url, name));
    }

    /** The Downloads entry with that name, or null. */
    private static Uri saved(String name) {
        // Matches DISPLAY_NAME exactly and builds the content Uri from the first row's _ID.
        try (Cursor row = app().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {name}, null)) {
            return row.moveToFirst() ? Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getString(0)) : null;
        }
    }

    private static byte[] bytes(Uri uri) throws Exception {
        try (InputStream input = app().getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    private static Notification completion(Uri uri) {
        // Completion notifications are tagged with the saved Uri's string and use id 0.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(uri.toString(), 0);
    }

    @Test
    public void saveCloudflareAsksForNotificationsOnceAndSavesTheObject() throws Exception {
        String url = storage().object("tone.mp3");
        // Refuses the permission request made at launch (code 7341) before the plugin call begins.
        Page.answerPermission(activity, 7341, PackageManager.PERMISSION_DENIED);
        String call = send(activity, "AudioDownloads", "saveCloudflare", options("url", url, "name", "Tono.mp3"));
        // saveCloudflare makes its own permission request; this waits until the last request has a
        // code other than the launch one.
        Page.until(() -> shadowOf(activity).getLastRequestedPermission().requestCode != 7341);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A refusal only hides notifications; the download goes on.
        Page.answerPermission(activity, requestCode, PackageManager.PERMISSION_DENIED);
        // The plugin's answer only arrives after that request is answered; its job id then feeds
        // run.
        JSONObject status = run(answer(activity, call).getJSONObject("data").getString("id"));
        assertEquals(100, status.getInt("progress"));
        assertTrue(status.isNull("error"));
        Uri uri = saved("Tono.mp3");
        assertArrayEquals(Files.readAllBytes(files.resolve("tone.mp3")), bytes(uri));
        assertEquals("audio/mpeg", app().getContentResolver().getType(uri));
        assertEquals("Descarga completada", completion(uri).extras.getString(Notification.EXTRA_TITLE));

        // A second save makes no new permission request, so the last request code is unchanged.
        assertEquals(100, download("saveCloudflare", url, "Otra vez.mp3").getInt("progress"));
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void startMegaDecryptsTheFileAndChecksItsMac() throws Exception {
        grant();
        String link = storage().share("tone.mp3");
        assertEquals(100, download("startMega", link, "Tono MEGA.mp3").getInt("progress"));
        assertArrayEquals(Files.readAllBytes(files.resolve("tone.mp3")), bytes(saved("Tono MEGA.mp3")));

        // Bytes 24-31 of the key, the file MAC, start at character 32 of its 43.
        char wrong = link.charAt(link.length() - 7) == 'A' ? 'B' : 'A';
        String tampered = link.substring(0, link.length() - 7) + wrong + link.substring(link.length() - 6);
        assertEquals("MEGA no ha podido verificar la integridad del archivo.",
                download("startMega", tampered, "Roto.mp3").getString("error"));
        // A failed integrity check leaves no Downloads entry.
        assertNull(saved("Roto.mp3"));
    }

    @Test
    public void megaStatusFollowsTheCurrentAndThePreviousJob() throws Exception {
        grant();
        String first = start("saveCloudflare", storage().object("one.mp3"), "uno.mp3");
        // Before its service start runs, the job exists with progress 0 and done false.
        assertEquals(0, status(first).getInt("progress"));
        assertEquals(false, status(first).getBoolean("done"));
        // Only one job at a time: a second save is refused while the first has not yet run.
        assertEquals("Ya hay una descarga en curso.", error(call(activity, "AudioDownloads", "saveCloudflare",
                options("url", storage().object("two.mp3"), "name", "dos.mp3"))));
        run(first);
        String second = start("startMega", storage().share("two.mp3"), "dos.mp3");
        run(second);
        // The first job's status is still answered after a later job has finished.
        assertEquals(100, status(first).getInt("progress"));
        assertEquals(100, status(second).getInt("progress"));
        assertEquals("No se encuentra esta descarga.", error(call(activity, "AudioDownloads", "megaStatus", options("id", "otro"))));
    }

    private String stream(String method, Object... options) throws Exception {
        // Returns null on success and the error text otherwise, so assertNull means the step
        // worked.
        JSONObject answer = call(activity, "AudioDownloads", method, options(options));
        return answer.getBoolean("success") ? null : error(answer);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aStreamedSaveWritesItsChunksInOrderAndPublishesTheFile() throws Exception {
        grant();
        // The slash in the name becomes an underscore and the uppercase extension is kept, yet the
        // type still comes out as audio/mpeg.
        assertNull(stream("begin", "name", "Mi/Canción.MP3"));
        // A second begin is refused while a stream is open.
        assertEquals("Ya hay una descarga en curso.", stream("begin", "name", "otra.wav"));
        assertNull(stream("append", "data", base64("Hola ")));
        assertNull(stream("append", "data", base64("mundo")));
        assertNull(stream("finish"));
        Uri uri = saved("Mi_Canción.MP3");
        assertEquals("Hola mundo", new String(bytes(uri), StandardCharsets.UTF_8));
        assertEquals("audio/mpeg", app().getContentResolver().getType(uri));
        Notification done = completion(uri);
        assertEquals("Descarga completada", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mi_Canción.MP3", done.extras.getString(Notification.EXTRA_TEXT));
        // The content intent wraps the intent that opens the file under EXTRA_INTENT; its data is
        // the saved Uri.
        Intent open = shadowOf(done.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uri, open.getData());

        // With no stream open, append fails with the WAV write error.
        assertEquals("Error al escribir el WAV.", stream("append", "data", base64("suelto")));
        assertNull(stream("begin", "name", "borrador.wav"));
        assertNull(stream("append", "data", base64("a medias")));
        // An unfinished stream already has a Downloads entry, typed audio/x-wav from its .wav
        // name.
        assertEquals("audio/x-wav", app().getContentResolver().getType(saved("borrador.wav")));
        // Cancelling removes that entry.
        assertNull(stream("cancel"));
        assertNull(saved("borrador.wav"));
    }

    @Test
    public void megaLinksInTheirTwoFormsAndTheRefusedOnes() throws Exception {
        grant();
        String link = storage().share("one.mp3");
        String id = link.substring(link.indexOf("/file/") + 6, link.indexOf('#'));
        String key = link.substring(link.indexOf('#') + 1);
        // Rebuilds the same file in the older #!ID!KEY form, which must download the same bytes.
        assertEquals(100, download("startMega", "https://mega.nz/#!" + id + "!" + key, "antiguo.mp3").getInt("progress"));
        assertArrayEquals(Files.readAllBytes(files.resolve("one.mp3")), bytes(saved("antiguo.mp3")));
        // Plain http, a host that only starts with mega.nz, a folder path, a key one character
        // short and an unknown file id each give their own message.
        String[][] refused = {
                {"http://mega.nz/file/" + id + "#" + key, "El enlace de MEGA no es válido."},
                {"https://mega.nz.example/file/" + id + "#" + key, "El enlace de MEGA no es válido."},
                {"https://mega.nz/folder/" + id + "#" + key, "El enlace de MEGA no corresponde a un archivo."},
                {"https://mega.nz/file/" + id + "#" + key.substring(1), "El enlace de MEGA está incompleto."},
                {"https://mega.nz/file/AAAAAAAA#" + key, "El archivo de MEGA no está disponible."}};
        for (String[] each : refused) assertEquals(each[1], download("startMega", each[0], "x.mp3").getString("error"));
        assertNull(saved("x.mp3"));
    }

    @Test
    public void cloudflareTakesOnlyR2HostsAndAWholeBody() throws Exception {
        grant();
        String object = storage().object("one.mp3");
        for (String url : new String[] {"http://" + object.substring(8), "https://user@" + object.substring(8),
                object.replace(".com/", ".com.example/")}) {
            assertEquals("El enlace de Cloudflare no es válido.", download("saveCloudflare", url, "x.mp3").getString("error"));
        }
        // A missing object fails before any bytes arrive; an empty body counts as a broken
        // connection.
        assertEquals("No se pudo iniciar la transferencia.",
                download("saveCloudflare", storage().object("missing.mp3"), "x.mp3").getString("error"));
        assertEquals("La conexión se interrumpió durante la descarga.",
                download("saveCloudflare", storage().object("empty.mp3"), "x.mp3").getString("error"));
        assertNull(saved("x.mp3"));
        // Without a url the call is refused at once, before any job or service start.
        assertEquals("El enlace de descarga no está disponible.", error(call(activity, "AudioDownloads", "saveCloudflare", options("name", "x.mp3"))));
    }

    @Test
    public void theSavedTypeComesFromTheNameBeforeTheServersType() throws Exception {
        grant();
        ContentResolver resolver = app().getContentResolver();
        // The .WAV extension decides the type, whatever its case, over the server's mp3 type.
        download("saveCloudflare", storage().object("one.mp3"), "uno.WAV");
        assertEquals("audio/x-wav", resolver.getType(saved("uno.WAV")));
        // Without an extension the server's type decides, and Downloads adds its extension.
        download("saveCloudflare", storage().object("one.mp3"), "uno");
        assertEquals("audio/mpeg", resolver.getType(saved("uno.mp3")));
    }
}
