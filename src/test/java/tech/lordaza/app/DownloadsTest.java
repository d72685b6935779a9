/*
 * Robolectric tests of the LordazaDownloads bridge that OfflineStore attaches to the service page.
 * Each command goes through send with a fresh ticket, and parts are fetched as the WebView would,
 * by asking the app's WebView client to intercept /__lordaza/parts/<prefix>/<key> on the service
 * origin. One test follows a two-part download from paused to ready, served, positioned and
 * removed; another destroys an OfflineService while its job is held on the store's lock; the last
 * sends commands that must be refused.
 */
package tech.lordaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Thirty-two hex digits, the prefix form the store accepts; the last test shows "../x"
     * refused.
     */
    private static final String PREFIX = "0123456789abcdef0123456789abcdef";
    private final String origin = StandInServer.SERVICE[0];
    private WebView view;
    /**
     * Grows by one per command, so every message carries a new ticket.
     */
    private int ticket;

    /**
     * Posts the command as the service page and waits for the first reply, which is the answer to
     * it.
     */
    private JSONObject send(String command) throws Exception {
        JSONObject message = new JSONObject(command).put("ticket", ++ticket);
        List<String> replies = Host.post(view, "LordazaDownloads", origin, message.toString());
        Host.await(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    /**
     * State of the first listed reservation; each test here makes at most one.
     */
    private String state() throws Exception {
        return send("{\"action\":\"list\"}").getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("state");
    }

    /**
     * HTTP status the WebView client gives for the part with this index; 404 until the download is
     * ready.
     */
    private int part(int index) throws Exception {
        return Host.request(view, origin + "/__lordaza/parts/" + PREFIX + "/part" + index, false).getStatusCode();
    }

    @Test
    public void enqueuedPartsDownloadAndAreServedOnceReady() throws Exception {
        view = Host.open(Host.launch()).getBridge().getWebView();
        // A short text part and a 70,000-byte zero-filled part, so a small and a larger body are
        // both stored and served back whole.
        byte[] first = "first part bytes".getBytes(), second = new byte[70_000];
        Host.server().media("/vod/demo/part0", first);
        Host.server().media("/vod/demo/part1", second);
        String queue = "[{\"url\":\"https://media-host.example/vod/demo/part0\",\"key\":\"part0\"},{\"url\":\"https://media-host.example/vod/demo/part1\",\"key\":\"part1\"}]";
        JSONObject enqueued = send("{\"action\":\"enqueue\",\"prefix\":\"" + PREFIX + "\",\"queue\":" + queue
            + ",\"item\":{\"prefix\":\"" + PREFIX + "\",\"title\":\"فیلم\"},\"playlists\":{\"video\":\"#EXTM3U\"}}");
        assertTrue(enqueued.getBoolean("result"));
        // Queued without a running job is reported paused, and nothing is served before ready.
        assertEquals("paused", state());
        assertEquals(404, part(0));
        // Only now is OfflineService started for the intent that enqueue queued.
        Host.startServices();
        // list may throw while the job runs; any error counts as not ready and polling goes on.
        Host.await(() -> { try { return state().equals("ready"); } catch (Exception error) { return false; } });
        assertArrayEquals(first, Host.request(view, origin + "/__lordaza/parts/" + PREFIX + "/part0", false).getData().readAllBytes());
        // For the larger part only the length is compared.
        assertEquals(second.length, Host.request(view, origin + "/__lordaza/parts/" + PREFIX + "/part1", false).getData().readAllBytes().length);
        // open returns the playlists given at enqueue.
        assertEquals("#EXTM3U", send("{\"action\":\"open\",\"prefix\":\"" + PREFIX + "\"}").getJSONObject("result").getString("video"));
        assertTrue(send("{\"action\":\"position\",\"prefix\":\"" + PREFIX + "\",\"position\":42.5}").getBoolean("result"));
        // A ready reservation refuses pause; remove erases it and its parts.
        assertEquals(false, send("{\"action\":\"pause\",\"prefix\":\"" + PREFIX + "\"}").getBoolean("result"));
        assertTrue(send("{\"action\":\"remove\",\"prefix\":\"" + PREFIX + "\"}").getBoolean("result"));
        // After remove the part is no longer served.
        assertEquals(404, part(0));
    }

    @Test
    public void aJobStillBlockedWhenItsServiceIsDestroyedKeepsItsReservation() throws Exception {
        view = Host.open(Host.launch()).getBridge().getWebView();
        Host.server().media("/vod/demo/part0", "first part bytes".getBytes());
        send("{\"action\":\"enqueue\",\"prefix\":\"" + PREFIX + "\",\"queue\":[{\"url\":\"https://media-host.example/vod/demo/part0\",\"key\":\"part0\"}],\"item\":{\"prefix\":\"" + PREFIX + "\"},\"playlists\":{}}");
        // The start intent that enqueue queued, reused to build both services below.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Holding the store's lock stalls the job as a read that ignores the interrupt would.
        synchronized (OfflineStore.class) {
            ServiceController<OfflineService> first = Robolectric.buildService(OfflineService.class, start).create().startCommand(0, 1);
            // Waits until some thread is blocked inside runJob, meaning the first service's job is
            // waiting for the lock.
            Host.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("runJob"))));
            // Destroyed while its job is still blocked.
            first.destroy();
            // Started again meanwhile, the reservation gets no second job beside the old one.
            OfflineService second = Robolectric.buildService(OfflineService.class, start).create().startCommand(0, 1).get();
            // The second service's private worker is reached by reflection, and a no-op on it is
            // awaited for up to 5 s while the lock is still held.
            Field worker = OfflineService.class.getDeclaredField("worker");
            worker.setAccessible(true);
            ((ExecutorService) worker.get(second)).submit(() -> {}).get(5, TimeUnit.SECONDS);
        }
        // Once the lock is released the old job ends, leaving no scheduled job.
        Host.await(OfflineService.scheduled::isEmpty);
        // The reservation is kept, as paused.
        assertEquals("paused", state());
        // Resuming and starting the services again brings it to ready.
        send("{\"action\":\"resume\",\"prefix\":\"" + PREFIX + "\"}");
        Host.startServices();
        Host.await(() -> { try { return state().equals("ready"); } catch (Exception error) { return false; } });
    }

    @Test
    public void invalidCommandsAreRefused() throws Exception {
        view = Host.open(Host.launch()).getBridge().getWebView();
        // A host outside the media hosts, a part key out of order and a prefix that is no 32 hex.
        assertTrue(send("{\"action\":\"enqueue\",\"prefix\":\"" + PREFIX + "\",\"queue\":[{\"url\":\"https://elsewhere.example/p\",\"key\":\"part0\"}],\"item\":{\"prefix\":\"" + PREFIX + "\"},\"playlists\":{}}").has("error"));
        assertTrue(send("{\"action\":\"enqueue\",\"prefix\":\"" + PREFIX + "\",\"queue\":[{\"url\":\"https://media-host.example/p\",\"key\":\"part1\"}],\"item\":{\"prefix\":\"" + PREFIX + "\"},\"playlists\":{}}").has("error"));
        assertTrue(send("{\"action\":\"pause\",\"prefix\":\"../x\"}").has("error"));
        // None of the refused enqueues left a reservation behind.
        assertEquals(0, send("{\"action\":\"list\"}").getJSONObject("result").getJSONArray("items").length());
        // A key that is not partN gets no response from the client, so the store does not handle
        // the request.
        assertEquals(null, Host.request(view, origin + "/__lordaza/parts/" + PREFIX + "/partX", false));
    }
}
