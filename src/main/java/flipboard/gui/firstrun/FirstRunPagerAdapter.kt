/*
 * Builds a two-page first-run pager. Page 0 is an intro view with sign-in and logo click handlers.
 * Page 1 is a topic-choice view holding a grid of selectable sections, a done button and terms
 * text. Both views are inflated once in init and kept in fields. instantiateItem attaches the
 * cached view for a position and destroyItem detaches the same one, so pages are never rebuilt.
 * Callers can toggle the done button through setDoneEnabled.
 */
package flipboard.gui.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

class FirstRunPagerAdapter(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch,
                           loginClicked: View.OnClickListener, onDoneClickListener: View.OnClickListener,
                           onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : FlipPagerAdapter() {
    private val doneButton: FLButton
    private val introView: View
    private val categoryView: View
    private val pageCount: Int

    init {
        introView = View.inflate(activity, R.layout.intro_v2, null)

        // The safe call means the underline is applied only when a sign_in TextView exists; if it
        // is absent, this step is skipped without error.
        introView.findViewById<TextView>(R.id.sign_in)?.run {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        introView.findViewById<View>(R.id.sign_in_button).setOnClickListener(loginClicked)
        introView.findViewById<View>(R.id.intro_flipboard_logo).setOnClickListener(onLogoClickListener)

        categoryView = View.inflate(activity, R.layout.intro_phone_choose_topic, null)

        // These casts throw ClassCastException if the layout puts a different view type under
        // these ids.
        doneButton = categoryView.findViewById<View>(R.id.first_run_done_button) as FLButton
        val grid = categoryView.findViewById<View>(R.id.first_run_categories_grid) as SelectCategoriesGrid
        doneButton.setOnClickListener(onDoneClickListener)
        // Only a fresh install replaces the button label with done_action; otherwise the text from
        // the layout is kept.
        if (FlipboardManager.instance.isFreshInstall) {
            doneButton.setText(R.string.done_action)
        }
        doneButton.setVisibility(View.VISIBLE)
        (categoryView.findViewById<View>(R.id.first_run_terms) as FLTextView).apply {
            setVisibility(View.VISIBLE)
            SectionMetricFormatter.setupTermsText(this, "firstlaunch")
        }

        // A tile starts out selected when the same section is already in firstRunSections, as
        // judged by contains.
        val selectedSections = FlipboardManager.instance.firstRunSections
        for (section in configFirstLaunch.SectionsToChooseFrom) {
            grid.addSection(section, selectedSections.contains(section), onTileClickListener)
        }

        // The count is fixed at 2 to match the two positions that instantiateItem and destroyItem
        // accept.
        pageCount = 2
    }

    /**
     * Identity comparison works because instantiateItem returns the page view itself as its key
     * object.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    override val count: Int get() {
        return pageCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        when (position) {
            0 -> view = introView
            1 -> view = categoryView
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        // The cached view is removed by position; the passed object o is not consulted.
        when (position) {
            0 -> container.removeView(introView)
            1 -> container.removeView(categoryView)
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }
    }

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.setEnabled(enabled)
    }
}
