/*
 * The README's start command: launches the real MainActivity under Robolectric from its launcher
 * intent, or from -Dstart.intent (an action such as tech.lordaza.OFFLINE or a lordaza:// link),
 * with the stand-in server running. It does the launcher page's part, calling DomainLauncher.open
 * with the page's own config through Capacitor's bridge, and prints what came back.
 */
package tech.lordaza.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String given = System.getProperty("start.intent", "");
        Intent intent = given.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : given.contains(":") ? new Intent(Intent.ACTION_VIEW, Uri.parse(given)) : new Intent(given);
        MainActivity activity = Host.launch(intent).get();
        WebView view = activity.getBridge().getWebView();
        System.out.println("launcher URL: " + view.getUrl());
        String page;
        try (InputStream input = activity.getAssets().open("public/index.html")) { page = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        Matcher config = Pattern.compile("id=\"lordaza-app-domains\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        config.find();
        JSONObject domains = new JSONObject(config.group(1)), options = null;
        // As the page does: the first domain whose ping answers is opened, with its directory.
        for (int index = 0; options == null && index < domains.getJSONArray("domains").length(); index++) {
            String origin = domains.getJSONArray("domains").getString(index);
            HttpURLConnection ping = (HttpURLConnection) new URL(origin + "/api/app/ping").openConnection();
            if (ping.getResponseCode() != 200) continue;
            JSONObject answer = new JSONObject(new String(ping.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            options = new JSONObject().put("config", domains).put("origin", origin).put("signedDirectory", answer.optString("directory"));
        }
        System.out.println("DomainLauncher.open: " + Host.plugin(activity, "open", options));
        Host.await(() -> !view.getUrl().startsWith(activity.getBridge().getLocalUrl()));
        Host.finish(activity);
        System.out.println("service page: " + view.getUrl());
        for (String name : new String[] {"offline", "media.js", "device.js", "hls.js", "device.css"}) {
            Uri asset = Uri.parse("https://lordaza.example/__lordaza/" + name);
            WebResourceResponse response = Host.request(view, asset.toString(), false);
            System.out.println(asset + " -> " + (response == null ? "not served" : response.getMimeType() + ", " + response.getData().readAllBytes().length + " bytes"));
        }
    }
}
