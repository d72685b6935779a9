/*
 * Mirrors a web video player shown in a WebView into an Android media session, a media-style
 * notification and picture-in-picture. Pages on an allowed origin post JSON messages through a
 * message listener: a "state" message on a /watch/ path creates the session and transport receiver
 * on first use, then pushes title, duration, position and rate, and a "clear" message tears them
 * down. Session callbacks and notification buttons go back to the page as JavaScript run against
 * its video element. attach must run first, because the origin and path checks read the WebView it
 * stores.
 */
package tech.lordaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.util.Rational;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PlaybackSession {
    private static final String CHANNEL = "lordaza.playback";
    private static final int NOTICE = 154391;
    /**
     * Media controls the session advertises; each has a matching callback registered in update.
     */
    private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SEEK_TO;
    private final MainActivity activity;
    private MediaSession session;
    private WebView view;
    private String page;
    private String lastNotice;
    /**
     * Receives the notification buttons. The control values 1, 2 and 3 match the ids passed to
     * action, and a missing or unknown value (read as 0) does nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("control", 0)) {
                case 1:
                    command("v.currentTime=Math.max(0,v.currentTime-10)");
                    break;
                case 2:
                    command("v.paused?v.play().catch(()=>{}):v.pause()");
                    break;
                case 3:
                    // Clamped to the duration, so a jump at 95s of a 100s video lands on 100
                    // rather than 105.
                    command("v.currentTime=Math.min(v.duration,v.currentTime+10)");
                    break;
            }
        }
    };
    PlaybackSession(MainActivity activity) { this.activity = activity; }

    void attach(WebView webView, Set<String> trusted) {
        // With the TV editorial channel present, or on a WebView without message listeners,
        // nothing is attached and view stays null, so picture does nothing and no session is ever
        // created.
        if (TvEditorialChannel.supported(activity) || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        view = webView;
        // Removing first lets attach run again on the same WebView without registering a second
        // listener under the same name.
        WebViewCompat.removeWebMessageListener(webView, "LordazaPlayback");
        WebViewCompat.addWebMessageListener(webView, "LordazaPlayback", trusted, (targetView, message, source, main, proxy) -> {
            // Only main-frame string messages from the current page's own origin are accepted;
            // anything else is dropped without a reply.
            if (!main || !trusted(source, trusted) || message.getType() != WebMessageCompat.TYPE_STRING) return;
            String raw = message.getData();
            // Payloads over 2048 characters are ignored before parsing, and malformed JSON is
            // swallowed below.
            if (raw == null || raw.length() > 2048) return;
            try {
                JSONObject data = new JSONObject(raw);
                // "clear" is honoured on any page, but "state" only on a watch path, so updates
                // from other pages cannot open a session.
                if ("clear".equals(data.optString("action"))) clear();
                else if ("state".equals(data.optString("action")) && isWatch()) update(data);
            } catch (JSONException ignored) {
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            WebViewCompat.removeWebMessageListener(webView, "LordazaPip");
            WebViewCompat.addWebMessageListener(webView, "LordazaPip", trusted, (targetView, message, source, main, proxy) -> {
                // Picture-in-picture starts only while a session exists on a watch page and the
                // exact string "enter" arrives; a refusal from the activity is ignored.
                if (!main || !trusted(source, trusted) || !isWatch() || session == null || message.getType() != WebMessageCompat.TYPE_STRING || !"enter".equals(message.getData())) return;
                try {
                    activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
                } catch (IllegalStateException | SecurityException ignored) {
                }
            });
        }
    }

    private boolean trusted(Uri source, Set<String> trusted) {
        if (view.getUrl() == null || !trusted.contains(source.toString())) return false;
        Uri current = Uri.parse(view.getUrl());
        return source.toString().equals(current.getScheme() + "://" + current.getEncodedAuthority());
    }

    /**
     * True only when the path starts with "/watch/", so "/watch" alone or "/watching" do not
     * count.
     */
    private boolean isWatch() {
        if (view.getUrl() == null) return false;
        String path = Uri.parse(view.getUrl()).getPath();
        return path != null && path.startsWith("/watch/");
    }

    /**
     * Runs one statement with v bound to the player's video. It is skipped when the URL differs
     * from the one saved by the last state update, when no video is found, or while a
     * .video-resume element is present.
     */
    private void command(String action) {
        if (session == null || !isWatch() || !view.getUrl().equals(page)) return;
        view.evaluateJavascript(
                "(function(){var v=document.querySelector('.watch-player video');if(v&&!document.querySelector('.video-resume')){" + action + ";}})()",
                null);
    }

    void picture(boolean active) {
        if (view != null) view.evaluateJavascript("document.documentElement.classList.toggle('lordaza-pip'," + active + ")", null);
    }

    private void update(JSONObject data) {
        // Saves the URL this session belongs to, which command compares against before running
        // anything.
        page = view.getUrl();
        // The session and the broadcast receiver are created together on the first state message
        // and released together in clear.
        if (session == null) {
            session = new MediaSession(activity, "Lordaza");
            session.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() { command("v.play().catch(()=>{})"); }
                @Override
                public void onPause() { command("v.pause()"); }
                @Override
                public void onRewind() { command("v.currentTime=Math.max(0,v.currentTime-10)"); }
                @Override
                public void onFastForward() { command("v.currentTime=Math.min(v.duration,v.currentTime+10)"); }
                @Override
                public void onSeekTo(long position) { command("v.currentTime=Math.min(v.duration," + Math.max(0, position) / 1000.0 + ")"); }
            });
            // Registered as not exported, so broadcasts from other apps do not reach it.
            ContextCompat.registerReceiver(activity, receiver, new IntentFilter(activity.getPackageName() + ".transport"), ContextCompat.RECEIVER_NOT_EXPORTED);
            session.setActive(true);
        }
        String title = data.optString("title", "چینما");
        boolean paused = data.optBoolean("paused");
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (data.optDouble("duration", 0) * 1000)).build());
        // A paused state reports speed 0 so the system does not advance the position; playing uses
        // the page's rate, defaulting to 1.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
                        (long) (data.optDouble("position", 0) * 1000), paused ? 0 : (float) data.optDouble("rate", 1)).build());
        // Position changes only update the session. The notification is rebuilt just when the
        // title or the paused flag changes, for example when the key becomes "Movietrue" after a
        // pause.
        String key = title + paused;
        if (!key.equals(lastNotice)) {
            lastNotice = key;
            notifyPlayer(title, paused);
        }
    }

    /**
     * Each control id doubles as the request code, so the three buttons get distinct
     * PendingIntents whose extras are refreshed on reuse.
     */
    private PendingIntent action(int id) {
        Intent intent = new Intent(activity.getPackageName() + ".transport").setPackage(activity.getPackageName()).putExtra("control", id);
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilds the notification tied to the session token, showing rewind, play/pause and forward
     * in the compact view in that order.
     */
    private void notifyPlayer(String title, boolean paused) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created again on each rebuild; an existing channel with the same id
            // is kept.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "کنترل پخش", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(activity, CHANNEL);
        } else {
            builder = new Notification.Builder(activity);
        }
        // Single-top brings back the existing activity when it is on top, instead of stacking a
        // new instance.
        Intent open = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.drawable.ic_lordaza_alert)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setShowWhen(false)
                .setOngoing(!paused)
                .setContentIntent(PendingIntent.getActivity(activity, NOTICE, open, PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                .addAction(android.R.drawable.ic_media_rew, "۱۰ ثانیه عقب", action(1))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "پخش" : "توقف", action(2))
                .addAction(android.R.drawable.ic_media_ff, "۱۰ ثانیه جلو", action(3));
        // A SecurityException from posting is swallowed, so the session keeps working without a
        // notification.
        try {
            manager.notify(NOTICE, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Returns early when there is no session, which keeps the receiver from being unregistered
     * twice. lastNotice is reset so the next state message posts a fresh notification.
     */
    void clear() {
        if (session == null) return;
        activity.unregisterReceiver(receiver);
        session.setActive(false);
        session.release();
        session = null;
        lastNotice = null;
        activity.getSystemService(NotificationManager.class).cancel(NOTICE);
    }
}
