/*
 * Lays out one image feed item as a card made of an image, an optional video play button, a topic
 * tag, a bottom layout, a dark overlay strip and an action bar. bindItem fills the children from
 * the item and must run before the first measure, because onMeasure reads the item's image.
 * onMeasure compares the image's aspect ratio with the container's to set wideImage, which full
 * bleed forces on. That flag picks the dark styling and decides whether the image fills the
 * content area or only the space above the bottom parts; onLayout and isInteractive then read it.
 * onLayout stacks the action bar and bottom layout upward from the bottom edge and places the
 * image above them.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.AppResources.ColorIds;
import app.AppResources.ColorRes;
import app.AppResources.DrawableResIds;
import app.AppResources.IdRes;
import app.AppResources.ResIds;
import app.AppResources.StringRes;
import app.util.AndroidUtilsKt;
import app.util.DisplayUtil;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionMetricFormatter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.ImageManager;

import java.util.Collections;
import java.util.List;

public class ImageItemViewPhone extends ViewGroup implements SectionItem, View.OnClickListener, View.OnLongClickListener {
    private FeedItem item;
    private FLMediaView imageView;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    private LinearLayout bottomLayout;
    private FLMediaView socialIcon;
    private FLTextView descriptionView;
    private View imageOverlay;
    private ImageButton videoButton;

    /**
     * Left inset for the topic tag, read from resources when the view is constructed.
     */
    private final int textMargin = getResources().getDimensionPixelSize(ResIds.item_text_margin);
    /**
     * Spacing used as the gap between the image and the bottom parts, and as the space reserved at
     * the bottom when the action bar is hidden; onMeasure shadows it with a local of the same
     * name.
     */
    private int actionBarHeight;
    private int topPadding;
    /**
     * Set on each onMeasure and read by onLayout and isInteractive; false until the first measure.
     */
    private boolean wideImage;
    /**
     * Forces the dark style even when the image is not wide; it takes effect at the next measure.
     */
    private boolean inverted;
    private Section section;
    private boolean fullBleed = false;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compares the image's aspect ratio with that of a screen area given as fractions of the
     * screen width and height; dividing both sides by density cancels out in the ratio. For
     * example, a 1080x1920 screen with fractions 1 and 0.5 gives 1080/960 = 1.125. An image ratio
     * of 1.5 then differs by 0.375 and matches, while 1.6 differs by 0.475 and does not. An item
     * with no image gives false.
     */
    public static boolean matchesScreenAspect(FeedItem item, float widthFraction, float heightFraction) {
        Image image = item.getAvailableImage();
        if (image != null) {
            float screenDensity = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            float areaWidth = (float) DisplayUtil.getScreenWidth() * widthFraction / screenDensity;
            float areaHeight = (float) DisplayUtil.getScreenHeight() * heightFraction / screenDensity;
            float areaAspectRatio = areaWidth / areaHeight;

            if (Math.abs(image.aspectRatio() - areaAspectRatio) < 0.4f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins title, author and subtitle with the separator string: for title "A", author "B" and
     * subtitle "C" the result is A, separator, B, separator, C. The title falls back to
     * getFallbackTitle when the stripped title is null.
     */
    private CharSequence buildDescription(FeedItem item) {
        String title = item.getStrippedTitle();
        if (title == null) {
            title = SectionMetricFormatter.getFallbackTitle(item);
        }
        SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(title)) {
            descriptionBuilder.append(title);
        }

        FeedItem sourceItem = item.getPrimaryItem().findOriginal();

        if (!TextUtils.isEmpty(descriptionBuilder)) {
            descriptionBuilder.append(getResources().getText(StringRes.text_separator));
        }

        CharSequence author;
        FeedSectionLink authorParentLink = sourceItem.getAuthorSectionLink();
        // The author becomes a link only when an author section link exists and its remote id does
        // not contain the current section's remote id. This reads the section field, so bindItem
        // sets that field before calling here.
        if (authorParentLink != null && !authorParentLink.remoteid.contains(section.getRemoteId())) {
            List<FeedSectionLink> profileLinks = Collections.singletonList(authorParentLink);
            author = FLTextUtil.createLinkedText(
                    sourceItem.getAuthorDisplayName(),
                    profileLinks,
                    this.section,
                    null,
                    "detail",
                    ContextCompat.getColor(getContext(), ColorRes.author_link),
                    null);
        } else {
            author = sourceItem.getAuthorDisplayName();
        }

        if (author != null) {
            descriptionBuilder.append(author);
        }

        // The subtitle gets a leading separator only when text already comes before it.
        String subText = SectionMetricFormatter.getSubtitle(item);
        if (!TextUtils.isEmpty(subText)) {
            if (!TextUtils.isEmpty(descriptionBuilder)) {
                descriptionBuilder.append(getResources().getText(StringRes.text_separator));
            }
            descriptionBuilder.append(subText);
        }
        return descriptionBuilder;
    }

    @Override
    public void bindItem(Section section, final FeedItem item) {
        this.item = item;
        this.section = section;
        setTag(item);

        // The video button of an earlier bind is removed; a video item gets a new one.
        removeView(videoButton);
        videoButton = null;
        if (item.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackground(null);
            videoButton.setImageResource(DrawableResIds.video_play_icon);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            // The placeholder color shows until the image has loaded.
            ImageManager.createBuilder(getContext()).placeholder(ColorRes.image_placeholder).load(image).into(imageView);

            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                // Videos without known image dimensions are sized as 1280x720
                imageView.setImageSize(1280, 720);
            }
        } else {
            imageView.setImageResource(ColorRes.image_placeholder);
        }
        // Premium items hide the action bar, which makes measure and layout fall back to the
        // reserved actionBarHeight spacing.
        if (item.isPremium()) {
            actionBar.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.bind(section, item);
        }
        // Retweets put the original text into the action bar caption and clear descriptionView of
        // any earlier bind.
        if (item.getPrimaryItem().isRetweetText()) {
            descriptionView.setText(null);
            FeedItem sourceItem = item.getPrimaryItem().findOriginal();
            String description = sourceItem.getPlainText();
            if (!TextUtils.isEmpty(description)) {
                actionBar.setCaption(sourceItem, description);
            }
        } else {
            descriptionView.setText(buildDescription(item));
        }

        // The topic tag appears only for a topic link with a non-empty title; otherwise it is
        // hidden, so measure and layout skip it.
        FeedSectionLink topic = item.getTopicSectionLink();
        if (topic != null && !TextUtils.isEmpty(topic.title)) {
            topicTagView.bindTopic(section, item, topic);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }

        topicTagView.setSelected(true);

        FeedItem sourceItem = item.getPrimaryItem().findOriginal();
        ConfigService socialService = FlipboardManager.getInstance().getConfigService(sourceItem.socialServiceName());
        // The social logo needs a known config service with an icon and a source service other
        // than "twitter" and "googlereader".
        boolean showSocialLogo = socialService != null && !"twitter".equals(sourceItem.getService()) && !"googlereader".equals(sourceItem.getService()) && socialService.getIcon() != null;
        if (showSocialLogo) {
            ImageManager.createBuilder(getContext()).loadUrl(socialService.getIcon()).into(socialIcon);
            socialIcon.setVisibility(View.VISIBLE);
        } else {
            socialIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setClickListener(int index, OnClickListener onClickListener) {
        // Only index 0 is handled, by wiring the action bar's visible flip button; other indexes
        // do nothing.
        switch (index) {
            case 0:
                View iconView = actionBar.visibleFlipButton(index);
                if (iconView != null) {
                    iconView.setOnClickListener(onClickListener);
                }
                break;
        }
    }

    @Override
    public boolean isItemVisible(int index) {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    /**
     * Reflects wideImage from the last measure, so it is false before the view is first measured.
     */
    @Override
    public boolean isInteractive() {
        return wideImage;
    }

    /**
     * Forwards clicks from the image and the video button, so listeners set on this card react to
     * them.
     */
    @Override
    public void onClick(View view) {
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onFinishInflate() {
        // Requires an Activity context; the registration below lets the long click forwarded by
        // onLongClick open this view's context menu.
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        imageView = (FLMediaView) findViewById(IdRes.image_item_image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);

        actionBarHeight = getResources().getDimensionPixelSize(ResIds.item_action_bar_height);
        imageOverlay = findViewById(IdRes.image_item_overlay);
        actionBar = (ItemActionBar) findViewById(IdRes.item_action_bar);
        topicTagView = (TopicTagView) findViewById(IdRes.image_item_topic_tag);
        bottomLayout = (LinearLayout) findViewById(IdRes.image_item_bottom);
        socialIcon = (FLMediaView) findViewById(IdRes.image_item_service_icon);
        descriptionView = (FLTextView) findViewById(IdRes.image_item_description);

        topPadding = getResources().getDimensionPixelSize(ResIds.item_top_padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // h is the height inside the vertical padding, and the parts are stacked upward from it.
        final int h = b - t - getPaddingTop() - getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        final boolean hasActionBar = actionBar.getVisibility() != GONE;
        // Despite its name, this holds the action bar's top edge. For example, h of 1000 with a
        // visible 120 px action bar gives 880; a hidden bar reserves the actionBarHeight spacing
        // instead.
        int actionBarBottom = h - (hasActionBar ? actionBar.getMeasuredHeight() : actionBarHeight);
        if (hasActionBar) {
            actionBar.layout(0, actionBarBottom, actionBar.getMeasuredWidth(), actionBarBottom + actionBar.getMeasuredHeight());
        }

        int bottomHeight = bottomLayout.getMeasuredHeight();
        bottomLayout.layout(0, actionBarBottom - bottomHeight, bottomLayout.getMeasuredWidth(), actionBarBottom);

        // With a 200 px bottom layout, the edge moves from 880 to 680, which becomes the lower
        // limit of the image area.
        actionBarBottom -= bottomHeight;

        if (!wideImage) {
            int startTop = fullBleed ? paddingTop + topPadding : paddingTop;

            // Example with startTop 0, spacing 48 and a 400 px image: remainingSpace is 680 - 48 =
            // 632 and imageTop is max(316 - 200, 0) = 116. The max keeps a tall image from
            // starting above startTop.
            final int remainingSpace = actionBarBottom - actionBarHeight - startTop;
            final int imageTop = Math.max(startTop + remainingSpace / 2 - imageView.getMeasuredHeight() / 2, startTop);
            imageView.layout(paddingLeft, imageTop, paddingLeft + imageView.getMeasuredWidth(), imageTop + imageView.getMeasuredHeight());

            if (topicTagView.getVisibility() != View.GONE) {
                // Topic label ends one spacing above the image's bottom edge
                final int topicLabelBottom = imageTop + imageView.getMeasuredHeight() - actionBarHeight;
                // Continuing the example, the tag's bottom is 116 + 400 - 48 = 468.
                topicTagView.layout(textMargin, topicLabelBottom - topicTagView.getMeasuredHeight(),
                        textMargin + topicTagView.getMeasuredWidth(), topicLabelBottom);
            }
        } else {
            // A wide image was measured to the full content height, so the bottom layout and
            // action bar are laid out over its lower part.
            imageView.layout(paddingLeft, paddingTop, paddingLeft + imageView.getMeasuredWidth(), paddingTop + imageView.getMeasuredHeight());
            if (topicTagView.getVisibility() != View.GONE) {
                // Topic label ends one spacing above the bottom layout
                final int topicLabelBottom = actionBarBottom - actionBarHeight;
                topicTagView.layout(textMargin, topicLabelBottom - topicTagView.getMeasuredHeight(),
                        textMargin + topicTagView.getMeasuredWidth(), topicLabelBottom);
            }
        }

        if (imageOverlay.getVisibility() == View.VISIBLE) {
            // The overlay is aligned to the image's bottom edge; onMeasure makes it visible only
            // for a wide image with a visible action bar.
            imageOverlay.layout(0, imageView.getBottom() - imageOverlay.getMeasuredHeight(), imageOverlay.getMeasuredWidth(), imageView.getBottom());
        }

        if (videoButton != null) {
            // Centers the button on the image: horizontally within the image width measured from x
            // = 0, and vertically around the image's midpoint.
            int left = imageView.getMeasuredWidth() / 2 - videoButton.getMeasuredWidth() / 2;
            int top = imageView.getTop() + imageView.getMeasuredHeight() / 2 - videoButton.getMeasuredHeight() / 2;
            videoButton.layout(left, top, left + videoButton.getMeasuredWidth(), top + videoButton.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are taken as the final size, whatever the spec mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int contentWidth = width - getPaddingLeft() - getPaddingRight();
        final int contentHeight = height - getPaddingTop() - getPaddingBottom();

        // This local holds the measured action bar height when the bar is visible, and otherwise
        // the field's reserved spacing.
        final int actionBarHeight;
        if (actionBar.getVisibility() != View.GONE) {
            actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            actionBarHeight = actionBar.getMeasuredHeight();
        } else {
            actionBarHeight = this.actionBarHeight;
        }
        measureChild(bottomLayout, widthMeasureSpec, heightMeasureSpec);

        final float containerAspect = (float) width / (float) height;
        Image image = item.getAvailableImage();
        if (image != null) {
            // The test is one-sided: any image whose ratio is less than 0.4 above the container's
            // counts as wide. For a 1080x1920 container (0.5625), a 0.75 image gives 0.1875 and is
            // wide, a 0.3 image gives a negative value and is wide, and a 1.5 image gives 0.9375
            // and is not.
            wideImage = (float) image.getOriginal_width() / (float) image.getOriginal_height() - containerAspect < 0.4f;
            wideImage = fullBleed || wideImage;
        } else {
            wideImage = false;
        }

        // The dark style inverts the action bar and the description and makes the text white;
        // otherwise the description uses the theme's item text color.
        boolean imageViewStyleDark = wideImage || inverted;
        actionBar.setInverted(imageViewStyleDark);
        descriptionView.setInverted(imageViewStyleDark);
        descriptionView.setTextColor(imageViewStyleDark ? Color.WHITE : AndroidUtilsKt.getThemeColor(getContext(), ColorIds.item_text_color));

        if (wideImage) {
            imageView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            if (actionBar.getVisibility() != View.GONE) {
                imageOverlay.setVisibility(VISIBLE);
                // The overlay is 1.5 times the action bar's height, for example 180 px for a 120
                // px bar.
                imageOverlay.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
            } else {
                imageOverlay.setVisibility(GONE);
            }
        } else {
            // Space left for a non-wide image after the action bar, the bottom layout and one gap;
            // for example, 1000 - 120 - 200 - 48 = 632.
            int imageHeightSpace = contentHeight - actionBarHeight - bottomLayout.getMeasuredHeight() - this.actionBarHeight;
            imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeightSpace, MeasureSpec.AT_MOST));
            if (imageView.getMeasuredHeight() == 0) {
                // The image view measured itself with no height, so give it the available space exactly
                imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeightSpace, MeasureSpec.EXACTLY));
            }
            imageOverlay.setVisibility(GONE);
        }

        if (topicTagView.getVisibility() == VISIBLE) {
            // The tag may be as wide as the card and takes whatever height it needs.
            topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }
        if (videoButton != null) {
            videoButton.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
            );
        }

        // The card always takes the full spec size; the children only divide that space.
        setMeasuredDimension(width, height);
    }

    /**
     * Applied at the next measure, since nothing here requests a new layout.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Full bleed forces wideImage on at the next measure; nothing here requests a new layout.
     */
    public void setIsFullBleed(boolean isFullBleed) {
        this.fullBleed = isFullBleed;
    }
}
