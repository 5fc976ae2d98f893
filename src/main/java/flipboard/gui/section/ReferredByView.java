/*
 * Builds a horizontal row of circular avatars followed by one ellipsized line of names for the
 * status posts that referred to an item. setItems rebuilds every child on each call, so the view
 * can be rebound with a new list. setInverted only recolours the names line, and it returns early
 * when nothing changes. The constructor colours the names view first because updateTextColor is
 * otherwise reached only through a change of inversion.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.AppResources;
import app.util.AndroidUtilsKt;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.util.ImageManager;

/**
 * The row that stands in for an item's author when several people's status posts referred to it:
 * the avatars of those referrers side by side, then their names.
 */
class ReferredByView extends LinearLayout {
    /** At most this many avatars are shown; the names line still counts every referrer. */
    private static final int MAX_AVATARS = 4;
    private static final int AVATAR_SIZE_DIPS = 24;
    private static final int SPACING_DIPS = 4;

    private final FLTextView namesView;
    private final List<ImageView> avatarViews = new ArrayList<>();
    private boolean inverted;

    ReferredByView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        namesView = new FLTextView(context);
        namesView.setLines(1);
        namesView.setEllipsize(TextUtils.TruncateAt.END);
        updateTextColor();
    }

    /** Shows the status posts among [items] whose authors have a linked profile and an avatar. */
    void setItems(List<FeedItem> items) {
        // Removes the old avatars and the names view too; the names view is added back last, so it
        // always follows the avatars.
        removeAllViews();
        avatarViews.clear();
        float density = getResources().getDisplayMetrics().density;
        // Dips are converted to pixels and truncated: at density 2.625, 24 dips gives 63 pixels
        // and 4 dips gives 10.
        int size = (int) (AVATAR_SIZE_DIPS * density);
        int spacing = (int) (SPACING_DIPS * density);
        List<String> names = new ArrayList<>();
        if (items != null) {
            for (FeedItem item : items) {
                // Non-status items, and items without a linked author or a usable avatar, add
                // neither an avatar nor a name.
                if (!item.isStatus() || item.getAuthorSectionLink() == null || item.getAuthorImage() == null
                        || !item.getAuthorImage().hasValidUrl()) {
                    continue;
                }
                String name = item.getAuthorDisplayName();
                // A post with an avatar but no display name still gets an avatar, so avatars and
                // names need not match one to one.
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
                // With six qualifying posts, four avatars show, while the names line still lists
                // all six names that are non-empty.
                if (avatarViews.size() < MAX_AVATARS) {
                    ImageView avatar = new ImageView(getContext());
                    LayoutParams params = new LayoutParams(size, size);
                    params.rightMargin = spacing;
                    addView(avatar, params);
                    ImageManager.createBuilder(getContext())
                            .load(item.getAuthorImage())
                            .circleCrop()
                            .placeholder(AppResources.DrawableResIds.avatar_placeholder)
                            .into(avatar);
                    avatarViews.add(avatar);
                }
            }
        }
        namesView.setText(TextUtils.join(", ", names));
        // A zero width with weight 1 lets the names fill whatever space the avatars leave and
        // ellipsize within it.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = spacing;
        addView(namesView, textParams);
    }

    void setInverted(boolean inverted) {
        if (this.inverted == inverted) {
            return;
        }
        this.inverted = inverted;
        namesView.setInverted(inverted);
        updateTextColor();
    }

    /**
     * Inverted text gets a fixed colour; otherwise it takes the theme's title colour.
     */
    private void updateTextColor() {
        namesView.setTextColor(inverted
                ? ContextCompat.getColor(getContext(), AppResources.ColorRes.inverted_text)
                : AndroidUtilsKt.getThemeColor(getContext(), app.R.attr.colorTextTitle));
    }
}
