/*
 * Shows one audio feed item as a card. bindItem fills in the title, a formatted duration, a
 * subtitle with an optional source icon, and the action bar. It then loads the item image into
 * imageView; on a computation thread it redraws that image into a bitmap, blurs it and darkens it,
 * and sets the result as this view's background on the main thread. Child views are looked up in
 * onFinishInflate, so binding has to come after inflation. setFullBleed must run before bindItem
 * for the play button to get its handler, which plays or pauses the item through the shared media
 * manager. While the view is attached, a playback listener switches that button's icon.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.AppResources.ColorRes;
import app.AppResources.DrawableResIds;
import app.AppResources.IdRes;
import app.AppResources.ResIds;
import app.util.DisplayUtil;
import app.events.AdSubscriber;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionMetricFormatter;
import flipboard.media.AudioPlaybackController;
import flipboard.model.AudioItem;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import android.text.format.DateUtils;
import flipboard.util.ImageManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class AudioView extends LinearLayout implements SectionItem {

    private LinearLayout contentLayout;

    public FLMediaView imageView;
    private ItemActionBar actionBar;
    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView sourceIcon;

    public ImageView playButton;

    FeedItem item;
    /**
     * Playable form of item; the click handler and the playback listener both check it for null
     * before using it.
     */
    private AudioItem<FeedItem> audioItem;
    Section section;
    private boolean fullBleed = false;
    /**
     * Display height minus vertical padding, computed on the first non-full-bleed measure and kept
     * after that; zero means it has not been computed yet.
     */
    private int cachedMaxHeight;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        this.audioItem = (AudioItem) ValidItemConverterKt.toValidItem(item, false);

        titleView.setText(item.getTitle());
        // formatElapsedTime takes seconds, so any duration below one second formats as "00:00" and
        // hides the label; for example, 125 shows "02:05".
        if (!DateUtils.formatElapsedTime(item.getDuration()).toString().equals("00:00")) {
            durationView.setText(DateUtils.formatElapsedTime(item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }

        final Context context = getContext();
        // The solid color stays as the background when there is no image or the blur produces
        // nothing.
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.audio_background));

        Image image = item.getAvailableImage();
        if (image != null) {
            // Blur the loaded image and use it, darkened, as the background
            ImageManager.createBuilder(context)
                    .load(image)
                    .loadInto(imageView)
                    .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                    .map(new io.reactivex.rxjava3.functions.Function<View, BitmapDrawable>() {
                        @Override
                        public BitmapDrawable apply(View view) {
                            Drawable mediaDrawable = imageView.getDrawable();
                            // The drawable is painted into a bitmap of its intrinsic size because
                            // blurBitmap works on a Bitmap, not on the drawable the image load
                            // set.
                            Bitmap bitmap = Bitmap.createBitmap(mediaDrawable.getIntrinsicWidth(), mediaDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            mediaDrawable.draw(canvas);
                            Bitmap blurredBitmap = SectionMetricFormatter.blurBitmap(context, bitmap, 250);

                            // Stays null when blurBitmap returns null.
                            BitmapDrawable blurredDrawable = null;
                            if (blurredBitmap != null) {
                                blurredDrawable = new BitmapDrawable(getResources(), blurredBitmap);
                                int colorFilter = ContextCompat.getColor(context, ColorRes.audio_blur_overlay);
                                blurredDrawable.setColorFilter(colorFilter, PorterDuff.Mode.DARKEN);
                            }
                            return blurredDrawable;
                        }
                    })
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(RxLifecycleAndroid.bindView(this))
                    .subscribe(new AdSubscriber<BitmapDrawable>() {
                        @Override
                        public void onNext(BitmapDrawable drawable) {
                            // Reached only while the view is attached, because bindView ends the
                            // stream on detach; a null drawable leaves the solid background in
                            // place.
                            if (drawable != null) {
                                setBackground(drawable);
                            }
                        }
                    });
        }


        String subText = SectionMetricFormatter.getSubtitle(item);
        if (subText != null) {
            subtitleView.setText(subText);
            subtitleView.setVisibility(View.VISIBLE);
            ConfigService sourceService = FlipboardManager.getInstance().getConfigServiceFromDomain(item.getSourceDomain());
            // The source icon is shown only when the domain maps to a config service whose id is
            // "soundcloud"; in every other case it is hidden.
            if (sourceService != null && "soundcloud".equals(sourceService.id)) {
                sourceIcon.setVisibility(View.VISIBLE);
                ImageManager.createBuilder(context)
                        .loadUrl(sourceService.getIcon())
                        .intoImageView(sourceIcon);
            } else {
                sourceIcon.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // Inverted styling goes with the dark audio background.
        actionBar.setInverted(true);
        actionBar.bind(section, item);

        // Outside full bleed this class attaches no click handler, so fullBleed must already be
        // set when bindItem runs.
        if (fullBleed) {
            setupPlayButton();
        }
    }

    private void setupPlayButton() {
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // audioItem and section are read at click time, so after a rebind the same
                // listener acts on the new item.
                if (audioItem != null) {
                    AudioPlaybackController mediaManager = FlipboardManager.getInstance().getMediaManager();
                    if (mediaManager.isPlaying(audioItem)) {
                        mediaManager.pause();
                    } else {
                        mediaManager.play(audioItem, section);
                    }
                }
            }
        });
    }

    @Override
    public void setClickListener(int index, OnClickListener onClickListener) {
        View iconView = getActionView(index);
        if (iconView != null) {
            iconView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Only id 0 maps to a view, the action bar's visible flip button; any other id gives null,
     * which setClickListener skips.
     */
    public View getActionView(int id) {
        switch (id) {
            case 0:
                return actionBar.visibleFlipButton(id);
            default:
                return null;
        }
    }

    @Override
    public boolean isItemVisible(int index) {
        return false;
    }

    /**
     * Padding is reset on every side, so only a first item on a phone gets a top inset; every
     * other case ends with zero padding.
     */
    public void setFullBleed(boolean isFullBleed, boolean isFirstItem) {
        this.fullBleed = isFullBleed;

        int paddingTop = 0;
        if (isFirstItem) {
            boolean isPhone = FlipboardManager.getInstance().isPhone();
            if (isPhone) {
                paddingTop = getResources().getDimensionPixelSize(ResIds.item_top_padding);
            }
        }

        setPadding(0, paddingTop, 0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * The listener is added on attach and removed on detach, so the shared media manager holds
     * this view only while it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FlipboardManager.getInstance().getMediaManager().addPlaybackStateListener(playbackListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance().getMediaManager().removePlaybackStateListener(playbackListener);
        super.onDetachedFromWindow();
    }

    /**
     * Every playback event updates the button: it shows the pause icon only when the reported id
     * equals this item's id and playback is on, and the play icon otherwise, so starting another
     * item resets this card.
     */
    private final Function2<String, Boolean, Unit> playbackListener = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String id, Boolean isPlaying) {
            boolean isCurrent = audioItem != null && audioItem.getId().equals(id);
            playButton.setImageResource(isCurrent && isPlaying ? DrawableResIds.ic_pause_circle_36dp_selector : DrawableResIds.ic_play_circle_36dp_selector);
            return null;
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(IdRes.audio_title);
        durationView = (FLTextView) findViewById(IdRes.audio_duration);
        subtitleView = (FLTextView) findViewById(IdRes.audio_subtitle);
        sourceIcon = (ImageView) findViewById(IdRes.audio_source_icon);
        imageView = (FLMediaView) findViewById(IdRes.audio_image);
        actionBar = (ItemActionBar) findViewById(IdRes.item_action_bar);
        playButton = (ImageView) findViewById(IdRes.audio_play_button);
        contentLayout = (LinearLayout)findViewById(IdRes.audio_content);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In full-bleed mode the size from super stands; the branch below only replaces the
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight;
        if (!fullBleed) {
            if (cachedMaxHeight == 0) {
                int displayHeight = DisplayUtil.getDisplayHeight(getContext());
                cachedMaxHeight = displayHeight - getPaddingTop() - getPaddingBottom();
            }
            // Only use the fill height when close, but avoid expanding by huge ratio
            int desiredAndClampedHeight = contentLayout.getMeasuredHeight() + actionBar.getMeasuredHeight();
            int maxItemHeight = cachedMaxHeight;
            // With cachedMaxHeight 1000, a content-plus-action-bar height of 750 gives a ratio of
            // 0.75 and snaps to 1000. A height of 600 gives 0.6 and stays 600, and 1200 exceeds
            // the maximum and stays 1200.
            measuredHeight = desiredAndClampedHeight <= maxItemHeight && ((float) desiredAndClampedHeight) / ((float) maxItemHeight) >= 0.7 ?
                    maxItemHeight : desiredAndClampedHeight;
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
}
