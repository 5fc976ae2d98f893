package flipboard.gui.explore;

import android.content.Intent;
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
            exploreTab.restoreState(null, null);
        }
    }

    @Override
    public void onPauseTracked(boolean isTrackingPageVisits) {
        super.onPauseTracked(isTrackingPageVisits);
        if (exploreTab != null) {
            exploreTab.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab is created before the intent is checked, since startSearch needs it.
        exploreTab = new ExploreTab(getHostActivity(), container, null);
        Intent intent = getActivity().getIntent();
        // A search text in the launching intent opens search right away.
        if (intent.hasExtra("search_text")) {
            String searchText = intent.getStringExtra("search_text");
            exploreTab.startSearch(searchText);
        }
        return exploreTab.getView();
    }

}
