package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static long count(StandInServer server, String request) {
        return server.requests.stream().filter(request::equals).count();
    }

    @Test
    public void startChecksHourlyWhileThePageCanAskAgainAtOnce() throws Exception {
        StandInServer server = Host.server();
        server.release(2, Path.of("target/stubs/update.apk"));
        long before = count(server, "updates.example /downloads/android-release.json");
        long downloads = count(server, "updates.example /downloads/chinama-android-2.apk");
        ActivityController<MainActivity> controller = Host.launch();
        Host.await(() -> count(server, "updates.example /downloads/chinama-android-2.apk") == downloads + 1);
        MainActivity activity = Host.open(controller);
        // The release's APK is fetched and checked; unsigned, it is not offered and not kept.
        Host.await(() -> !new File(activity.getCacheDir(), "android-updates").exists() || new File(activity.getCacheDir(), "android-updates").list().length == 0);
        controller.stop().restart();
        Thread.sleep(500);
        assertEquals(before + 1, count(server, "updates.example /downloads/android-release.json"));
        Host.post(activity.getBridge().getWebView(), "LordazaDevice", StandInServer.SERVICE[0], "{\"action\":\"requestAppUpdate\"}");
        Host.await(() -> count(server, "updates.example /downloads/android-release.json") == before + 2);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aVerifiedReleaseIsOfferedPostponedAndInstalledOnceTheSourceIsAllowed() throws Exception {
        Host.server().release(2, Path.of("target/stubs/update.apk"));
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager device = shadowOf(app.getPackageManager());
        Signature[] key = {new Signature("0a0b0c")};
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures = key;
        // What the system's parser reads from the downloaded file: this app, version 2, same key.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = key;
        device.setPackageArchiveInfo(new File(app.getCacheDir(), "android-updates/update.apk").getPath(), archive);
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Host.await(() -> ShadowDialog.getShownDialogs().size() == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        // Postponed, the next hourly check stays quiet while the page's request offers it again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        controller.pause().stop().restart();
        activity.requestAppUpdate();
        Host.await(() -> ShadowDialog.getShownDialogs().size() >= 2);
        Thread.sleep(300);
        Host.idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        device.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("tech.lordaza.app.fileprovider", install.getData().getAuthority());
    }
}
