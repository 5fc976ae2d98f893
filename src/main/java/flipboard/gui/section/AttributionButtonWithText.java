/*
 * A button view that pairs an action icon with a count. After inflation it looks up both child
 * views. bindAction picks the icon for one of four actions and colors the count by liked and
 * inverted state. setNumber shows the count only when it is positive.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.AppResources;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.util.FlipUtil;

public class AttributionButtonWithText extends LinearLayout {
    private FLChameleonImageView icon;
    private FLStaticTextView count;

    public enum Action {comment, like, share, flip}

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the icon for one of four actions; a type outside the switch leaves the icon as it was.
     * The ConfigService is passed to the icon helpers for every type except flip, which uses the
     * default icon.
     */
    public void bindAction(ConfigService config, Action type, boolean isLiked,
                           boolean isInverted) {
        switch (type) {
            case comment:
                icon.setImageResource(FlipUtil.getReplyIconRes(config));
                break;
            case like:
                icon.setImageResource(FlipUtil.getLikeOutlineIconRes(config));
                break;
            case share:
                icon.setImageResource(FlipUtil.getReblogIconRes(config));
                break;
            case flip:
                icon.setImageResource(FlipUtil.getDefaultIconRes());
                break;
        }
        // Runs for every action type, not only like, so the icon tint always follows the liked and
        // inverted flags.
        FlipUtil.updateLikeView(icon, isInverted, isLiked);
        // The liked color takes precedence over the inverted color, so a liked count keeps its
        // color on inverted backgrounds.
        if (isLiked) {
            count.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.liked_text));
        } else {
            if (isInverted) {
                count.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.inverted_text));
            } else {
                count.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.count_text));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both fields are null until inflation finishes, so bindAction and setNumber must only be
        // called on a view inflated from layout.
        icon = (FLChameleonImageView) findViewById(AppResources.IdRes.attribution_button_icon);
        count = (FLStaticTextView) findViewById(AppResources.IdRes.attribution_button_count);
    }

    public void setNumber(int number) {
        // Zero or a negative number hides the count entirely; for example 0 leaves the view GONE,
        // while 3 shows "3".
        if (number > 0) {
            count.setVisibility(VISIBLE);
            count.setText(String.valueOf(number));
        } else {
            count.setVisibility(GONE);
        }
    }
}
