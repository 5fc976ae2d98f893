/*
 * Fills one commentary row (avatar, author line, linked body text and an action footer) from a
 * feed item. bindCommentary and bindFeedItem are the two entry points, and each runs the same
 * avatar, header, body and footer steps in that order. bindFeedItem also stores the section and
 * the liked state, and shows a tweet badge for twitter items. For twitter items the footer gains
 * tappable reply and like/unlike spans; the like span flips the held liked flag and reports it to
 * the LikeListener. refreshFooter rebuilds only the footer from the held item, so it needs a prior
 * bind.
 */
package flipboard.gui.comments;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionMetricFormatter;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import android.text.format.DateUtils;
import flipboard.util.FLTextUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;

import app.AppResources.IdRes;
import app.AppResources.ColorIds;
import app.AppResources.StringRes;

import app.util.AndroidUtilsKt;
import app.util.DisplayUtil;

public class CommentaryViewHolder extends RecyclerView.ViewHolder {
    public interface LikeListener {
        void onLikeChanged(FlipboardActivity activity, boolean like);
    }

    /**
     * Receives each tap on the like span together with the new liked value.
     */
    private LikeListener likeListener;
    private FLMediaView avatar;
    private TextView headerText;
    private TextView bodyText;
    private FLTextView footerText;
    private FlipboardActivity activity;
    private String separator;
    private String unlikeLabel;
    private String likeLabel;
    /**
     * Set only by bindFeedItem and passed to the reply share action; bindCommentary leaves it as
     * it was.
     */
    private Section section;
    private String replyLabel;
    private FeedItem item;
    private AttributionBadgeView attributionBadge;
    /**
     * Local like state that the like span toggles; only bindFeedItem seeds it from the item.
     */
    private boolean liked;

    /**
     * Looks up the row's views and reads the separator and action labels once, so each bind reuses
     * them.
     */
    public CommentaryViewHolder(LikeListener likeListener, View itemView) {
        super(itemView);
        this.likeListener = likeListener;
        avatar = (FLMediaView) itemView.findViewById(IdRes.commentary_avatar);
        attributionBadge = (AttributionBadgeView) itemView.findViewById(IdRes.commentary_badge);
        headerText = (TextView) itemView.findViewById(IdRes.commentary_header);
        bodyText = (TextView) itemView.findViewById(IdRes.commentary_body);
        footerText = (FLTextView) itemView.findViewById(IdRes.commentary_footer);
        // The host activity comes from the view's context and is used for theme colors, resources
        // and image loading.
        activity = (FlipboardActivity) DisplayUtil.findActivity(itemView.getContext());
        separator = itemView.getResources().getString(StringRes.separator);
        unlikeLabel = itemView.getResources().getString(StringRes.unlike);
        likeLabel = itemView.getResources().getString(StringRes.like);
        replyLabel = itemView.getResources().getString(StringRes.reply);
    }

    private void bindAvatar(FeedItem item) {
        // A 40-sized placeholder built from the author's display name is shown when there is no
        // image URL, and while the remote image loads.
        Drawable placeholder = SectionMetricFormatter.createAvatarPlaceholder(
                activity,
                item.getAuthorDisplayName(),
                40);
        if (item.getAuthorImage() == null || item.getAuthorImage().getSmallestAvailableUrl() == null) {
            avatar.setDrawable(placeholder);
        } else {
            ImageManager.createBuilder(activity)
                    .load(item.getAuthorImage().getSmallestAvailableUrl())
                    .circleCrop()
                    .placeholderDrawable(placeholder)
                    .into(avatar);
        }
    }

    private void bindBody(FeedItem item) {
        // A null item or empty text hides the body entirely instead of leaving a blank line.
        if (item == null || TextUtils.isEmpty(item.getText())) {
            bodyText.setVisibility(View.GONE);
        } else {
            bodyText.setVisibility(View.VISIBLE);
            // Section links in the text become tappable spans coloured with the theme's body link
            // color.
            bodyText.setText(FLTextUtil.createLinkedText(
                    item.getText(),
                    item.getSectionLinks(),
                    null,
                    null,
                    "socialCard",
                    AndroidUtilsKt.getThemeColor(activity, ColorIds.bodyLinkColor),
                    null));
        }
    }

    private void bindHeader(FeedItem item) {
        headerText.setText(SectionMetricFormatter.buildAuthorLine(activity, item));
        // Without a link movement method, clickable spans in the author line would not respond to
        // taps.
        headerText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bindCommentary(CommentaryResult.Item item) {
        this.item = item.item;
        bindAvatar(this.item);
        bindHeader(this.item);
        bindBody(this.item);
        bindFooter(this.item, item.likeCount, item.shareCount, item.commentCount);
    }

    public void bindFeedItem(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        this.liked = item.isLiked();
        bindAvatar(this.item);
        bindHeader(this.item);
        bindBody(this.item);
        bindFooter(this.item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);

        if ("twitter".equals(item.getService())) {
            attributionBadge.setVisibility(View.VISIBLE);
            attributionBadge.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            attributionBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the footer as a chain of parts joined by the separator. For example, a dated item
     * with likeCount 3, shareCount 0 and commentCount 1 gives the relative time, separator, like
     * text, separator, comment text. The share part is skipped because its count is 0.
     */
    void bindFooter(FeedItem item, int likeCount, int shareCount, int commentCount) {
        // A null item hides the footer and returns before any text is built.
        if (item == null) {
            footerText.setVisibility(View.GONE);
            return;
        } else {
            footerText.setVisibility(View.VISIBLE);
        }
        SpannableStringBuilder footerBuilder = new SpannableStringBuilder();
        // dateCreated is in seconds and is scaled to milliseconds for DateUtils; a value of 0 or
        // less adds no time. Each later part starts with a separator, so an undated footer begins
        // with one.
        if (item.getDateCreated() > 0) {
            footerBuilder.append(DateUtils.getRelativeTimeSpanString(itemView.getContext(), item.getDateCreated() * DateUtils.SECOND_IN_MILLIS, true));
        }
        if (likeCount > 0) {
            footerBuilder.append(separator);
            footerBuilder.append(SectionMetricFormatter.formatCount(activity.getResources(), likeCount, StringRes.like_count_one, StringRes.like_count_other));
        }
        if (shareCount > 0) {
            footerBuilder.append(separator);
            footerBuilder.append(SectionMetricFormatter.formatCount(activity.getResources(), shareCount, StringRes.share_count_one, StringRes.share_count_other));
        }
        if (commentCount > 0) {
            footerBuilder.append(separator);
            footerBuilder.append(SectionMetricFormatter.formatCount(activity.getResources(), commentCount, StringRes.comment_count_one, StringRes.comment_count_other));
        }
        if ("twitter".equals(item.getService())) {
            if (item.getCanShare()) {
                footerBuilder.append(separator);
                SpannableString replyString = new SpannableString(replyLabel);
                // The reply span opens the share flow with a login check. It uses the tapped
                // view's context as the activity.
                replyString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        FlipboardActivity activity = ((FlipboardActivity) v.getContext());
                        SocialActions.shareWithLoginCheck(activity, section, item, "social_card");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Drops the default link underline and uses the theme's action link color
                        // for both action spans.
                        ds.setUnderlineText(false);
                        ds.linkColor = AndroidUtilsKt.getThemeColor(activity, ColorIds.actionLinkColor);
                    }
                }, 0, replyString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                footerBuilder.append(replyString);
            }
            // The like action is offered only to a logged-in user and only when the item allows
            // liking.
            if (!FlipboardManager.getInstance().getUser().isNotLoggedIn() && item.getCanLike()) {
                footerBuilder.append(separator);
                // The label is chosen from item.isLiked() at build time, not from the held liked
                // flag.
                SpannableString likeString = new SpannableString(item.isLiked() ? unlikeLabel : likeLabel);
                likeString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        // Flips the held flag first so the listener receives the new state: false
                        // becomes true on the first tap.
                        liked = !liked;
                        likeListener.onLikeChanged(activity, liked);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.linkColor = AndroidUtilsKt.getThemeColor(activity, ColorIds.actionLinkColor);
                    }
                }, 0, likeString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                footerBuilder.append(likeString);
            }
        }
        footerText.setText(footerBuilder);
    }

    /**
     * Posts the rebuild to the main thread because it touches views. The counts are read from the
     * held item's commentary when the task runs, so a bind must have set the item first.
     */
    public void refreshFooter() {
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindFooter(item, CommentaryViewHolder.this.item.getCommentary().likeCount,
                        item.getCommentary().shareCount,
                        item.getCommentary().commentCount);
            }
        });
    }
}
