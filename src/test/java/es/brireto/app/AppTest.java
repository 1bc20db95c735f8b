/*
 * Drives MainActivity and PublicationService under Robolectric to check several behaviours: the
 * launch welcome, publication deep links, back navigation, web downloads and the plugins the page
 * calls. Each test either steps the activity through Robolectric's controller and the paused main
 * looper, or goes through Page.launch and Page.call. It then inspects shadows of the WebView, the
 * content root, DownloadManager and NotificationManager. Messages reach PublicationService by
 * starting it with a built intent. The test reads any notification it posts by the publication id
 * and the number 7341, the same number the launch permission request carries.
 */
package es.brireto.app;

import static es.brireto.app.Page.app;
import static es.brireto.app.Page.call;
import static es.brireto.app.Page.find;
import static es.brireto.app.Page.launch;
import static es.brireto.app.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * URL the WebView shows after a plain launch; the back-navigation tests vary its case, scheme,
     * port and path to see which entries still count as this site.
     */
    private static final String HOME = "https://player-site.example/";
    /**
     * Lowercase, hyphenated UUID; tests change its case, length or separators to check which ids
     * are accepted.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * The child count of this root tells the welcome state: two children while the welcome overlay
     * is up, one once it has been removed.
     */
    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Builds the intent a publication tap delivers: MainActivity as target,
     * PublicationService.ACTION, and the id under the "publication" extra; a null id still puts
     * the extra in, with a null value.
     */
    private static Intent publication(String id) {
        return new Intent(app(), MainActivity.class).setAction(PublicationService.ACTION).putExtra("publication", id);
    }

    @Test
    public void launchShowsTheWelcomeForSixAndAHalfSecondsOfResumedTime() {
        // setup() takes the activity through create, start and resume, so all the launch-time
        // effects checked below have already happened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = activity.getBridge().getWebView();
        assertEquals(HOME, web.getUrl());
        assertEquals(2, content(activity).getChildCount());
        // While the welcome covers it, the WebView and its children are hidden from accessibility
        // services; the last assertion shows this goes back to AUTO when the welcome leaves.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, web.getImportantForAccessibility());
        assertEquals("android.resource://es.brireto.app/" + R.raw.soulstar_welcome_intro,
                shadowOf(find(content(activity), VideoView.class)).getVideoURIString());
        // The channel must exist right after launch, before any message arrives.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(PublicationService.CHANNEL));
        // The launch asks for a permission with this request code.
        assertEquals(7341, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Only resumed time counts: 2 s before the pause plus 4.4 s after the resume is 6.4 s, so
        // the welcome is still there. With 200 ms more it reaches 6.6 s and the welcome is gone.
        // If the 30 s spent paused counted, it would already have gone at the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertEquals(2, content(activity).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, content(activity).getChildCount());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, web.getImportantForAccessibility());
    }

    @Test
    public void theIntroEndsOnTheFinalFrameAndPermissionIsAskedOnce() {
        // Both ways the intro can end, normal completion and a playback error, must give the same
        // result. The video is hidden, and the ImageView at index 0 of the same parent is shown as
        // its final frame.
        for (boolean error : new boolean[] {false, true}) {
            MainActivity activity = launch();
            VideoView intro = find(content(activity), VideoView.class);
            if (error) shadowOf(intro).getOnErrorListener().onError(null, 1, 0);
            else shadowOf(intro).getOnCompletionListener().onCompletion(null);
            assertEquals(View.GONE, intro.getVisibility());
            assertEquals(View.VISIBLE, ((ViewGroup) intro.getParent()).getChildAt(0).getVisibility());
            assertTrue(((ViewGroup) intro.getParent()).getChildAt(0) instanceof ImageView);
            // The first launch asked; the prompt is not shown again.
            assertEquals(error, shadowOf(activity).getLastRequestedPermission() == null);
        }
    }

    @Test
    public void aPublicationIntentOpensItsPage() {
        // A cold launch with a valid publication intent loads the page on the other site and skips
        // the welcome, so only one child remains.
        MainActivity opened = launch(publication(ID));
        assertEquals("https://stellar-tunes.example/publicacion?id=" + ID, opened.getBridge().getWebView().getUrl());
        assertEquals(1, content(opened).getChildCount());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // A running activity ignores an uppercase id: it stays on home and the welcome is still
        // up.
        running.newIntent(publication(ID.toUpperCase()));
        assertEquals(HOME, running.get().getBridge().getWebView().getUrl());
        assertEquals(2, content(running.get()).getChildCount());
        // A valid id on a running activity loads the page, takes the welcome down at once and
        // restores accessibility for the WebView.
        running.newIntent(publication(ID));
        assertEquals("https://stellar-tunes.example/publicacion?id=" + ID, running.get().getBridge().getWebView().getUrl());
        assertEquals(1, content(running.get()).getChildCount());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, running.get().getBridge().getWebView().getImportantForAccessibility());
    }

    @Test
    public void onlyAPublicationActionWithALowercaseUuidHasATarget() {
        // target accepts only PublicationService.ACTION with an extra that is exactly a lowercase
        // hyphenated UUID. A null intent, another action, a null id, one extra character or
        // underscores in place of hyphens all give null.
        assertNull(PublicationService.target(null));
        assertNull(PublicationService.target(new Intent(Intent.ACTION_VIEW).putExtra("publication", ID)));
        assertNull(PublicationService.target(publication(null)));
        assertNull(PublicationService.target(publication(ID + "0")));
        assertNull(PublicationService.target(publication(ID.replace('-', '_'))));
        assertNotNull(PublicationService.target(publication(ID)));
    }

    /** Launches, lets the welcome go, and lays out a history whose last entry is current. */
    private static MainActivity withHistory(String... urls) {
        // Launches with no intent, so the welcome starts. 7 s of idle time goes past the 6.6 s
        // after which the first test finds it gone, so the back press reaches the web history.
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        WebView web = activity.getBridge().getWebView();
        for (String url : urls) {
            // pushEntryToHistory fills the back-forward list the back handler walks, and loadUrl
            // makes getUrl report the same entry.
            shadowOf(web).pushEntryToHistory(url);
            web.loadUrl(url);
        }
        // One back press on the last entry; callers then check where it led or whether the
        // activity is finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        return activity;
    }

    @Test
    public void backGoesToTheNearestEarlierDifferentSitePage() {
        // The current entry is index 4 (home b). Index 3 has the same URL and index 2 is on
        // another host, so both are passed over. Index 1 (home a) is the first earlier entry on
        // this site with a different URL, and back lands there.
        MainActivity activity = withHistory(HOME, HOME + "a", "https://elsewhere.example/", HOME + "b", HOME + "b");
        assertEquals(1, activity.getBridge().getWebView().copyBackForwardList().getCurrentIndex());
        assertEquals(HOME + "a", activity.getBridge().getWebView().getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFinishesOnTheRootOrWhileTheWelcomeShowsAndElseReloadsHome() {
        // When home itself is current, back finishes even though an earlier page exists.
        assertTrue(withHistory(HOME + "a", HOME).isFinishing());
        // This single entry has no earlier page. If it were not taken as home, back would reload
        // home instead of finishing. So an uppercase host and an explicit :443 without a trailing
        // slash still count as the home root.
        assertTrue(withHistory("https://PLAYER-SITE.example:443").isFinishing());
        MainActivity welcome = launch();
        welcome.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(welcome.isFinishing());

        // In the first history every earlier entry fails a check: another host, port 8443, or
        // plain http. In the second the only earlier entry equals the current one. With no usable
        // earlier page and not on the root, back reloads HOME rather than finishing.
        for (String[] history : new String[][] {
                {"https://elsewhere.example/", "https://player-site.example:8443/a", "http://player-site.example/a", HOME + "b"},
                {HOME + "b", HOME + "b"}}) {
            MainActivity activity = withHistory(history);
            assertFalse(activity.isFinishing());
            assertEquals(HOME, activity.getBridge().getWebView().getUrl());
        }
    }

    @Test
    public void aWebDownloadGoesToDownloadManagerWithItsCookies() {
        MainActivity activity = launch();
        String url = "https://player-site.example/files/audio";
        // The cookie is set for the download URL so the queued request must carry it as a header.
        CookieManager.getInstance().setCookie(url, "session=42");
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"a\\b.mp3\"", "audio/mpeg", 10);
        DownloadManager manager = app().getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals("a_b.mp3", shadowOf(request).getTitle().toString());
        assertEquals("session=42", shadowOf(request).getRequestHeaders().get(0).second);
        assertEquals("Descarga iniciada", ShadowToast.getTextOfLatestToast());

        // This second download, over http and without a content disposition, adds no request to
        // DownloadManager and shows the error toast instead.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart("http://player-site.example/a.mp3", "agent", null, "audio/mpeg", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("No se pudo iniciar la descarga", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getLanguageAnswersTheStoredLanguageOrNull() throws Exception {
        MainActivity activity = launch();
        // Before anything is stored, data.language is present as JSON null rather than absent.
        assertTrue(call(activity, "AppEntry", "getLanguage", "{}").getJSONObject("data").isNull("language"));
        // Writes the soulstar-entry preferences directly with commit, so the value is on disk
        // before the next call reads it.
        app().getSharedPreferences("soulstar-entry", 0).edit().putString("language", "ca").commit();
        assertEquals("ca", call(activity, "AppEntry", "getLanguage", "{}").getJSONObject("data").getString("language"));
    }

    @Test
    public void bindStoresTheOwner() throws Exception {
        // bind must report success and leave the owner in PublicationService.prefs under "owner".
        assertTrue(call(launch(), "PublicationAlerts", "bind", options("owner", "owner-7")).getBoolean("success"));
        assertEquals("owner-7", PublicationService.prefs(app()).getString("owner", null));
    }

    @Test
    public void deviceTokenNeedsPermissionAndAnOwner() throws Exception {
        MainActivity activity = launch();
        call(activity, "PublicationAlerts", "bind", options("owner", "owner-7"));
        // With an owner but without POST_NOTIFICATIONS, the answer has no token.
        assertFalse(call(activity, "PublicationAlerts", "deviceToken", "{}").getJSONObject("data").has("token"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String token = call(activity, "PublicationAlerts", "deviceToken", "{}").getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());
        // A second call gives the same token as the first.
        assertEquals(token, call(activity, "PublicationAlerts", "deviceToken", "{}").getJSONObject("data").getString("token"));
        // Binding with no owner clears it, and the token is withheld again even though permission
        // is still granted.
        call(activity, "PublicationAlerts", "bind", "{}");
        assertFalse(call(activity, "PublicationAlerts", "deviceToken", "{}").getJSONObject("data").has("token"));
    }

    private static Notification deliver(String owner, String publication) {
        // Builds a messaging-event intent with owner, publication, title and body. It starts the
        // service with that intent and returns the notification posted under the publication id as
        // tag and 7341 as id, or null when none was posted.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("owner", owner)
                .putExtra("publication", publication).putExtra("title", "Nueva publicación").putExtra("body", "Escúchala");
        Robolectric.buildService(PublicationService.class, message).create().startCommand(0, 1);
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(publication, 7341);
    }

    /** java.util.Calendar reads the real clock, so the test asks what the Madrid hour now calls for. */
    private static boolean daytimeInMadrid() {
        // The window is 9:00 inclusive to 20:00 exclusive, Madrid time: 19:59 counts as daytime,
        // 20:00 does not.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid")).get(Calendar.HOUR_OF_DAY);
        return hour >= 9 && hour < 20;
    }

    @Test
    public void aPublicationMessageShowsInMadridDaytimeAndItsTapOpensThePage() throws Exception {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        call(running.get(), "PublicationAlerts", "bind", options("owner", "owner-7"));
        shadowOf(running.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification shown = deliver("owner-7", ID);
        // Outside that window no notification is posted, so the title and tap checks below only
        // run in Madrid daytime.
        assertEquals(daytimeInMadrid(), shown != null);
        if (shown == null) return;
        assertEquals("Nueva publicación", shown.extras.getString(Notification.EXTRA_TITLE));
        // Hands the notification's saved content intent to the running activity, as a tap would,
        // and expects the publication page.
        running.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("https://stellar-tunes.example/publicacion?id=" + ID, running.get().getBridge().getWebView().getUrl());
    }

    @Test
    public void messagesForAnotherOwnerWithABadIdOrWithoutPermissionAreDropped() throws Exception {
        MainActivity activity = launch();
        call(activity, "PublicationAlerts", "bind", options("owner", "owner-7"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Another owner, no owner and an uppercase id are each dropped even though the owner is
        // bound and permission is granted.
        assertNull(deliver("owner-8", ID));
        assertNull(deliver(null, ID));
        assertNull(deliver("owner-7", ID.toUpperCase()));
        // With the right owner and id, a denied permission still drops the message.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(deliver("owner-7", ID));
        // None of the four deliveries left any notification behind.
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }
}
