/*
 * Hosts the explore tab as a page-tracked fragment. It builds the tab in onCreateView, restarts it
 * on each tracked resume and stops it on each tracked pause.
 */
package flipboard.gui.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.PageTrackingFragment;

public class ExploreFragment extends PageTrackingFragment {

    private ExploreTab exploreTab;

    @Override
    public void onResumeTracked(boolean isTrackingPageVisits) {
        super.onResumeTracked(isTrackingPageVisits);
        if (exploreTab != null) {
            // Null arguments and null nav source mean no target group is scrolled to, and the
            // usage event carries no origin.
            exploreTab.restoreState(null, null);
        }
    }

    @Override
    public void onPauseTracked(boolean isTrackingPageVisits) {
        super.onPauseTracked(isTrackingPageVisits);
        if (exploreTab != null) {
            // Stops the adapter's auto-scroll while the page is not shown.
            exploreTab.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab is given no arguments, so content-guide loads never jump to a target group from
        // here.
        exploreTab = new ExploreTab(getHostActivity(), container, null);
        // getView opens search right away when the launching intent carries a search text.
        return exploreTab.getView();
    }

}
