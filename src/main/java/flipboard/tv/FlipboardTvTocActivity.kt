/*
 * Shows a TocView as the activity's whole content, with a back-icon header that finishes the
 * activity, no cover stories and sections filtered through isPremiumSection. The view model from
 * ViewModelProvider backs the TocView; start puts the navigation source in the intent, and
 * onCreate hands it to restoreState.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.core.R
import app.util.getDrawableCompat
import flipboard.activities.ActivityStateViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.sectiontile.TocView
import flipboard.util.isPremiumSection

/**
 * Shows the table of contents for the TV app.
 */
class FlipboardTvTocActivity : FlipboardActivity() {
    /**
     * Resolved lazily, so ViewModelProvider is asked only after the activity exists;
     * createViewModel and tocView share this one instance.
     */
    private val viewModel: TocViewModel by lazy { ViewModelProvider(this).get(TocViewModel::class.java) }
    override fun createViewModel(): TocViewModel {
        return viewModel
    }

    val tocView: TocView by lazy {
        val activity = this
        TocView(
            activity,
            activity.viewModel,
            true,
            onHeaderClick = { finish() },
            headerIcon = activity.getDrawableCompat(R.drawable.back_icon),
            includeCoverStories = false,
            sectionFilter = ::isPremiumSection
        )
    }


    override val screenName: String
        get() = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.view)
        // A missing extra, as when the activity is launched without start, is passed on as
        // unknown.
        tocView.restoreState(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }

    /**
     * Fixed settings: user-defined sort, no reordering, an empty query and the ALL filter.
     */
    class TocViewModel : ActivityStateViewModel(), TocView.TocModel {
        override var sortMode: TocView.TocSortMode = TocView.TocSortMode.USER_DEFINED

        override var isReorderable: Boolean = false

        override var query: CharSequence = ""

        override var filterType: TocView.TocFilterType = TocView.TocFilterType.ALL

    }

    companion object {
        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, FlipboardTvTocActivity::class.java).apply {
                putExtra("extra_nav_from", navFrom)
            })
        }
    }
}
