/*
 * Checks a fixed HTTPS endpoint for a newer build of this app, verifies the APK in the background
 * and offers to install it. check() throttles itself (check(true) does not), then the worker reads a small JSON release
 * record, validates it, reuses or downloads the cached APK, and compares package, version code and
 * signatures with the installed app before posting offerInstall. The dialog either records a
 * one-day postponement or calls requestInstall. That call may detour through the unknown-sources
 * settings, parking the file in pending until the result callback installs it.
 */
package tech.lordaza.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdater {
    private static final String SITE = "https://updates.example";
    private static final long DAY_MS = 86_400_000L;
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    private static final int BUFFER_SIZE = 8 * 1024;

    private final MainActivity activity;
    private final ActivityResultLauncher<Intent> installPermission;
    /**
     * One thread, so checks run in order and never write the cached APK concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long lastCheck;
    private File pending;

    AndroidUpdater(MainActivity activity) {
        this.activity = activity;
        // Registered here because the Activity Result API requires registration before the
        // activity starts, so this object must be built during onCreate. pending is cleared first,
        // so a repeated result never reinstalls, and the permission is checked again before
        // installing.
        this.installPermission = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            File next = pending;
            pending = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && next != null && activity.getPackageManager().canRequestPackageInstalls()) {
                install(next);
            }
        });
    }

    void check() { check(false); }

    /**
     * A forced check, asked for from the page, runs past the hourly throttle and a postponement.
     */
    void check(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // At most one check per hour of elapsed realtime. The time is stored before the work runs,
        // so a failed check also waits: a check at minute 10 after boot blocks calls until minute
        // 70.
        if (!force && lastCheck != 0 && now - lastCheck < 60L * 60L * 1000L) return;
        lastCheck = now;

        worker.execute(() -> {
            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo current = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                JSONObject manifest = readManifest();
                int candidate = manifest.getInt("versionCode");
                // Stops when the offered version is not newer, or when the user postponed this
                // exact version within the last day.
                if (candidate <= current.versionCode || (!force && dismissedRecently(candidate))) return;

                String apkPath = manifest.getString("apk");
                String sha256 = manifest.getString("sha256");
                long expectedSize = manifest.getLong("size");
                // Rejects unexpected paths, hashes that are not 64 lowercase hex digits, and sizes
                // outside 1 byte to 100 MiB before touching any file.
                if (!apkPath.matches("/downloads/chinama-android-[0-9]+(?:\\.[0-9]+)*\\.apk")
                        || !sha256.matches("[a-f0-9]{64}")
                        || expectedSize <= 0
                        || expectedSize > MAX_APK_BYTES) return;

                File directory = new File(activity.getCacheDir(), "android-updates");
                if (!directory.exists() && !directory.mkdirs()) return;
                File apk = new File(directory, "update.apk");
                // A cached file from an earlier check is reused while its size and hash match; a
                // failed download throws and ends the check.
                if (!matches(apk, expectedSize, sha256)) download(apkPath, apk, expectedSize, sha256);

                // Arrays.equals compares signatures element by element, so both sets must match in
                // order, and the installed app must have at least one. A rejected file is deleted
                // so it is not reused.
                PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                if (archive == null
                        || !current.packageName.equals(archive.packageName)
                        || archive.versionCode != candidate
                        || current.signatures == null
                        || current.signatures.length == 0
                        || !Arrays.equals(current.signatures, archive.signatures)) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    return;
                }
                activity.runOnUiThread(() -> offerInstall(apk, candidate));
            } catch (Exception ignored) {
                // Update failures are silently ignored.
            }
        });
    }

    private static JSONObject readManifest() throws Exception {
        HttpsURLConnection connection = open("/downloads/android-release.json");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing: with 4000 bytes held, a 200-byte read gives 4200 and
                // throws, while a body of exactly 4096 bytes is accepted.
                if (bytes.size() + read > 4096) throw new IOException("Invalid release metadata");
                bytes.write(buffer, 0, read);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SITE + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        // Redirects are not followed, so a 3xx response fails the 200 check below; the caller must
        // disconnect the returned connection.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update is not available");
        }
        return connection;
    }

    private static void download(String path, File destination, long expectedSize, String expectedSha256) throws Exception {
        File part = File.createTempFile("update-", ".part", destination.getParentFile());
        HttpsURLConnection connection = null;
        try {
            connection = open(path);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The total is checked before writing, so with expectedSize 1000, reads of 800
                    // and 300 throw after only 800 bytes reach disk. A short body fails the size
                    // check in matches.
                    if (total > expectedSize) throw new IOException("Unexpected APK length");
                    output.write(buffer, 0, read);
                }
            }
            if (!matches(part, expectedSize, expectedSha256) || !part.renameTo(destination)) throw new IOException("APK verification failed");
        } finally {
            if (connection != null) connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
    }

    private static boolean matches(File file, long expectedSize, String expectedSha256) throws Exception {
        // Size is checked first so a wrong-length file is rejected without hashing it.
        if (!file.isFile() || file.length() != expectedSize) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (DigestInputStream input = new DigestInputStream(new FileInputStream(file), digest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (input.read(buffer) != -1) {
                // no-op
            }
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // The nibble masks undo sign extension, so byte 0xA3 becomes 'a' then '3'; forDigit
            // gives lowercase letters, matching the pattern the manifest hash must pass.
            actual.append(Character.forDigit((value >>> 4) & 0xF, 16));
            actual.append(Character.forDigit(value & 0xF, 16));
        }
        return expectedSha256.contentEquals(actual);
    }

    private boolean dismissedRecently(int versionCode) {
        // Only the exact version last postponed is suppressed, for 24 hours of wall-clock time; a
        // newer version is offered at once.
        return activity.getPreferences(Context.MODE_PRIVATE).getInt("dismissedRelease", 0) == versionCode
                && System.currentTimeMillis() - activity.getPreferences(Context.MODE_PRIVATE).getLong("dismissedAt", 0) < DAY_MS;
    }

    private void offerInstall(File apk, int versionCode) {
        // The worker finishes asynchronously, so the activity may already be finishing by the time
        // this runs.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_ready)
                .setPositiveButton(R.string.update_install, (dialog, which) -> requestInstall(apk))
                .setNegativeButton(R.string.update_later, (dialog, which) -> postpone(versionCode))
                .setOnCancelListener(dialog -> postpone(versionCode))
                .create()
                .show();
    }

    private void postpone(int versionCode) {
        activity.getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putInt("dismissedRelease", versionCode)
                .putLong("dismissedAt", System.currentTimeMillis())
                .apply();
    }

    private void requestInstall(File apk) {
        try {
            // From API 26 the user must allow this app to install packages; the settings result
            // reaches the constructor's callback, which rechecks the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                pending = apk;
                Toast.makeText(activity, R.string.update_allow_source, Toast.LENGTH_LONG).show();
                installPermission.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } else {
                install(apk);
            }
        } catch (RuntimeException ignored) {
            // Clearing pending keeps a later settings result from installing a file whose request
            // failed.
            pending = null;
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void install(File apk) {
        try {
            // The authority must match a FileProvider declared by the app; the read grant lets the
            // installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show();
        }
    }

    void close() {
        worker.shutdownNow();
    }
}
