/*
 * Shows notifications for new publications received through Firebase Cloud Messaging. It also
 * exposes a Capacitor plugin that stores an owner id and returns the device's messaging token. The
 * owner saved by bind filters every incoming message. The tap intent built here is the one target
 * later turns into a page address for the activity. prepare creates the channel and asks for
 * notification permission once.
 */
package es.brireto.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class PublicationService extends FirebaseMessagingService {
    static final String CHANNEL = "soulstar_publications", ACTION = "es.brireto.app.PUBLICATION";

    /**
     * Holds all state in one private file: "owner" written by bind and "asked" written by prepare.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("publication-alerts", Context.MODE_PRIVATE); }

    static void prepare(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "SoulStar · Publicacions", NotificationManager.IMPORTANCE_DEFAULT));
        SharedPreferences preferences = prefs(activity);
        // "asked" is saved before the request, so the prompt appears at most once even if the user
        // denies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !preferences.getBoolean("asked", false)
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putBoolean("asked", true).apply();
            activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7341);
        }
    }

    /**
     * Returns an address only for intents with the publication action and an id in lowercase UUID
     * form (8-4-4-4-12 hex digits). Anything else returns null.
     */
    static String target(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return null;
        String value = intent.getStringExtra("publication");
        return value != null && value.matches("[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}")
                ? "https://stellar-tunes.example/publicacion?id=" + value : null;
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String publication = data.get("publication"), owner = data.get("owner");
        // The hour is read in Madrid time whatever the device's zone. Messages show only from
        // 09:00 to 19:59, so a message at 20:15 is dropped.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid")).get(Calendar.HOUR_OF_DAY);
        // Messages missing publication or owner are dropped, as are those whose owner differs from
        // the one stored by bind.
        if (hour < 9 || hour >= 20 || publication == null || owner == null || !owner.equals(prefs(this).getString("owner", ""))) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        Intent open = new Intent(this, MainActivity.class).setAction(ACTION).setData(Uri.parse("soulstar:publication/" + publication))
                .putExtra("publication", publication).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Running the intent through target rejects publication ids not in UUID form before
        // anything is shown.
        if (target(open) == null) return;
        // All notifications share request code 0, but each has a distinct data URI. The intents
        // therefore differ, and UPDATE_CURRENT does not overwrite another publication's tap
        // target.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setContentTitle(data.get("title")).setContentText(data.get("body")).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build();
        // The publication id is the tag, so a repeated message for one publication replaces its
        // notification while different publications stack.
        getSystemService(NotificationManager.class).notify(publication, 7341, notice);
    }

    @CapacitorPlugin(name = "PublicationAlerts")
    public static class AlertsPlugin extends Plugin {
        /**
         * A call without owner stores an empty string.
         */
        @PluginMethod public void bind(PluginCall call) { prefs(getContext()).edit().putString("owner", call.getString("owner", "")).apply(); call.resolve(); }
        /**
         * Resolves with no token when notification permission is missing or no owner is bound. It
         * rejects only when Firebase fails to return a token.
         */
        @PluginMethod public void deviceToken(PluginCall call) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) { call.resolve(); return; }
            if (prefs(getContext()).getString("owner", "").isEmpty()) { call.resolve(); return; }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) { call.reject("No se pudo registrar el dispositivo."); return; }
                JSObject result = new JSObject(); result.put("token", task.getResult()); call.resolve(result);
            });
        }
    }
}
