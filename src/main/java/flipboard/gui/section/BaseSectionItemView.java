/*
 * Base view for section items that share attribution handling. Subclasses fill in the protected
 * views and items, and updateAttribution binds the like, comment and share buttons and the text
 * color from socialItem, redoing each binding only when its inputs have changed since the last
 * call. While the view is attached it observes the original of feedItem's primary item. Each
 * commentary change is posted through FlipboardManager and ends in updateCounts, which sets the
 * three counters and then re-runs updateAttribution. layoutRow and measureExactly are helpers for
 * subclasses' layout passes.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.R;
import app.util.AndroidUtilsKt;

import java.util.List;

public abstract class BaseSectionItemView extends ViewGroup implements FeedItem.CommentaryChangedObserver, AttributionView {
    /**
     * Both sizes are read from resources once, when the view is constructed.
     */
    protected final int padding = getResources().getDimensionPixelSize(R.dimen.standard_padding);
    protected final int itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_spacing);
    protected Section section;
    protected FeedItem feedItem;
    protected FeedItem socialItem;
    protected FLTextView textView;
    protected ImageView imageView;
    protected FLMediaView mediaView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected FlipboardActivity activity;
    protected List<View> childViews;
    protected boolean inverted;
    protected boolean initialized;
    /**
     * These three flags record the like state, the has-likes state and the inversion that
     * updateAttribution last bound. It compares them against the current values to skip rebinding
     * when nothing changed.
     */
    private boolean liked;
    private boolean hadLikes;
    private boolean wasInverted;

    public BaseSectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the layout params' width and height directly as EXACTLY sizes, so the caller must have
     * set both params to pixel values.
     */
    protected static void measureExactly(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        view.measure(
            MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
    }

    @Override
    public abstract void setInverted(boolean inverted);

    // Lays out views in the provided list in a row starting from (leftEdge, topEdge). Returns the
    // height of the row.
    protected int layoutRow(int leftEdge, int topEdge, List<View> views) {
        // The tallest height also counts GONE views, because this loop does not check visibility.
        int maxChildHeight = 0;
        for (View v : views) {
            maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight());
        }

        for (View v : views) {
            if (v.getVisibility() != View.GONE) {
                // Centers each view on the row's midline. For example, with topEdge 100, a tallest
                // child of 40 and a view of height 20, the offset is 100 + 20 - 10 = 110.
                int offset = maxChildHeight / 2 + topEdge - v.getMeasuredHeight() / 2;
                v.layout(leftEdge, offset, leftEdge + v.getMeasuredWidth(), offset + v.getMeasuredHeight());
                // Only visible views advance the x position, by their width plus itemSpacing.
                leftEdge += v.getMeasuredWidth() + itemSpacing;
            }
        }

        return maxChildHeight;
    }

    protected void updateAttribution() {
        if (socialItem == null) {
            return;
        }

        // A count above zero is the has-likes state that is compared with hadLikes below.
        boolean hasLikes = socialItem.getCommentary().likeCount > 0;
        String serviceName = socialItem.socialServiceName();
        if (serviceName == null) {
            // Items without a social service name fall back to the "flipboard" service
            // configuration.
            serviceName = "flipboard";
        }
        ConfigService configService = FlipboardManager.getInstance().getConfigService(serviceName);

        // The like button is rebound on the first call, when the like state flips, when likes
        // appear or disappear, or when inversion changes.
        if (!initialized
            || socialItem.isLiked() != liked
            || hasLikes != hadLikes
            || wasInverted != inverted) {
            liked = socialItem.isLiked();
            if (likeButton != null) {
                likeButton.bindAction(configService, AttributionButtonWithText.Action.like, liked, inverted);
            }

            hadLikes = hasLikes;
        }

        // The comment button, the share button and the text color depend only on inversion, so
        // they are rebound only on the first call or when inverted changes. textView must already
        // be set by this point.
        if (!initialized || wasInverted != inverted) {
            if (commentButton != null) {
                commentButton.bindAction(configService, AttributionButtonWithText.Action.comment, false, inverted);
            }
            if (shareButton != null) {
                shareButton.bindAction(configService, AttributionButtonWithText.Action.share, false, inverted);
            }

            Context context = getContext();
            textView.setTextColor(inverted ? AndroidUtilsKt.getColorCompat(context, R.color.white) : AndroidUtilsKt.getThemeColor(context, R.attr.colorPrimary));
        }
        // These are recorded last so the next call compares against the state that was just bound.
        initialized = true;
        wasInverted = inverted;
    }

    protected void updateCounts(CommentaryResult.Item item) {
        if (item != null) {
            if (commentButton != null) {
                commentButton.setNumber(item.commentCount);
            }
            if (likeButton != null) {
                likeButton.setNumber(item.likeCount);
            }
            if (shareButton != null) {
                shareButton.setNumber(item.shareCount);
            }
        }

        // Runs even when item is null, so the attribution still refreshes without touching the
        // counters.
        updateAttribution();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // Registers on the original of the primary item rather than on feedItem itself.
            // onDetachedFromWindow removes the observer from that same object.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // Hands the update to FlipboardManager.post instead of touching the views directly inside
        // the observer callback.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                updateCounts(item.getCommentary());
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
