package flipboard.gui;

import android.view.View;

/**
 * A view that FloaterManager floats above the feed list, following its item and collapsing while
 * it is pinned below the header.
 */
public interface FloaterView<T extends View> {
    /** The view that is added to the container and moved. */
    View getView();

    /** How far the view is collapsed, from 0 (expanded) to 1 (fully collapsed). */
    void setCollapseProgress(float progress);

    /** How far the view may scroll above the header before it stays pinned. */
    int getCollapseDistance();

    /** Told the floater's index when the user dismisses it; null stops the reports. */
    void setOnFloaterDismissListener(OnIndexChangedListener listener);
}
