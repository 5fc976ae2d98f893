/*
 * Lays out one carousel page for a magazine: a cover image, with the title, author and an optional
 * sponsor label drawn over it, then a description and an optional follow button below it. The
 * carousel must call setPageSize before measuring, because onMeasure sizes the image to exactly
 * that page size. onLayout centers this stack vertically, and reserves three description lines
 * whatever the text length. setScrollOffset fades the description and the button as the page
 * slides away from center. Whether the follow button shows is fixed at inflate by the login state,
 * and setItem, measure and layout all skip the button when it is GONE.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.R;
import flipboard.gui.BaseLayoutView;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PaginatedMagazineTile extends BaseLayoutView implements CarouselView.CarouselPageListener {
    private View imageView;
    private FLTextView sponsorLabel;
    private FLTextView titleView;
    private FLTextView authorView;
    private FLTextView descriptionView;
    public FollowButton followButton;

    /**
     * Both page dimensions stay 0 until setPageSize runs, which would make onMeasure size the
     * image to 0x0.
     */
    private int pageWidth;  // from setPageSize()
    private int pageHeight;  // from setPageSize()

    /**
     * Insets the text width on each side of the image and sets the title's distance below the
     * image top and the sponsor label's distance above the image bottom.
     */
    private int padding;  // from dimension resource
    /**
     * Space that layout reserves above the follow button, and only while the button is not GONE.
     */
    private int dividerHeight;  // computed from drawable

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public void setScrollOffset(float relativeOffsetFraction) {
        // Offset 0 means the page is centered, giving opacity = 1; at a full page away opacity is 0. Example:
        // offset -0.5 gives opacity = 0.5, so the description alpha is 0.25 and the button alpha is 0.5.
        float opacity = 1 - Math.abs(relativeOffsetFraction);
        // The description runs 0.25 dimmer than the button, so it is fully hidden once opacity drops to
        // 0.25 or below.
        if (descriptionView != null)
            descriptionView.setAlpha(opacity - 0.25f);
        if (followButton != null && followButton.getVisibility() != GONE)
            followButton.setAlpha(opacity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.item_title);
        authorView = (FLTextView) findViewById(R.id.item_author);
        sponsorLabel = (FLTextView) findViewById(R.id.item_vertical_sponsor_label);
        imageView = findViewById(R.id.item_image_view);
        descriptionView = (FLTextView) findViewById(R.id.item_description);
        followButton = (FollowButton) findViewById(R.id.magazine_tile_follow_button);
        if (followButton != null) {
            // The button shows only for logged-in users. It is set once here, so a later login or
            // logout does not change this tile until it is inflated again.
            boolean showFollow = !FlipboardManager.getInstance().getUser().isNotLoggedIn();
            followButton.setVisibility(showFollow ? VISIBLE : GONE);
        }

        padding = getContext().getResources().getDimensionPixelSize(R.dimen.divider_margin_m);
        // Only the drawable's intrinsic height is kept, as a spacing value. The drawable itself is
        // never attached to a view.
        dividerHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null).getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int r = (right - left) - getPaddingRight();

        int topPadding = getPaddingTop();

        // Leftover vertical space after padding, image, divider and three description lines.
        // Example: height 800, no padding, image 500, divider 2, line height 20, margins 10 and 10
        // gives 800 - 500 - 2 - 80 = 218, so y = 109.
        int availableHeight = (bottom - top) - getPaddingBottom() - topPadding;
        int imageHeight = measuredHeightOf(imageView);
        availableHeight -= imageHeight;

        if (followButton != null && followButton.getVisibility() != GONE)
            availableHeight -= dividerHeight;

        if (descriptionView != null) {
            MarginLayoutParams params = (MarginLayoutParams) descriptionView.getLayoutParams();
            // Always reserves three lines plus margins, not the measured description height. The
            // cast requires the description's layout params to be MarginLayoutParams.
            availableHeight -= (descriptionView.getLineHeight() * 3) + params.topMargin + params.bottomMargin;
        }

        // Half of the leftover space goes above the stack, which centers it. A negative leftover
        // pushes the stack upward.
        int y = topPadding + availableHeight / 2;

        // layout the image
        int belowImage = y + layoutView(imageView, y, l, r, Gravity.CENTER_HORIZONTAL);
        // layout the title on top of the image
        int titleY = y + padding;
        // Adding layoutView's return value to the start y gives the next row's y, so the author
        // sits directly under the title. Both rows are placed inside the image's area.
        int authorY = titleY + layoutView(titleView, titleY, l, r, Gravity.CENTER_HORIZONTAL);
        // layout the author
        layoutView(authorView, authorY, l, r, Gravity.CENTER_HORIZONTAL);
        // layout the sponsor label
        if (sponsorLabel != null && sponsorLabel.getVisibility() != GONE) {
            // Anchored padding above the image's bottom edge, so the label overlays the lower part
            // of the cover.
            layoutViewAt(sponsorLabel, y + imageView.getMeasuredHeight() - padding, l, r, Gravity.CENTER_HORIZONTAL);
        }
        // layout the description below the image
        int followY = belowImage + layoutView(descriptionView, belowImage, l, r, Gravity.CENTER_HORIZONTAL);

        // layout the follow button
        layoutView(followButton, followY, l, r, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The image is measured exactly to the page size, and every other child is sized from this
        // width.
        int imageWidth = pageWidth;
        int imageHeight = pageHeight;
        imageView.measure(
                MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

        // measure the title with no height constraints yet
        int width = imageWidth - (padding * 2);
        titleView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (sponsorLabel != null && sponsorLabel.getVisibility() != GONE) {
            sponsorLabel.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // measure the author
        authorView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure the description within the remaining height
        int remainingHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - imageHeight;
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            remainingHeight -= followButton.getMeasuredHeight();
        }

        if (descriptionView != null) {
            descriptionView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
        }

        // The tile always reports the full spec sizes, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setItem(FeedItem item) {
        // Every field is rewritten on each bind, so a recycled tile does not keep a previous
        // item's text.
        titleView.setText(item.getTitle());

        String authorText = "";
        // A byline is formatted only for a non-null, non-empty author name. Otherwise the author
        // text is set to an empty string.
        if (item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) {
            authorText = String.format(getResources().getString(R.string.by_line_format), item.getAuthorDisplayName());
        }
        authorView.setText(authorText);

        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }

        // The follow button is configured for a section built from this item only when the button
        // is shown. "pagebox" is the source value passed to setFrom.
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.setFollowingAlignment(true);
            followButton.setFrom("pagebox");
        }

        if (sponsorLabel != null ) {
            // Sponsored items show the reason text when it is non-empty, and otherwise the fixed
            // sponsored string. Unsponsored items hide the label, which measure and layout then
            // skip.
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    sponsorLabel.setText(item.getReason().getText());
                } else {
                    sponsorLabel.setText(getResources().getString(R.string.sponsored_caps));
                }
                sponsorLabel.setVisibility(VISIBLE);
            } else {
                sponsorLabel.setVisibility(GONE);
            }
        }
    }
}
