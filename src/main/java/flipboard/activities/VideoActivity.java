/*
 * Plays one video full screen from a URL passed in the launching intent, with on-screen controls,
 * an optional ad overlay and ad and verification tracking. readIntent fills the fields from the
 * intent and onCreate builds the view stack. Playback is started from onResume and again whenever
 * the network state stream reports availability, and onPrepared sizes and starts the player.
 * Completion, errors, back presses and pauses go through reportPlayback, which submits at most one
 * usage event until the next onPrepared. finish hands the position, a completion flag and the
 * fired-impression flags back to the caller, while an OrientationEventListener returns orientation
 * control to the user once the device is turned to a forced orientation.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ads.video.OmidVideoSession;
import app.ads.video.VastUtils;
import core.res.R;
import app.usage.UsageLogger;
import app.util.ColorUtils;
import app.util.AndroidUtilsKt;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.WatchTrackingVideoView;
import flipboard.gui.VideoControlsView;
import flipboard.gui.board.AdTracker;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.ActivityTypes;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardManagerAccountsKt;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.PremiumUtilsKt;
import flipboard.util.VideoLauncher;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Registers itself on the video view in onCreate as the completion, error, prepared and click
 * listener, and in onPrepared as the player's size-change listener.
 */
public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Intent key for whether the video was opened in portrait; it decides which orientation counts
     * as original and which one toggleOrientation requests.
     */
    private static final String EXTRA_IS_PORTRAIT = "extra_is_portrait";

    private final static FlipLog log = FlipLog.getLogger("video");

    WatchTrackingVideoView videoView;
    private boolean firstResume = true;
    private boolean prepared = false;
    /**
     * Five flags passed to AdTracker with each progress and completion report; they come in
     * through the video_fired_imp extra, fall back to all false when absent, and go back out in
     * the same extra from finish.
     */
    private boolean[] firedImpressions = new boolean[5];
    private int videoHeight, videoWidth;
    private String videoUrl, videoType;
    private FeedItem feedItem;
    private Vast vast = null;
    private Ad ad = null;
    private View vastOverlay;
    private AdMetricValues impressionValues;
    /**
     * True after completion or a seek to exactly the duration; while set, the controller's
     * position reads as the full duration, and start and seekBackward clear it.
     */
    private boolean playedToEnd;

    /**
     * Guard that limits reportPlayback to one submitted event; onPrepared clears it for each newly
     * prepared video.
     */
    private boolean usageLogged = false;
    private long startTime;
    private String articleUrl;
    private String sectionId;
    private String navFrom;
    /**
     * -1 means not yet known; onCompletion sets 100, onError sets 0, and otherwise reportPlayback
     * derives it from the position. startPlayback shows the spinner only while it is -1, and
     * finish reports completion only for 100.
     */
    private int completionPercent = -1;
    private int duration = 0;
    /**
     * -1 means no saved position; it is read from the intent and also set by a CTA click and by
     * onSaveInstanceState, and startPlayback seeks to it before anything else.
     */
    private int resumePosition;
    private boolean logUsage;

    private boolean isPortrait;
    private boolean openedFromBriefing = false;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    VideoControlsView controller;
    private Section section;
    /**
     * Set once playback has been started
     */
    private boolean playbackStarted;
    private OmidVideoSession verificationSession = null;

    private FLBusyView busyView;

    /**
     * The flag that is set names the orientation the video was opened in when the controller
     * forces the other one; the orientation listener uses it to skip one matching reading before
     * releasing the lock.
     */
    private boolean forcedLandscape = false;
    private boolean forcedPortrait = false;

    private OrientationEventListener orientationListener;

    private void dismiss() {
        log.debug("VideoActivity dismiss");
        // Reporting comes before finish so the usage event is built from the player's current
        // position.
        reportPlayback();
        finish();
    }

    /**
     * @return the current device orientation, either {@link Configuration#ORIENTATION_SQUARE},
     * {@link Configuration#ORIENTATION_LANDSCAPE} or {@link Configuration#ORIENTATION_PORTRAIT}
     */
    private int getOrientation() {
        // Compares the display's width and height in its current rotation, so the result follows
        // the screen and not the sensor; for example a 1080 by 2340 display gives portrait.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        if (width == height) {
            return Configuration.ORIENTATION_SQUARE;
        } else if (width < height) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Called from onCreate and onNewIntent, so every field set here is replaced for each new
     * video; missing extras fall back to the defaults given, and openedFromBriefing keeps its
     * current value.
     */
    private void readIntent(Intent intent) {
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra(EXTRA_IS_PORTRAIT, false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        if (sectionId != null) {
            this.section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
            // An unknown remote id gets a new placeholder Section, registered as pending on the
            // user, so item lookup and section timing in finish still have a section.
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                flipboardManager.getUser().addPendingSection(section);
            }
        }

        // Without a URL the activity closes, and onAttachedToWindow and onResume skip playback
        // while videoUrl is null.
        if (videoUrl == null) {
            log.error("No URL given");
            finish();
        }

        String feedItemId = intent.getStringExtra("feed_item_id");
        // The feed item is resolved only when both an id and a section exist; the VAST data and ad
        // come from that item and stay null without it.
        if (feedItemId != null && section != null) {
            feedItem = ActivityTypes.resolveItem(section.findItemByIdOrOriginal(feedItemId));
        }
        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }

        impressionValues = intent.getParcelableExtra("impressionValues");
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
    }

    /**
     * Sets the source, picks a start position, opens a verification session for ads with vendor
     * scripts and requests audio focus; playbackStarted becomes true only if none of this throws,
     * which onResume checks.
     */
    private void startPlayback(Uri uri) {
        if (completionPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }
        try {
            videoView.setVideoURI(uri);
            int position = -1;
            Intent intent = getIntent();
            if (intent != null) {
                position = intent.getIntExtra("vast_seek_to", -1);
            }
            // A saved resumePosition wins over the intent's vast_seek_to, and 0 counts as a resume
            // position while a seek-to of 0 is ignored; for example resumePosition -1 and
            // vast_seek_to 12000 seeks to 12000 ms.
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (position > 0) {
                videoView.seekTo(position);
            }

            // The verification session exists only for ads carrying vendor scripts, and the loaded
            // signal is wired only for VAST items, firing once buffering reports 100 percent.
            if (ad != null && ad.vendor_verification_scripts != null) {
                verificationSession = OmidVideoSession.Factory.create(getContentView(), this,
                        ad.vendor_verification_scripts);
                if (vast != null) {
                    videoView.setBufferingUpdateCallback(new WatchTrackingVideoView.BufferingCallback() {
                        @Override
                        public void onBufferingUpdate(int percent) {
                            if (percent >= 100 && verificationSession != null) {
                                verificationSession.sendLoaded(true);
                            }
                        }
                    });
                }
                verificationSession.startSession();
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The listener ignores focus changes; it is kept in a field because onPause and
                // onCompletion hand the same instance to abandonAudioFocus.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            playbackStarted = true;
        } catch (Exception e) {
            log.errorThrowable(e);
        }
    }

    private void setOverlayVisible(int orientation) {
        // The overlay is visible only in portrait; in landscape and square it is GONE and takes no
        // layout space.
        if (vastOverlay != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastOverlay.setVisibility(View.VISIBLE);
            } else {
                vastOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateOrientation() {
        // Lets the user's rotation setting decide the orientation instead of any fixed one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Called from onDestroy and onNewIntent; the item view is logged with the view's total watched
     * time only when log_usage was requested and a feed item was found.
     */
    private void logPlaybackStats() {
        log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds",
                videoView.getTotalWatchedTime() );
        log.debug("VideoActivity activeTime: %s seconds", activeTimeMillis / 1000.0);
        log.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTimeMillis) / 1000.0);

        if (logUsage && feedItem != null) {
            UsageLogger.logItemViewed(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null,
                    false, -1, false);
        }
    }

    @Override
    public void finish() {
        // The playback duration metric is sent only after onPrepared has run and only when
        // impression metric values were passed in.
        if (prepared && impressionValues != null) {
            long watchMillis = videoView.getTotalWatchedTime();
            FLAdManager.sendMetricValue(impressionValues.getPlayback_duration(), watchMillis,
                    null, false, null, openedFromBriefing);
        }
        Intent data = new Intent();

        // log section time
        long timeMillis = activeTimeMillis;
        // Section time is the accumulated active time plus the time since the last resume; for
        // example 30000 ms accumulated and a resume 5000 ms ago emits 35000 ms.
        if (resumeTimeMillis > 0) timeMillis += System.currentTimeMillis() - resumeTimeMillis;
        if (section != null) {
            SectionUsageTracker.registry.emit(new SectionKey(section.getRemoteId(), timeMillis));
        }

        if (videoView != null) {
            // Returned so the caller can continue from the same position; completion is reported
            // only when completionPercent reached 100.
            data.putExtra("vast_seek_to", videoView.getCurrentPosition());
            data.putExtra("result_data_playback_completed", completionPercent == 100);
        }

        if (verificationSession != null) {
            // Finished and then cleared so later callbacks that check for a session see null.
            verificationSession.finishSession();
        }
        verificationSession = null;
        data.putExtra("video_fired_imp", firedImpressions);
        // Result code 3 carries the extras built above, and the exit animation is set right after
        // super.finish so it applies to this close.
        setResult(3, data);
        super.finish();
        overridePendingTransition(0, R.anim.video_exit);
    }

    @Override
    public String getScreenName() {
        return "video";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (videoUrl != null) {
            // start or resume playback once the network is available
            FlipboardManager.getInstance().getIoClient().
                    getStateObservable().
                    compose(RxLifecycleAndroid.bindActivity(lifecycleEvents())).
                    subscribe(new Consumer<NetworkState>() {
                        @Override
                        public void accept(NetworkState state) {
                            if (state instanceof NetworkAvailable) {
                                // A position of zero or less means nothing has played, so the
                                // source is set up again; otherwise the paused player resumes
                                // where it stopped. The subscription is bound to the activity
                                // lifecycle.
                                if (videoView.getCurrentPosition() <= 0) {
                                    startPlayback(Uri.parse(videoUrl));
                                } else {
                                    videoView.start();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        log.debug("VideoActivity onPause");
        // The collapse metric is sent only when the item carries video metric values.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            FLAdManager.sendMetricBasic(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }

        if (verificationSession != null) {
            // The session learns of the user close before reportPlayback and before the default
            // back handling finishes the activity.
            verificationSession.onUserClose();
        }
        reportPlayback();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // When isCurrentTouchActive reports true the click does nothing; otherwise the controls
        // appear only while getResumeTimeMillis is non-zero and the activity is not finishing.
        if (FlipboardManagerAccountsKt.isCurrentTouchActive(flipboardManager)) {
            return;
        }
        if (controller != null && getResumeTimeMillis() != 0 && !isFinishing()) {
            controller.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioFocusListener != null) {
                // Releases the focus requested in startPlayback, using the same listener instance.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        // Reports 100 percent with the player's duration; completionPercent is set afterwards so
        // reportPlayback, reached through dismiss, sends 100 instead of deriving it from the
        // position.
        AdTracker.trackPlayback(feedItem, 100, impressionValues, verificationSession,
                player.getDuration(), this, VastUtils.getTrackings(vast), firedImpressions, true, openedFromBriefing);
        completionPercent = 100;
        playedToEnd = true;
        // Ad videos close on their own; other videos keep the activity open with the controls
        // shown.
        if (ad != null) {
            dismiss();
        } else {
            controller.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces a layout pass, then resizes the video for the new display shape using the
        // dimensions stored by onPrepared or onVideoSizeChanged.
        final View view = getContentView();
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
        if (videoView != null) {
            int orientation = getOrientation();
            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            setOverlayVisible(orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("VideoActivity onCreate");
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        touchInterceptEnabled = false;
        Intent intent = getIntent();
        // With no intent the method returns before any view is built, leaving videoView and
        // controller null.
        if (intent == null) {
            return;
        }
        readIntent(intent);
        if (logUsage && feedItem != null) {
            UsageLogger.logItemView(feedItem, section, navFrom, null, null, -1, false);
        }
        setContentView(R.layout.activity_video);
        RelativeLayout relativeLayout = findViewById(R.id.video_container);
        relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.video_background));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The touch callback toggles the controls only while resumed; the progress callback
        // reports each percent update to AdTracker with the current duration.
        videoView = new WatchTrackingVideoView(this, new WatchTrackingVideoView.TouchCallback() {
            @Override
            public void onTouch() {
                if (getResumeTimeMillis() != 0 && !isFinishing()) {
                    if (controller.isVisibleNow()) {
                        controller.hide();
                    } else {
                        controller.show();
                    }
                }
            }
        }, new WatchTrackingVideoView.ProgressCallback() {
            @Override
            public void onProgress(int percent) {
                AdTracker.trackPlayback(feedItem, percent, impressionValues, verificationSession,
                        videoView.getDuration(), VideoActivity.this, VastUtils.getTrackings(null), firedImpressions, true, openedFromBriefing);
            }
        });

        relativeLayout.addView(videoView, layoutParams);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
        // A generated id lets the controller and the VAST overlay be positioned relative to the
        // video view.
        videoView.setId(View.generateViewId());

        // The controller drives playback only through these callbacks, so every pause, start and
        // seek also updates playedToEnd, the verification session and ad metrics here.
        controller = new VideoControlsView(this, new VideoControlsView.PlaybackController() {
            @Override
            public void onAdControlEvent() {
                AdTracker.trackRewind(impressionValues, ad, openedFromBriefing);
            }

            @Override
            public boolean isPlaying() {
                return videoView.isPlaying();
            }

            @Override
            public int getCurrentPosition() {
                // After completion the player may report a position short of the end, so the full
                // duration is returned to keep the progress bar at the end.
                if (playedToEnd) {
                    return videoView.getDuration();
                } else {
                    return videoView.getCurrentPosition();
                }
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }

            @Override
            public void pause() {
                videoView.pause();
                if (verificationSession != null) {
                    verificationSession.pause();
                }
                // Pauses are tracked even when impressionValues and vast are null; AdTracker
                // receives whatever is present.
                AdTracker.trackPause(impressionValues, ad, VastUtils.getTrackings(vast), openedFromBriefing);
            }

            @Override
            public void start() {
                // Starting again clears playedToEnd, and the resume metric is sent only when
                // impression values were passed in.
                playedToEnd = false;
                videoView.start();
                if (verificationSession != null) {
                    verificationSession.resume();
                }
                if (impressionValues != null) {
                    FLAdManager.sendMetricBasic(impressionValues.getResume(), ad, true, openedFromBriefing);
                }
            }

            @Override
            public int getBufferPercentage() {
                return videoView.getBufferPercentage();
            }

            @Override
            public void seekTo(int p) {
                // For example with a duration of 60000 ms, seeking to 60000 sets playedToEnd and
                // seeking to 59999 clears it.
                playedToEnd = p == videoView.getDuration();
                videoView.seekTo(p);
            }

            @Override
            public boolean hasNext() {
                // A next item counts only if it is a video item with a URL; both a section and a
                // feed item are needed to search.
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.findNextItemOfType(feedItem, "video");
                    return nextItem != null && nextItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (section != null && feedItem != null) {
                    FeedItem previousItem = section.findPreviousItemOfType(feedItem, "video");
                    return previousItem != null && previousItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public void next() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.findNextItemOfType(feedItem, "video");
                    if (nextItem != null) {
                        // Hands the next video item to VideoLauncher with the same section id and
                        // navFrom.
                        VideoLauncher.playVideoItem(VideoActivity.this, sectionId,
                                null, nextItem.getIdString(), nextItem, navFrom, true, true);
                    }
                }
            }

            @Override
            public void previous() {
                if (section != null && feedItem != null) {
                    FeedItem previousItem = section.findPreviousItemOfType(feedItem, "video");
                    if (previousItem != null) {
                        VideoLauncher.playVideoItem(VideoActivity.this, sectionId,
                                null, previousItem.getIdString(), previousItem, navFrom, true, true);
                    }
                }
            }

            @Override
            public FeedItem getNextItem() {
                FeedItem nextItem = null;
                if (section != null && feedItem != null) {
                    nextItem = section.findNextItemOfType(feedItem,
                            "video");
                }
                return nextItem;
            }

            @Override
            public boolean isInOriginalOrientation() {
                // Square displays never match, so they count as not original; for example a video
                // opened in portrait on a 2340 by 1080 display returns false.
                boolean isOriginalOrientation;
                int currentOrientation = getOrientation();
                if (isPortrait) {
                    isOriginalOrientation = (currentOrientation == Configuration.ORIENTATION_PORTRAIT);
                } else {
                    isOriginalOrientation = (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
                }
                return isOriginalOrientation;
            }

            @Override
            public boolean isPremiumVideo() {
                // True only for a video item inside a section that PremiumUtilsKt reports as
                // premium.
                return ((feedItem != null && feedItem.isVideo() && section != null && PremiumUtilsKt.isPremiumSection(section)));
            }

            @Override
            public void toggleOrientation() {
                // A video opened in landscape is forced to sensor portrait with forcedLandscape
                // set; one opened in portrait is forced to sensor landscape with forcedPortrait
                // set.
                if (!isPortrait) {
                    forcedLandscape = true;
                    forcedPortrait = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    forcedLandscape = false;
                    forcedPortrait = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public void lockPortrait() {
                // Always forces sensor portrait and sets the same flag as a toggle from a
                // landscape start, whatever isPortrait holds.
                forcedLandscape = true;
                forcedPortrait = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public void seekBackward() {
                // The seek itself was issued while dragging; going back means the end was not reached.
                playedToEnd = false;
                // A rewind of an ad video is tracked.
                onAdControlEvent();
            }

            @Override
            public boolean hasNavigation() {
                // Navigation is offered when either neighbouring video item exists.
                return hasNext() || hasPrevious();
            }

            @Override
            public boolean isFullscreen() {
                // Fullscreen here means the display differs from the orientation the video was
                // opened in.
                return !isInOriginalOrientation();
            }

            @Override
            public void enterFullscreen() {
                // Toggles only from the original orientation, so repeated calls do not flip the
                // screen back.
                if (!isFullscreen()) {
                    toggleOrientation();
                }
            }

            @Override
            public void exitFullscreen() {
                // Back to the orientation the video was opened in, following the sensor again.
                forcedLandscape = false;
                forcedPortrait = false;
                setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        });
        controller.setupListeners();

        RelativeLayout.LayoutParams controllerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligned to all four edges of the video view, so the controls overlay the video area.
        controllerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        controllerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        controllerLayoutParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
        controllerLayoutParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
        relativeLayout.addView(controller, controllerLayoutParams);

        if (feedItem != null && feedItem.isVast()) {
            // Built only for VAST items and kept invisible until setOverlayVisible runs from
            // onPrepared, onVideoSizeChanged or onConfigurationChanged.
            vastOverlay = getLayoutInflater().inflate(R.layout.video_vast_overlay, null);
            vastOverlay.setVisibility(View.INVISIBLE);
            final FLTextView ctaView = vastOverlay.findViewById(R.id.vast_cta);
            final FLTextView descriptionView = vastOverlay.findViewById(R.id.vast_description);
            TextView captionView = vastOverlay.findViewById(R.id.vast_caption);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            String desc = "";
            if (feedItem.getReason() != null) {
                desc = feedItem.getReason().getText();
            }
            // INVISIBLE keeps the view's space in the overlay layout while hiding an empty
            // description; the CTA below is handled the same way.
            if (TextUtils.isEmpty(desc)) {
                descriptionView.setVisibility(View.INVISIBLE);
            } else {
                descriptionView.setText(desc);
            }
            AndroidUtilsKt.setTextAndVisibility(captionView, feedItem.getCaption());
            String cta_text = feedItem.getCta_text();
            if (TextUtils.isEmpty(cta_text)) {
                ctaView.setVisibility(View.INVISIBLE);
            } else {
                ctaView.setText(cta_text);
                ctaView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ad != null) {
                            // Storing the position lets startPlayback seek back to it when
                            // onResume runs after the click-through returns.
                            resumePosition = videoView.getCurrentPosition();
                            FLAdManager.logAdClick(feedItem.getClickValue(),
                                    VastUtils.getClickTrackings(vast), ad, openedFromBriefing);
                            FLAdManager.handleAdClick(VideoActivity.this, section, ad, VastUtils.getClickThroughUrl(vast));
                        }
                    }
                });
            }
            // Placed below the video view, so it is only visible where the video leaves room.
            lp.addRule(RelativeLayout.BELOW, videoView.getId());
            relativeLayout.addView(vastOverlay, lp);
        }

        // Added last so it draws above the video and controls, centered and tinted white;
        // onPrepared or onVideoSizeChanged hides it once the video has dimensions.
        busyView = new FLBusyView(this);
        int busySize = getResources().getDimensionPixelSize(R.dimen.video_busy_size);
        RelativeLayout.LayoutParams busyLayoutParams = new RelativeLayout.LayoutParams(busySize, busySize);
        busyLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
        relativeLayout.addView(busyView, busyLayoutParams);

        // release a forced orientation once the device is physically turned to it
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // When auto-rotation is off in system settings, the listener changes nothing and a
                // forced orientation stays.
                boolean isAutoRotationOn =
                        Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                if (isAutoRotationOn) {
                    // Acts only while a specific orientation is requested; once it has switched to
                    // SCREEN_ORIENTATION_USER it stops intervening until the controller forces one
                    // again.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        // Readings within 5 degrees of 0 or 180 count as upright and within 5 of
                        // 90 or 270 as sideways. For example after a toggle from landscape, the
                        // first upright reading such as 3 clears forcedLandscape and the next one
                        // hands control to the user.
                        if ((Math.abs(orientation) < 5) || (Math.abs(orientation - 180) < 5)) {
                            if (forcedLandscape) {
                                forcedLandscape = false;
                            } else {
                                if (!forcedPortrait) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        } else if ((Math.abs(orientation - 90) < 5) || (Math.abs(orientation - 270) < 5)) {
                            if (forcedPortrait) {
                                forcedPortrait = false;
                            } else {
                                if (!forcedLandscape) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Enabled for the life of the activity and disabled in onDestroy.
        orientationListener.enable();
    }

    @Override
    public void onDestroy() {
        if (controller != null && controller.isVisibleNow()) {
            // Hidden first so the controls do not outlive the window; the stats are logged while
            // videoView still exists.
            controller.hide();
        }

        logPlaybackStats();

        if (orientationListener != null) {
            orientationListener.disable();
        }

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer player, int i1, int i2) {
        log.error("Error playing video ad: %d, %d", i1, i2);
        // Setting 0 before dismiss makes reportPlayback send 0 instead of deriving a percentage
        // from the position.
        completionPercent = 0;
        dismiss();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as the vast_seek_to lookup
        // in startPlayback, see the new video's extras.
        setIntent(intent);
        log.debug("VideoActivity onNewIntent");
        visible = true;
        // The previous video is reported and logged before readIntent overwrites its fields, and
        // completion is reset so the new video's percentage is computed fresh.
        reportPlayback();
        logPlaybackStats();
        completionPercent = -1;
        readIntent(intent);
        if (logUsage && feedItem != null) {
            UsageLogger.logItemView(feedItem, section, navFrom, null, null, -1, false);
        }
    }

    @Override
    protected void onPause() {
        log.debug("VideoActivity onPause");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioFocusListener != null) {
                // Releases the audio focus requested in startPlayback.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        if (controller != null) {
            controller.hide();
        }
        // The pause and its report happen on the IO thread, and only when the player is playing at
        // that moment.
        flipboardManager.runOnIoThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        reportPlayback();
                    }
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Size and duration are kept for resizing on rotation and for the completion percentage in
        // reportPlayback.
        this.videoHeight = player.getVideoHeight();
        this.videoWidth = player.getVideoWidth();
        this.duration = player.getDuration();
        player.setOnVideoSizeChangedListener(this);
        player.setScreenOnWhilePlaying(true);

        if (videoView != null) {
            int orientation = getOrientation();
            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            setOverlayVisible(orientation);

            controller.setEnabled(true);
            // Clearing the guard and restarting the clock lets each newly prepared video submit
            // its own usage event timed from this point.
            usageLogged = false;
            startTime = System.currentTimeMillis();

            playedToEnd = false;
            videoView.start();
            // Dimensions of zero mean the size is not known yet; the spinner then stays until
            // onVideoSizeChanged reports a real size.
            if (videoHeight > 0 && videoWidth > 0) {
                busyView.setVisibility(View.GONE);
            }
            // finish sends the playback duration metric only once this is set.
            prepared = true;
        }
    }

    @Override
    protected void onResume() {
        log.debug("VideoActivity onResume");
        super.onResume();

        // A second onResume without playback having started means startPlayback failed earlier, so
        // the activity closes instead of sitting with an empty player, and nothing below runs.
        if (!firstResume && !playbackStarted) {
            // if we didn't start up playback, don't resume
            finish();
            return;
        }

        // Every resume after the first calls startPlayback again, so the source is set anew and
        // any stored resumePosition is where it continues.
        firstResume = false;
        if (videoUrl != null) {
            startPlayback(Uri.parse(videoUrl));
        }

        // Swaps the force-not-fullscreen flag for the fullscreen flag so the status bar stays
        // hidden during playback.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (videoView != null) {
            // Only when the player knows a duration: the position is kept, playback is paused, and
            // the value is saved under the same key readIntent reads from the intent.
            if (videoView.getDuration() > 0) {
                resumePosition = videoView.getCurrentPosition();
                videoView.pause();
                outState.putInt("vast_resume_position", resumePosition);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        log.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoHeight = height;
        videoWidth = width;
        // Hides the spinner only for a real size, then resizes the video and the overlay for the
        // current display shape.
        if (videoHeight > 0 && videoWidth > 0) {
            busyView.setVisibility(View.GONE);
        }
        int orientation = getOrientation();
        videoView.setVideoSize(width, height, orientation);
        setOverlayVisible(orientation);
    }

    void reportPlayback() {
        // Only h264 videos are reported, and only once until onPrepared clears usageLogged.
        if ("type_h264".equals(videoType)) {
            if (!usageLogged) {
                usageLogged = true;
                long timeTaken = System.currentTimeMillis() - startTime;
                // When still unknown, the percentage is position times 100 over duration with
                // integer division; for example 50000 ms of 200000 gives 25, and a zero duration
                // gives 0.
                if (completionPercent == -1) {
                    completionPercent = (duration == 0 ? 0
                            : (videoView.getCurrentPosition() * 100 / duration));
                }
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
                event.set(UsageEvent.CommonEventData.section_id, sectionId)
                        .set(UsageEvent.CommonEventData.url, articleUrl)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.success, Integer.valueOf(completionPercent))
                        .set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeTaken));
                // Item-specific usage data and the partner id are attached only when a feed item
                // was resolved.
                if (feedItem != null) {
                    event.set(UsageEvent.CommonEventData.server_properties,
                            feedItem.findAdditionalUsage())
                            .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
                }
                event.submit();
            }
        }
    }
}
