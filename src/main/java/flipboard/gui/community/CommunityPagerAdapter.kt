/*
 * Backs a two-page ViewPager: page 0 lists all members and page 1 lists experts, each a vertical
 * RecyclerView over its own CommentaryAdapter. Both lists are built once along with this adapter
 * and reused. instantiateItem adds the same view back to the container and destroyItem removes it.
 * Because the page view is itself the key object, isViewFromObject compares by identity. Owners
 * push data through setMembers and setExperts, which append, and register a bottom callback per
 * tab to load more.
 */
package flipboard.gui.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.util.findActivity
import app.AppResources.StringRes

class CommunityPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {
    private val membersAdapter = CommentaryAdapter(activity, "members", section)
    private val expertsAdapter = CommentaryAdapter(activity, "experts", section)
    /**
     * Built eagerly and held for the adapter's lifetime, so each list keeps its adapter and
     * contents when its page is removed and added back.
     */
    private val membersList = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(it.findActivity(), RecyclerView.VERTICAL, false)
        it.adapter = membersAdapter
    }
    private val expertsList = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(it.findActivity(), RecyclerView.VERTICAL, false)
        it.adapter = expertsAdapter
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun getCount(): Int {
        return 2
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Every position other than 0 is titled as experts, which matches the else branch in
        // instantiateItem.
        return if (position != 0) {
            activity.resources.getString(StringRes.community_group_experts)
        } else {
            activity.resources.getString(StringRes.community_group_all_members)
        }
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addCommentaries(experts)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // getCount is 2, so else only ever sees position 1.
        val page = when (position) {
            0 -> membersList
            else -> expertsList
        }
        container.addView(page)
        return page
    }

    fun setMembers(members: List<Commentary>) {
        membersAdapter.addCommentaries(members)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.onBottomReached = onExpertsBottomReached
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.onBottomReached = onMembersBottomReached
    }
}
