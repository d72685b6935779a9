package tech.lordaza.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TvPlayNext {
  /**
   * Name of the JavaScript object the page posts to; attach removes any listener under this name
   * before adding one, so repeated calls do not stack listeners.
   */
  private static final String BRIDGE_NAME = "LordazaPlayNext";
  /**
   * Prefixed to the slug to form the internal provider id, so a title's existing row is found and
   * reused rather than duplicated.
   */
  private static final String ID_PREFIX = "lordaza-play-next:";
  private static final String LINK_HOST = "play-next";
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Largest accepted duration, the largest nine-digit number, which matches the 1 to 9 digit at
   * value that destination accepts.
   */
  private static final int MAX_POSITION = 999_999_999;

  private static boolean validSlug(String slug) {
    return slug != null
        && slug.length() <= 180
        && slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
  }

  /**
   * Episode ids are 1 to 120 letters, digits, underscores or hyphens; the empty string fails,
   * which update relies on to tell series from movies.
   */
  private static boolean validEpisode(String episode) {
    return episode != null && episode.matches("[a-zA-Z0-9_-]{1,120}");
  }

  static String destination(Context context, Intent intent) {
    if (!TvEditorialChannel.supported(context)
        || intent == null
        || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return null;
    }

    Uri data = intent.getData();
    if (data == null
        || !"lordaza".equals(data.getScheme())
        || !LINK_HOST.equals(data.getEncodedAuthority())) {
      return null;
    }

    String path = data.getEncodedPath();
    String episode = data.getQueryParameter("episode");
    String position = data.getQueryParameter("at");
    if (path == null
        || !path.startsWith("/")
        || !validSlug(path.substring(1))
        || position == null
        || !position.matches("[0-9]{1,9}")
        || (episode != null && !validEpisode(episode))) {
      return null;
    }
    return "/tv/watch"
        + path
        + "?at="
        + position
        + (episode == null ? "" : "&episode=" + episode);
  }

  /**
   * Registers the listener only on TV devices whose WebView supports web message listeners;
   * elsewhere it does nothing and Play Next is never updated.
   */
  static void attach(
      Context context,
      WebView webView,
      Set<String> allowedOrigins) {
    if (!TvEditorialChannel.supported(context)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }

    Context appContext = context.getApplicationContext();
    WebViewCompat.removeWebMessageListener(webView, BRIDGE_NAME);
    WebViewCompat.addWebMessageListener(
        webView,
        BRIDGE_NAME,
        allowedOrigins,
        (view, message, sourceOrigin, primaryFrame, replyProxy) -> {
          String pageUrl = view.getUrl();
          // Messages from subframes, messages that are not strings, and posts made while no page
          // URL is known are dropped.
          if (!primaryFrame
              || pageUrl == null
              || message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
          }

          // Accept messages only from an allowed origin that matches the page being shown.
          Uri pageUri = Uri.parse(pageUrl);
          String origin = sourceOrigin.toString();
          if (!allowedOrigins.contains(origin)
              || !origin.equals(pageUri.getScheme() + "://" + pageUri.getEncodedAuthority())) {
            return;
          }

          String payload = message.getData();
          // Payloads over 8,192 characters are ignored before any JSON parsing.
          if (payload == null || payload.length() > 8_192) {
            return;
          }

          // The provider work runs on worker, off the listener callback; a malformed payload or a
          // missing field only logs a warning.
          worker.execute(
              () -> {
                try {
                  update(appContext, origin, pageUri, new JSONObject(payload));
                } catch (Exception error) {
                  Log.w("LordazaPlayNext", "Could not update the launcher playback card", error);
                }
              });
        });
  }

  /**
   * Checks a playback status posted by the page and writes the matching Play Next row. The slug
   * must match the page path, so a status for dune is only accepted while /tv/watch/dune is shown.
   */
  private static void update(
      Context context,
      String origin,
      Uri pageUri,
      JSONObject status) throws Exception {
    String slug = status.getString("slug");
    String title = status.getString("title");
    String kind = status.getString("kind");
    boolean episodic = "series".equals(kind);
    boolean completed = status.getBoolean("ended");
    if (!validSlug(slug)
        || !("/tv/watch/" + slug).equals(pageUri.getEncodedPath())
        || title.trim().isEmpty()
        || title.length() > 180
        || (!episodic && !"movie".equals(kind))) {
      return;
    }

    // These values are stored in millisecond columns below; for example at 2000 with duration
    // 5400000 passes this check but is dropped next unless ended is true.
    int position = status.getInt("at");
    int duration = status.getInt("duration");
    if (position < 0
        || duration <= 0
        || duration > MAX_POSITION
        || position > duration) {
      return;
    }

    JSONObject card = status.getJSONObject("card");
    String episode = card.getString("episodeId");
    String expectedEpisode = pageUri.getQueryParameter("episode");
    // Series need a valid episode id and movies an empty one, and the id must equal the page's
    // episode parameter when that is present. Unfinished playback under 3,000 ms is ignored, so a
    // title opened and closed at once gets no row.
    if ((episodic ? !validEpisode(episode) : !episode.isEmpty())
        || (expectedEpisode != null && !expectedEpisode.equals(episode))
        || (!completed && position < 3_000)) {
      return;
    }

    String programId = ID_PREFIX + slug;
    ContentResolver resolver = context.getContentResolver();
    Uri existing = findProgram(resolver, context.getPackageName(), programId);
    // A finished title is replaced by its next episode, if any.
    JSONObject target = completed ? card.optJSONObject("next") : card;
    // When playback ended and no next object is given, the title's existing row is removed and
    // nothing new is written.
    if (target == null) {
      if (existing != null) {
        resolver.delete(existing, null, null);
      }
      return;
    }

    String targetEpisode = target.getString("episodeId");
    // A finished title gets a new row only for a different, valid episode of a series; a finished
    // movie that still carries a next object leaves its row as it is.
    if (completed && (!episodic || !validEpisode(targetEpisode) || targetEpisode.equals(episode))) {
      return;
    }

    // The link carries at=0 for a next episode and the current position otherwise, which
    // destination turns back into a /tv/watch route.
    Uri.Builder destination =
        new Uri.Builder()
            .scheme("lordaza")
            .authority(LINK_HOST)
            .appendPath(slug)
            .appendQueryParameter("at", completed ? "0" : String.valueOf(position));
    if (episodic) {
      destination.appendQueryParameter("episode", targetEpisode);
    }

    ContentValues program = new ContentValues();
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
        programId);
    // The content id is the target episode id for series and the slug for movies, whose episode id
    // is empty.
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_CONTENT_ID,
        targetEpisode.isEmpty() ? slug : targetEpisode);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_TYPE,
        episodic
          ? TvContractCompat.WatchNextPrograms.TYPE_TV_EPISODE
          : TvContractCompat.WatchNextPrograms.TYPE_MOVIE);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
        completed
          ? TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
          : TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
        System.currentTimeMillis());
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_TITLE,
        title);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_EPISODE_TITLE,
        episodic ? target.getString("description") : null);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION,
        episodic ? target.getString("description") : null);
    // A next-episode row stores zero duration and position, as that episode has not been started.
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_DURATION_MILLIS,
        completed ? 0 : duration);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
        completed ? 0 : position);
    program.put(
        TvContractCompat.WatchNextPrograms.COLUMN_INTENT_URI,
        new Intent(Intent.ACTION_VIEW, destination.build(), context, MainActivity.class)
            .toUri(Intent.URI_INTENT_SCHEME));
    // Artwork is optional: an empty string leaves the row without poster fields, and a resolved
    // URL that is not https with a host and no user info is also left out rather than failing the
    // update.
    String artwork = target.getString("artwork");
    if (!artwork.isEmpty()) {
      URI artworkUri = new URI(origin).resolve(artwork);
      if ("https".equals(artworkUri.getScheme())
          && artworkUri.getHost() != null
          && artworkUri.getUserInfo() == null) {
        program.put(
            TvContractCompat.WatchNextPrograms.COLUMN_POSTER_ART_URI,
            artworkUri.toString());
        program.put(
            TvContractCompat.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            target.getBoolean("wide")
                ? TvContractCompat.WatchNextPrograms.ASPECT_RATIO_16_9
                : TvContractCompat.WatchNextPrograms.ASPECT_RATIO_2_3);
      }
    }

    // Inserts a row only when findProgram found none; otherwise the existing row is overwritten
    // with these values.
    if (existing == null) {
      resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program);
    } else {
      resolver.update(existing, program, null, null);
    }
  }

  /**
   * Scans all Watch Next rows the query returns and gives back the URI of the first whose package
   * name and internal provider id both match. It returns null when none does or the query returns
   * null.
   */
  private static Uri findProgram(
      ContentResolver resolver,
      String packageName,
      String internalProviderId) {
    try (Cursor rows =
        resolver.query(
            TvContractCompat.WatchNextPrograms.CONTENT_URI,
            new String[] {
              TvContractCompat.WatchNextPrograms._ID,
              TvContractCompat.WatchNextPrograms.COLUMN_PACKAGE_NAME,
              TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
            },
            null,
            null,
            null)) {
      while (rows != null && rows.moveToNext()) {
        if (packageName.equals(rows.getString(1))
            && internalProviderId.equals(rows.getString(2))) {
          return TvContractCompat.buildWatchNextProgramUri(rows.getLong(0));
        }
      }
    }
    return null;
  }
}
