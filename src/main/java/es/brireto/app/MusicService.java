/*
 * Plays a list of tracks in the background as a foreground service, with a media session and
 * notification controls. Session callbacks, notification actions, audio focus changes and
 * noisy-audio broadcasts all lead into command. command changes the index and the wanted, ready
 * and failed flags, then publishes them through update. load releases the previous player, fetches
 * the track (or reuses a cached copy) on one worker thread, and builds a MediaPlayer on the main
 * thread. A generation counter makes callbacks left over from an older load ignore themselves.
 */
package es.brireto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

public class MusicService extends Service {
    private static final String CHANNEL = "soulstar_music_playback";
    private static final int NOTICE = 4319;
    /**
     * current is set in onCreate and cleared in onDestroy. pending holds the list for the next
     * "start" intent and is set to null when that intent takes it, so one list starts playback
     * only once.
     */
    static MusicService current; static volatile ArrayList<Track> pending;

    static final class Track { final URL url; final String title; Track(URL u, String t) { url = u; title = t; } }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * tracks is never null. The empty list means no playback is active, and most methods return
     * early on it.
     */
    private AudioManager audio; private MediaPlayer player; private MediaSession session; private java.util.List<Track> tracks = java.util.Collections.emptyList();
    /**
     * clear increments generation, so work tagged with an older value is dropped. wanted is the
     * user's wish to play, and ready means the player is prepared. failed marks the last load as
     * errored, and resumeOnFocus records a transient focus loss to undo later.
     */
    private int index, generation; private boolean wanted, ready, focused, resumeOnFocus, catalan, failed;
    /**
     * Held only while a track buffers. Prepared, error and clear release it, and a three-minute
     * timeout ends it otherwise.
     */
    private PowerManager.WakeLock bufferLock;
    /**
     * volatile because clear disconnects it on the main thread while the worker thread reads from
     * it.
     */
    private Future<?> task; private volatile HttpsURLConnection connection;

    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onCreate() {
        super.onCreate(); current = this; audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        bufferLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SoulStar:buffer");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "SoulStar Music", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "SoulStar Music");
        // Every callback becomes a command string. Custom actions pass their own name, so the
        // "stop" custom action ends playback.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { command("play", 0); }
            @Override public void onPause() { command("pause", 0); }
            @Override public void onSkipToNext() { command("next", 0); }
            @Override public void onSkipToPrevious() { command("prev", 0); }
            @Override public void onSeekTo(long position) { command("seek", (int) position); }
            @Override public void onStop() { command("stop", 0); }
            @Override public void onCustomAction(String action, Bundle extras) { command(action, 0); }
        }); session.setSessionActivity(openApp()); session.setActive(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent is treated as stop.
        String action = intent == null ? "stop" : intent.getAction();
        // A "start" intent with no pending list does nothing. startForeground runs before load, so
        // the service is in the foreground before any download begins.
        if ("start".equals(action)) { java.util.List<Track> next = pending; pending = null; if (next != null) { tracks = next; catalan = intent.getBooleanExtra("ca", false); index = 0; wanted = true; startForeground(NOTICE, notification()); load(); } }
        else command(action, 0);
        // Ends the service whenever no list is active after handling the intent, for example after
        // "stop".
        if (tracks.isEmpty()) stopSelf();
        return START_NOT_STICKY;
    }
    private PendingIntent openApp() { return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    /**
     * The request code is the action's hashCode, so each action keeps its own PendingIntent
     * instead of overwriting the others. A tap sends the action string back to onStartCommand.
     */
    private Notification.Action action(String a, String label, int icon) { return new Notification.Action.Builder(icon, label, PendingIntent.getService(this, a.hashCode(), new Intent(this, MusicService.class).setAction(a), PendingIntent.FLAG_IMMUTABLE)).build(); }
    private String title() { return tracks.isEmpty() ? "SoulStar Music" : tracks.get(index).title; }
    private Notification notification() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setContentTitle(title()).setContentText("SoulStar Music").setSmallIcon(android.R.drawable.ic_media_play).setContentIntent(openApp()).setOnlyAlertOnce(true)
                .addAction(action("toggle", wanted ? "Pausa" : (catalan ? "Reprendre" : "Reanudar"), wanted ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play))
                .addAction(action("stop", catalan ? "Aturar" : "Parar", android.R.drawable.ic_menu_close_clear_cancel));
        // Next is offered only when another track follows. The compact view shows actions 0 and 1,
        // which are toggle and stop.
        if (index + 1 < tracks.size()) b.addAction(action("next", catalan ? "Següent" : "Siguiente", android.R.drawable.ic_media_next));
        return b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1)).build();
    }
    private void update() {
        if (tracks.isEmpty()) return;
        // Precedence is failed, then paused, then buffering. For example, wanted=true, ready=false
        // and failed=false gives STATE_BUFFERING.
        int state = failed ? PlaybackState.STATE_ERROR : !wanted ? PlaybackState.STATE_PAUSED : !ready ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PLAYING;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP;
        if (index > 0) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (index + 1 < tracks.size()) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        PlaybackState.Builder pb = new PlaybackState.Builder().setActions(actions)
                .addCustomAction("stop", catalan ? "Aturar" : "Parar", android.R.drawable.ic_menu_close_clear_cancel)
                .setState(state, ready ? player.getCurrentPosition() : 0, ready && wanted ? 1f : 0f);
        session.setPlaybackState(pb.build());
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "SoulStar Music")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, ready ? player.getDuration() : -1).build());
        getSystemService(NotificationManager.class).notify(NOTICE, notification());
    }
    /**
     * Snapshot for the JavaScript side. loading is true whenever the player is not prepared and
     * has not failed.
     */
    JSObject status() { JSObject value = new JSObject(); value.put("active", !tracks.isEmpty()); value.put("playing", wanted); value.put("loading", !ready && !failed); value.put("title", title()); value.put("index", index); value.put("count", tracks.size()); value.put("error", failed); value.put("position", ready ? player.getCurrentPosition() : 0); value.put("duration", ready ? player.getDuration() : 0); return value; }
    void command(String command, int position) {
        // Empties the list first, so later commands return early and update does nothing. Then it
        // releases the player, session and foreground state.
        if ("stop".equals(command)) { tracks = java.util.Collections.emptyList(); clear(); session.setActive(false); stopForeground(true); stopSelf(); return; }
        if (tracks.isEmpty()) return;
        if ("toggle".equals(command)) command = wanted ? "pause" : "play";
        switch (command) {
            // Play after a failure reloads the same track. While still buffering it only sets
            // wanted, and the prepared listener starts playback.
            case "play": wanted = true; if (failed) { load(); return; } if (ready) begin(); break;
            // An explicit pause cancels any pending resume on regained focus.
            case "pause": resumeOnFocus = false; wanted = false; if (ready && player.isPlaying()) player.pause(); break;
            // The position is clamped to the range 0 to duration. For example, 500000 ms on a
            // 180000 ms track seeks to 180000. Ignored before the player is prepared.
            case "seek": if (ready) player.seekTo(Math.max(0, Math.min(position, player.getDuration()))); break;
            // prev and next return without calling update here, because load calls update itself.
            case "prev": if (index > 0) { index--; wanted = true; load(); } return;
            case "next": if (index + 1 < tracks.size()) { index++; wanted = true; load(); } return;
            default: return;
        }
        update();
    }
    /**
     * Focus is requested only when not already held. If the request is denied, wanted is cleared
     * so the state shows paused.
     */
    private void begin() { if (!focused) focused = audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; if (focused) player.start(); else wanted = false; }
    private void unlock() { if (bufferLock.isHeld()) bufferLock.release(); }
    /**
     * Incrementing generation first invalidates every listener and queued main.post of the
     * previous load. Cancelling the task interrupts the download loop, and disconnecting unblocks
     * a read waiting on the network.
     */
    private void clear() { generation++; ready = false; if (task != null) task.cancel(true); HttpsURLConnection open = connection; if (open != null) open.disconnect(); if (player != null) { player.release(); player = null; } unlock(); }
    private void load() {
        // generation is captured after clear, so only this load's callbacks match it. The wake
        // lock timeout is 180000 ms.
        clear(); failed = false; session.setActive(true); int loadGeneration = generation; Track track = tracks.get(index); update(); bufferLock.acquire(3 * 60 * 1000L);
        // If caching throws for any reason, the player streams the URL directly.
        task = worker.submit(() -> { String source; try { source = cache(track.url); } catch (Exception unavailable) { source = track.url.toString(); } String dataSource = source;
            // Every listener compares loadGeneration with generation, so a replaced player
            // cannot change state. Completion moves to the next track, or stops after the last
            // one. The error listener returns true, so completion is not also fired.
            main.post(() -> { if (loadGeneration != generation) return; try { player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); player.setOnPreparedListener(p -> { if (loadGeneration != generation) return; unlock(); ready = true; if (wanted) begin(); update(); }); player.setOnCompletionListener(p -> { if (loadGeneration != generation) return; command(index + 1 < tracks.size() ? "next" : "stop", 0); }); player.setOnErrorListener((p, w, e) -> { if (loadGeneration == generation) error(); return true; }); player.setDataSource(dataSource); player.prepareAsync(); }
                catch (Exception ignored) { error(); } }); });
    }
    /**
     * Leaves STATE_ERROR showing, and a later play retries the load.
     */
    private void error() { clear(); wanted = false; failed = true; update(); }
    private String cache(URL url) throws Exception {
        // The cache name is URL-safe Base64 of SHA-256 over host plus path. The query string is
        // not included, so URLs differing only in query share one file.
        File dir = new File(getCacheDir(), "music"); dir.mkdirs(); byte[] raw = MessageDigest.getInstance("SHA-256").digest((url.getHost() + url.getPath()).getBytes("UTF-8")); File stored = new File(dir, Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP));
        // On a hit, lastModified is refreshed, so cleanCache's oldest-first deletion removes the
        // least recently used files.
        if (stored.isFile() && stored.length() > 0) { stored.setLastModified(System.currentTimeMillis()); return stored.getPath(); }
        // Redirects are not followed, so a 3xx response fails the 200 check and load falls back to
        // streaming. The download goes to a .part file in the same directory as the final file.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection(); connection = conn; conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(12_000); conn.setReadTimeout(18_000); File part = File.createTempFile("loading-", ".part", dir);
        // Requires a Content-Length between 1 byte and 150 MiB. It aborts when the thread is
        // interrupted by clear or when more bytes arrive than declared. Only a file of exactly the
        // declared size is renamed into place.
        try { if (conn.getResponseCode() != 200) throw new java.io.IOException(); long expectedSize = conn.getContentLengthLong(); if (expectedSize <= 0 || expectedSize > 150L * 1024L * 1024L) throw new java.io.IOException(); cleanCache(dir, expectedSize, part); long size = 0; try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) { byte[] buffer = new byte[65536]; for (int count; (count = in.read(buffer)) != -1;) { size += count; if (Thread.currentThread().isInterrupted() || size > expectedSize) throw new java.io.IOException(); out.write(buffer, 0, count);} } if (size != expectedSize || !part.renameTo(stored)) throw new java.io.IOException(); return stored.getPath(); }
        finally { part.delete(); conn.disconnect(); connection = null; }
    }
    // Deletes the oldest cached files until the cache plus the incoming download fits the limit.
    private void cleanCache(File dir, long incoming, File part) {
        // total begins with the incoming size and includes any .part files. Sorting by
        // lastModified puts the oldest first.
        File[] files = dir.listFiles(); if (files == null) return; long total = incoming; for (File file : files) total += file.length(); java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        // With the 220 MiB limit, 200 MiB cached plus a 30 MiB download gives 230, so the oldest
        // files are deleted until the total is at most 220. The current part file is never
        // deleted.
        for (File file : files) { if (total <= 220L * 1024L * 1024L) return; long size = file.length(); if (!file.equals(part) && file.delete()) total -= size; }
    }
    /**
     * resumeOnFocus is set after command("pause"), because pause resets it. Transient losses,
     * including ducking, resume later if playback was wanted. A permanent loss clears focused, so
     * the next begin requests focus again.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> { if (change == AudioManager.AUDIOFOCUS_GAIN) { focused = true; if (resumeOnFocus) { resumeOnFocus = false; command("play", 0); } } else if (change < 0) { boolean keep = wanted && change != AudioManager.AUDIOFOCUS_LOSS; command("pause", 0); resumeOnFocus = keep; if (change == AudioManager.AUDIOFOCUS_LOSS) focused = false; } };
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { command("pause", 0); } };
    /**
     * Stops the player and worker, gives up focus if held, and clears current so outside callers
     * see no instance.
     */
    @Override public void onDestroy() { clear(); worker.shutdownNow(); if (focused) audio.abandonAudioFocus(focus); unregisterReceiver(noisy); session.release(); current = null; super.onDestroy(); }
}
