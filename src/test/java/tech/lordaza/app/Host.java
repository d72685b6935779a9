/*
 * What a device gives the app and Robolectric doesn't: the page side of the WebView's message
 * bridges (Feature and Compat keep the listeners that the app adds, and post calls them as a page
 * on that origin would), an installed WebView package, Firebase's start-up provider, the push
 * token that Google Play services would issue (Token), a TV's UI mode (with TvProvider for its TV provider) and the stand-in server. Shared by the tests and the
 * start runner.
 */
package tech.lordaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

final class Host {
    static final String CONFIG = "{\"kind\":\"lordaza-app-domains\",\"version\":1,\"domains\":[\"https://lordaza.example\",\"https://lordaza-mirror.example\",\"https://lordaza-alt.example\"],\"recoveryDomain\":\"https://lordaza-recovery.example\"}";
    private static final Map<WebView, Map<String, Object[]>> listeners = new WeakHashMap<>();
    private static int callbacks;

    private Host() {}

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(view, key -> new HashMap<>()).put(name, new Object[] {rules, listener});
        }

        @Implementation
        public static void removeWebMessageListener(WebView view, String name) {
            listeners.computeIfAbsent(view, key -> new HashMap<>()).remove(name);
        }
    }

    /** The device's push token issuer: a new token on the first request, forgotten on delete. */
    @Implements(FirebaseMessaging.class)
    public static final class Token {
        static volatile String issued;

        @Implementation
        public Task<String> getToken() {
            synchronized (Token.class) {
                if (issued == null) issued = UUID.randomUUID().toString();
                return Tasks.forResult(issued);
            }
        }

        @Implementation
        public Task<Void> deleteToken() {
            issued = null;
            return Tasks.forResult(null);
        }
    }

    static StandInServer server() throws Exception { return StandInServer.start(); }

    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        server();
        // A device creates the manifest's providers at process start; Robolectric doesn't.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) Robolectric.setupContentProvider(FirebaseInitProvider.class, "tech.lordaza.app.firebaseinitprovider");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        finish(controller.get());
        return controller;
    }

    static ActivityController<MainActivity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Posts data to the bridge `name` as the main frame of `origin`; gives the replies. */
    @SuppressWarnings("unchecked")
    static List<String> post(WebView view, String name, String origin, String data) {
        List<String> replies = new ArrayList<>();
        Object[] entry = listeners.getOrDefault(view, Map.of()).get(name);
        if (entry == null || !(((Set<String>) entry[0]).contains(origin) || ((Set<String>) entry[0]).contains("*"))) return replies;
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
        };
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), true, reply);
        return replies;
    }

    /** Calls a DomainLauncher method as the launcher page does through Capacitor's bridge. */
    static JSONObject plugin(MainActivity activity, String method, JSONObject options) throws Exception {
        String message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbacks))
            .put("pluginId", "DomainLauncher").put("methodName", method).put("options", options).toString();
        List<String> replies = post(activity.getBridge().getWebView(), "androidBridge", activity.getBridge().getLocalUrl(), message);
        await(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    /** Opens the stand-in service through the plugin and lets its page finish loading. */
    static MainActivity open(ActivityController<MainActivity> controller) throws Exception {
        return open(controller, StandInServer.SERVICE[0]);
    }

    static MainActivity open(ActivityController<MainActivity> controller, String origin) throws Exception {
        MainActivity activity = controller.get();
        JSONObject reply = plugin(activity, "open", new JSONObject().put("config", new JSONObject(CONFIG)).put("origin", origin));
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        await(() -> activity.getBridge().getWebView().getUrl().startsWith(origin));
        finish(activity);
        return activity;
    }

    /** Tells the app's WebView client that the current page started and finished, as a WebView does. */
    static void finish(MainActivity activity) {
        WebView view = activity.getBridge().getWebView();
        String url = view.getUrl();
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Asks the app's WebView client for a request, as the WebView does before loading it. */
    static WebResourceResponse request(WebView view, String url, boolean mainFrame) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, page(url, mainFrame));
    }

    /** A GET request for url, as the WebView hands it to its client. */
    static WebResourceRequest page(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Starts the services that the app asked for, as the system would. */
    static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OfflineService.class.getName())) Robolectric.buildService(OfflineService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Makes this a TV device: television UI mode. */
    static void television() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Waits until the owner's background worker has run all that was handed to it so far. */
    static void drain(Class<?> owner) throws Exception {
        Field worker = owner.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> {}).get(20, TimeUnit.SECONDS);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }
}
