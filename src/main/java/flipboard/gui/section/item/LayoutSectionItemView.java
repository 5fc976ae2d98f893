/*
 * Wraps an inflated layout resource in a FrameLayout so it can sit in a section as a SectionItem,
 * with the inflated views as its only content. Binding and click listeners do nothing, getItem
 * yields null and both interactivity checks report false, so callers get a static view with no tap
 * handling of its own.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An implementation of {@link SectionItem} that can
 * draw itself by inflating a layout resource.
 */
public class LayoutSectionItemView extends FrameLayout implements SectionItem {

    public LayoutSectionItemView(Context context, ViewGroup parent, int layoutResource) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this with attachToRoot set to true makes the inflated hierarchy direct children
        // of this frame.
        inflater.inflate(layoutResource, this, true);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        // do Nothing.
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setClickListener(int position, View.OnClickListener listener) {
        // do Nothing.
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isItemVisible(int index) {
        return false;
    }
}
