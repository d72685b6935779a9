/*
 * Shows a short-lived alert card over the resumed activity, only on devices where
 * TvEditorialChannel.supported holds. resume and pause track the foreground MainActivity through a
 * weak reference. show may be called from any thread; it posts to the main looper, where the
 * activity's own banner instance builds the card, fades it in and removes it after about five and
 * a half seconds. Each activity keeps at most one card, because display first removes the previous
 * one.
 */
package tech.lordaza.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class TvAlertBanner {
    /**
     * Shared main-thread handler, so show can be called off the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a paused or destroyed activity is not kept alive; it stays empty until resume runs
     * on a supported device.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);
    private View card;

    static void resume(MainActivity activity) {
        if (TvEditorialChannel.supported(activity)) current = new WeakReference<>(activity);
    }

    static void pause(MainActivity activity) {
        // Ignores a pause from any activity other than the tracked one, so a late pause cannot
        // clear a newer activity.
        if (current.get() != activity) return;
        current.clear();
        activity.alertBanner.remove();
    }

    static void show(String title, String body) {
        ui.post(() -> {
            MainActivity activity = current.get();
            // Checks again on the main thread, because the activity may have finished between show
            // and the post running.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) activity.alertBanner.display(activity, title, body);
        });
    }

    private void display(MainActivity activity, String title, String body) {
        remove();
        float scale = activity.getResources().getDisplayMetrics().density;
        // Sizes scale with density. At 2.0 the gap is 64px, the padding 32 by 21px, and the card
        // 640px wide.
        int gap = Math.round(32 * scale);
        FrameLayout content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout alert = new LinearLayout(activity);
        alert.setOrientation(LinearLayout.VERTICAL);
        alert.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        alert.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        alert.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        alert.setPadding(gap / 2, gap / 3, gap / 2, gap / 3);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xfa171b22);
        surface.setCornerRadius(12 * scale);
        surface.setStroke(Math.max(1, Math.round(scale)), 0x40f2b544);
        alert.setBackground(surface);
        alert.setElevation(12 * scale);
        alert.addView(label(activity, title, 17, 0xffffbc42, 1));
        alert.addView(label(activity, body, 14, 0xffffffff, 2));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.round(320 * scale), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        layout.setMargins(gap, gap, gap, gap);
        alert.setAlpha(0f);
        alert.setTranslationY(-12 * scale);
        content.addView(alert, layout);
        card = alert;
        alert.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // The card == alert checks stop an older timer from fading or removing a newer card that
        // has replaced this one.
        alert.postDelayed(() -> {
            if (card == alert) alert.animate().alpha(0f).setDuration(220).withEndAction(() -> { if (card == alert) remove(); }).start();
        }, 5500);
    }

    private void remove() {
        // Skips removal when the card was never added or is already detached.
        if (card != null && card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card);
        card = null;
    }

    /**
     * The title gets one line and the body two; longer text is cut with an ellipsis at the end.
     */
    private static TextView label(MainActivity activity, String text, int sp, int color, int lines) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.START);
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }
}
