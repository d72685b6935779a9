/*
 * Extends the Capacitor bridge's chrome client to screen web permission requests and to host
 * fullscreen custom views such as video. onShowCustomView saves the window's system UI flags, its
 * keep-screen-on state and, on watch pages, its orientation, then hides the WebView behind the
 * custom view. hideFullscreen restores those saved values, and onHideCustomView delegates to it.
 * Only one custom view is held at a time, tracked by customView and callback.
 */
package tech.lordaza.app;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public final class LordazaChromeClient extends BridgeWebChromeClient {
    private final MainActivity activity;
    private final WebView webView;
    private View customView;
    private CustomViewCallback callback;
    private int originalUi;
    private boolean originallyKeptAwake;
    private Integer originalOrientation;

    LordazaChromeClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
        webView = bridge.getWebView();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only a single camera request from the pairing page is passed on.
        String page = webView.getUrl();
        Uri origin = request.getOrigin();
        String[] resources = request.getResources();
        // The request is denied unless it asks for exactly one resource, that resource is video
        // capture, the WebView has a current URL, and the activity accepts that page and origin as
        // the pairing page; for example, a camera plus microphone request has two resources and is
        // denied.
        if (resources.length != 1
                || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0])
                || page == null
                || !activity.isPairPage(page, origin)
        ) {
            request.deny();
            return;
        }
        super.onPermissionRequest(request);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second custom view shown while one is up is dismissed at once through its own
        // callback, so the state saved for the first view is not overwritten.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Window state is captured before any change so that hideFullscreen can put it back
        // exactly.
        originalUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        originallyKeptAwake = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        customView = view;
        this.callback = callback;
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hiding the WebView leaves the custom view, added to the content frame at full size, as the
        // only visible content.
        webView.setVisibility(View.GONE);
        view.setBackgroundColor(Color.BLACK);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // Focus moves to the custom view so that key events go to it and not to the hidden
        // WebView.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        String page = webView.getUrl();
        String path = page == null ? null : Uri.parse(page).getPath();
        // Fullscreen video on a watch page switches to landscape.
        if (path != null && path.startsWith("/watch/") && !activity.isInMultiWindowMode()) {
            // The earlier orientation is saved only when landscape is forced; a null value tells
            // hideFullscreen to leave orientation alone.
            originalOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Returns true if a custom view was showing and has been torn down, and false if none was. The
     * fields are cleared first, so a nested call (for example from onCustomViewHidden leading back
     * into onHideCustomView) finds nothing to do.
     */
    boolean hideFullscreen() {
        View view = customView;
        if (view == null) return false;
        CustomViewCallback old = callback;
        customView = null;
        callback = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (originalOrientation != null) {
            activity.setRequestedOrientation(originalOrientation);
            originalOrientation = null;
        }
        webView.setVisibility(View.VISIBLE);
        activity.getWindow().getDecorView().setSystemUiVisibility(originalUi);
        // Keep-screen-on is cleared only if it was not already set before fullscreen began, so a
        // flag set elsewhere stays in place.
        if (!originallyKeptAwake) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The old callback is notified only after the window has been restored.
        if (old != null) old.onCustomViewHidden();
        webView.requestFocus();
        return true;
    }

    @Override
    public void onHideCustomView() {
        hideFullscreen();
    }
}
