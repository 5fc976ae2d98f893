/*
 * A compact attribution row for a feed item. It shows the item's price if it has one, otherwise an
 * author line in "author" mode or a topic tag in any other mode. A share icon opens the item's
 * overflow menu on phones. Construction inflates the layout, looks up the child views and reads a
 * style flag that bind passes to the author formatter. setInverted stores the state that bind
 * later uses to tint the share icon.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.AppResources;
import app.util.AndroidUtilsKt;
import app.util.CollectionUtils;
import app.util.DisplayUtil;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipUtil;

public class AttributionSmall extends LinearLayout implements AttributionView {
    /**
     * Read from the styleFlag attribute at construction, defaulting to false when it is not set.
     */
    private boolean flagFromStyle = false;
    private TopicTagView topicTagView;
    private FLChameleonImageView shareIcon;
    private FLTextView titleView;
    private boolean inverted;
    private boolean touchFeedbackDisabled;

    /**
     * Any value other than "author" makes bind show the topic tag instead of the author line.
     */
    String mode = "author";

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        int paddingVert = DisplayUtil.dpToPx(2.0F, getContext());
        // Start padding comes from a dimension resource, vertical padding is 2dp, and end padding
        // is zero.
        setPaddingRelative(getResources().getDimensionPixelSize(AppResources.ResIds.attribution_small_padding_start), paddingVert, 0, paddingVert);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.attribution_small, this);
        titleView = (FLTextView) findViewById(AppResources.IdRes.attribution_title);
        topicTagView = (TopicTagView) findViewById(AppResources.IdRes.attribution_topic);
        shareIcon = (FLChameleonImageView) findViewById(AppResources.IdRes.attribution_share_icon);
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, AppResources.AttrResIds.AttributionSmall);
        flagFromStyle = styledAttributes.getBoolean(AppResources.AttrResIds.AttributionSmall_styleFlag, flagFromStyle);
        styledAttributes.recycle();
    }

    private void tintShareIcon(boolean inverted) {
        FlipUtil.updateLikeView(shareIcon, inverted, false);
    }

    /**
     * Returns null for every sub-view id.
     */
    public View getView(int subView) {
        return null;
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        setTag(item);

        String itemPrice = item.getItemPrice();
        // A price takes precedence over both the author line and the topic tag.
        if (!TextUtils.isEmpty(itemPrice)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(itemPrice);
            topicTagView.setVisibility(GONE);
        } else if (mode.equals("author")) {
            CharSequence author = SectionMetricFormatter.formatAuthor(getContext(), section, item, 0, flagFromStyle, false, false);
            if (!CollectionUtils.isNullOrEmpty(author)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(author);
            } else {
                // INVISIBLE rather than GONE keeps the title's space in the row, yet
                // hasVisibleContent still counts it as empty.
                titleView.setVisibility(View.INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
            FeedSectionLink topic = item.getTopicSectionLink();
            if (topic != null && !TextUtils.isEmpty(topic.title)) {
                topicTagView.setVisibility(View.VISIBLE);
                topicTagView.bindTopic(section, item, topic);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // The share icon is shown for items that pass these checks and hidden for all others, so a
        // recycled view does not keep the icon of an earlier item.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getInstance().isPhone()) {
            shareIcon.setVisibility(VISIBLE);
            // Uses the inverted state stored by the last setInverted call, so that call should
            // come before bind to get the right tint.
            tintShareIcon(inverted);
            shareIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be a FlipboardActivity, or this cast throws when the icon
                    // is tapped.
                    FeedItemActions.showItemOverflowMenu((FlipboardActivity) getContext(), v, item, section, null, null, 0, true, true, false, false);
                }
            });
        } else {
            shareIcon.setVisibility(GONE);
            shareIcon.setOnClickListener(null);
        }

        // Mark high-quality content with an indicator icon
        Drawable highQualityIndicatorDrawable =  "high".equals(item.getContentQuality()) ? ContextCompat.getDrawable(getContext(), AppResources.DrawableResIds.high_quality_indicator) : null;
        // Any other quality value, including null, passes a null drawable and clears an indicator
        // left by an earlier item.
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(highQualityIndicatorDrawable, null, null, null);

    }

    public boolean hasVisibleContent() {
        return titleView.getVisibility() == View.VISIBLE || topicTagView.getVisibility() == View.VISIBLE || shareIcon.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        tintShareIcon(inverted);

        Context context = getContext();
        int textColor = inverted ? AndroidUtilsKt.getColorCompat(context, AppResources.ColorRes.inverted_text) : AndroidUtilsKt.getThemeColor(context, AppResources.ColorIds.text_secondary);
        titleView.setTextColor(textColor);
        // touchFeedbackDisabled is only read here, so it must be set before setInverted. Disabling
        // it later does not clear a background already set.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? AppResources.DrawableResIds.touch_background_inverted : AppResources.DrawableResIds.touch_background);
        }
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }
}
