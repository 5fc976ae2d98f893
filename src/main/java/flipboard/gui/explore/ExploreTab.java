/*
 * Builds the explore screen: a tab strip over a pager of content-guide folders, plus a search bar
 * that opens the search activity. getView must run before restoreState or release, because it
 * creates the adapter they both use. The content guide reaches the adapter through a subject
 * subscription tied to the layout. When offline, a one-shot wait for network triggers a fetch.
 * Auto-scroll of the adapter runs only while page 0 is selected, tracked through lastSelectedPage.
 */
package flipboard.gui.explore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.ExploreViewPagerAdapter;
import flipboard.gui.PageContainer;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.ConfigContentGuide;
import flipboard.service.ContentGuideHolder;
import flipboard.service.ContentGuideManager;
import flipboard.service.FeedSource;
import flipboard.service.FlipboardManager;
import flipboard.service.StaticFileCache;
import flipboard.toolbox.usage.UsageEvent;

import app.AppResources.ColorIds;
import app.AppResources.DrawableResIds;
import app.AppResources.IdRes;
import app.AppResources.LayoutRes;

import app.events.AdSubscriber;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import app.util.AndroidUtilsKt;
import app.util.ColorUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ExploreTab implements PageContainer {
    final private FlipboardActivity activity;
    final private ViewGroup parent;
    private ViewPager viewPager;
    private ExploreViewPagerAdapter adapter;
    /**
     * Starts at -1 so the first selection of a non-zero page does not stop auto-scroll.
     */
    private int lastSelectedPage = -1;

    /**
     * Constructor arguments; only content-guide loads read them to find a target group.
     */
    private Bundle arguments;
    /**
     * Holds the wait-for-network subscription so it can be disposed after the first available
     * state.
     */
    private Disposable contentGuideRequest;

    public ExploreTab(FlipboardActivity activity, ViewGroup parent, Bundle arguments) {
        this.activity = activity;
        this.parent = parent;
        this.arguments = arguments;
    }

    /**
     * Runs on the main thread for each guide emission. It replaces the folders, resets the tab
     * strip to its start and re-applies the target group.
     */
    private void loadContentGuide(TabLayout tabs, ContentGuideHolder holder) throws Throwable {
        ConfigContentGuide contentGuide = holder.getConfigContentGuide();
        adapter.setFolders(contentGuide.sections);
        tabs.setScrollX(0);
        scrollToTargetGroup(arguments);
    }

    /**
     * Fetches the guide once the network is back, then disposes the waiting subscription so later
     * connectivity changes do not fetch again.
     */
    private void onNetworkAvailable(NetworkState state) throws Throwable {
        StaticFileCache.Companion.getLogger().info("[" + FeedSource.CONTENT_GUIDE.getFilename() + "] Explore Tab: network now available, fetching...");
        ContentGuideManager.fetchContentGuide().subscribe(new AdSubscriber<>());
        if (contentGuideRequest != null) {
            contentGuideRequest.dispose();
        }
        contentGuideRequest = null;
    }

    @Override
    public void restoreState(Bundle arguments, String navFrom) {
        // Auto-scroll is restarted here whatever page is currently selected.
        adapter.startAutoScroll();
        scrollToTargetGroup(arguments);
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();

        SharedPreferences prefs = FlipboardManager.getInstance().getAppPreferences();
        // Clears the one-time unread indicator flag on the first entry; later entries find it
        // false and skip the write.
        if (prefs.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            prefs.edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }
    }

    @Override
    public void release() {
        adapter.stopAutoScroll();
    }

    @Override
    public View getView() {
        // Inflated with attachToRoot false, so the caller is responsible for adding the returned
        // layout.
        View layout = activity.getLayoutInflater().inflate(LayoutRes.explore_tab, parent, false);
        TabLayout tabLayout = (TabLayout) layout.findViewById(IdRes.explore_tabs);
        viewPager = (ViewPager) layout.findViewById(IdRes.explore_pager);
        TextView searchBar = (TextView) layout.findViewById(IdRes.search_bar);

        // consume all touches on the root view
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true swallows touches that reach the root, so they do not pass to
                // views beneath the tab.
                return true;
            }
        });

        adapter = new ExploreViewPagerAdapter(activity);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Example: selecting 0 starts auto-scroll; moving 0 to 2 stops it; moving 2 to 3
                // does nothing, because auto-scroll was already stopped.
                if (i == 0) {
                    adapter.startAutoScroll();
                } else {
                    if (lastSelectedPage == 0) {
                        adapter.stopAutoScroll();
                    }
                }
                lastSelectedPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // show the content guide whenever it is updated (subscribed at once: a cached guide is emitted by the fetch below right away)
        ContentGuideManager.getContentGuideSubject().getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(holder -> loadContentGuide(tabLayout, holder))
                .compose(RxLifecycleAndroid.bindView(layout))
                .subscribe(new AdSubscriber<>());

        // With a connection the guide is fetched now; otherwise the fetch waits for the first
        // available network state.
        boolean isConnected = FlipboardManager.getInstance().getIoClient().hasConnection();
        if (isConnected) {
            StaticFileCache.Companion.getLogger().info("[" + FeedSource.CONTENT_GUIDE.getFilename() + "] Explore Tab: fetching...");
            ContentGuideManager.fetchContentGuide().subscribe(new AdSubscriber<>());
        } else {
            flipboard.util.FlipLog logger = StaticFileCache.Companion.getLogger();
            logger.info("[" + FeedSource.CONTENT_GUIDE.getFilename() + "] Explore Tab: network not available, scheduling for later...");

            Observable<NetworkState> networkStates = FlipboardManager.getInstance()
                    .getIoClient()
                    .getStateObservable()
                    .subscribeOn(Schedulers.io());
            // Only available states pass the filter. Binding to the layout ends the wait when the
            // layout is detached.
            Observable<NetworkState> networkAvailability = networkStates.filter((NetworkState state) -> (state instanceof NetworkAvailable))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext((NetworkState state) -> onNetworkAvailable(state))
                    .compose(RxLifecycleAndroid.bindView(layout));
            contentGuideRequest = networkAvailability.subscribeWith(new AdSubscriber<NetworkState>());
        }

        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableResIds.search_icon, null);
        // Tints the search icon with the theme color and gives it explicit bounds, which
        // setCompoundDrawables requires.
        drawable.setColorFilter(ColorUtils.createColorFilter(AndroidUtilsKt.getThemeColor(activity, ColorIds.searchIconColor)));
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        searchBar.setCompoundDrawables(drawable, null, null, null);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null query opens search with no preset term.
                String query = null;
                startSearch(query);
            }
        });

        // open search right away when started with search text
        Intent intent = activity.getIntent();
        // A launch intent carrying search text opens search straight away, on every call to
        // getView.
        if (intent.hasExtra("search_text")) {
            String searchText = intent.getStringExtra("search_text");
            startSearch(searchText);
        }

        return layout;
    }

    public void startSearch(String query) {
        // open search activity
        Intent intent = new Intent(activity, SearchPhoneActivity.class);
        // Null or empty queries add no search_term extra.
        if (query != null && !query.isEmpty()) {
            intent.putExtra("search_term", query);
        }
        activity.startActivity(intent);
        // Zero animations make the search screen appear without a transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Selects the pager page of the group named in the arguments. Null arguments, a missing id or
     * a negative index leave the page unchanged.
     */
    public void scrollToTargetGroup(Bundle arguments) {
        if (arguments != null) {
            String targetGroupId = arguments.getString("extra_content_guide_target_group_id", null);
            if (targetGroupId != null) {
                int position = adapter.indexOfGroup(targetGroupId);
                if (position > -1) {
                    viewPager.setCurrentItem(position);
                }
            }
        }
    }
}
