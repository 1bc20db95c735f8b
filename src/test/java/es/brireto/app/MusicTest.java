/*
 * Exercises the MusicPlayback plugin and MusicService under Robolectric: starting a track list,
 * reading status, transport controls, notification actions, audio focus, headphone unplugging and
 * the track cache. Each start call records a service start; start() runs it by hand and waits
 * until the service is playing and not loading. Every media source reports as a 180-second track
 * and is logged in played. Tests can therefore tell which file or URL the player got and count
 * track loads. Services built here are destroyed after each test.
 */
package es.brireto.app;

import static es.brireto.app.Page.app;
import static es.brireto.app.Page.call;
import static es.brireto.app.Page.error;
import static es.brireto.app.Page.files;
import static es.brireto.app.Page.launch;
import static es.brireto.app.Page.options;
import static es.brireto.app.Page.storage;
import static es.brireto.app.Page.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Each source the player was asked to open, in order; its size counts loads, including reloads
     * of the same track.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final List<ServiceController<MusicService>> services = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void launchWithTheStandIn() throws Exception {
        storage();
        // The host's media player plays the decoder's part: every source is a 3-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // 180 000 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(180_000, 0);
        });
        activity = launch();
    }

    @After
    public void endTheService() {
        for (ServiceController<MusicService> service : services) service.destroy();
    }

    /** The service plays: wanted and prepared. */
    private static boolean playing() {
        // MusicService.current is read statically; when it is null an empty status counts as not
        // playing.
        JSObject status = MusicService.current == null ? new JSObject() : MusicService.current.status();
        return status.optBoolean("playing") && !status.optBoolean("loading");
    }

    /** A track list of R2 objects of the stand-in, or of the given addresses. */
    private static String tracks(String... names) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String name : names) {
            // A name containing a slash is used as the full URL, so a list can mix object names
            // and addresses.
            String url = name.contains("/") ? name : storage().object(name);
            tracks.put(new JSONObject(options("url", url, "title", name)));
        }
        return tracks.toString();
    }

    /** Starts playback from the page and runs the recorded service start as Android would. */
    private void start(String tracks, boolean catalan) throws Exception {
        // Assembles the JSON by hand so ca is a boolean and tracks a raw array rather than a
        // quoted string.
        JSONObject answer = call(activity, "MusicPlayback", "start", "{\"ca\":" + catalan + ",\"tracks\":" + tracks + "}");
        assertTrue(answer.getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedService();
        services.add(Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1));
        until(MusicTest::playing);
    }

    private JSONObject status() throws Exception {
        return call(activity, "MusicPlayback", "status", "{}").getJSONObject("data");
    }

    private void control(String action, int position) throws Exception {
        // Every action carries a position; 0 is sent where the action does not use it.
        assertTrue(call(activity, "MusicPlayback", "control", options("action", action, "position", position)).getBoolean("success"));
    }

    private static Notification notice() {
        // The playback notification is looked up by id 4319.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4319);
    }

    private static File[] cached() {
        return new File(app().getCacheDir(), "music").listFiles();
    }

    @Test
    public void startCachesTheFirstTrackPlaysItAndShowsItsNotification() throws Exception {
        start(tracks("one.mp3", "two.mp3"), false);
        // Only the first track is cached at start, and its bytes match the source file.
        assertEquals(1, cached().length);
        assertArrayEquals(Files.readAllBytes(files.resolve("one.mp3")), Files.readAllBytes(cached()[0].toPath()));
        // The player is given the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cached()[0].getPath()), played.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of idle time the reported position has moved at least 2000 ms.
        assertTrue(status().getInt("position") >= 2000);
        Notification shown = notice();
        assertEquals("one.mp3", shown.extras.getString(Notification.EXTRA_TITLE));
        // On the first of two tracks there are three actions; on the last track only two remain.
        assertEquals(3, shown.actions.length);
        assertEquals("Pausa", shown.actions[0].title);
        assertEquals("Parar", shown.actions[1].title);
        assertEquals("Siguiente", shown.actions[2].title);
    }

    @Test
    public void startRefusesAnEmptyListAndAnyTrackOffR2() throws Exception {
        String r2 = storage().object("one.mp3");
        // Refused cases: an empty list, null, plain http, an explicit :443 port, user info, and a
        // list where only the second track is on another host. So one bad track refuses the whole
        // list.
        for (String tracks : new String[] {"[]", "null", tracks("http" + r2.substring(5)),
                tracks(r2.replace(".com/", ".com:443/")), tracks(r2.replace("https://", "https://user@")),
                tracks(r2, "https://pub-bucket.r2.dev/one.mp3")}) {
            assertEquals("No se pudo iniciar el reproductor.",
                    error(call(activity, "MusicPlayback", "start", "{\"tracks\":" + tracks + "}")));
        }
    }

    @Test
    public void statusIsEmptyWithoutTheServiceAndElseTheSnapshot() throws Exception {
        // With no service running, status answers an empty object.
        assertEquals(0, status().length());
        start(tracks("one.mp3", "two.mp3"), false);
        JSONObject status = status();
        assertTrue(status.getBoolean("active"));
        assertTrue(status.getBoolean("playing"));
        assertFalse(status.getBoolean("loading"));
        assertEquals("one.mp3", status.getString("title"));
        assertEquals(0, status.getInt("index"));
        assertEquals(2, status.getInt("count"));
        assertEquals(180_000, status.getInt("duration"));
    }

    @Test
    public void controlPausesPlaysSeeksSkipsAndStops() throws Exception {
        start(tracks("one.mp3", "two.mp3"), false);
        ServiceController<MusicService> service = services.get(0);
        control("pause", 0);
        // Pausing freezes the position across a second of idle time.
        int position = status().getInt("position");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position, status().getInt("position"));
        assertFalse(status().getBoolean("playing"));
        // Seeking past the end is clamped to the 180 000 ms duration.
        control("seek", 500_000);
        assertEquals(180_000, status().getInt("position"));
        control("seek", 60_000);
        control("toggle", 0);
        assertTrue(status().getBoolean("playing"));
        control("toggle", 0);
        assertFalse(status().getBoolean("playing"));
        control("play", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status().getInt("position") > 60_000);

        // next loads the second source (played size 2); prev loads the first again (size 3) rather
        // than reusing the old player.
        control("next", 0);
        until(() -> playing() && played.size() == 2);
        assertEquals("two.mp3", status().getString("title"));
        assertEquals(2, notice().actions.length);
        control("prev", 0);
        until(() -> playing() && played.size() == 3);
        assertEquals(0, status().getInt("index"));
        control("stop", 0);
        // stop makes the service stop itself, and status then reports it inactive.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(status().getBoolean("active"));
    }

    @Test
    public void notificationFocusHeadphonesAndTheLastTrackLeadIntoCommand() throws Exception {
        start(tracks("one.mp3", "two.mp3"), true);
        // ca set to true gives the Catalan action labels.
        assertEquals("Aturar", notice().actions[1].title);
        Intent next = shadowOf(notice().actions[2].actionIntent).getSavedIntent();
        // Delivers the next action's saved intent to the running service's onStartCommand, as a
        // tap on the action would.
        services.get(0).withIntent(next).startCommand(0, 2);
        until(() -> playing() && played.size() == 2);
        assertEquals(1, status().getInt("index"));

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient focus loss pauses and a regained focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(status().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(status().getBoolean("playing"));
        // The noisy broadcast only takes effect once the main looper runs its receiver, then
        // playback pauses.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status().getBoolean("playing"));

        // Seek to 1 s before the 180 s end of the last track; 2 s of playing reaches the end, and
        // with no next track the service stops itself.
        control("seek", 179_000);
        control("play", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCannotBeCachedIsStreamedAndACachedOneIsReused() throws Exception {
        // A missing object cannot be cached, so the player gets the remote URL and the cache stays
        // empty.
        start(tracks("missing.mp3"), false);
        assertEquals(DataSource.toDataSource(storage().object("missing.mp3")), played.get(0));
        assertEquals(0, cached().length);
        control("stop", 0);

        // A 3-byte file is cached on the first start. After the source is deleted, the second
        // start still plays the cached copy, which is the third entry in played after the missing
        // track and the first start.
        Files.write(files.resolve("once.mp3"), new byte[] {1, 2, 3});
        start(tracks("once.mp3"), false);
        control("stop", 0);
        Files.delete(files.resolve("once.mp3"));
        start(tracks("once.mp3"), false);
        assertEquals(DataSource.toDataSource(cached()[0].getPath()), played.get(2));
    }
}
