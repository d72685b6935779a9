/*
 * Receives Firebase Cloud Messaging events and keeps the server's record of this device's push
 * token in step with the stored alert setting. A new token forces a sync. Deleted messages and
 * refresh messages run the alert check and wait for it, and test messages post a local
 * notification. sync posts either an enable (with project and token) or a disable to the stored
 * origin's notifications endpoint on a background thread. It stores the time of a confirmed
 * registration in preferences, and registered treats that time as valid for one day.
 */
package tech.lordaza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LordazaMessaging extends FirebaseMessagingService {
    /**
     * Preference key that holds the time in milliseconds of the last confirmed registration.
     */
    private static final String REGISTERED = "fcmRegistered";
    /**
     * A single worker thread runs sync requests one after another, so two requests never overlap.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Earliest time an unforced sync may start; it is read and written only inside the
     * synchronized sync method.
     */
    private static long nextSync;

    @Override
    public void onNewToken(String token) {
        sync(this, true);
    }

    @Override
    public void onDeletedMessages() {
        refresh(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if ("lordaza.test".equals(message.getData().get("action"))) {
            SharedPreferences store = DeviceAlerts.prefs(this);
            String origin = store.getString("origin", "");
            // Test messages are ignored unless an origin is stored, alerts are on and
            // DeviceAlerts.kids does not flag the origin.
            if (origin.isEmpty() || !store.getBoolean("alerts", false) || DeviceAlerts.kids(origin)) return;
            Log.i("LordazaFCM", "Test message received");
            DeviceAlerts.post(this, "پوش چینما وصل است", "پیام آزمایشی از Firebase به این دستگاه رسید.");
        } else if ("lordaza.refresh".equals(message.getData().get("action"))) {
            Log.i("LordazaFCM", "Refresh received");
            refresh(this);
        }
    }

    /**
     * Blocks the caller until the check signals it is done or 16 seconds pass, whichever comes
     * first; an interrupt ends the wait early and restores the thread's interrupt flag.
     */
    private static void refresh(Context context) {
        CountDownLatch done = new CountDownLatch(1);
        DeviceAlerts.check(context, done::countDown);
        try {
            done.await(16, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static boolean registered(Context context) {
        // 86400000 ms is 24 hours, so a registration stored at time T counts until T plus one day.
        return DeviceAlerts.prefs(context).getLong(REGISTERED, 0) > System.currentTimeMillis() - 86400000L;
    }

    static synchronized void sync(Context context, boolean force) {
        Context app = context.getApplicationContext();
        SharedPreferences store = DeviceAlerts.prefs(app);
        // Unforced calls are skipped within 60000 ms of the last scheduled sync, or whenever
        // alerts are off; forced calls bypass both of these checks.
        if (!force && (System.currentTimeMillis() < nextSync || !store.getBoolean("alerts", false))) return;
        // Without an initialized Firebase app, nothing is scheduled and nextSync stays unchanged.
        if (FirebaseApp.getApps(app).isEmpty()) return;
        nextSync = System.currentTimeMillis() + 60000;
        queue.execute(() -> {
            // Settings are read again on the worker thread, because they may have changed after
            // the task was queued.
            boolean active = store.getBoolean("alerts", false) && DeviceAlerts.allowed(app);
            // Turning alerts off clears the registration at once, even if the request below never
            // runs.
            if (!active) store.edit().remove(REGISTERED).apply();
            String origin = store.getString("origin", "");
            if (!origin.startsWith("https://") || DeviceAlerts.kids(origin)) return;
            String endpoint = origin + "/api/notifications/android";
            String cookies = CookieManager.getInstance().getCookie(endpoint);
            // The session cookies must contain lordaza_notifications; they are forwarded with the
            // POST.
            if (cookies == null || !cookies.contains("lordaza_notifications=")) return;
            HttpsURLConnection connection = null;
            try {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                messaging.setAutoInitEnabled(active);
                JSONObject body = new JSONObject().put("action", active ? "enable" : "disable");
                if (active) {
                    body.put("project", FirebaseApp.getInstance().getOptions().getProjectId());
                    // Waits up to 20 seconds for the token; a timeout or failure throws and ends
                    // this sync silently in the catch.
                    body.put("token", Tasks.await(messaging.getToken(), 20, TimeUnit.SECONDS));
                } else {
                    messaging.deleteToken();
                }
                connection = (HttpsURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed, so a redirect status is not 200 and clears the
                // registration.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("Origin", origin);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes("UTF-8"));
                }
                // Registration only counts if settings did not change while the request was running.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK && active && store.getBoolean("alerts", false) && origin.equals(store.getString("origin", ""))) {
                    try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                        // Only a JSON body whose active field is true records the registration
                        // time; a 200 response without it leaves any earlier value in place.
                        if (scanner.hasNext() && new JSONObject(scanner.next()).optBoolean("active")) store.edit().putLong(REGISTERED, System.currentTimeMillis()).apply();
                    }
                } else {
                    // Any other status, a disable request, or changed settings clears the
                    // registration.
                    store.edit().remove(REGISTERED).apply();
                }
            } catch (Exception ignored) {
            } finally {
                // The connection is released whether the request succeeded or threw.
                if (connection != null) connection.disconnect();
            }
        });
    }

}
