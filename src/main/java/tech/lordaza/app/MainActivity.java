/*
 * Hosts the Capacitor WebView, registers the launcher plugin and moves the app between the
 * packaged launcher and the allowed service origins. Launch intents become a pending entry path,
 * which the plugin reads through `serviceEntryPath` and which is cleared once a matching service
 * page finishes loading. A custom WebView client serves packaged assets under /__lordaza/, arms a
 * load timeout for service pages and falls back to the local launcher when a main-frame service
 * load fails or times out. Back presses, remote media keys and voice search results are routed
 * through the page's scripts, and lifecycle callbacks drive the updater, alert banner and playback
 * helpers.
 */
package tech.lordaza.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    /**
     * Set in onCreate only when the bridge exists; most callers check it for null.
     */
    private DomainLauncherPlugin launcher;
    /**
     * Attached to the service origins by the plugin's `open` and cleared at every page start.
     */
    final PlaybackSession playback = new PlaybackSession(this);
    final TvAlertBanner alertBanner = new TvAlertBanner();
    private LordazaChromeClient chrome;
    private AndroidUpdater updater;
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * The timeout runnable armed for the current service page load, or null before the first one.
     */
    private Runnable loadTimeout;
    /**
     * Blocks a second `recover` until the next service page starts loading.
     */
    private boolean recovering;
    /**
     * Path to open on the service origin once it loads; set from launch and new intents.
     */
    private String pendingEntryPath;

    private final ActivityResultLauncher<Intent> speech = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || getBridge() == null) return;
        ArrayList<String> values = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        WebView webView = getBridge().getWebView();
        String value = webView.getUrl();
        if (values == null || values.isEmpty() || value == null || !launcher.isServiceUrl(value) || !"/tv/search".equals(Uri.parse(value).getPath())) return;
        webView.loadUrl(Uri.parse(value).buildUpon().clearQuery().appendQueryParameter("q", values.get(0)).build().toString());
    });

    void voiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "نام فیلم یا سریال را بگو");
        // If no recognizer activity exists or access is denied, a toast is shown instead.
        try { speech.launch(intent); }
        catch (ActivityNotFoundException | SecurityException unused) {
            Toast.makeText(this, "تشخیص صدا در دسترس نیست. از کیبورد یا گوشی استفاده کن.", Toast.LENGTH_LONG).show();
        }
    }

    boolean isPairPage(String current, Uri next) {
        Uri uri = Uri.parse(current);
        // True only when the current page is a service /pair page and the next URL is https on the
        // same authority.
        return launcher != null && launcher.isServiceUrl(current) && "/pair".equals(uri.getPath()) && "https".equals(next.getScheme()) && uri.getAuthority().equals(next.getAuthority());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Computed before super.onCreate so that the plugin's `open` can already read it through
        // `serviceEntryPath`.
        pendingEntryPath = launchPath(getIntent());
        // Capacitor plugins must be registered before super.onCreate creates the bridge.
        registerPlugin(DomainLauncherPlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge, `launcher`, `chrome` and `updater` stay null, which is why later
        // callbacks check them.
        if (getBridge() == null) return;
        updater = new AndroidUpdater(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        launcher = (DomainLauncherPlugin) getBridge().getPlugin("DomainLauncher").getInstance();
        chrome = new LordazaChromeClient(getBridge(), this);
        getBridge().getWebView().setWebChromeClient(chrome);
        String script;
        try (InputStream input = getAssets().open("native-back.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096]; int read;
            while ((read = input.read(data)) != -1) output.write(data, 0, read);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException unused) { script = "'history'"; }
        final String nativeBack = script;
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Leaving fullscreen consumes the back press on its own.
                if (chrome.hideFullscreen()) return;
                WebView webView = getBridge().getWebView();
                // The page script answers "handled", "root" or anything else to decide native back handling.
                webView.evaluateJavascript(nativeBack, result -> {
                    // The result arrives JSON-encoded, hence the quotes inside the compared
                    // strings.
                    if (isFinishing() || "\"handled\"".equals(result)) return;
                    WebBackForwardList history = webView.copyBackForwardList();
                    int previous = history.getCurrentIndex() - 1;
                    boolean service = previous >= 0 && launcher.isServiceUrl(history.getItemAtIndex(previous).getUrl());
                    // The app goes back only to a service entry. With history [launcher, service
                    // /, service /tv/x] at index 2 it goes back; at index 1 the previous entry is
                    // the launcher, so the activity finishes.
                    if (!"\"root\"".equals(result) && service) webView.goBack();
                    else finish();
                });
            }
        });
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            private void cancelTimeout() {
                if (loadTimeout != null) launchHandler.removeCallbacks(loadTimeout);
            }

            // Falls back to the packaged launcher when a service page fails to load.
            private void recover(WebView view) {
                if (recovering) return;
                recovering = true; cancelTimeout(); view.stopLoading();
                view.loadUrl(getBridge().getLocalUrl() + "/");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getEncodedPath();
                // Offline media parts on service origins are answered by OfflineStore.
                if (path != null && path.startsWith("/__lordaza/parts/") && launcher.isServiceUrl(uri.toString())) {
                    return OfflineStore.intercept(MainActivity.this, uri);
                }
                if (path != null && path.matches("/__lordaza/(offline|media.js|device.js|hls.js|device.css)") && launcher.isServiceUrl(uri.toString())) {
                    String name = path.substring("/__lordaza/".length());
                    // "offline" is served as HTML, names ending in .css as CSS and the rest as
                    // JavaScript. A missing asset falls through to the default handling.
                    String type = name.equals("offline") ? "text/html" : name.endsWith(".css") ? "text/css" : "application/javascript";
                    try { return new WebResourceResponse(type, "UTF-8", getAssets().open("lordaza/" + name)); }
                    catch (IOException ignored) { }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start also cancels any earlier timeout. Only service pages arm a new
                // one, which recovers after 15000 ms unless onPageFinished cancels it first.
                playback.clear(); cancelTimeout();
                if (!launcher.isServiceUrl(url)) return;
                recovering = false;
                loadTimeout = () -> recover(view);
                launchHandler.postDelayed(loadTimeout, 15000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url); cancelTimeout();
                // Injects the device bridge script once per page on service pages.
                if (launcher.isServiceUrl(url) && !"/__lordaza/offline".equals(Uri.parse(url).getPath())) view.evaluateJavascript("(function(){if(!window.LordazaDevice||window.lordazaDeviceLoaded)return;function load(){if(window.lordazaDeviceLoaded)return;window.lordazaDeviceLoaded=true;var s=document.createElement('script');s.src='/__lordaza/device.js';document.head.appendChild(s)}if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',load,{once:true});else load()})()", null);
                if (pendingEntryPath != null && !recovering && launcher.isServiceUrl(url)) {
                    Uri uri = Uri.parse(url);
                    String query = uri.getEncodedQuery();
                    String loaded = uri.getEncodedPath() + (query == null ? "" : "?" + query);
                    if (pendingEntryPath.equals(loaded) || (pendingEntryPath.startsWith("/pair#") && "/pair".equals(uri.getPath()))) pendingEntryPath = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Main-frame failures on service pages fall back to the launcher. Other main-frame
                // failures are dropped, and subresource failures go to the base client.
                if (request.isForMainFrame() && launcher.isServiceUrl(request.getUrl().toString())) { recover(view); return; }
                if (request.isForMainFrame()) return;
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (!request.isForMainFrame()) { super.onReceivedHttpError(view, request, errorResponse); return; }
                // Only 5xx responses to service main frames trigger recovery; 4xx pages are shown
                // as they are.
                if (errorResponse.getStatusCode() >= 500 && launcher.isServiceUrl(request.getUrl().toString())) recover(view);
            }
        });
        WebSettings settings = getBridge().getWebView().getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Appends the version name and code to the user agent. If the package lookup fails,
            // the user agent is left unchanged.
            settings.setUserAgentString(settings.getUserAgentString() + " LordazaRelease/" + packageInfo.versionName + "/" + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) { }
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // On television UI mode a second suffix is added and the WebView takes focus for D-pad
        // navigation.
        if (modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            settings.setUserAgentString(settings.getUserAgentString() + " LordazaAndroidTV");
            getBridge().getWebView().setFocusable(true);
            getBridge().getWebView().setFocusableInTouchMode(true);
            getBridge().getWebView().requestFocus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        // Other request codes go to the base class. For this one, the first grant enables or
        // disables DeviceAlerts and the page is told through a lordaza:permission event.
        if (code != 8402) { super.onRequestPermissionsResult(code, permissions, grants); return; }
        DeviceAlerts.enable(this, grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
        if (getBridge() != null) getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('lordaza:permission'))", null);
    }

    /**
     * The banner resumes after the base resume and pauses before the base pause.
     */
    @Override public void onResume() { super.onResume(); TvAlertBanner.resume(this); }

    @Override public void onPause() { TvAlertBanner.pause(this); super.onPause(); }


    /**
     * Passes true here, whereas onStart calls the plain check.
     */
    void requestAppUpdate() { if (updater != null) updater.check(true); }

    @Override
    public void onStart() {
        super.onStart();
        if (updater != null) updater.check();
        if (launcher != null) TvEditorialChannel.refresh(this, launcher.currentOrigin());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new path is always stored. It loads at once on the current origin only when a
        // service page is showing; otherwise `open` picks it up through `serviceEntryPath`.
        super.onNewIntent(intent);
        String path = launchPath(intent);
        if (path == null) return;
        pendingEntryPath = path;
        if (launcher == null || !launcher.isServiceUrl(getBridge().getWebView().getUrl())) return;
        chrome.hideFullscreen();
        getBridge().getWebView().loadUrl(launcher.currentOrigin() + pendingEntryPath);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key forwarding applies only on devices supported by TvEditorialChannel and on service
        // URLs containing "/tv/".
        if (getBridge() == null || launcher == null || !TvEditorialChannel.supported(this)) return super.dispatchKeyEvent(event);
        WebView webView = getBridge().getWebView();
        String url = webView.getUrl();
        if (url == null || !launcher.isServiceUrl(url) || !url.contains("/tv/")) return super.dispatchKeyEvent(event);
        String key;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: key = "MediaPlay"; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "MediaPause"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "MediaPlayPause"; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: key = "MediaStop"; break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: key = "MediaTrackNext"; break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: key = "MediaTrackPrevious"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "MediaFastForward"; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: key = "MediaRewind"; break;
            case KeyEvent.KEYCODE_INFO: key = "Info"; break;
            case KeyEvent.KEYCODE_CAPTIONS: key = "Subtitle"; break;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK: key = "AudioTrack"; break;
            default: key = null; break;
        }
        // Remote media keys are forwarded to the web player only on playback pages.
        if (key == null || (!url.contains("/tv/watch/") && !url.contains("/tv/reels") && !url.contains("/tv/trailer/"))) return super.dispatchKeyEvent(event);
        // Only key-down events are sent; repeats are sent for fast forward and rewind only, so
        // holding those keys keeps seeking. Mapped keys on playback pages are consumed even when
        // nothing is sent.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getRepeatCount() == 0 || "MediaFastForward".equals(key) || "MediaRewind".equals(key))) webView.evaluateJavascript("(function(t){if(t&&t.playerKey){if(t.dismissSaver)t.dismissSaver();t.playerKey('" + key + "',{target:document.activeElement})}})(window.LordazaTV)", null);
        return true;
    }

    private String launchPath(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()) && ("lordaza://remote".equals(data.toString()) || "lordaza://remote/".equals(data.toString())) && !TvEditorialChannel.supported(this)) return "/pair";
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()) && "lordaza".equals(data.getScheme()) && "pair".equals(data.getEncodedAuthority())) {
            String path = data.getEncodedPath();
            if (path != null && path.matches("/[A-Za-z0-9_-]{43}")) return "/pair#" + path.substring(1);
        }
        if (intent != null && "tech.lordaza.OFFLINE".equals(intent.getAction())) return "/__lordaza/offline";
        if (intent != null && "tech.lordaza.OPEN_ALERTS".equals(intent.getAction())) return TvEditorialChannel.supported(this) ? "/tv/notifications" : "/notifications";
        String playNext = TvPlayNext.destination(this, intent);
        if (playNext != null) return playNext;
        return TvEditorialChannel.destination(this, intent);
    }

    String serviceEntryPath() { return pendingEntryPath == null ? "/" : pendingEntryPath; }

    /**
     * Picture-in-picture changes are passed on to the playback session.
     */
    @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) { super.onPictureInPictureModeChanged(active, configuration); playback.picture(active); }

    @Override public void onDestroy() {
        playback.clear();
        // Removing the pending timeout keeps `recover` from running after the activity is
        // destroyed.
        if (loadTimeout != null) launchHandler.removeCallbacks(loadTimeout);
        if (chrome != null) chrome.hideFullscreen();
        if (updater != null) updater.close();
        super.onDestroy();
    }
}
