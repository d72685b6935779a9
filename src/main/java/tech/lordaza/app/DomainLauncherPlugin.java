/*
 * Exposes a Capacitor plugin that the packaged launcher page calls to check a set of https service
 * origins and then hand the WebView over to one of them. `open` validates a domain config, may
 * store a signed directory, replaces the shared `allowed` set and attaches helper components
 * before navigating. `offline` reuses the origin stored in preferences to show the offline page.
 * `state` reports the last origin, the stored directory and the network status. All three run on
 * the UI thread and reject any call made while the WebView is not on the local launcher.
 * `isServiceUrl` and `shouldOverrideLoad` read `allowed` to decide which loads stay inside the
 * WebView.
 */
package tech.lordaza.app;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "DomainLauncher")
public class DomainLauncherPlugin extends Plugin {
    /**
     * Preferences key under which the signed directory JSON string is kept between launches.
     */
    private static final String DIRECTORY = "signed_directory_v1";
    private final Set<String> allowed = new HashSet<>();
    /**
     * Origin most recently opened; `state` reports it as failedOrigin and `currentOrigin` returns
     * it to the activity.
     */
    private String lastOrigin = "";

    // True only while the WebView shows the packaged launcher assets.
    private boolean isLocal() {
        String uri = getBridge().getWebView().getUrl();
        return uri != null && Uri.parse(uri).getScheme().equals(Uri.parse(getBridge().getLocalUrl()).getScheme()) && "localhost".equals(Uri.parse(uri).getHost());
    }

    // Accepts only a bare public https origin and normalizes it to "https://host".
    static String origin(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !host.contains(".") || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (!uri.getPath().isEmpty() && !uri.getPath().equals("/")) || !host.matches("[a-z0-9.-]+") || host.matches("[0-9.]+") || host.matches(".*\\.(local|localhost|internal|invalid|test)$")) throw new Exception("Invalid origin");
        return "https://" + host;
    }

    @PluginMethod
    public void offline(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!isLocal()) { call.reject("Launcher only"); return; }
            try {
                // The origin comes from the "origin" entry in the DeviceAlerts preferences. A
                // missing or invalid value makes `origin` throw, so the call is rejected with "No
                // previous service".
                String target = origin(DeviceAlerts.prefs(getActivity()).getString("origin", ""));
                // Adds to the set instead of replacing it, so origins allowed by an earlier `open`
                // stay allowed.
                allowed.add(target); lastOrigin = target;
                MainActivity activity = (MainActivity) getActivity();
                DeviceAlerts.attach(activity, getBridge().getWebView(), allowed, target);
                // TvPlayNext gets a snapshot copy, while DeviceAlerts receives the live set.
                TvPlayNext.attach(activity, getBridge().getWebView(), new HashSet<>(allowed));
                // Resolves before loadUrl, so the answer reaches the launcher page before that
                // page is replaced.
                call.resolve();
                getBridge().getWebView().loadUrl(target + "/__lordaza/offline");
            } catch (Exception ignored) { call.reject("No previous service"); }
        });
    }

    @PluginMethod
    public void state(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!isLocal()) { call.reject("Launcher is available only to packaged assets"); return; }
            JSObject value = new JSObject();
            value.put("failedOrigin", lastOrigin);
            value.put("signedDirectory", DeviceAlerts.prefs(getActivity()).getString(DIRECTORY, ""));
            try {
                ConnectivityManager manager = getActivity().getSystemService(ConnectivityManager.class);
                Network network = manager == null ? null : manager.getActiveNetwork();
                if (manager != null) {
                    // With no active network the status is "offline". A captive portal takes
                    // precedence over "validated". If neither capability is present, no "network"
                    // key is set.
                    if (network == null) value.put("network", "offline");
                    else {
                        value.put("networkId", network.toString());
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) value.put("network", "portal");
                        else if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) value.put("network", "validated");
                    }
                }
            } catch (SecurityException ignored) { }
            call.resolve(value);
        });
    }

    @PluginMethod
    public void open(PluginCall call) {
        getActivity().runOnUiThread(() -> {
        if (!isLocal()) {
            call.reject("Launcher is available only to packaged assets");
            return;
        }
        try {
        JSONObject config = call.getObject("config");
        // The config needs kind "lordaza-app-domains" and a version of at least 1. A missing key
        // makes the JSON getter throw, which also rejects the call.
        if (config == null || !"lordaza-app-domains".equals(config.getString("kind")) || config.getLong("version") < 1) throw new Exception();
        JSONArray values = config.getJSONArray("domains");
        // Only lists of 3 or 4 domains are accepted.
        if (values.length() < 3 || values.length() > 4) throw new Exception();
        Set<String> next = new HashSet<>();
        for (int index = 0; index < values.length(); index++) next.add(origin(values.getString(index)));
        String recovery = origin(config.getString("recoveryDomain"));
        String initial = origin(call.getString("origin", ""));
        if (next.size() != values.length() || next.contains(recovery) || !next.contains(initial)) throw new Exception();
        String directory = call.getString("signedDirectory", "");
        // The directory is saved only when it is non-empty, at most 16384 chars and different from
        // the stored copy. If it is not valid JSON, or its updates origin is invalid, the code
        // throws before apply, so neither key is written.
        if (!directory.isEmpty() && directory.length() <= 16384) {
            SharedPreferences preferences = DeviceAlerts.prefs(getActivity());
            if (!directory.equals(preferences.getString(DIRECTORY, ""))) {
                SharedPreferences.Editor editor = preferences.edit().putString(DIRECTORY, directory);
                JSONObject services = new JSONObject(directory).optJSONObject("services");
                if (services != null) editor.putString("updatesOrigin", origin(services.getString("updates")));
                editor.apply();
            }
        }
        // `allowed` is replaced only after every check has passed, so a rejected config leaves the
        // previous origins in force.
        allowed.clear(); allowed.addAll(next); lastOrigin = initial;
        MainActivity activity = (MainActivity) getActivity();
        // Read before navigating: this is the pending intent path, or "/" when there is none.
        String path = activity.serviceEntryPath();
        DeviceAlerts.attach(activity, getBridge().getWebView(), next, initial);
        TvPlayNext.attach(activity, getBridge().getWebView(), next);
        activity.playback.attach(getBridge().getWebView(), next);
        call.resolve();
        // Posting the load defers navigation until after the resolve above has been delivered.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(initial + path));
        TvEditorialChannel.refresh(activity, initial);
        } catch (Exception ignored) { call.reject("Invalid launcher configuration"); }
        });
    }

    String currentOrigin() { return lastOrigin; }

    boolean isServiceUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            return "https".equals(uri.getScheme()) && uri.getPort() == -1 && allowed.contains("https://" + uri.getHost());
        } catch (Exception unused) { return false; }
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        // Returning false keeps allowed service URLs inside the WebView. Null leaves the decision
        // to Capacitor's default handling.
        if (isServiceUrl(uri.toString())) return false;
        return null;
    }
}
