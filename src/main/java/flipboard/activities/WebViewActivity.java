/*
 * Lets the user browse to a page and flip it, with a comment, into a magazine. Text typed in the
 * URL field is loaded either as a URL or as a Google search. The web view's chrome client drives
 * the progress bar, and its page client hides the bar, reveals the search panel and writes back
 * the final URL. The magazine is looked up once in onCreate from the intent's remoteId, and the
 * post button sends the web view's current URL and the comment text to it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.AppResources;
import app.util.DisplayUtil;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipWebViewClient;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;

import java.util.regex.Matcher;

public class WebViewActivity extends FlipboardActivity {
    LinearLayout searchPanel;
    FLEditText urlEditText;
    FLWebView webView;
    ProgressBar progressBar;
    private FLTextView postButton;
    private Magazine magazine;
    private FLEditText commentEditText;

    /**
     * Called after each load request, so the post button is enabled and drawn in its active
     * colours once there is a page to post.
     */
    private void stylePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(AppResources.DrawableResIds.postButtonBackground);
        postButton.setTextColor(ContextCompat.getColor(this, AppResources.ColorRes.postButtonText));
    }

    /**
     * Zoom works by gestures only, because the on-screen zoom controls are hidden. Wide viewport
     * together with overview mode fits desktop-width pages to the screen.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Progress arrives as 0 to 100 and is scaled by 100, so 42 percent sets the bar to
                // 4200.
                progressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new FlipWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                if (searchPanel.getVisibility() != View.VISIBLE) {
                    fadeInSearchPanel();
                }

                // Shows the URL the web view actually ended on. This can differ from the typed
                // text after a redirect or after loadUrlOrSearch adds the http prefix.
                urlEditText.setText(webView.getUrl());
            }
        });
    }

    /**
     * Text counts as a URL only when the first web-URL match covers all of it. For example,
     * example.com loads as a URL, while see example.com matches only example.com and so becomes a
     * Google search with q set to the whole text.
     */
    void loadUrlOrSearch(String text) {
        String urlString = text;
        Matcher m = Patterns.WEB_URL.matcher(text);
        if (!m.find() || !m.group().equals(text)) {
            // Load Google search for this text
            okhttp3.HttpUrl.Builder builder = new okhttp3.HttpUrl.Builder();
            builder.scheme("https");
            builder.host("www.google.com");
            builder.addPathSegment("search");
            builder.addQueryParameter("q", text);
            urlString = builder.build().toString();
        } else if (!urlString.contains("://")) {
            urlString = "http://" + urlString;
        }

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(urlString);
        progressBar.setVisibility(View.VISIBLE);
        urlEditText.setText(urlString);

        // The panel fades in again on every load request, restarting from alpha 0 even if it was
        // already visible.
        fadeInSearchPanel();
        stylePostButton();
    }

    public void postComment() {
        String comment = commentEditText.getText().toString();
        // Posts the web view's current URL rather than the typed text, so the page reached after
        // redirects or link clicks is the one that gets flipped.
        SocialActions.flipIntoMagazine(this, magazine, webView.getUrl(), comment);
    }

    void fadeInSearchPanel() {
        // Alpha is reset before the panel becomes visible so it never flashes at full opacity. The
        // animation then waits 100 ms and fades to 1 over 300 ms, using a hardware layer while it
        // runs.
        searchPanel.setAlpha(0);
        searchPanel.setVisibility(View.VISIBLE);
        androidx.core.view.ViewPropertyAnimatorCompat animation = androidx.core.view.ViewCompat.animate(searchPanel);
        animation.alpha(1f);
        animation.setStartDelay(100);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.withLayer();
        animation.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.webViewActivity);
        urlEditText = (FLEditText) findViewById(AppResources.IdRes.urlEditText);

        FLToolbar toolbar = (FLToolbar) findViewById(AppResources.IdRes.toolbar);
        webView = (FLWebView) findViewById(AppResources.IdRes.webView);
        progressBar = (ProgressBar) findViewById(AppResources.IdRes.progressBar);
        postButton = (FLTextView) findViewById(AppResources.IdRes.postButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        searchPanel = (LinearLayout) findViewById(AppResources.IdRes.searchPanel);
        commentEditText = (FLEditText) findViewById(AppResources.IdRes.commentEditText);
        ImageView accountImage = (ImageView) findViewById(AppResources.IdRes.accountImage);
        TriangleView triangleView = (TriangleView) findViewById(AppResources.IdRes.triangleView);

        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String sid = intent.getStringExtra("remoteId");
        magazine = FlipboardManager.getInstance().getUser().findMagazineByRemoteId(sid);

        configureWebView();

        triangleView.setPaintColor(ContextCompat.getColor(this, AppResources.ColorRes.triangleColor));

        Account account = FlipboardManager.getInstance().getUser().findAccount("flipboard");
        // The avatar is loaded only when the user has a flipboard account; otherwise the image
        // view keeps its layout default.
        if (account != null) {
            ImageManager.createBuilder(this).load(account.getImageUrl()).placeholder(AppResources.DrawableResIds.avatarPlaceholder).into(accountImage);
        }

        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but a load happens only on key up
                // with non-empty text, so one press loads once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = urlEditText.getText().toString();
                    if (url.length() != 0 && event.getAction() == KeyEvent.ACTION_UP) {
                        loadUrlOrSearch(url);
                        DisplayUtil.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }
}
