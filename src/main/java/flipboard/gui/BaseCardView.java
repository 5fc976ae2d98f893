/*
 * Abstract card that, in every constructor path, inflates the card layout into itself and caches
 * its title, subtitle, media, button and icon views. Callers hand it an item through bind, which
 * stores it and then asks the subclass to redraw through updateContent, so subclasses read item
 * and the cached views there. The card registers itself as click listener for the media view and
 * the action button, so the subclass's onClick handles both.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.R;

/**
 * Generic card view bound to an item
 */
public abstract class BaseCardView<E> extends FrameLayout implements View.OnClickListener {

    protected FLTextView titleView;
    protected FLTextView subtitleView;
    protected FLMediaView mediaView;
    protected FLButton actionButton;
    protected ImageView iconView;

    protected E item;

    public BaseCardView(Context context) {
        this(context, null);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The one- and two-argument constructors chain into this one, so the layout is inflated
        // exactly once per instance.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.card_view, this);
        titleView = (FLTextView) findViewById(R.id.card_title);
        subtitleView = (FLTextView) findViewById(R.id.card_subtitle);
        mediaView = (FLMediaView) findViewById(R.id.card_image);
        actionButton = (FLButton) findViewById(R.id.card_button);
        iconView = (ImageView) findViewById(R.id.card_icon);

        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void bind(E item) {
        this.item = item;
        updateContent();
    }

    protected abstract void updateContent();
}
