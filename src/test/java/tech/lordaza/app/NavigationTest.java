package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A 43-character code made of letters, digits, '_' and '-'; the pairing test uses it as the
     * well-formed code, while "short" is expected to open nothing.
     */
    private static final String CODE = "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk";
    /**
     * Tests expect service pages to open on this first StandInServer origin.
     */
    private final String origin = StandInServer.SERVICE[0];

    /**
     * Returns a copy of Host.CONFIG, or, given "key=json", that copy with one key replaced; a null
     * change leaves the default untouched.
     */
    private static JSONObject config(String change) throws Exception {
        JSONObject config = new JSONObject(Host.CONFIG);
        // The limit of 2 keeps any '=' inside the value, and wrapping it as {"v":...} lets
        // JSONObject parse any JSON literal, so "version=0" stores the integer 0 and a domains
        // value stays an array rather than a string.
        if (change != null) { String[] pair = change.split("=", 2); config.put(pair[0], new JSONObject("{\"v\":" + pair[1] + "}").get("v")); }
        return config;
    }

    /**
     * Loads the URL in the bridge's WebView and lets Host.finish complete the load, so the next
     * line can read the settled URL.
     */
    private static void load(MainActivity activity, String url) {
        activity.getBridge().getWebView().loadUrl(url);
        Host.finish(activity);
    }

    @Test
    public void launcherPluginValidatesConfigsAndAnswersOnlyTheLauncher() throws Exception {
        // Host.launch().get() without Host.open leaves the activity on the bundled launcher page,
        // the only page the plugin answers.
        MainActivity activity = Host.launch().get();
        // Each entry changes one field of the default config: another kind, version 0, only two
        // domains, a repeated domain, a recovery domain equal to a service domain, a domain with a
        // port, an http domain, a .test host and a bare IP address; open must refuse every one.
        String[] invalid = {"kind=\"other\"", "version=0", "domains=[\"https://a.example\",\"https://b.example\"]",
            "domains=[\"https://lordaza.example\",\"https://lordaza.example\",\"https://lordaza-alt.example\"]",
            "recoveryDomain=\"https://lordaza.example\"", "domains=[\"https://lordaza.example:8443\",\"https://b.example\",\"https://c.example\"]",
            "domains=[\"http://lordaza.example\",\"https://b.example\",\"https://c.example\"]",
            "domains=[\"https://lordaza.test\",\"https://b.example\",\"https://c.example\"]",
            "domains=[\"https://10.0.0.2\",\"https://b.example\",\"https://c.example\"]"};
        for (String change : invalid) {
            JSONObject reply = Host.plugin(activity, "open", new JSONObject().put("config", config(change)).put("origin", origin));
            // The change string is the assertion message, so a failure names the variant that was
            // wrongly accepted.
            assertFalse(change, reply.getBoolean("success"));
        }
        // Even the unchanged config is refused when the origin passed is StandInServer.RECOVERY
        // rather than one of its domains.
        assertFalse(Host.plugin(activity, "open", new JSONObject().put("config", config(null)).put("origin", StandInServer.RECOVERY)).getBoolean("success"));
        // Before any service has been opened and left, offline is refused and state reports an
        // empty failedOrigin.
        assertFalse(Host.plugin(activity, "offline", new JSONObject()).getBoolean("success"));
        assertEquals("", Host.plugin(activity, "state", new JSONObject()).getJSONObject("data").getString("failedOrigin"));
        // A successful open also reads services.updates from the signed directory and stores it as
        // updatesOrigin in the DeviceAlerts preferences.
        JSONObject opened = Host.plugin(activity, "open", new JSONObject().put("config", config(null)).put("origin", origin)
            .put("signedDirectory", "{\"services\":{\"updates\":\"https://updates.example\"}}"));
        assertTrue(opened.getBoolean("success"));
        assertEquals("https://updates.example", DeviceAlerts.prefs(activity).getString("updatesOrigin", ""));
        // Navigation to the service is asynchronous, so the test waits until the WebView URL
        // begins with the origin.
        Host.await(() -> activity.getBridge().getWebView().getUrl().startsWith(origin));
        // Off the launcher, every call is refused.
        assertFalse(Host.plugin(activity, "state", new JSONObject()).getBoolean("success"));
        // Returning to the launcher's local URL makes state report the opened origin as
        // failedOrigin with the directory kept, after which offline succeeds and loads that
        // origin's /__lordaza/offline page.
        load(activity, activity.getBridge().getLocalUrl() + "/");
        JSONObject state = Host.plugin(activity, "state", new JSONObject()).getJSONObject("data");
        assertEquals(origin, state.getString("failedOrigin"));
        assertTrue(state.getString("signedDirectory").contains("updates.example"));
        assertTrue(Host.plugin(activity, "offline", new JSONObject()).getBoolean("success"));
        Host.await(() -> (origin + "/__lordaza/offline").equals(activity.getBridge().getWebView().getUrl()));
    }

    @Test
    public void failuresOnServicePagesFallBackToTheLauncher() throws Exception {
        MainActivity activity = Host.open(Host.launch());
        WebView view = activity.getBridge().getWebView();
        // The client is taken from the shadow so error and page-start callbacks can be invoked by
        // hand with requests built by Host.page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        String launcher = activity.getBridge().getLocalUrl() + "/";
        // A 4xx page stays; a 5xx main frame recovers.
        client.onReceivedHttpError(view, Host.page(origin + "/missing", true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0])));
        // After the 404 the WebView still shows origin + "/", where Host.open left it.
        assertEquals(origin + "/", view.getUrl());
        client.onReceivedHttpError(view, Host.page(origin + "/", true), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), new ByteArrayInputStream(new byte[0])));
        assertEquals(launcher, view.getUrl());
        // A main-frame error off the service origins is dropped.
        load(activity, origin + "/tv");
        // The error carries a null WebResourceError; because the request is for another host, the
        // /tv page stays.
        client.onReceivedError(view, Host.page("https://elsewhere.example/", true), null);
        assertEquals(origin + "/tv", view.getUrl());
        client.onReceivedError(view, Host.page(origin + "/tv", true), null);
        assertEquals(launcher, view.getUrl());
        // A service page that doesn't finish within 15 s recovers; one that finishes doesn't.
        load(activity, origin + "/tv");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(origin + "/tv", view.getUrl());
        // Starting /slow by hand with onPageStarted and no Host.finish leaves the load unfinished,
        // so 16 idle seconds pass the 15-second limit and the launcher is shown.
        view.loadUrl(origin + "/slow");
        client.onPageStarted(view, origin + "/slow", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(launcher, view.getUrl());
    }

    @Test
    public void helperAssetsAreServedOnServiceOriginsAndDeviceScriptInjected() throws Exception {
        MainActivity activity = Host.open(Host.launch());
        WebView view = activity.getBridge().getWebView();
        // Each /__lordaza/ path on the service origin is answered with the MIME type asserted; the
        // same path on another host gets null.
        assertEquals("text/html", Host.request(view, origin + "/__lordaza/offline", true).getMimeType());
        assertEquals("text/css", Host.request(view, origin + "/__lordaza/device.css", false).getMimeType());
        assertEquals("application/javascript", Host.request(view, origin + "/__lordaza/hls.js", false).getMimeType());
        assertNull(Host.request(view, "https://elsewhere.example/__lordaza/device.js", false));
        // Host.open has already run the injection, so the last script evaluated in the page is the
        // one naming device.js.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("/__lordaza/device.js"));
    }

    @Test
    public void backLeavesFullscreenThenAsksThePage() throws Exception {
        MainActivity activity = Host.open(Host.launch());
        WebView view = activity.getBridge().getWebView();
        load(activity, origin + "/watch/the-matrix-1999");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<String> hidden = new ArrayList<>();
        // The custom view's hide callback records "hidden", so the test can count how often back
        // calls it.
        chrome.onShowCustomView(new View(activity), () -> hidden.add("hidden"));
        // While fullscreen the screen is kept on, orientation is forced to sensor landscape and
        // the WebView is hidden.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, view.getVisibility());
        // The first back only leaves fullscreen: the callback runs once, the WebView is visible
        // again and the keep-screen-on flag is cleared.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("hidden"), hidden);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Out of fullscreen, back evaluates script in the page; answering with the JSON-quoted
        // string "handled" leaves the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        // The answer "history" makes the app call goBack on the WebView exactly once.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"history\"");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // On the service root, the previous entry is the launcher: the app finishes.
        load(activity, origin + "/");
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceSearchPutsTheRecognizedTextIntoTheSearchPage() throws Exception {
        MainActivity activity = Host.open(Host.launch());
        WebView view = activity.getBridge().getWebView();
        load(activity, origin + "/tv/search?q=old");
        // A voiceSearch message posted from the origin on the LordazaDevice channel starts a
        // recognizer activity for a result.
        Host.post(view, "LordazaDevice", origin, "{\"action\":\"voiceSearch\"}");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("fa-IR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(List.of("ماتریکس"));
        // Returning a recognized phrase replaces the search page's old q value with the
        // Uri-encoded text.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals(origin + "/tv/search?q=" + Uri.encode("ماتریکس"), view.getUrl());
        // With checkActivities on, Robolectric fails startActivity when nothing resolves the
        // intent, so the next voiceSearch finds no recognizer and the app shows a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.voiceSearch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تشخیص صدا"));
    }

    @Test
    public void pairLinksOpenThePairPageWhichAloneGetsTheCamera() throws Exception {
        MainActivity activity = Host.open(Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lordaza://pair/" + CODE))));
        WebView view = activity.getBridge().getWebView();
        // The pair code travels in the URL fragment of the service's /pair page.
        assertEquals(origin + "/pair#" + CODE, view.getUrl());
        // Opening a pair link leaves the service entry path at "/".
        assertEquals("/", activity.serviceEntryPath());
        // Camera permission is granted to the app first so the page's video-capture request can be
        // granted; that grant is only visible after Host.idle, while the denials below are
        // asserted at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Permission fromPair = new Permission(origin);
        shadowOf(view).getWebChromeClient().onPermissionRequest(fromPair);
        Host.idle();
        assertEquals("granted", fromPair.answer);
        Permission fromOther = new Permission("https://elsewhere.example");
        shadowOf(view).getWebChromeClient().onPermissionRequest(fromOther);
        assertEquals("denied", fromOther.answer);
        // The same origin is refused once the WebView has left /pair.
        load(activity, origin + "/tv");
        Permission offPair = new Permission(origin);
        shadowOf(view).getWebChromeClient().onPermissionRequest(offPair);
        assertEquals("denied", offPair.answer);
        // On a phone, lordaza://remote opens /pair; a code of the wrong length is no route.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lordaza://remote")));
        assertEquals(origin + "/pair", view.getUrl());
        // A code of the wrong length leaves /pair, loaded by the previous intent, in place.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lordaza://pair/short")));
        assertEquals(origin + "/pair", view.getUrl());
    }

    @Test
    public void newIntentsLoadTheirPathOrWaitForOpen() throws Exception {
        MainActivity activity = Host.launch().get();
        WebView view = activity.getBridge().getWebView();
        // On the launcher the path waits for open.
        activity.onNewIntent(new Intent("tech.lordaza.OPEN_ALERTS"));
        assertEquals("/notifications", activity.serviceEntryPath());
        Host.open(Host.launch());
        // An activity launched with OFFLINE opens the origin's offline helper page, and its entry
        // path stays "/".
        MainActivity opened = Host.open(Host.launch(new Intent("tech.lordaza.OFFLINE")));
        assertEquals(origin + "/__lordaza/offline", opened.getBridge().getWebView().getUrl());
        assertEquals("/", opened.serviceEntryPath());
        // Once a service page is shown, OPEN_ALERTS loads the notifications path at once.
        opened.onNewIntent(new Intent("tech.lordaza.OPEN_ALERTS"));
        assertEquals(origin + "/notifications", opened.getBridge().getWebView().getUrl());
        // Each launch builds its own activity and WebView.
        assertTrue(view != opened.getBridge().getWebView());
    }

    /**
     * A PermissionRequest for video capture from a fixed origin that records which of grant or
     * deny was called.
     */
    private static final class Permission extends PermissionRequest {
        /**
         * answer stays null until the app responds to the request.
         */
        private final String origin; String answer;
        Permission(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }
}
