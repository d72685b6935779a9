package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final String origin = StandInServer.SERVICE[0];

    /**
     * Turns alerts on from the page, checks the permission request used DeviceAlerts' code 8402,
     * grants it, delivers the result, then sets the account cookie whose value account-1 names the
     * registration checked later.
     */
    private MainActivity enabled(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = Host.open(controller);
        Host.post(activity.getBridge().getWebView(), "LordazaDevice", origin, "{\"action\":\"alerts\",\"enabled\":true}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(8402, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(8402, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        CookieManager.getInstance().setCookie(origin, "lordaza_notifications=account-1");
        return activity;
    }

    /**
     * Runs one AlertJob without parameters, waits until it reports finished and returns the count
     * of all notifications posted so far, not only by this run.
     */
    private int runAlertJob() {
        AlertJob job = Robolectric.buildService(AlertJob.class).create().get();
        job.onStartJob(null);
        Host.await(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void grantedAlertsScheduleTheJobWhichPostsEachAlertOnce() throws Exception {
        MainActivity activity = enabled(Host.launch());
        assertTrue(DeviceAlerts.prefs(activity).getBoolean("alerts", false));
        assertEquals(AlertJob.class.getName(), activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        // After the permission result, the app is expected to signal the page with a
        // lordaza:permission event.
        assertEquals("window.dispatchEvent(new Event('lordaza:permission'))", shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        Host.server().alert("قسمت تازه", "قسمت ۳ آمد");
        int posted = runAlertJob();
        assertTrue(posted >= 1);
        // A second run finds every alert id already seen, so the count stays the same.
        assertEquals(posted, runAlertJob());
        // Tapping the first notification must open MainActivity with the OPEN_ALERTS action.
        assertEquals("tech.lordaza.OPEN_ALERTS", shadowOf(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void televisionsShowAlertsAsABannerOverTheResumedActivity() throws Exception {
        Host.television();
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = enabled(controller);
        Host.server().alert("فیلم تازه", "تلماسه آمد");
        runAlertJob();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is expected as the last child of the content view, holding the title and then
        // the body.
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("فیلم تازه", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals("تلماسه آمد", ((TextView) banner.getChildAt(1)).getText().toString());
        controller.pause();
        // Pausing the activity detaches the banner.
        assertNull(banner.getParent());
        // Handing the notification's intent to the running activity on a TV should load the
        // service's /tv/notifications page.
        activity.onNewIntent(shadowOf(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(origin + "/tv/notifications", activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void kidsProfilesGetNoAlertsPushOrDownloads() throws Exception {
        MainActivity activity = enabled(Host.launch());
        // The kids cookie is added after alerts are on, so each check below must read it when it
        // runs.
        CookieManager.getInstance().setCookie(origin, "lordaza_kids=1");
        Host.server().alert("ویژه بزرگسال", "نباید برسد");
        assertEquals(0, runAlertJob());
        LordazaMessaging messaging = Robolectric.buildService(LordazaMessaging.class).create().get();
        // A test push, which posts one notification in the next test, must post none here.
        messaging.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "lordaza.test").build());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The downloads bridge sends no reply to a kids profile.
        assertTrue(Host.post(activity.getBridge().getWebView(), "LordazaDownloads", origin, "{\"ticket\":1,\"action\":\"list\"}").isEmpty());
    }

    @Test
    public void pushTestAndMissedMessagesPostAndDisablingUnregistersAtTheServer() throws Exception {
        MainActivity activity = enabled(Host.launch());
        LordazaMessaging messaging = Robolectric.buildService(LordazaMessaging.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "lordaza.test").build());
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        StandInServer server = Host.server();
        // Messages the device missed run the alert check.
        server.alert("پیام جامانده", "در صف بود");
        // Deleted messages make the app run an alert check, so the queued alert adds at least one
        // notification.
        messaging.onDeletedMessages();
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size() >= 2);
        // A new token registers the device with the token that was issued.
        messaging.onNewToken("issued");
        // Waits until the issued token is registered at the server under account-1 and the app
        // counts itself registered.
        Host.await(() -> Host.Token.issued != null && Host.Token.issued.equals(server.registrations.get("account-1")) && LordazaMessaging.registered(activity));
        // Turning alerts off through the bridge goes to enable(false), which cancels the job; the
        // registration and the token must go too.
        Host.post(activity.getBridge().getWebView(), "LordazaDevice", origin, "{\"action\":\"alerts\",\"enabled\":false}");
        Host.await(() -> !server.registrations.containsKey("account-1") && Host.Token.issued == null);
        assertFalse(LordazaMessaging.registered(activity));
        assertTrue(activity.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
