package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void openLoadsTheServiceOriginAndRemembersIt() throws Exception {
        MainActivity activity = Host.open(Host.launch());
        assertEquals(StandInServer.SERVICE[0] + "/", activity.getBridge().getWebView().getUrl());
        assertEquals(StandInServer.SERVICE[0], DeviceAlerts.prefs(activity).getString("origin", ""));
        assertTrue(activity.getBridge().getWebView().getUrl() != null);
    }
}
