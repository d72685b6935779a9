/*
 * Downloads an offline reservation's parts one at a time as a foreground service, resuming from
 * the "done" count in the reservation's info file. runJob walks the "plan" queue on a single
 * worker thread, and fetch streams each part into a "partial" file. That file is renamed into
 * place while done and size are updated under the OfflineStore class lock. check runs before each
 * part, during reads and at each commit, and aborts the job when the service is stopping, the
 * state is no longer "queued" or space runs low. Parts flagged isKey are sealed with an
 * AndroidKeyStore AES-GCM key, and openKey unseals them.
 */
package tech.lordaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineService extends Service {
  /**
   * Directories with a job submitted or running; a second start for one of them is dropped, and
   * OfflineStore reports queued reservations missing here as paused.
   */
  static final Set<File> scheduled = ConcurrentHashMap.newKeySet();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Written on the main thread by onDestroy or onTimeout and read by check on the worker.
   */
  private volatile boolean stopping;
  private boolean wifi;
  private long announced;
  private static final int NOTICE = 24817;
  private static final String CHANNEL = "offline-v1", KEY = "lordaza.offline.v1";

  @Override public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "دانلود آفلاین", NotificationManager.IMPORTANCE_LOW)
      );
  }

  private Notification notice(String title, int percent) {
    PendingIntent intent = PendingIntent.getActivity(this, NOTICE,
      new Intent(this, MainActivity.class).setAction("tech.lordaza.OFFLINE"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_lordaza_alert)
      .setContentTitle(title)
      .setContentText(percent < 0 ? "آماده‌سازی دانلود" : "در حال دانلود · " + percent + "٪")
      .setOngoing(true).setOnlyAlertOnce(true)
      .setContentIntent(intent)
      .setProgress(100, Math.max(percent, 0), percent < 0)
      .build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Entering the foreground comes before the extras are validated, because a service started
    // with startForegroundService must do so even when the start is then rejected.
    Notification notification = notice("چینما", -1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(NOTICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(NOTICE, notification);

    File dir = intent == null || intent.getStringExtra("dir") == null ? null : new File(intent.getStringExtra("dir"));
    if (dir == null || !scheduled.add(dir)) {
      // Queued behind earlier jobs on the single worker; stopSelfResult only stops the service
      // when startId is the latest start.
      worker.execute(() -> stopSelfResult(startId));
      return START_NOT_STICKY;
    }
    worker.execute(() -> {
      try { runJob(dir); }
      catch (Exception error) {
        synchronized (OfflineStore.class) {
          try {
            JSONObject info = OfflineStore.info(dir);
            // A reason is recorded only while the state is still "queued", so a pause set by the
            // page is kept: NoWifi becomes "wifi", NoSpace "space", Interrupted "paused" and
            // anything else "error".
            if ("queued".equals(info.optString("state")))
              OfflineStore.update(dir, info.put("state",
                error instanceof NoWifi ? "wifi" : error instanceof NoSpace ? "space" : error instanceof Interrupted ? "paused" : "error"
              ));
          } catch (Exception ignored) {}
        }
      } finally {
        scheduled.remove(dir);
        stopSelfResult(startId);
      }
    });
    return START_NOT_STICKY;
  }

  /**
   * shutdownNow interrupts the worker, so the job's next check throws Interrupted and the
   * reservation is marked paused. Jobs that never started run here and end the same way; a running
   * job keeps its directory in scheduled until it ends, so a new start can't run beside it.
   */
  @Override public void onDestroy() { stopping = true; for (Runnable never : worker.shutdownNow()) never.run(); super.onDestroy(); }
  @Override public void onTimeout(int startId, int type) { stopping = true; stopSelf(); }

  private JSONObject check(File dir) throws Exception {
    if (stopping || Thread.currentThread().isInterrupted()) throw new Interrupted();
    JSONObject info = OfflineStore.info(dir);
    if (!"queued".equals(info.getString("state"))) throw new Interrupted();
    // 16L << 20 is 16,777,216 bytes, so the job stops with NoSpace once less than 16 MiB is
    // usable.
    if (dir.getUsableSpace() < (16L << 20)) throw new NoSpace();
    return info;
  }

  private void runJob(File dir) throws Exception {
    JSONObject info = check(dir);
    wifi = info.optBoolean("wifi");
    JSONArray queue = OfflineStore.read(new File(dir, "plan")).getJSONArray("queue");

    // Resumes at the saved count: with 3 of 12 parts done the loop starts at index 3.
    for (int i = info.getInt("done"); i < queue.length(); i++) {
      check(dir);
      JSONObject item = queue.getJSONObject(i);
      File file = new File(dir, item.getString("key")), partial = new File(dir, "partial");
      boolean protectedPart = item.optBoolean("isKey");
      int percent = i * 100 / queue.length();
      // info is re-read and done advanced after each committed part, so this holds for each part
      // of a normal run, and updates closer than 950 ms apart are skipped except for the first
      // part; 3 of 12 done shows 3 * 100 / 12 = 25 percent.
      if (i == info.getInt("done") && (i == 0 || System.currentTimeMillis() - announced > 950)) {
        announced = System.currentTimeMillis();
        getSystemService(NotificationManager.class).notify(NOTICE, notice(info.optString("title", "چینما"), percent));
      }

      try {
        for (int attempt = 0; ; attempt++) {
          long bytes;
          try {
            bytes = fetch(dir, item.getString("url"), protectedPart, partial, file);
          } catch (Interrupted | NoWifi | NoSpace scheduling) {
            throw scheduling;
          } catch (IOException network) {
            // Network failures are retried twice with a growing delay.
            if (attempt == 2) throw network;
            // Attempts 0 and 1 sleep 1000 and 2000 ms; the IOException from attempt 2 ends the job
            // as "error". Status, size and length failures are IOExceptions too and are retried
            // the same way.
            try { Thread.sleep(1000L << attempt); } catch (InterruptedException stopped) { throw new Interrupted(); }
            check(dir);
            continue;
          }
          // Same monitor as OfflineStore's static synchronized methods, so a pause or removal from
          // the page lands either before this commit, which check then aborts, or after it.
          synchronized (OfflineStore.class) {
            info = check(dir);
            // Key parts are stored as "<key>.key", which is how OfflineStore.intercept tells them
            // from plain parts.
            File destination = protectedPart ? new File(file + ".key") : file;
            if (!partial.renameTo(destination)) throw new IOException();
            info.put("done", i + 1).put("size", info.getLong("size") + bytes);
            if (i + 1 == queue.length()) info.put("state", "ready");
            OfflineStore.update(dir, info);
          }
          break;
        }
      } finally { if (partial.exists()) partial.delete(); }
    }
  }

  private HttpURLConnection connect(URL url) throws Exception {
    if (!OfflineStore.allowed(url.toString())) throw new IOException();
    HttpURLConnection connection;
    // Wi-Fi-only jobs connect on the active network only if it has Wi-Fi transport; otherwise
    // NoWifi leaves the state "wifi".
    if (wifi) {
      ConnectivityManager manager = getSystemService(ConnectivityManager.class);
      Network network = manager.getActiveNetwork();
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      if (network == null || capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) throw new NoWifi();
      connection = (HttpURLConnection) network.openConnection(url);
    } else connection = (HttpURLConnection) url.openConnection();
    connection.setUseCaches(false);
    // fetch follows redirects itself so every hop passes allowed and stays on the chosen network.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  private long fetch(File dir, String source, boolean protectedPart, File partial, File destination) throws Exception {
    URL url = new URL(source);
    for (int redirects = 0; redirects < 5; redirects++) {
      HttpURLConnection connection = connect(url);
      try {
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          url = new URL(url, connection.getHeaderField("Location")); continue;
        }
        if (status != HttpURLConnection.HTTP_OK) throw new IOException();
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
          long total = 0, checkedAt = 0; int size; byte[] block = new byte[65536];
          ByteArrayOutputStream sealedInput = protectedPart ? new ByteArrayOutputStream(16) : null;
          while ((size = input.read(block)) != -1) {
            total += size;
            // Caps the body at 16 bytes for key parts and at 256 MiB (268,435,456 bytes) for other
            // parts.
            if (total > (protectedPart ? 16L : 256L << 20)) throw new IOException();
            if (sealedInput != null) sealedInput.write(block, 0, size);
            else output.write(block, 0, size);
            // checkedAt starts at 0, so the first block triggers a state check, and later ones at
            // most every 600 ms.
            if (System.currentTimeMillis() - checkedAt > 600) { check(dir); checkedAt = System.currentTimeMillis(); }
          }
          // An empty body, or one differing from a declared Content-Length, counts as truncated;
          // without Content-Length (-1) any nonzero length passes.
          if (total == 0 || connection.getContentLengthLong() >= 0 && total != connection.getContentLengthLong()) throw new EOFException();
          if (protectedPart) {
            // Key parts are sealed with the keystore key before they are written to disk.
            if (total != 16) throw new IOException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With no IV supplied the cipher generates one, which is written ahead of the
            // ciphertext for openKey to read.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey());
            // The AAD, e.g. "<prefix>/part0", binds the sealed key to its reservation and part
            // name, so a moved or renamed file fails to decrypt.
            cipher.updateAAD(aad(destination));
            output.write(cipher.getIV());
            output.write(cipher.doFinal(sealedInput.toByteArray()));
          }
          output.getFD().sync();
          return total;
        }
      } finally { connection.disconnect(); }
    }
    throw new IOException();
  }

  private static synchronized SecretKey wrappingKey() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(KEY)) return (SecretKey) keys.getKey(KEY, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
    return generator.generateKey();
  }

  private static byte[] aad(File file) {
    return (file.getParentFile().getName() + "/" + file.getName()).getBytes(StandardCharsets.UTF_8);
  }

  // A sealed key file holds a 12-byte IV followed by the 16-byte key and its 16-byte tag.
  static InputStream openKey(File file) throws Exception {
    byte[] iv = new byte[12], sealed = new byte[32];
    try (DataInputStream input = new DataInputStream(new FileInputStream(file + ".key"))) {
      input.readFully(iv); input.readFully(sealed);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag matches what fetch wrote; a wrong key, AAD or altered byte makes doFinal
    // throw.
    cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad(file));
    return new ByteArrayInputStream(cipher.doFinal(sealed));
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * All are IOExceptions, but runJob rethrows them before the retry catch and onStartCommand turns
   * each into a state.
   */
  private static final class NoWifi extends IOException {}
  private static final class NoSpace extends IOException {}
  private static final class Interrupted extends IOException {}
}
