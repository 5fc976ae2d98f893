/*
 * A deprecated attribution block for a feed item, drawing on fields kept by BaseSectionItemView.
 * bind fills a header, an avatar with title and service icon, an optional original-author row or a
 * list of referrers, caption and meta text, and inflates like, comment and share buttons into
 * childViews. updateAttribution then hides those buttons for Flipboard items and recolors the
 * caption. onMeasure stacks the text column beside the avatar and adds one row of buttons;
 * onLayout places each child in that same order. Child views are looked up in onFinishInflate, so
 * bind, measure and layout all rely on inflation having run first.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.AppResources;
import app.util.AndroidUtilsKt;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Deprecated: Do not use!
@Deprecated
public class AttributionServiceInfo extends BaseSectionItemView {
    private ImageView authorIcon;
    private FLStaticTextView authorName;
    private FLTextView captionText;
    private FLTextView headerText;
    private FLTextView metaText;
    /**
     * Holds the original author's icon and name, and is set only when bind shows the original
     * author. onLayout lays it out as a row only when both of those views are visible.
     */
    private List<View> nameViews;
    /**
     * Reset to false at each bind and set true by updateAttribution when the primary item is a
     * Flipboard item. bind reads it afterwards to hide the avatar in single-author sections.
     */
    private boolean flipboardItem;
    /**
     * Non-null only when bind shows the original author of a reshared item; in that case the
     * caption is hidden.
     */
    private FeedItem originalItem;
    /**
     * Created only when the item has more than one qualifying status referrer, and removed and
     * nulled at the start of each bind. Measure and layout skip it when it is null.
     */
    private ReferredByView referredByContainer;
    /**
     * When true, a click on the view does not open comments and no comment button is added. The
     * caption is shown with links and no practical line limit, the meta text uses the social card
     * color, and sharing reports "social_card".
     */
    boolean socialCard;

    public AttributionServiceInfo(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // In the layout editor there is no activity; otherwise the context must be a
        // FlipboardActivity, or this cast throws.
        activity = (isInEditMode()) ? null : (FlipboardActivity) context;
        childViews = new ArrayList<>();
        setOnClickListener(new OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   // A tap anywhere on the block opens the comments of the primary
                                   // item, except on social cards.
                                   if (!socialCard) {
                                       SocialActions.openComments(socialItem,
                                                                           section,
                                                                           activity,
                                                                           "layout_button",
                                                                           false);
                                   }
                               }
                           }

        );
    }

    /**
     * Counts referrers that are status items with an author section link and an author image that
     * has a valid URL, and returns as soon as a second one is found. For example, with referrers
     * [valid status, non-status, valid status] the loop returns true at the third entry. No
     * referrers, or only one match, returns false.
     */
    private static boolean hasMultipleStatusReferrers(FeedItem feedItem) {
        if (feedItem.hasReferredByItems()) {
            int numFound = 0;
            int size = feedItem.getReferredByItems().size();
            for (int i = 0; i < size; i++) {
                FeedItem item = feedItem.getReferredByItems().get(i);
                if (item.isStatus() && item.getAuthorSectionLink() != null && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                    numFound++;
                }
                if (numFound > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the views from the item and adds like, comment and share buttons as needed. Each call
     * first removes the buttons and the ReferredByView of the item bound before, and forgets its
     * original item and whether it was a Flipboard item.
     */
    @Override
    public void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        setTag(feedItem);
        // Buttons from the previous bind are removed from the layout and the list is emptied
        // before new ones are added.
        for (View button : childViews) {
            removeView(button);
        }
        childViews.clear();
        removeView(referredByContainer);
        referredByContainer = null;
        originalItem = null;
        flipboardItem = false;
        final FeedItem item = feedItem;
        // The primary item drives the avatar, title, buttons, caption and meta text, while the
        // header, the view tag and the like action use the bound item itself.
        socialItem = item.getPrimaryItem();

        // One color is computed here and reused for the header, the linked caption and, unless on
        // a social card, the meta text.
        int color;
        if (inverted) {
            color = ContextCompat.getColor(getContext(), AppResources.ColorRes.inverted_text);
        } else {
            color = AndroidUtilsKt.getThemeColor(getContext(), AppResources.ColorIds.text_secondary);
        }
        CharSequence headerString = SectionMetricFormatter.formatHeader(feedItem, section,
                                                                        "sectionLink",
                                                                        color
        );
        if (TextUtils.isEmpty(headerString)) {
            headerText.setVisibility(View.GONE);
        } else {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(headerString);
        }

        // With neither a service item nor a social card, only the avatar is hidden and the rest of
        // bind is skipped, so no buttons are added.
        if (!(feedItem.hasServiceItem() || socialCard)) {
            imageView.setVisibility(View.GONE);
        } else {
            FeedItem parent = socialItem.findOriginal();
            FlipboardManager fm = FlipboardManager.getInstance();
            ConfigService config = fm.getConfigService(socialItem.socialServiceName());
            FeedSectionLink link;
            // With two or more qualifying referrers, the referrer list takes the avatar's place.
            // Title, buttons, caption and meta handling in the branch below are then skipped.
            if (hasMultipleStatusReferrers(item)) {
                referredByContainer = new ReferredByView(getContext());
                referredByContainer.setItems(item.getReferredByItems());
                addView(referredByContainer);
                imageView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(VISIBLE);
                link = feedItem.getAuthorSectionLink();
                // When the item is its own primary item and has an author section link, the title
                // and avatar come from that link and the service icon is hidden.
                if (feedItem == this.socialItem && link != null) {
                    textView.setText(link.title);
                    if (link.image != null) {
                        imageView.setVisibility(View.VISIBLE);
                        ImageManager.createBuilder(activity)
                                .withDefaults()
                                .load(link.image)
                                .into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                    mediaView.setVisibility(View.GONE);
                } else {
                    boolean isFlipboard =
                            socialItem.getService() != null && socialItem.getService().equals(
                                    "flipboard");

                    // The original-author row is shown only off social cards, when the original
                    // differs from the primary item and the service is not "flipboard". Setting
                    // originalItem here also hides the caption further down.
                    if (!socialCard && parent != this.socialItem && !isFlipboard) {
                        originalItem = parent;
                        String originalAuthor = parent.getAuthorDisplayName();
                        if (!TextUtils.isEmpty(originalAuthor)) {
                            authorName.setVisibility(View.VISIBLE);
                            authorIcon.setVisibility(View.VISIBLE);
                            authorName.setText(originalAuthor);
                        } else {
                            authorName.setVisibility(View.GONE);
                            authorIcon.setVisibility(View.GONE);
                        }
                        nameViews = Arrays.asList(authorIcon, authorName);
                        config = fm.getConfigService(socialItem.socialServiceName());
                    }

                    // A missing author image, or one without an image URL, falls back to the
                    // avatar placeholder.
                    if (!(socialItem.getAuthorImage() == null || socialItem.getAuthorImage().getImage() == null)) {
                        ImageManager.createBuilder(activity)
                                .withDefaults()
                                .load(socialItem.getAuthorImage().getImage())
                                .placeholder(AppResources.DrawableResIds.avatar_placeholder)
                                .into(imageView);
                    } else {
                        imageView.setImageResource(AppResources.DrawableResIds.avatar_placeholder);
                    }
                    textView.setText(socialItem.getAuthorDisplayName());
                    // The service icon appears only for a named service other than "googlereader"
                    // or "flipboard" whose config has a 32-pixel icon URL.
                    if (socialItem.getService() != null &&
                            !socialItem.getService().equals("googlereader") && !isFlipboard &&
                            config != null && config.icon32URL != null) {
                        ImageManager.createBuilder(getContext()).load(config.icon32URL).into(mediaView);
                        mediaView.setVisibility(VISIBLE);
                    } else {
                        mediaView.setVisibility(GONE);
                    }

                }
                final FeedSectionLink sectionLink = socialItem.getAuthorSectionLink();
                // The avatar opens the author's section only when the link carries a remote id.
                if (sectionLink != null && sectionLink.remoteid != null) {
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SectionLauncher.fromSectionLink(sectionLink)
                                    .openSection(getContext(),
                                                 "layout");
                        }
                    });
                }


                // The like button is added only for logged-in users on likeable items. Its click
                // handles the like for the bound item and then refreshes the attribution.
                if (!FlipboardManager.getInstance().getUser().isNotLoggedIn() && socialItem.getCanLike()) {
                    likeButton = (AttributionButtonWithText) inflate(activity,
                                                                           AppResources.LayoutRes.attribution_button_with_text, null
                    );
                    likeButton.setId(AppResources.IdRes.attribution_like);
                    addView(likeButton);
                    childViews.add(likeButton);
                    likeButton.setTag(socialItem);
                    likeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialActions.handleLikeButton(AttributionServiceInfo.this.feedItem,
                                                           activity,
                                                           section,
                                                           "layout"
                            );
                            updateAttribution();
                        }
                    });
                }

                // The comment button's tag is the bound item, while its click opens the comments
                // of the primary item.
                if (socialItem.getCanReply() && !socialCard) {
                    commentButton = (AttributionButtonWithText) inflate(activity,
                                                                              AppResources.LayoutRes.attribution_button_with_text, null
                    );
                    commentButton.setId(AppResources.IdRes.attribution_comment);
                    addView(commentButton);
                    childViews.add(commentButton);
                    commentButton.setTag(item);
                    commentButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialActions.openComments(socialItem,
                                                                section,
                                                                activity,
                                                                "layout_button",
                                                                true
                            );
                        }
                    });
                }

                // Whether to share is decided from the primary item and the service config fetched
                // above, so it can be null when no config exists for that service.
                if (socialItem.canShare(config)) {
                    shareButton = (AttributionButtonWithText) inflate(activity,
                                                                            AppResources.LayoutRes.attribution_button_with_text, null
                    );
                    shareButton.setId(AppResources.IdRes.attribution_share);
                    addView(shareButton);
                    childViews.add(shareButton);
                    shareButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialActions.shareWithLoginCheck(activity,
                                                              section,
                                                              item,
                                                              socialCard
                                                              ? "social_card"
                                                              : "layout"
                            );
                        }
                    });
                }

                // Counts are updated only when the item can take replies or likes, which are the
                // only cases that can have added buttons showing them.
                if (socialItem.getCanReply() || socialItem.getCanLike()) {
                    updateCounts(socialItem.getCommentary());
                }
                String caption = socialItem.getPlainText();
                // The caption is hidden when the item asks for it, when the original-author row is
                // shown, or when the text is null or empty.
                if (item.getHideCaptionInAttribution() ||
                        originalItem != null ||
                        (caption == null ||
                         caption.length() <= 0)) {
                    captionText.setVisibility(GONE);
                } else {
                    if (socialCard) {
                        // On social cards the caption has no practical line limit, and its section
                        // links are turned into tappable spans using the shared color.
                        captionText.setMaxLines(100000);
                        captionText.setText(FLTextUtil.createLinkedText(caption,
                                                                  socialItem.getSectionLinks(),
                                                                  section,
                                                                  item.getFlintAd(),
                                                                  "sectionLink",
                                                                  color,
                                                                  null
                        ));
                    } else {
                        captionText.setText(caption);
                    }
                    captionText.setVisibility(View.VISIBLE);
                }

                int tempColor = color;
                if (socialCard) {
                    tempColor = ContextCompat.getColor(getContext(), AppResources.ColorRes.social_card_meta);
                }
                CharSequence metaString = SectionMetricFormatter.formatMeta(socialItem, section,
                                                                            "sectionLink",
                                                                            tempColor,
                                                                            socialCard
                );

                if (TextUtils.isEmpty(metaString)) {
                    metaText.setVisibility(GONE);
                } else {
                    metaText.setVisibility(VISIBLE);
                    metaText.setText(metaString);
                }
                // updateAttribution must run before the check below, because it is what sets
                // flipboardItem for this item.
                initialized = false;
                updateAttribution();
                // In a single-author section, Flipboard items lose the avatar, and the title too
                // when there is no caption.
                if (section.isSingleAuthor() && !this.socialCard && this.flipboardItem) {
                    imageView.setVisibility(GONE);
                    if (captionText.getVisibility() == GONE) {
                        textView.setVisibility(GONE);
                    }
                } else if (metaText.getText().toString().startsWith(textView.getText().toString())) {
                    textView.setVisibility(GONE);
                }
                // The item's hide-avatar flag is applied last, so it overrides every earlier
                // choice to show the avatar.
                if (feedItem.getHideAvatar()) {
                    imageView.setVisibility(GONE);
                }
            }
        }
    }


    @Override
    protected void updateAttribution() {
        super.updateAttribution();
        // Returns early when no item has been bound, leaving the caption color unchanged.
        if (socialItem == null) {
            return;
        }

        if (socialItem.isFlipboardItem()) {

            // Remove buttons from Flipboard items.
            for (View view : childViews) {
                // Buttons stay attached but GONE, so measure skips them and layout finds no
                // visible button.
                view.setVisibility(GONE);
            }
            flipboardItem = true;
        }

        Context context = getContext();
        captionText.setTextColor(inverted ? AndroidUtilsKt.getColorCompat(context, AppResources.ColorRes.inverted_caption)
                                              : AndroidUtilsKt.getThemeColor(context, AppResources.ColorIds.text_primary));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(AppResources.IdRes.attribution_avatar);
        textView = (FLTextView) findViewById(AppResources.IdRes.attribution_title);
        mediaView = (FLMediaView) findViewById(AppResources.IdRes.attribution_service_icon);
        metaText = (FLTextView) findViewById(AppResources.IdRes.attribution_meta);
        captionText = (FLTextView) findViewById(AppResources.IdRes.attribution_caption);
        authorIcon = (ImageView) findViewById(AppResources.IdRes.attribution_original_author_icon);
        authorName = (FLStaticTextView) findViewById(AppResources.IdRes.attribution_original_author_name);
        headerText = (FLTextView) findViewById(AppResources.IdRes.attribution_header);
    }

    /**
     * Lays children out top to bottom using the sizes from onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = padding;
        // This value becomes the avatar's right edge, at padding plus its measured height. It is
        // computed before the header shifts top, so the header does not move the avatar's left
        // column.
        int bottom = top + imageView.getMeasuredHeight();
        if (headerText.getVisibility() != View.GONE) {
            headerText.layout(padding,
                              top,
                              padding + headerText.getMeasuredWidth(),
                              top + headerText.getMeasuredHeight()
            );
            top += headerText.getMeasuredHeight() + padding;
        }
        int imageHeight = top;
        if (imageView.getVisibility() != View.GONE) {
            // The avatar's bottom is its top plus its measured width. With padding 8 and a 40 by
            // 40 avatar under no header, it spans 8 to 48 both ways.
            imageView.layout(padding,
                             imageHeight,
                             bottom,
                             imageHeight + imageView.getMeasuredWidth()
            );
        }
        if (!(referredByContainer == null || referredByContainer.getVisibility() == View.GONE)) {
            // The referrer list is placed at the avatar's top, in the slot the avatar would take.
            referredByContainer.layout(padding,
                                       imageHeight,
                                       padding + referredByContainer.getMeasuredWidth(),
                                       imageHeight + referredByContainer.getMeasuredHeight()
            );
        }

        boolean isButtonsGone = true;
        for (View child : childViews) {
            if (child.getVisibility() != View.GONE) {
                isButtonsGone = false;
                break;
            }
        }

        // With no visible button, an avatar, and only a short text block beside it, the text is
        // shifted down to sit near the avatar's middle. For example, with avatar 40, title 20 and
        // meta measured 0, the text moves down by 20 - 10 - 0 = 10.
        if (isButtonsGone) {
            if (imageView.getVisibility() != View.GONE && (textView.getVisibility() == View.GONE ||
                    metaText.getVisibility() == View.GONE) &&
                    captionText.getVisibility() == View.GONE &&
                    authorIcon.getVisibility() == View.GONE) {
                imageHeight += imageView.getMeasuredHeight() / 2
                        - textView.getMeasuredHeight() / 2
                        - metaText.getMeasuredHeight() / 2;
            }
        }
        // The text column starts one padding right of the avatar, or at padding when there is no
        // avatar; with the 8 to 48 avatar above it starts at 56.
        if (imageView.getVisibility() != View.GONE) {
            l = bottom + padding;
        } else {
            l = padding;
        }
        r = l + textView.getMeasuredWidth();
        bottom = imageHeight + textView.getMeasuredHeight();
        textView.layout(l, imageHeight, r, bottom);

        // The service icon follows the title after itemSpacing and is centered on the title's
        // height; for a title 20 high and an icon 16 high it sits 2 below the title's top.
        int mediaLeft = r + itemSpacing;
        int mediaRight = mediaView.getVisibility() != View.GONE ? mediaLeft + mediaView
                .getMeasuredWidth() : r;
        int mediaTop = imageHeight + ((textView.getMeasuredHeight() - mediaView
                .getMeasuredHeight()) /
                2);
        mediaView.layout(mediaLeft, mediaTop, mediaRight, mediaTop + mediaView.getMeasuredHeight());
        if (metaText.getVisibility() != View.GONE) {
            bottom = imageHeight + textView.getMeasuredHeight() + metaText.getMeasuredHeight();
            metaText.layout(l, imageHeight + textView.getMeasuredHeight(),
                            l + metaText.getMeasuredWidth(),
                            bottom
            );
        } else {
            bottom = imageHeight + textView.getMeasuredHeight();
        }
        if (captionText.getVisibility() != GONE) {
            int captionLeft = l;
            // When both title and meta are shown, the caption spans from the left padding under
            // the avatar and starts at least itemSpacing below the avatar's bottom. Otherwise it
            // stays in the text column.
            if (textView.getVisibility() != GONE && metaText.getVisibility() != GONE) {
                captionLeft = padding;
                bottom = Math.max(imageView.getBottom() + itemSpacing, bottom);
            }
            captionText.layout(captionLeft, bottom, captionLeft + captionText.getMeasuredWidth(), bottom + captionText.getMeasuredHeight());
            bottom += captionText.getMeasuredHeight();
        }

        // The original-author row goes under the caption, and the button row goes itemSpacing
        // below that, using the heights returned by layoutRow.
        int authorRowBottom = bottom;
        if ((authorIcon.getVisibility() != GONE) && (authorName.getVisibility() != GONE)) {
            authorRowBottom += layoutRow(l, bottom, nameViews);
        }
        bottom = authorRowBottom + itemSpacing;
        layoutRow(l, bottom, childViews);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int buttonHeight = 0;
        int firstLineHeight = 0;
        int textWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (imageView.getVisibility() != View.GONE) {
            measureExactly(imageView);
        }
        if (mediaView.getVisibility() != View.GONE) {
            measureExactly(mediaView);
        }
        // The text column width is the full width less avatar, service icon, four paddings and two
        // item spacings. For example, 400 - 40 - 16 - 4·8 - 2·4 = 304.
        textWidth = (((textWidth - imageView.getMeasuredWidth()) -
                mediaView.getMeasuredWidth()) -
                (padding * 4)) -
                (itemSpacing * 2);

        if (referredByContainer != null && referredByContainer.getVisibility() != View.GONE) {
            referredByContainer.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The referrer list starts the column height; the title, meta, caption and author row
            // are added below it.
            firstLineHeight = 0 + referredByContainer.getMeasuredHeight();
        }
        if (textView.getVisibility() != View.GONE) {
            textView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            firstLineHeight += textView.getMeasuredHeight();
        }
        if (metaText.getVisibility() != View.GONE) {
            metaText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            firstLineHeight += metaText.getMeasuredHeight();
        }
        if (captionText.getVisibility() != View.GONE) {
            // A caption under the avatar gets the full width less two paddings and adds
            // itemSpacing above itself. A caption in the text column also gives up the avatar's
            // width and two more paddings.
            int captionWidth = MeasureSpec.getSize(widthMeasureSpec) - padding * 2;
            if (textView.getVisibility() != View.GONE && metaText.getVisibility() != View.GONE) {
                firstLineHeight += itemSpacing;
            } else {
                captionWidth -= imageView.getMeasuredWidth() + padding * 2;
            }
            captionText.measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            firstLineHeight += captionText.getMeasuredHeight();
        }
        if ((authorIcon.getVisibility() != GONE) && (authorName.getVisibility() != GONE)) {
            authorIcon.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            authorName.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            firstLineHeight += Math.max(authorName.getMeasuredHeight(), authorIcon
                    .getMeasuredHeight());
        }

        // The avatar and the text column share one band, so the band is as tall as the taller of
        // the two.
        if (imageView.getVisibility() != View.GONE) {
            firstLineHeight = Math.max(imageView.getMeasuredHeight(), firstLineHeight);
        }
        // The header is added after that comparison because it sits above the whole band, with one
        // padding below it.
        if (headerText.getVisibility() != View.GONE) {
            headerText.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            firstLineHeight += headerText.getMeasuredHeight() + padding;
        }
        // textWidth is reused here to hold the fixed button height.
        textWidth = getResources().getDimensionPixelSize(AppResources.ResIds.attribution_button_height);
        // Each visible button is measured at the fixed button height with free width, and the last
        // one measured sets the row height.
        for (View child : childViews) {
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY));
                buttonHeight = child.getMeasuredHeight();
            }
        }
        // Total height is top padding, the band and the button row, plus a bottom padding when a
        // title, meta or avatar is present. For example, 8 + 60 + 36 + 8 = 112.
        height = padding + (firstLineHeight + buttonHeight);
        if (textView.getVisibility() == View.VISIBLE || metaText.getVisibility() == View.VISIBLE || imageView
                .getVisibility() != View.GONE) {
            height += padding;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    public void setInverted(boolean inverted) {
        // Text colors are refreshed only when the state changes, but the background is set on
        // every call.
        if (inverted != this.inverted) {
            this.inverted = inverted;
            updateAttribution();
            captionText.setInverted(inverted);
            metaText.setInverted(inverted);
            headerText.setInverted(inverted);
            if (referredByContainer != null) {
                referredByContainer.setInverted(inverted);
            }
        }
        setBackgroundResource(inverted ? AppResources.DrawableResIds.touch_background_inverted
                                      : AppResources.DrawableResIds.touch_background);
    }
}
