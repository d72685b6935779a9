/*
 * Checks that playback messages from a watch page drive a media notification: state JSON posted on
 * the LordazaPlayback channel posts a notification with the title and three actions, a transport
 * broadcast makes the page run a play/pause script, LordazaPip enters picture-in-picture and a
 * clear message removes the notification.
 */
package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final String origin = StandInServer.SERVICE[0];
    /**
     * A playback state with title, duration 5400, position 600 and playing.
     */
    private static final String STATE = "{\"action\":\"state\",\"title\":\"تلماسه\",\"duration\":5400,\"position\":600,\"paused\":false}";

    @Test
    public void watchPagesGetAMediaNotificationWhoseButtonsDriveTheVideo() throws Exception {
        // Picture-in-picture is declared as a device feature so that entering it can succeed in
        // the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        MainActivity activity = Host.open(Host.launch());
        WebView view = activity.getBridge().getWebView();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Only a watch page of the shown origin opens a session.
        Host.post(view, "LordazaPlayback", origin, STATE);
        view.loadUrl(origin + "/watch/dune");
        Host.finish(activity);
        // The page is now a watch page, but the message comes from SERVICE[1] rather than the
        // shown origin, so it is ignored too.
        Host.post(view, "LordazaPlayback", StandInServer.SERVICE[1], STATE);
        // The test reads the media notification under id 154391.
        assertNull(shadowOf(notifications).getNotification(154391));

        Host.post(view, "LordazaPlayback", origin, STATE);
        Notification player = shadowOf(notifications).getNotification(154391);
        assertEquals("تلماسه", player.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, player.actions.length);
        // The broadcast targets this package with action packageName + ".transport" and control 2;
        // after Host.idle the last script toggles the video between play and pause.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".transport").setPackage(activity.getPackageName()).putExtra("control", 2));
        Host.idle();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("v.paused?v.play()"));

        Host.post(view, "LordazaPip", origin, "enter");
        assertTrue(activity.isInPictureInPictureMode());

        Host.post(view, "LordazaPlayback", origin, "{\"action\":\"clear\"}");
        assertNull(shadowOf(notifications).getNotification(154391));
    }
}
