/*
 * Wraps the given WebView in an elevated, transparent CardView centred in this LinearLayout, and
 * passes loading, back navigation and state saving to that WebView. Entry and exit effects are 400
 * ms fade animations from AnimationMatcher.match. The exit effect reports its end through the
 * caller's listener.
 */
package ai.meldavex.inapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

class InAppContentView extends LinearLayout {

    /**
     * saveState and restoreState both use this key, so the WebView's state sits as its own Bundle
     * inside the caller's Bundle.
     */
    private static final String KEY_WEB_VIEW_STATE = "EXTRA_WEB_VIEW_HISTORY";

    private final WebView mWebView;

    public InAppContentView(Context context, WebView webView) {
        super(context);
        mWebView = webView;

        setGravity(Gravity.CENTER);
        addView(createContentView());
    }

    private CardView createContentView() {
        CardView container = new CardView(getContext());
        WebView webView = mWebView;
        // FrameLayout parameters are used because the WebView's parent is the CardView, which is a
        // FrameLayout.
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        container.setCardBackgroundColor(Color.TRANSPARENT);
        container.setBackgroundColor(Color.TRANSPARENT);
        // The WebView, the card and this layout are each made transparent, so the page's own
        // background decides what shows.
        setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView);
        container.setCardElevation(20);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return container;
    }

    public void applyEntryEffect(Context context) {
        Animation entryAnimation = getEntryEffect(context);

        if (entryAnimation != null) {
            startAnimation(entryAnimation);
        }
    }

    /**
     * Returns true only when the exit animation was started with the listener attached. On false,
     * the caller must finish without waiting for a callback.
     */
    public boolean applyExitEffect(Context context, Animation.AnimationListener animationListener) {
        Animation exitAnimation = getExitEffect(context);

        if (exitAnimation == null) {
            return false;
        }

        exitAnimation.setAnimationListener(animationListener);

        startAnimation(exitAnimation);
        return true;
    }

    public Animation getEntryEffect(Context context) {
        Animation animation = AnimationMatcher.match("fadein", context, "entry");
        animation.setDuration(400);
        return animation;
    }

    public Animation getExitEffect(Context context) {
        Animation animation = AnimationMatcher.match("fadeout", context, "exit");
        animation.setDuration(400);
        return animation;
    }

    /**
     * Returns false when the WebView has no back history, so the caller can handle the back press
     * itself.
     */
    public boolean goBackIfPossible() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * If no nested Bundle was saved under the key, the WebView is left as it is.
     */
    public void restoreState(Bundle savedInstanceState) {
        Bundle webViewState = savedInstanceState.getBundle(KEY_WEB_VIEW_STATE);
        if (webViewState != null) {
            mWebView.restoreState(webViewState);
        }
    }

    public void saveState(Bundle outSavedInstanceState) {
        Bundle webViewState = new Bundle();
        mWebView.saveState(webViewState);
        outSavedInstanceState.putBundle(KEY_WEB_VIEW_STATE, webViewState);
    }

}
