/*
 * Text view whose setVerifiedType shows a trailing verified badge for any non-null type and
 * removes it for null.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import app.R;
import app.util.DisplayUtil;

public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerifiedType(String verifiedType) {
        int drawableResId = verifiedType != null ? R.drawable.verified_badge : 0;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);
        // Padding comes from the badge dimension only when the badge is set; otherwise it is 0,
        // the cleared drawable id.
        int padding = drawableResId != 0 ? getResources().getDimensionPixelSize(R.dimen.verified_badge_padding) : drawableResId;
        setCompoundDrawablePadding(padding);
    }
}
