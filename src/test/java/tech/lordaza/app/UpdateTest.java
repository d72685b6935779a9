package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
