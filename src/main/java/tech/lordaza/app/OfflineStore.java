/*
 * Answers JSON download commands that pages post through the "LordazaDownloads" WebView bridge,
 * and serves finished parts back to the WebView. Commands run one at a time on a background thread
 * in handle, which creates reservation directories named by a 32-hex prefix, moves their state
 * between "paused", "queued" and "ready", and starts OfflineService. Each reservation holds an
 * "info" state file, a "plan" with the part queue and playlists, and the part files. File access
 * is synchronized on the class, the monitor OfflineService also takes when it commits progress.
 */
package tech.lordaza.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Offline state belongs to the selected profile, under app-private no-backup files.
final class OfflineStore {
  /**
   * Matches a 36-character hex scope value anywhere in the cookie header, e.g. "a=1;
   * lordaza_scope=<36 hex>".
   */
  private static final Pattern PROFILE = Pattern.compile("(?:^|; *)lordaza_scope=([a-f0-9]{36})(?:;|$)");
  /**
   * Accepts only /__lordaza/parts/<32 hex>/part<1 to 6 digits>, so the groups cannot leave the
   * reservation directory.
   */
  private static final Pattern PART = Pattern.compile("^/__lordaza/parts/([a-f0-9]{32})/(part[0-9]{1,6})$");
  private static final ExecutorService io = Executors.newSingleThreadExecutor();

  // The profile directory is picked from the scope cookie, falling back to "main".
  static File root(Context context, String origin) {
    String cookies = CookieManager.getInstance().getCookie(origin + "/");
    Matcher match = PROFILE.matcher(cookies == null ? "" : cookies);
    String profile = match.find() ? match.group(1) : "main";
    // getHost drops scheme and port, giving noBackupFiles/vod/<host>/<profile>.
    return new File(context.getNoBackupFilesDir(), "vod/" + Uri.parse(origin).getHost() + "/" + profile);
  }

  static void attach(MainActivity activity, WebView webView, Set<String> origins) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    // Removing first lets attach run again without a duplicate listener under the same name.
    WebViewCompat.removeWebMessageListener(webView, "LordazaDownloads");
    WebViewCompat.addWebMessageListener(webView, "LordazaDownloads", new HashSet<>(origins),
      (view, message, source, mainFrame, reply) -> {
        // Only string messages from the main frame of the current page's origin are handled.
        if (!mainFrame || message.getType() != WebMessageCompat.TYPE_STRING || view.getUrl() == null) return;
        Uri page = Uri.parse(view.getUrl());
        String pageOrigin = source.toString();
        // The reported origin must equal the current page's scheme and authority, and origins for
        // which DeviceAlerts.kids is true are ignored.
        if (!pageOrigin.equals(page.getScheme() + "://" + page.getEncodedAuthority()) || DeviceAlerts.kids(pageOrigin)) return;
        String data = message.getData();
        if (data == null || data.length() > 12_000_000) return;
        File dir = root(activity, pageOrigin);
        io.execute(() -> {
          JSONObject response = new JSONObject();
          try {
            JSONObject command = new JSONObject(data);
            // The ticket is echoed so replies can be matched; any failure, including a missing
            // ticket, adds the fixed error text instead of a result.
            response.put("ticket", command.getLong("ticket"));
            response.put("result", handle(activity.getApplicationContext(), dir, command));
          } catch (Exception error) {
            try { response.put("error", "عملیات دانلود انجام نشد. فضای خالی و اتصال را بررسی کن."); }
            catch (Exception ignored) {}
          }
          // Replies go back through the view's thread and are dropped once the activity is
          // destroyed.
          view.post(() -> { if (!activity.isDestroyed()) reply.postMessage(response.toString()); });
        });
      });
  }

  static boolean allowed(String value) {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getUserInfo() != null || host == null) return false;
      return host.equals("media-host.example") || host.endsWith(".media-host.example")
        || host.equals("media-mirror.example") || host.endsWith(".media-mirror.example") || host.endsWith(".parts-cdn.example");
    } catch (Exception ignored) { return false; }
  }

  static synchronized JSONObject read(File file) throws Exception {
    AtomicFile atomic = new AtomicFile(file);
    return new JSONObject(new String(atomic.readFully(), StandardCharsets.UTF_8));
  }

  /**
   * AtomicFile keeps the previous content until finishWrite, and failWrite restores it, so a
   * failed write leaves the previous JSON in place.
   */
  static synchronized void write(File file, JSONObject object) throws Exception {
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = atomic.startWrite();
    try {
      output.write(object.toString().getBytes(StandardCharsets.UTF_8));
      atomic.finishWrite(output);
    } catch (Exception error) {
      atomic.failWrite(output);
      throw error;
    }
  }
  static JSONObject info(File dir) throws Exception { return read(new File(dir, "info")); }
  static void update(File dir, JSONObject info) throws Exception { write(new File(dir, "info"), info); }

  /**
   * Deletes only direct children, since reservations are flat; a missing directory is no error,
   * but any child that survives throws.
   */
  static synchronized void erase(File dir) throws IOException {
    File[] children = dir.listFiles();
    if (children != null) for (File child : children) if (!child.delete() && child.exists()) throw new IOException();
    if (!dir.delete() && dir.exists()) throw new IOException();
  }

  private static synchronized Object handle(Context context, File root, JSONObject request) throws Exception {
    String action = request.getString("action");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException();

    if ("list".equals(action)) {
      JSONArray items = new JSONArray();
      File[] directories = root.listFiles();
      if (directories != null) for (File directory : directories) {
        // Only 32-hex directories are reservations; one with unreadable info is left out of the
        // list.
        if (!directory.isDirectory() || !directory.getName().matches("[a-f0-9]{32}")) continue;
        try {
          JSONObject item = info(directory);
          if (item.optString("state").equals("queued") && !OfflineService.scheduled.contains(directory))
            item.put("state", "paused"); // queued items without a running job are reported as paused
          items.put(item);
        } catch (Exception ignored) {}
      }
      return new JSONObject().put("free", root.getUsableSpace()).put("items", items);
    }

    String prefix = request.getString("prefix");
    // Restricting the prefix to 32 hex digits keeps dir a direct child of root.
    if (!prefix.matches("[a-f0-9]{32}")) throw new IOException();
    File dir = new File(root, prefix);
    if ("remove".equals(action)) { erase(dir); return true; }

    if ("enqueue".equals(action)) {
      JSONArray queue = request.getJSONArray("queue");
      // Between 1 and 50,000 parts, and part i must be keyed "part" + i, e.g. index 7 as "part7",
      // matching both the PART pattern and runJob's file names.
      if (queue.length() < 1 || queue.length() > 50_000) throw new IOException();
      for (int i = 0; i < queue.length(); i++) {
        JSONObject part = queue.getJSONObject(i);
        if (!allowed(part.getString("url")) || !("part" + i).equals(part.getString("key"))) throw new IOException();
      }
      JSONObject item = request.getJSONObject("item");
      // mkdir fails for an existing reservation, so enqueueing a prefix twice throws.
      if (!prefix.equals(item.getString("prefix")) || !dir.mkdir()) throw new IOException();
      // If either write fails, the new directory is erased so the prefix can be enqueued again.
      try {
        write(new File(dir, "plan"), new JSONObject().put("queue", queue)
          .put("playlists", request.getJSONObject("playlists")));
        update(dir, item.put("state", "paused").put("done", 0).put("size", 0)
          .put("total", queue.length()).put("created", System.currentTimeMillis()).put("native", true));
      } catch (Exception error) { erase(dir); throw error; }
    }

    // enqueue falls through here with state "paused" and is then handled like resume.
    JSONObject info = info(dir);
    // A ready reservation accepts only open and position; other actions return false.
    if ("ready".equals(info.getString("state"))) {
      if ("open".equals(action)) return read(new File(dir, "plan")).getJSONObject("playlists");
      if ("position".equals(action)) { update(dir, info.put("position", request.getDouble("position"))); return true; }
      return false;
    }

    // The running job sees the new state at its next check and stops, leaving "paused" in place.
    if ("pause".equals(action)) { update(dir, info.put("state", "paused")); return true; }
    if ("resume".equals(action) || "enqueue".equals(action)) {
      update(dir, info.put("state", "queued"));
      Intent service = new Intent(context, OfflineService.class).putExtra("dir", dir.getAbsolutePath());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
      else context.startService(service);
      return true;
    }
    throw new IOException();
  }

  static WebResourceResponse intercept(Context context, Uri uri) {
    Matcher tail = PART.matcher(uri.getEncodedPath());
    // Null for other paths, so the request is not answered here.
    if (!tail.matches()) return null;
    String origin = "https://" + uri.getHost();
    try {
      if (DeviceAlerts.kids(origin)) throw new IOException();
      File reservation = new File(root(context, origin), tail.group(1));
      // Parts are served only once the whole reservation is ready.
      if (!"ready".equals(info(reservation).getString("state"))) throw new IOException();
      File file = new File(reservation, tail.group(2));
      // A plain file is streamed as is; otherwise the sealed "<part>.key" is decrypted by
      // OfflineService.openKey.
      InputStream stream = file.exists() ? new FileInputStream(file) : OfflineService.openKey(file);
      return new WebResourceResponse("application/octet-stream", null, 200, "OK",
        Collections.singletonMap("Cache-Control", "private, no-store"), stream);
    } catch (Exception error) {
      // Any failure, such as a missing file, a wrong state or failed decryption, gives an empty
      // 404.
      return new WebResourceResponse("application/octet-stream", null, 404, "Unavailable",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }
}
