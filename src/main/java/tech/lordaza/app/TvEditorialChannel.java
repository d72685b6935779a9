package tech.lordaza.app;

import android.app.UiModeManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvEditorialChannel {
  /**
   * Serves as the channel's internal provider id, which findChannel matches on, and as the
   * SharedPreferences file name that records which channel id has had its logo published.
   */
  private static final String CHANNEL_KEY = "lordaza-editorial";
  /**
   * Feeds with more cards than this are rejected in fetch. It is also the base for program
   * weights, so the first card gets weight 8 and the eighth gets 1.
   */
  private static final int CARD_LIMIT = 8;
  private static final String LINK_SCHEME = "lordaza";
  private static final String LINK_HOST = "editorial";
  /**
   * A single thread runs refreshes one at a time, so refreshes never overlap and the throttle
   * fields are touched by one thread only.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Origin and elapsed-realtime stamp of the last successful refresh; a failed refresh leaves them
   * unchanged, so the next call retries at once.
   */
  private static String lastOrigin = "";
  private static long lastSync;

  /**
   * Requires API 26 or later and a television UI mode; each entry point of this class and of
   * TvPlayNext calls it first.
   */
  static boolean supported(Context context) {
    UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && uiModeManager != null
        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  static String destination(Context context, Intent intent) {
    if (!supported(context)
        || intent == null
        || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return null;
    }

    Uri data = intent.getData();
    if (data == null
        || !LINK_SCHEME.equals(data.getScheme())
        || !LINK_HOST.equals(data.getEncodedAuthority())) {
      return null;
    }

    // The encoded path is checked against the slug pattern, so percent-escapes or extra segments
    // such as /a/b fail and never reach the route.
    String path = data.getEncodedPath();
    if ("/".equals(path)) {
      return "/tv";
    }
    if (path != null
        && path.startsWith("/")
        && validSlug(path.substring(1))) {
      return "/tv/title" + path;
    }

    return null;
  }

  /**
   * Returns at once, and an empty origin does nothing. The fetch and the provider writes happen on
   * worker with the application context, so the task does not capture the caller's context.
   */
  static void refresh(Context context, String origin) {
    if (!supported(context) || origin.isEmpty()) {
      return;
    }
    Context appContext = context.getApplicationContext();
    worker.execute(
        () -> {
          // Refresh the same origin at most once a minute.
          if (origin.equals(lastOrigin) && SystemClock.elapsedRealtime() - lastSync < 60_000) {
            return;
          }
          // Any failure in fetching, validating or writing is logged and swallowed; the throttle
          // stamps are set only after sync succeeds.
          try {
            JSONArray cards = fetch(origin);
            sync(appContext, origin, cards);
            lastOrigin = origin;
            lastSync = SystemClock.elapsedRealtime();
          } catch (Exception error) {
            Log.w("LordazaTvEditorial", "Could not refresh the home channel", error);
          }
        });
  }

  /**
   * Performs a blocking GET of origin plus /api/tv/editorial and returns its cards array once the
   * response passes its checks. Redirects are not followed, so a 3xx reply is not 200 and fails
   * like any other error status.
   */
  private static JSONArray fetch(String origin) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(origin + "/api/tv/editorial").openConnection();
    connection.setConnectTimeout(5_000);
    connection.setReadTimeout(5_000);
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Editorial feed unavailable");
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Caps the body at 64 KiB; the check runs before each write, so a body of exactly 65,536
          // bytes passes and one more byte throws.
          if (output.size() + read > 65_536) {
            throw new IOException("Invalid editorial feed size");
          }
          output.write(buffer, 0, read);
        }

        // getString and getJSONArray throw when kind or cards are missing or of the wrong type,
        // which also aborts the refresh.
        JSONObject feed = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        if (!"lordaza-tv-editorial".equals(feed.getString("kind"))) {
          throw new IOException("Invalid editorial feed");
        }
        JSONArray cards = feed.getJSONArray("cards");
        // An oversized feed is rejected whole rather than cut down to its first eight cards.
        if (cards.length() > CARD_LIMIT) {
          throw new IOException("Too many editorial cards");
        }
        return cards;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Accepts groups of lowercase letters and digits joined by single hyphens, up to 180 characters:
   * the-matrix-1999 passes, while The-Matrix, -a, a--b and the empty string fail.
   */
  private static boolean validSlug(String slug) {
    return slug != null
        && slug.length() <= 180
        && slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
  }

  private static Intent open(Context context, String slug) {
    return new Intent(
        Intent.ACTION_VIEW,
        Uri.parse(LINK_SCHEME + "://" + LINK_HOST + "/" + slug),
        context,
        MainActivity.class);
  }

  /**
   * Scans every channel row the query returns and gives back the id of the one whose package name
   * is this app's and whose internal provider id is CHANNEL_KEY. It returns -1 when no row matches
   * or the query returns null.
   */
  private static long findChannel(Context context) {
    try (Cursor channels =
        context.getContentResolver().query(
            TvContractCompat.Channels.CONTENT_URI,
            new String[] {
              TvContractCompat.Channels._ID,
              TvContractCompat.Channels.COLUMN_PACKAGE_NAME,
              TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID
            },
            null,
            null,
            null)) {
      while (channels != null && channels.moveToNext()) {
        if (context.getPackageName().equals(
                channels.getString(1))
            && CHANNEL_KEY.equals(channels.getString(2))) {
          return channels.getLong(0);
        }
      }
    }
    return -1L;
  }

  /**
   * Registers a preview channel tagged with CHANNEL_KEY, so that later findChannel calls find it,
   * and returns the id parsed from the inserted row's URI.
   */
  private static long createChannel(Context context) throws IOException {
    Channel channel =
        new Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setInternalProviderId(CHANNEL_KEY)
            .setDisplayName(context.getString(R.string.tv_editorial_channel))
            .setAppLinkIntent(open(context, ""))
            .build();
    Uri createdChannel =
        context.getContentResolver().insert(
            TvContractCompat.Channels.CONTENT_URI,
            channel.toContentValues());
    if (createdChannel == null) {
      throw new IOException("Could not register the editorial channel");
    }
    return ContentUris.parseId(createdChannel);
  }

  /**
   * Draws the app icon, inset by 12 pixels, on a dark 160 by 160 tile, stores it as the channel
   * logo, then asks the launcher to make the channel browsable. A logo failure throws before that
   * request, and sync then records nothing, so a later refresh tries again.
   */
  private static void publishChannel(Context context, long channelId) throws IOException {
    Bitmap tile = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(tile);
    canvas.drawColor(Color.rgb(17, 21, 28));
    Drawable icon = context.getDrawable(R.drawable.lordaza_icon);
    icon.setBounds(12, 12, 148, 148);
    icon.draw(canvas);
    if (!ChannelLogoUtils.storeChannelLogo(context, channelId, tile)) {
      throw new IOException("Could not publish the channel logo");
    }
    TvContractCompat.requestChannelBrowsable(context, channelId);
  }

  /**
   * Turns each card into preview-program values keyed by slug, keeping feed order. A single
   * invalid card throws before any provider write, so the channel is not partly rewritten from a
   * bad feed.
   */
  private static Map<String, ContentValues> programs(
      Context context, String origin, JSONArray cards) throws Exception {
    Map<String, ContentValues> values = new LinkedHashMap<>();
    for (int index = 0; index < cards.length(); index++) {
      JSONObject card = cards.getJSONObject(index);
      String slug = card.getString("slug");
      String title = card.getString("title");
      String kind = card.getString("kind");
      URI artwork = new URI(origin).resolve(card.getString("artwork"));
      // A repeated slug is rejected too, since the slug is the key that sync matches against the
      // internal provider id of existing rows.
      if (!validSlug(slug)
          || title.trim().isEmpty()
          || title.length() > 180
          || (!"series".equals(kind) && !"movie".equals(kind))
          || !"https".equals(artwork.getScheme())
          || artwork.getHost() == null
          || artwork.getUserInfo() != null
          || values.containsKey(slug)) {
        throw new IOException("Invalid editorial card");
      }

      ContentValues program = new ContentValues();
      program.put(TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, slug);
      program.put(TvContractCompat.PreviewPrograms.COLUMN_TITLE, title);
      program.put(
          TvContractCompat.PreviewPrograms.COLUMN_TYPE,
          "series".equals(kind)
              ? TvContractCompat.PreviewPrograms.TYPE_TV_SERIES
              : TvContractCompat.PreviewPrograms.TYPE_MOVIE);
      program.put(
          TvContractCompat.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
          TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9);
      program.put(
          TvContractCompat.PreviewPrograms.COLUMN_POSTER_ART_URI,
          artwork.toString());
      program.put(
          TvContractCompat.PreviewPrograms.COLUMN_INTENT_URI,
          open(context, slug).toUri(Intent.URI_INTENT_SCHEME));
      // Weights count down from CARD_LIMIT by feed position, for example 8, 7 and 6 for three
      // cards, so the feed order is kept as a ranking.
      program.put(TvContractCompat.PreviewPrograms.COLUMN_WEIGHT, CARD_LIMIT - index);
      values.put(slug, program);
    }
    return values;
  }

  /**
   * Reconciles the channel's programs with the feed in one batch. Existing rows whose internal
   * provider id is still wanted are updated, the rest are deleted, and the remaining cards are
   * inserted. With no channel and no cards nothing is created; with a channel and no cards, all of
   * its programs are deleted and the channel stays.
   */
  private static void sync(
      Context context,
      String origin,
      JSONArray cards) throws Exception {
    Map<String, ContentValues> desired = programs(context, origin, cards);
    long channelId = findChannel(context);
    if (channelId < 0 && desired.isEmpty()) {
      return;
    }
    if (channelId < 0) {
      channelId = createChannel(context);
    }
    // The channel id is only known after findChannel or createChannel, so it is added to each
    // program here rather than in programs.
    for (ContentValues program : desired.values()) {
      program.put(TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
    }

    ContentResolver resolver = context.getContentResolver();
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    try (Cursor existing =
        resolver.query(
            TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
            new String[] {
              TvContractCompat.PreviewPrograms._ID,
              TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID
            },
            null,
            null,
            null)) {
      if (existing == null) {
        throw new IOException("Could not read the editorial cards");
      }
      // Update cards that are still wanted and delete the rest.
      while (existing.moveToNext()) {
        Uri programUri = TvContractCompat.buildPreviewProgramUri(existing.getLong(0));
        // remove both reads and consumes the entry, so whatever is left in desired after the loop
        // is exactly the set of cards that need inserting.
        ContentValues program = desired.remove(existing.getString(1));
        operations.add(
            program == null
                ? ContentProviderOperation.newDelete(programUri).build()
                : ContentProviderOperation.newUpdate(programUri).withValues(program).build());
      }
    }
    for (ContentValues program : desired.values()) {
      operations.add(
          ContentProviderOperation.newInsert(TvContractCompat.PreviewPrograms.CONTENT_URI)
              .withValues(program)
              .build());
    }
    if (!operations.isEmpty()) {
      resolver.applyBatch(TvContractCompat.AUTHORITY, operations);
    }

    // The logo and the browsable request happen once per channel id: the stored id stops repeats,
    // and a new id after the channel is recreated triggers them again. An empty feed never
    // publishes.
    SharedPreferences preferences =
        context.getSharedPreferences(CHANNEL_KEY, Context.MODE_PRIVATE);
    if (cards.length() > 0 && preferences.getLong("published", -1) != channelId) {
      publishChannel(context, channelId);
      preferences.edit().putLong("published", channelId).apply();
    }
  }
}
