/*
 * Shows a card that asks the user to rate the app, with yes, no and feedback controls wired in
 * onFinishInflate. Either answer stores the reply in app preferences under "rate_state" and on the
 * user, then submits a usage event carrying the stored count of times the prompt was shown.
 * Accepting also opens the configured rating URL and logs an analytics event. Denying animates the
 * prompt out and a thank-you message and feedback link in over 400 ms. Accepting swaps in
 * thank-you texts without animation after a 1 s delay.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.R;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityHelper;

public class RateMeItemView extends FrameLayout implements SectionItem {
    View rateYesView;
    View rateNoView;
    View promptView;
    TextView messageText;
    TextView secondaryText;
    private FLTextView actionLink;
    private FeedItem item;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.item = item;
        // bindItem only keeps the item and applies the brand background. The card's content comes
        // entirely from its inflated layout.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    public void onRateDenied() {
        FlipboardManager.getInstance().getAppPreferences().edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance().getUser().setRateMeReply("no");

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate denied");
        // Read with a default of 0. This view reads the shown count but never writes it.
        int count = FlipboardManager.getInstance().getAppPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, count);
        event.submit();

        messageText.setText(getResources().getString(R.string.gifting_thank_you_toast_title));
        // Turns off child clipping so views sliding by their own height stay drawn outside the
        // card's bounds during the animation.
        setClipChildren(false);
        rateYesView.animate().translationY(rateYesView.getHeight()).alpha(0f).setDuration(400).start();
        rateNoView.animate().translationY(rateNoView.getHeight()).alpha(0f).setDuration(400).start();
        // The yes and no buttons slide down and the prompt slides up, each by its own height,
        // while fading out.
        promptView.animate().translationY(-promptView.getHeight()).alpha(0f).setDuration(400).start();
        messageText.setVisibility(VISIBLE);
        actionLink.setVisibility(VISIBLE);
        // The message starts one height below its place and the link one height above, both
        // transparent, so they slide toward each other into their resting positions.
        messageText.setTranslationY(messageText.getHeight());
        actionLink.setTranslationY(-actionLink.getHeight());
        messageText.setAlpha(0f);
        actionLink.setAlpha(0f);
        messageText.animate().alpha(1f).translationY(0f).setDuration(400).start();
        actionLink.animate().alpha(1f).translationY(0f).setDuration(400).start();
        // Redraws once the 400 ms animations have finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    public void onRateAccepted() {
        FlipboardManager.getInstance().getAppPreferences().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance().getUser().setRateMeReply("yes");
        ConfigSetting config = ConfigSettingAccessor.getConfigSetting();
        // isBoxerApp decides which of the two configured rating URLs is opened.
        Uri uri = Uri.parse(FlipboardManager.getInstance().isBoxerApp() ? config.getAppRatingBriefingURL() : config.getAppRatingURL());
        // The rating page opens before the usage and analytics events are sent.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        int count = FlipboardManager.getInstance().getAppPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, count);
        event.submit();

        Bundle bundle = new Bundle();
        bundle.putInt("quantity", count);
        // The analytics event carries the same shown count under "quantity".
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("willing_to_rate", bundle);

        // After one second, the prompt and buttons become INVISIBLE rather than GONE, so the card
        // keeps its size while the thank-you texts show.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                messageText.setText(getResources().getString(R.string.rate_me_thank_you));
                secondaryText.setText(getResources().getString(R.string.gifting_thank_you_toast_title));
                messageText.setVisibility(VISIBLE);
                secondaryText.setVisibility(VISIBLE);
                rateYesView.setVisibility(INVISIBLE);
                rateNoView.setVisibility(INVISIBLE);
                promptView.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    public void openFeedback() {
        // Requires an Activity context, as the cast throws otherwise.
        ActivityHelper.openFeedback((Activity) getContext(), false, "layout");
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id looked up here must exist in the inflated layout, since listeners and paint
        // flags are set on the results with no null check.
        rateYesView = findViewById(R.id.rate_yes);
        rateYesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateAccepted();
            }
        });

        rateNoView = findViewById(R.id.rate_no);
        rateNoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDenied();
            }
        });

        findViewById(R.id.have_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        promptView = findViewById(R.id.rate_me_prompt);
        messageText = (TextView) findViewById(R.id.rate_me_message);
        secondaryText = (TextView) findViewById(R.id.rate_me_secondary);
        // The feedback view found above is looked up again to keep a typed reference and to
        // underline its text.
        actionLink = (FLTextView) findViewById(R.id.have_feedback);
        actionLink.setPaintFlags(actionLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setClickListener(int actionIndex, OnClickListener listener) {
    }

    @Override
    public boolean isItemVisible(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }
}
