/*
 * Keeps the app's preferences and the service's alerts. attach stores the opened origin and joins
 * the page bridges for the service origins: "LordazaDevice", which lets the page turn alerts on or
 * off, read their state, start voice search and ask for an app update, and OfflineStore's
 * downloads bridge. check fetches the stored origin's alerts on a background thread and posts
 * each one not shown before; kids profiles get no alerts, push or downloads.
 */
package tech.lordaza.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceAlerts {
    /**
     * Channel id that post registers and builds every notification on.
     */
    private static final String CHANNEL = "lordaza_alerts";
    /**
     * Preference key for the set of alert ids already posted; check reads and extends it so each
     * id is posted once.
     */
    private static final String SEEN = "seenAlerts";
    /**
     * Serves both as the JobScheduler id of the periodic alert job, so scheduling again replaces
     * it and cancel finds it, and as the request code of the notification permission request; the
     * tests expect 8402 for both.
     */
    private static final int JOB = 8402;
    /**
     * A kids profile is marked by this cookie on the service origin, next to lordaza_scope.
     */
    private static final Pattern KIDS = Pattern.compile("(?:^|; *)lordaza_kids=1(?:;|$)");
    /**
     * A single thread, so check runs one fetch at a time in submission order and only one task
     * reads and writes the seen set at a time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Notification ids start at the current epoch seconds cast to int and grow by one per post;
     * started at 1,700,000,000, the first post gets 1,700,000,001.
     */
    private static final AtomicInteger ids = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private DeviceAlerts() {}

    /**
     * Every caller shares one private preferences file through the application context, so keys
     * written from the activity are read by the job and the worker thread.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("lordaza", Context.MODE_PRIVATE);
    }

    /**
     * The origin is saved first because check later reads it from the preferences, not from the
     * WebView.
     */
    static void attach(MainActivity activity, WebView webView, Set<String> origins, String origin) {
        prefs(activity).edit().putString("origin", origin).apply();
        OfflineStore.attach(activity, webView, origins);
        // Without the message listener feature the device bridge is left out, though the origin is
        // stored and the downloads bridge attached.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // Removing by name first lets attach run again on the same WebView without adding a second
        // listener.
        WebViewCompat.removeWebMessageListener(webView, "LordazaDevice");
        WebViewCompat.addWebMessageListener(webView, "LordazaDevice", new HashSet<>(origins),
            (view, message, source, mainFrame, reply) -> {
                // Only string messages from the main frame of a loaded page are handled.
                if (!mainFrame || message.getType() != WebMessageCompat.TYPE_STRING || view.getUrl() == null) return;
                Uri page = Uri.parse(view.getUrl());
                if (!source.toString().equals(page.getScheme() + "://" + page.getEncodedAuthority())) return;
                try {
                    JSONObject command = new JSONObject(message.getData());
                    // A missing action or a message that is not JSON throws and is swallowed
                    // below, so no reply is sent; unknown actions fall through and still get the
                    // state reply.
                    switch (command.getString("action")) {
                        case "alerts":
                            boolean on = command.getBoolean("enabled");
                            // On Android 13+ the answer comes back through onRequestPermissionsResult.
                            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                // While the permission is missing, enable is not called here, so
                                // the reply below still reports the stored state.
                                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, JOB);
                            } else enable(activity, on);
                            break;
                        case "voiceSearch": activity.voiceSearch(); break;
                        case "requestAppUpdate": activity.requestAppUpdate(); break;
                        default: break;
                    }
                    SharedPreferences store = prefs(activity);
                    // Alerts read as on only when the stored flag is set and notifications are
                    // allowed now, so a refused permission shows as off; kids reflects the cookie
                    // of the sending origin.
                    reply.postMessage(new JSONObject().put("alerts", store.getBoolean("alerts", false) && allowed(activity)).put("kids", kids(source.toString())).toString());
                } catch (Exception ignored) { }
            });
    }

    /**
     * Stores the flag, then schedules or cancels the job under JOB, and finally calls
     * LordazaMessaging.sync with the context.
     */
    static void enable(Context context, boolean on) {
        prefs(context).edit().putBoolean("alerts", on).apply();
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Fifteen minutes is the shortest period JobScheduler accepts; any network connection lets
        // the job run.
        if (on) jobs.schedule(new JobInfo.Builder(JOB, new ComponentName(context, AlertJob.class))
            .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        else jobs.cancel(JOB);
        LordazaMessaging.sync(context, true);
    }

    /**
     * True when notifications are enabled for the app and, from Android 13, POST_NOTIFICATIONS is
     * granted; earlier versions need no runtime grant.
     */
    static boolean allowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads the cookies sent to the origin's root path; with none, getCookie gives null and the
     * profile is not kids. KIDS matches only the whole cookie, so "a=b; lordaza_kids=1" matches
     * and "lordaza_kids=10" does not.
     */
    static boolean kids(String origin) {
        String cookies = CookieManager.getInstance().getCookie(origin + "/");
        return cookies != null && KIDS.matcher(cookies).find();
    }

    /**
     * Reads origin + /api/notifications/alerts, {"alerts":[{"id","title","body"}]}, and posts the
     * alerts whose ids are not yet in the seen set; done runs in every case.
     */
    static void check(Context context, Runnable done) {
        // The application context is captured so the queued task does not hold on to the caller.
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                SharedPreferences store = prefs(app);
                String origin = store.getString("origin", "");
                // Each early return still reaches finally, so done runs; the fetch is skipped when
                // alerts are off, notifications are not allowed, the stored origin is not https or
                // the profile is kids.
                if (!store.getBoolean("alerts", false) || !allowed(app) || !origin.startsWith("https://") || kids(origin)) return;
                String endpoint = origin + "/api/notifications/alerts";
                connection = (HttpsURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed, so a 3xx answer fails the 200 check below and
                // nothing is posted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(8000);
                // The WebView's cookies for the endpoint are sent so the server sees the same
                // session as the page.
                String cookies = CookieManager.getInstance().getCookie(endpoint);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    // Reading stops once 262,144 bytes are held; because the size is checked
                    // before each write, the body can reach just under that plus one 4096-byte
                    // chunk.
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = input.read(buffer)) != -1 && body.size() < 262_144) body.write(buffer, 0, read);
                }
                // Malformed JSON or a missing alerts array throws and ends the check with nothing
                // posted.
                JSONArray alerts = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getJSONArray("alerts");
                // The set returned by getStringSet must not be changed, so a copy is edited and
                // saved.
                Set<String> seen = new HashSet<>(store.getStringSet(SEEN, new HashSet<>()));
                for (int index = 0; index < alerts.length(); index++) {
                    JSONObject alert = alerts.getJSONObject(index);
                    // add returns false for an id already seen, including one repeated within the
                    // same response.
                    if (!seen.add(alert.getString("id"))) continue;
                    post(app, alert.getString("title"), alert.getString("body"));
                    TvAlertBanner.show(alert.getString("title"), alert.getString("body"));
                }
                // Saved once, after the whole list is handled.
                store.edit().putStringSet(SEEN, seen).apply();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Runs after every outcome, exceptions included.
                done.run();
            }
        });
    }

    static void post(Context context, String title, String body) {
        // Creating a channel that already exists leaves it unchanged, so this can repeat on every
        // post.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "اعلان‌ها", NotificationManager.IMPORTANCE_DEFAULT));
        // SINGLE_TOP hands the OPEN_ALERTS intent to a MainActivity already on top instead of
        // starting another.
        Intent open = new Intent(context, MainActivity.class).setAction("tech.lordaza.OPEN_ALERTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all alerts share one PendingIntent, whose
        // intent is the same for each.
        manager.notify(ids.incrementAndGet(), new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_lordaza_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .build());
    }
}
