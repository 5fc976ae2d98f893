/*
 * Acts as a share entry point built from an Intent: createIntent packs the source URL, section
 * remote id, item id and nav-from tag as extras, and onCreate reads them back to find the item.
 * onCreate looks the section up among the user's sections and falls back to a new Section built
 * from only the id, then searches that section for the item. When the item is found, onCreate sets
 * up an empty bottom-sheet host and onResume shows the share sheet over it, finishing the activity
 * when the sheet is dismissed.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions

/**
 * Activity that shows a share sheet for an item if the item can be found in its section,
 * and otherwise opens the item's source URL.
 */
class IntentShareActivity : FlipboardActivity() {
    override val screenName: String
        get() = "intent_share"

    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id")
        section = FlipboardManager.instance.user.findSectionByRemoteId(sectionId) ?: Section(TocSection(sectionId))
        val itemId = intent.getStringExtra("item_id")
        val item = section.findItemByIdOrOriginal(itemId)
        // If we have the item, show the share sheet. If not, look for a source url and open that instead.
        when {
            item != null -> {
                isBottomSheetEnabled = true
                setContentView(View(this))
                bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
                bottomSheetLayout.setDefaultViewTransformer(null)
                this.item = item
                navFrom = intent.getStringExtra("flipboard_nav_from")
            }
            else -> {
                val sourceUrl = intent.getStringExtra("source_url")
                if (sourceUrl != null) {
                    val source = Uri.parse(sourceUrl)
                    startActivity(Intent(Intent.ACTION_VIEW, source))
                }
                // finish() runs whether or not a URL was given, so a missing item with no source
                // URL simply closes the activity.
                finish()
            }
        }
    }

    /**
     * Relies on onCreate having set item and navFrom; the not-found branch calls finish() inside
     * onCreate, so the activity goes straight to onDestroy and this method is not reached.
     */
    override fun onResume() {
        super.onResume()
        bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                finish()
            }
        })
        SocialActions.showShareSheet(this, item, section, navFrom)
    }

    companion object {
        /**
         * The extra keys here must match the ones read in onCreate; the source URL travels along
         * so the item can still be opened when it is no longer in its section.
         */
        fun createIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String): Intent {
            val intent = Intent(context, IntentShareActivity::class.java)
            intent.putExtra("source_url", item.sourceUrl)
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("item_id", item.id)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }
}
