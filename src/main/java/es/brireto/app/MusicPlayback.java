/*
 * Bridges JavaScript to MusicService. start checks every track URL and then sends a foreground
 * start intent with action "start". The queue goes through the static MusicService.pending field,
 * and only the ca flag travels in the intent. status and control reach the service through
 * MusicService.current on the UI thread and do nothing to it when no service is running.
 */
package es.brireto.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MusicPlayback")
public class MusicPlayback extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        try {
            JSONArray tracks = call.getArray("tracks");
            // A missing or empty list is rejected like a bad track.
            if (tracks == null || tracks.length() == 0) throw new IllegalArgumentException();
            ArrayList<MusicService.Track> queue = new ArrayList<>();
            for (int index = 0; index < tracks.length(); index++) {
                JSONObject track = tracks.getJSONObject(index);
                URL url = new URL(track.getString("url"));
                // Requires https, a host ending in .r2.cloudflarestorage.com, no user info and no
                // explicit port, so even an explicit :443 is rejected. A malformed URL or a
                // missing url or title throws too, and all of these end in one rejection.
                if (!url.getProtocol().equals("https")
                        || !url.getHost().endsWith(".r2.cloudflarestorage.com")
                        || url.getUserInfo() != null || url.getPort() != -1) {
                    throw new IllegalArgumentException();
                }
                queue.add(new MusicService.Track(url, track.getString("title")));
            }
            Context context = getContext();
            // Assigned only after the loop, so a single invalid track means no queue is handed
            // over.
            MusicService.pending = queue;
            ContextCompat.startForegroundService(context,
                    new Intent(context, MusicService.class)
                            .setAction("start")
                            .putExtra("ca",
                                    call.getBoolean("ca", false)));
            call.resolve();
        } catch (Exception error) {
            call.reject("No se pudo iniciar el reproductor.");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            MusicService service = MusicService.current;
            // Resolves with an empty object when no service is current.
            call.resolve(service == null ? new JSObject() : service.status());
        });
    }

    @PluginMethod
    public void control(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            MusicService service = MusicService.current;
            if (service != null) {
                // Missing values fall back to an empty action and position 0; the call resolves
                // even without a service.
                service.command(call.getString("action", ""), call.getInt("position", 0));
            }
            call.resolve();
        });
    }
}
