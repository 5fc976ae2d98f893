/*
 * Plays one YouTube video inside a section context, taking the video id from the intent extras.
 * The feed item and section resolved by the base class drive the toolbar menu and usage logging.
 * onCreate builds the toolbar, creates the player fragment and adds it to the player container.
 * The player library then calls back into onInitializationSuccess or onInitializationFailure, and
 * the failure path can retry through onActivityResult. Playback is paused and resumed with the
 * activity, fullscreen changes toggle the toolbar, finish reports time spent to the section usage
 * tracker, and on tablets a two-finger squeeze closes the player.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import app.AppResources;
import app.usage.UsageLogger;
import app.util.DisplayUtil;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;
import flipboard.util.YouTubeHelper;

public class YouTubePlayerActivity extends BaseSectionActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static FlipLog log = YouTubeHelper.log;
    private YouTubePlayerSupportFragment playerFragment;
    private YouTubePlayer youTubePlayer;
    private Dialog errorDialog;
    private String videoId;
    private FLToolbar toolbar;
    private boolean logUsage;
    /**
     * pinchSpan is the distance in pixels between the first two pointers of the latest multi-touch
     * event. pinchStartSpan is the span recorded when the second finger went down; a value of 0
     * means no pinch is in progress.
     */
    private double pinchSpan;
    private double pinchStartSpan;
    /**
     * Set only when onPause actually paused a playing video, so onResume restarts only playback
     * that the user had not paused.
     */
    private boolean resumePlayback;
    boolean fullscreen = false;

    private void setupToolbar() {
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.configureNavigation(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();

        // add menu item(s) if necessary
        if (currentItem != null) {
            FeedItem primaryItem = currentItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.setupSectionMenu(section, primaryItem, true, true,
                    currentItem, "detail", !(openedFromBriefing || openedFromSeneca));
            // inflate main menu
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getMainView() {
        return getContentView().findViewById(AppResources.IdRes.playerContainer);
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Stored so the playback listener can reapply the same system UI mode each time playing
        // starts.
        fullscreen = isFullscreen;
        if (isFullscreen) {
            hideToolbar();
            DisplayUtil.applyFullscreen(this);
        } else {
            DisplayUtil.clearFullscreen(this);
            showToolbar();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (FlipboardManager.getInstance().isTabletDevice()) {

            int action = event.getAction();

            // The span is the straight-line distance between the first two pointers, so fingers 30
            // px apart horizontally and 40 px apart vertically give 50.
            if (event.getPointerCount() >= 2) {
                float x = Math.abs(event.getX(0) - event.getX(1));
                float y = Math.abs(event.getY(0) - event.getY(1));
                pinchSpan = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            // The start span is captured when a second pointer goes down, through either
            // condition, and is later compared with the span at release.
            if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartSpan = pinchSpan;
            }
            //detect pinch that completed a "squeeze" motion (no more than 10% growth)
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // A release with no more than 10 percent growth counts as a squeeze. Starting at
                // 200 px, ending at 215 px stays under 220 and closes the player, while ending at
                // 230 px resets the start span.
                if (pinchStartSpan > 0 && pinchSpan <= pinchStartSpan * 1.1) {
                    finish();
                    return true;
                } else {
                    pinchStartSpan = 0;
                }
            }

            // On tablets, events with more than one pointer are never passed on, so the player
            // does not also react to the pinch.
            if (event.getPointerCount() > 1) {
                return false;
            }
            try {
                // An IllegalArgumentException from normal dispatch is logged and the event is
                // reported as unhandled instead of propagating.
                return super.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                FlipLog.main.errorThrowable(e);
            }
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        // Adds the still-running stretch since the last resume to the active time so far: 5000 ms
        // accumulated plus a resume 2000 ms ago reports 7000 ms.
        long millis = activeTimeMillis;
        if (resumeTimeMillis > 0) {
            millis += System.currentTimeMillis() - resumeTimeMillis;
        }
        if (section != null) {
            SectionUsageTracker.registry.emit(new SectionKey(section.getRemoteId(), millis));
        }

        // Result code 3 with an empty intent is set before super.finish so that the caller
        // receives it.
        setResult(3, result);
        super.finish();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Registering a listener to find out when we get the message to exit fullscreen.
        youTubePlayer = player;

        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {
            }

            @Override
            public void onBuffering(boolean arg0) {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onPlaying() {
                if (fullscreen) {
                    DisplayUtil.applyFullscreen(YouTubePlayerActivity.this);
                } else {
                    DisplayUtil.clearFullscreen(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int arg0) {
            }
        });

        // A restored player keeps its previous video, so the video is loaded only on a fresh
        // initialisation.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Recoverable errors show the library's dialog with request code 1, which onActivityResult
        // handles by retrying. The check stops a second dialog from stacking on one already shown.
        // Other errors only show a toast with the result text.
        if (result.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = result.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(getString(AppResources.StringRes.youtubeInitError), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Try to resolve the problem when the user completed the known error recovery action.
                FlipLog.main.debug("recovery");
                // The dialog is dismissed and cleared before re-initialising, so a failure on this
                // retry can show a fresh dialog.
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = null;
                if (playerFragment != null) {
                    playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
                }
                break;
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // super.onCreate has already resolved currentItem; with neither an item nor any extras
        // there is nothing to play.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }
        setBottomSheetEnabled(true);
        setContentView(AppResources.LayoutRes.youtubePlayerActivity);
        toolbar = (FLToolbar) findViewById(AppResources.IdRes.toolbar);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }

        if (videoId != null) {
            // strip any query string from the video id
            int i = videoId.indexOf('?');
            if (i >= 0) {
                videoId = videoId.substring(0, i);
            }
        }

        if (videoId == null && currentItem == null) {
            finish();
            return;
        }
        // Created once per activity instance, and onActivityResult reuses it to retry
        // initialisation.
        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayerInitializer(this);
        }
        if (extras != null) {
            String flipboardNavFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            // Usage is logged only when the intent asks for it and an item is known; the same flag
            // gates the viewed event in onDestroy.
            if (logUsage) {
                if (currentItem != null) {
                    UsageLogger.logItemView(currentItem, section,
                            flipboardNavFrom, null, null, -1, false);
                }
            }
        }

        // Places the player fragment in playerContainer, the same view that getMainView returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(AppResources.IdRes.playerContainer, playerFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy, and the reference is cleared so that
        // later callbacks see no player.
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }

        if (logUsage) {
            if (currentItem != null) {
                UsageLogger.logItemViewed(currentItem, section, false, 1, 1, activeTimeMillis, null, null, false, -1, false);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Player calls are wrapped because they can throw IllegalStateException; the error is
            // logged and the activity still pauses.
            if (youTubePlayer != null && youTubePlayer.isPlaying()) {
                youTubePlayer.pause();
                resumePlayback = true;
            }
        } catch (IllegalStateException e) {
            FlipLog.main.errorThrowable(e);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumePlayback && youTubePlayer != null) {
            try {
                youTubePlayer.play();
            } catch (IllegalStateException e) {
                FlipLog.main.errorThrowable(e);
            }
        }
        // Cleared in every case, so one pause triggers at most one automatic resume.
        resumePlayback = false;
    }

    @Override
    protected void onAfterBackPressed() {
        // Leaving through back uses no enter animation and only the exit animation.
        overridePendingTransition(0, AppResources.AnimRes.exitAnimation);
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }
}
