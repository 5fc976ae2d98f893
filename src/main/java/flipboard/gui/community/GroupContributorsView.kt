/*
 * Builds the contributors panel for a community group. It holds a title, a description line that
 * joins the contributor count and the author description, and a tabbed pager of members and
 * experts. Members and experts are fetched separately through the section's joinTarget, in pages
 * of 50, and each list has its own loading flag and page key. The first page of each is requested
 * during construction, and the adapter's bottom-reached callbacks request later pages only while
 * the last response supplied a page key. Nothing is loaded when the section has no joinTarget.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.bindToView
import app.res.R
import app.util.StringFormatter
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.events.AdSubscriber
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(private val activity: FlipboardActivity, private val section: Section) {

    val view: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val tabLayout: TabLayout
    /**
     * Each flag stays set while a request of its kind is in flight, so another bottom-reached
     * trigger is dropped instead of starting an overlapping request.
     */
    private val membersLoading = AtomicBoolean(false)
    private val expertsLoading = AtomicBoolean(false)

    private val viewPager: GroupMemberViewPager
    private val adapter: CommunityPagerAdapter

    /**
     * Null before the first response, and also after any response without a page key. A null key
     * after the first load stops further paging for that list.
     */
    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null

    init {
        // Inflate the layout and look up its child views.
        view = LayoutInflater.from(activity).inflate(R.layout.group_contributors, null)
        titleView = view.findViewById(R.id.group_contributors_title)
        descriptionView = view.findViewById(R.id.group_contributors_description)
        tabLayout = view.findViewById(R.id.group_contributors_tab)
        viewPager = view.findViewById(R.id.group_contributors_view_pager)
        adapter = CommunityPagerAdapter(activity, section)

        // On fold devices swiping between tabs is turned off, so only tab taps switch pages.
        viewPager.disableSwipe = FlipboardManager.instance.isSamsungFoldDevice

        titleView.text = section.displayTitle

        // The count comes from the first group with non-null metrics. If that group has no
        // "contributors" metric, the count is 0 even when a later group has one.
        section.getSidebarGroups()
                .observeOnComputation()
                // Keep only magazine groups that are shown in the sidebar and have items.
                .map { groups -> groups.filter { it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null } }
                .observeOnMainThread()
                .doOnNext { sidebarGroups ->
                    val count = sidebarGroups.firstOrNull { it.metrics != null }
                            ?.metrics?.firstOrNull { it.type == "contributors" }?.raw ?: 0

                    // For example, a contributors metric with raw 12 gives the formatted count,
                    // then the separator, then the author description. With no such metric the
                    // count is 0, and only the description is shown, which may be empty.
                    val text = StringBuilder()

                    if (count > 0) {
                        val memberCountString = activity.resources.getString(R.string.contributors_count_format)
                        val memberCount = StringFormatter.format(memberCountString, count)
                        val separator = activity.resources.getString(R.string.inline_activity_separator)

                        text.append(memberCount).append(separator)
                    }

                    text.append(section.meta.authorDescription.orEmpty())

                    descriptionView.text = text
                }
                .subscribe(AdSubscriber())

        viewPager.adapter = adapter
        // Tabs are built from the pager's adapter, so the adapter must be set before this call.
        tabLayout.setupWithViewPager(viewPager)

        val joinTarget = section.meta.joinTarget
        if (joinTarget != null) {
            // Both keys are still null here, so these calls fetch the first page.
            loadMembers(joinTarget, membersPageKey)
            loadExperts(joinTarget, expertsPageKey)

            // Each lambda reads the field when it fires, so it uses the page key from the most
            // recent response.
            adapter.setOnMembersBottomReached { membersPageKey?.let { loadMembers(joinTarget, membersPageKey) } }
            adapter.setOnExpertsBottomReached { expertsPageKey?.let { loadExperts(joinTarget, expertsPageKey) } }
        }
    }

    private fun loadExperts(joinTarget: String, pageKey: String?) {
        // compareAndSet claims the flag atomically. If a load is already running, the call returns
        // without doing anything.
        if (expertsLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.network
                    .getCommunityGroupExperts(joinTarget, 50, pageKey)
                    .subscribeOnIo()
                    .bindToView(view)
                    .observeOnMainThread()
                    .doOnNext { contributorsResponse ->
                        val experts = contributorsResponse.contributors
                        adapter.setExperts(experts.orEmpty())
                        // Keeps the next-page key for the next bottom-reached trigger.
                        expertsPageKey = contributorsResponse.pageKey
                    }
                    .doFinally {
                        // doFinally clears the flag whether the request completes, fails or is
                        // disposed, so a failed load does not block later paging.
                        expertsLoading.set(false)
                    }
                    .subscribe(AdSubscriber())
        }
    }

    /**
     * Works like loadExperts but for the members tab. It uses its own flag and page key, so the
     * two lists page independently.
     */
    private fun loadMembers(joinTarget: String, pageKey: String?) {
        if (membersLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.network
                    .getCommunityGroupMembers(joinTarget, 50, pageKey)
                    .subscribeOnIo()
                    .bindToView(view)
                    .observeOnMainThread()
                    .doOnNext { contributorsResponse ->
                        val members = contributorsResponse.contributors
                        adapter.setMembers(members.orEmpty())
                        membersPageKey = contributorsResponse.pageKey
                    }
                    .doFinally {
                        membersLoading.set(false)
                    }
                    .subscribe(AdSubscriber())
        }
    }
}
