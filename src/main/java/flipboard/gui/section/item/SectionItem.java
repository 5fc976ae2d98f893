/*
 * Contract for views placed in a section: bind a section and feed item, expose the view, and
 * report clickability and visibility per position.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface SectionItem {
    void bindItem(Section section, FeedItem feedItem);
    FeedItem getItem();
    View getView();
    void setClickListener(int position, View.OnClickListener listener);
    boolean isInteractive();
    boolean isItemVisible(int position);
}
