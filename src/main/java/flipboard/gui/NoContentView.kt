/*
 * Shows the placeholder a section feed displays when it has nothing to list, picking its title,
 * subtitle, spinner and action button from the connection state, the loading state and the kind of
 * section. setLoading holds all the logic. On every call it looks up four child views by id and
 * walks an ordered chain of checks, so the first case that matches wins. The SectionItem methods
 * make the view a passive feed entry with no item, no clicks and no binding. The section must
 * therefore be assigned directly before setLoading reaches its later cases.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.section.MagazineInviteManager
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationUtil
import flipboard.util.findActivity

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SectionItem {
    /**
     * Read only in the connected, not-loading branch. Reading it before assignment throws
     * UninitializedPropertyAccessException, and bindItem never sets it.
     */
    lateinit var section: flipboard.service.Section

    fun setLoading(loading: Boolean) {
        val lineOne = findViewById<TextView>(R.id.no_content_text)
        val lineTwo = findViewById<TextView>(R.id.no_content_subtitle)
        val progressSpinner = findViewById<View>(R.id.no_content_busy)
        val reloadButton = findViewById<FLButton>(R.id.no_content_button)
        val fm = FlipboardManager.instance
        // Connectivity is checked before the loading flag, so an offline view never shows the
        // spinner, even while loading. Each case sets only the views it names, so the subtitle,
        // the button and the text size keep whatever an earlier call left on them.
        if (!fm.ioClient.hasConnection()) {
            lineOne.setText(R.string.no_connection_title)
            progressSpinner.visibility = View.GONE
        } else if (loading) {
            lineOne.setText(R.string.loading)
            lineTwo.visibility = View.GONE
            progressSpinner.visibility = View.VISIBLE
        } else {
            if (section.hasStyle("sharedWithYou")) {
                lineOne.setText(R.string.nst_share_subtitle)
                reloadButton.visibility = View.GONE
            } else if (section.hasStyle("flipsByFriends")) {
                lineOne.setText(R.string.no_friends_section_title)
                lineTwo.visibility = View.GONE
                reloadButton.visibility = View.VISIBLE
                reloadButton.setText(R.string.added_accounts)
                reloadButton.setOnClickListener {
                    NavigationUtil.openUserAccounts(context, fm.user.uid, "flip_feed")
                }
            } else if (section.allItemsMuted()) {
                lineOne.setText(R.string.no_content_view_title_select_topics)
                lineOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_view_title_select_topics_text_size))
                lineTwo.visibility = View.VISIBLE
                lineTwo.setText(R.string.no_content_view_instructions_select_topics)
                reloadButton.visibility = View.VISIBLE
                reloadButton.setText(R.string.ok)
                // The handler casts the context to FlipboardActivity, so any other context throws
                // ClassCastException. The callback refreshes the section whatever result code
                // MuteActivity returns.
                reloadButton.setOnClickListener {
                    (context as FlipboardActivity).startActivityForResultWithCallback(Intent(context, MuteActivity::class.java), 4354, object : FlipboardActivity.ActivityResultListener {
                        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                            FeedSectionUpdater.refreshSection(section, false)
                        }
                    })
                }
            } else if (section.isMagazine && fm.user.allMagazines.any { it.remoteid == section.remoteId }) {
                lineOne.setText(R.string.no_magazine_view_title_invite_friends)
                lineOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_view_title_select_topics_text_size))
                lineTwo.visibility = View.VISIBLE
                lineTwo.setText(R.string.no_magazine_view_instructions_share_with_friends)
                reloadButton.visibility = View.VISIBLE
                reloadButton.setText(R.string.invite_friends)
                reloadButton.setOnClickListener {
                    // On tap, the invite flow opens first, then a usage event is logged, and then
                    // the magazine's remote id is removed from the invite prompt list.
                    BoardMagazineActions.inviteContributorsToSection(findActivity(), section)
                    BoardMagazineActions.submitSectionViewUsageEvent(section)
                    MagazineInviteManager.removeFromPromptList(section.remoteId)
                }
            } else {
                // A message set on the section itself, when present, replaces the default title.
                if (section.noItemsText != null) {
                    lineOne.text = section.noItemsText
                    reloadButton.visibility = View.GONE
                    lineTwo.visibility = View.GONE
                } else {
                    lineOne.setText(R.string.no_content_view_title)
                    reloadButton.visibility = View.GONE
                    lineTwo.visibility = View.GONE
                }
            }
            progressSpinner.visibility = View.GONE
        }
    }

    /**
     * An empty-state row has no feed item, never counts as a visible item, and ignores click
     * listeners and binding.
     */
    override fun getItem(): FeedItem? = null
    override fun getView(): View = this
    override fun isItemVisible(offset: Int): Boolean = false
    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {}
    override fun bindItem(section: Section, item: FeedItem) {}
    override fun isInteractive(): Boolean = false
}
