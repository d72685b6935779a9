/*
 * Runs MainActivity as a TV device with TvProvider installed and checks the home-screen features:
 * the editorial channel built from the server's /api/tv/editorial feed, Watch Next rows written
 * from LordazaPlayNext messages, and remote media keys forwarded to the player. Host.drain waits
 * for TvEditorialChannel or TvPlayNext work before provider rows are read. A refresh is driven by
 * advancing the clock past a minute and restarting the activity through its controller. Cards and
 * Watch Next rows are checked by parsing their intent_uri back into an intent and passing it to
 * onNewIntent.
 */
package tech.lordaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private final String origin = StandInServer.SERVICE[0];
    private TvProvider tv;

    @Before
    public void television() {
        // The device and provider are set up before any activity launches, so the first start can
        // already write the channel.
        Host.television();
        tv = TvProvider.install();
    }

    private static Intent link(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

    /**
     * A card as slug, title, kind and artwork, the order server.editorial takes.
     */
    private static String[] card(String slug, String kind, String artwork) { return new String[] {slug, "عنوان " + slug, kind, artwork}; }

    /** The editorial rows in feed order, as slug:weight. */
    private String programs() {
        StringBuilder rows = new StringBuilder();
        // Rows come out in insertion order; for a two-card feed the weights read 8 then 7.
        for (ContentValues row : tv.rows("preview_program")) rows.append(row.getAsString("internal_provider_id")).append(':').append(row.getAsString("weight")).append(' ');
        return rows.toString().trim();
    }

    /** Starts the activity again a minute later, which refreshes the channel, and waits for it. */
    private static void refreshLater(ActivityController<MainActivity> controller) throws Exception {
        // Advancing 61 seconds puts the restart past the one-minute window, so the channel is
        // fetched again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        controller.pause().stop().restart();
        Host.drain(TvEditorialChannel.class);
    }

    @Test
    public void editorialFeedBecomesTheHomeChannelWhoseCardsOpenTitles() throws Exception {
        String mirror = StandInServer.SERVICE[1];
        StandInServer server = Host.server();
        server.editorial(card("dune", "movie", "/art/dune.jpg"), card("shogun", "series", "https://img.lordaza.example/shogun.jpg"));
        ActivityController<MainActivity> controller = Host.launch();
        // Opening on the mirror makes relative artwork resolve against the mirror origin.
        MainActivity activity = Host.open(controller, mirror);
        Host.drain(TvEditorialChannel.class);
        assertEquals("dune:8 shogun:7", programs());
        // The single channel row carries the package name the provider filled in.
        ContentValues channel = tv.rows("channel").get(0);
        assertEquals("lordaza-editorial", channel.getAsString("internal_provider_id"));
        assertEquals(activity.getPackageName(), channel.getAsString("package_name"));
        // The channel logo file has been written and is non-empty.
        assertTrue(tv.logo(tv.rows("preview_program").get(0).getAsLong("channel_id")).length() > 0);
        assertEquals(mirror + "/art/dune.jpg", tv.rows("preview_program").get(0).getAsString("poster_art_uri"));

        // Within the minute the channel is not fetched again; after it, the rows follow the feed.
        server.editorial(card("shogun", "series", "/art/shogun.jpg"), card("severance", "series", "/art/severance.jpg"));
        // Editorial requests are counted before a restart with no clock advance; the count must
        // not change.
        long fetches = server.requests.stream().filter(request -> request.endsWith("/api/tv/editorial")).count();
        controller.pause().stop().restart();
        Host.drain(TvEditorialChannel.class);
        assertEquals(fetches, server.requests.stream().filter(request -> request.endsWith("/api/tv/editorial")).count());
        refreshLater(controller);
        // The second feed replaces the rows: dune is gone, shogun moves to weight 8, and the same
        // channel is reused.
        assertEquals("shogun:8 severance:7", programs());
        assertEquals(1, tv.rows("channel").size());

        // The second card's intent_uri opens that title's page on the mirror.
        Intent open = Intent.parseUri(tv.rows("preview_program").get(1).getAsString("intent_uri"), Intent.URI_INTENT_SCHEME);
        activity.onNewIntent(open);
        assertEquals(mirror + "/tv/title/severance", activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void editorialFeedsWithABadCardOrTooManyCardsLeaveTheChannelAsItIs() throws Exception {
        String alt = StandInServer.SERVICE[2];
        StandInServer server = Host.server();
        server.editorial(card("dune", "movie", "/art/dune.jpg"));
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = Host.open(controller, alt);
        Host.drain(TvEditorialChannel.class);
        // Nine cards, one more than the eight the feed is allowed, form the first bad feed.
        String[][] nine = new String[9][];
        for (int index = 0; index < nine.length; index++) nine[index] = card("title-" + index, "movie", "/art.jpg");
        // Beside nine cards: a card of kind "game", http artwork, an uppercase slug and a repeated
        // slug; after each, the channel still holds only dune at weight 8.
        String[][][] bad = {
            nine,
            {card("arrival", "movie", "/a.jpg"), card("game", "game", "/g.jpg")},
            {card("arrival", "movie", "http://img.lordaza.example/a.jpg")},
            {card("Arrival", "movie", "/a.jpg")},
            {card("arrival", "movie", "/a.jpg"), card("arrival", "movie", "/b.jpg")},
        };
        for (String[][] feed : bad) {
            server.editorial(feed);
            refreshLater(controller);
            assertEquals("dune:8", programs());
        }
        // An empty feed empties the channel but keeps it.
        server.editorial();
        refreshLater(controller);
        assertEquals("", programs());
        assertEquals(1, tv.rows("channel").size());
        // Links that are no title slug open nothing.
        activity.onNewIntent(link("lordaza://editorial/Dune"));
        activity.onNewIntent(link("lordaza://editorial/a/b"));
        assertEquals("/", activity.serviceEntryPath());
    }

    /**
     * Builds a LordazaPlayNext status: slug, title, kind, whether it ended, position at, duration
     * 5,400,000, and a card whose next entry is dropped when null, since JSONObject.put with null
     * removes the key.
     */
    private static String status(String slug, String kind, boolean ended, int at, String episode, JSONObject next) throws Exception {
        JSONObject card = new JSONObject().put("episodeId", episode).put("description", "قسمت " + episode).put("artwork", "/art/" + slug + ".jpg").put("wide", true).put("next", next);
        return new JSONObject().put("slug", slug).put("title", "عنوان " + slug).put("kind", kind).put("ended", ended).put("at", at).put("duration", 5_400_000).put("card", card).toString();
    }

    /**
     * Posts the status from the shown origin, waits for TvPlayNext and returns the Watch Next
     * rows.
     */
    private List<ContentValues> playNext(WebView view, String status) throws Exception {
        Host.post(view, "LordazaPlayNext", origin, status);
        Host.drain(TvPlayNext.class);
        return tv.rows("watch_next_program");
    }

    @Test
    public void playNextFollowsThePlayerAndItsRowResumesPlayback() throws Exception {
        // The play-next link opens the TV watch page with its at value kept.
        MainActivity activity = Host.open(Host.launch(link("lordaza://play-next/dune?at=120000")));
        WebView view = activity.getBridge().getWebView();
        assertEquals(origin + "/tv/watch/dune?at=120000", view.getUrl());

        // An unfinished movie at 600,000 becomes a CONTINUE row, its relative artwork resolved
        // against the origin.
        ContentValues row = playNext(view, status("dune", "movie", false, 600_000, "", null)).get(0);
        assertEquals(WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE, (int) row.getAsInteger("watch_next_type"));
        assertEquals(origin + "/art/dune.jpg", row.getAsString("poster_art_uri"));
        // The row's intent resumes at the last position, 600,000, not the launch position of
        // 120,000.
        activity.onNewIntent(Intent.parseUri(row.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME));
        assertEquals(origin + "/tv/watch/dune?at=600000", view.getUrl());
        Host.finish(activity);

        // A finished movie leaves the row.
        assertTrue(playNext(view, status("dune", "movie", true, 5_400_000, "", null)).isEmpty());
    }

    @Test
    public void playNextKeepsOnlyStatusesThatMatchThePageAndOnAFinishedEpisodeOffersTheNext() throws Exception {
        MainActivity activity = Host.open(Host.launch(link("lordaza://play-next/shogun?at=0&episode=e1")));
        WebView view = activity.getBridge().getWebView();
        assertEquals(origin + "/tv/watch/shogun?at=0&episode=e1", view.getUrl());
        // The page is shogun episode e1: a position of 2,999 writes no row, nor does another slug
        // or another episode.
        assertTrue(playNext(view, status("shogun", "series", false, 2_999, "e1", null)).isEmpty());
        assertTrue(playNext(view, status("dune", "movie", false, 600_000, "", null)).isEmpty());
        assertTrue(playNext(view, status("shogun", "series", false, 600_000, "e2", null)).isEmpty());
        assertEquals("e1", playNext(view, status("shogun", "series", false, 600_000, "e1", null)).get(0).getAsString("content_id"));

        JSONObject next = new JSONObject().put("episodeId", "e2").put("description", "قسمت دوم").put("artwork", "").put("wide", false);
        // When e1 ends with a next card, its row is replaced by one NEXT row for e2 at position 0,
        // whose intent starts e2 at 0.
        List<ContentValues> rows = playNext(view, status("shogun", "series", true, 5_400_000, "e1", next));
        assertEquals(1, rows.size());
        assertEquals("e2", rows.get(0).getAsString("content_id"));
        assertEquals(WatchNextPrograms.WATCH_NEXT_TYPE_NEXT, (int) rows.get(0).getAsInteger("watch_next_type"));
        assertEquals(0, (int) rows.get(0).getAsInteger("last_playback_position_millis"));
        assertTrue(rows.get(0).getAsString("intent_uri").contains("at=0&episode=e2"));
        // Links with a bad position or episode open nothing.
        activity.onNewIntent(link("lordaza://play-next/shogun?at=-1"));
        activity.onNewIntent(link("lordaza://play-next/shogun?at=5&episode=e%201"));
        assertEquals(origin + "/tv/watch/shogun?at=0&episode=e1", view.getUrl());
    }

    @Test
    public void remoteMediaKeysReachThePlayerOnlyOnPlaybackPages() throws Exception {
        MainActivity activity = Host.open(Host.launch(link("lordaza://play-next/dune?at=0")));
        WebView view = activity.getBridge().getWebView();
        // On a watch page a play/pause key is consumed and passed to the page's playerKey.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("playerKey('MediaPlayPause'"));
        long now = SystemClock.uptimeMillis();
        // A fast-forward event with repeat count 3 is still forwarded.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 3)));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("playerKey('MediaFastForward'"));
        // A held play/pause key is taken but not sent again.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3)));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("playerKey('MediaFastForward'"));

        // After moving to a browse page, a stop key leads to no playerKey script.
        view.loadUrl(origin + "/tv/browse");
        Host.finish(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(shadowOf(view).getLastEvaluatedJavascript().contains("playerKey"));
    }
}
