/*
 * Lists every section page template with its name, description and a preview, and opens a detail
 * screen when one is tapped. The adapter draws its rows from the full template list, and
 * separately builds the subset that fits the current content view. Each row is marked unavailable,
 * and its previews flagged, when the template is not in that subset. A click swaps the activity
 * content for a fragment that looks the template up again by its position.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import app.R
import app.util.CollectionUtils
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

internal class PageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    /**
     * The full list; positions in the adapter, getItemId and TemplateDetailFragment all index into
     * it.
     */
    private val pageTemplates = SectionPageTemplates.templates
    private val itemMargin = activity.resources.getDimensionPixelSize(R.dimen.item_margin)

    /**
     * The content view size is read once, on the first getView, and converted from pixels to dp.
     * For example, 1080 px at density 3.0 gives 360. The result is not recomputed afterwards, for
     * instance when the view is resized.
     */
    private val templates: List<SectionPageTemplate> by lazy {
        val density = activity.resources.displayMetrics.density
        SectionPageTemplates.templatesFittingSize(
                (activity.contentView.width / density).toInt(),
                (activity.contentView.height / density).toInt())
    }

    override fun getItem(i: Int): SectionPageTemplate = pageTemplates[i]

    override fun getCount(): Int = pageTemplates.size

    /**
     * convertView is ignored, so a fresh view tree is built for every row that is shown.
     */
    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        val pageTemplate = getItem(i)

        val rootLayout = LinearLayout(activity)
        rootLayout.orientation = LinearLayout.VERTICAL
        val descriptionPadding = rootLayout.resources.getDimensionPixelSize(R.dimen.description_padding)
        rootLayout.setPadding(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding)

        val nameView = FLStaticTextView(activity)
        nameView.text = "Name: " + pageTemplate.name
        rootLayout.addView(nameView)

        val descriptionView = FLStaticTextView(activity)
        descriptionView.text = "Description: " + pageTemplate.description
        rootLayout.addView(descriptionView)

        if (!templates.contains(pageTemplate)) {
            val unavailableView = FLStaticTextView(activity)
            unavailableView.text = "Unavailable for pagination on this device"
            rootLayout.addView(unavailableView)
        }

        val previewRowLayout = LinearLayout(activity)
        previewRowLayout.orientation = LinearLayout.HORIZONTAL
        previewRowLayout.gravity = Gravity.CENTER_VERTICAL

        // On tablets the two weights split the row 10:15, so the portrait preview gets 40% of the
        // width and the landscape one 60%. On other devices the portrait preview is the only
        // weighted child and fills the row.
        val portraitParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f)
        previewRowLayout.addView(SectionPagePreview(activity, pageTemplate, true, templates.contains(pageTemplate)), portraitParams)

        if (FlipboardManager.instance.isTabletDevice) {
            val landscapeParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15.0f)
            landscapeParams.leftMargin = itemMargin
            previewRowLayout.addView(SectionPagePreview(activity, pageTemplate, false, templates.contains(pageTemplate)), landscapeParams)
        }

        rootLayout.addView(previewRowLayout)

        return rootLayout
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val fragment = TemplateDetailFragment(i)
        val transaction = activity.supportFragmentManager.beginTransaction()
        // Because the transaction goes on the back stack, pressing back removes the detail
        // fragment and shows the list again.
        transaction.replace(android.R.id.content, fragment).addToBackStack(null)
        transaction.commit()
    }

    /**
     * The id is just the position, matching getItem's indexing.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /** Shows the template at the index in its arguments, so the fragment can be made again when the activity is. */
    internal class TemplateDetailFragment() : LifecycleFragment() {
        /**
         * The index is kept in the arguments Bundle rather than a field, so the no-argument
         * constructor can rebuild the fragment with the same index.
         */
        constructor(index: Int) : this() {
            arguments = Bundle().apply { putInt("index", index) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            // This uses the same full list as the adapter's pageTemplates, so a clicked position
            // maps straight to the same template.
            val template = SectionPageTemplates.templates[requireArguments().getInt("index")]
            val detailView = FLStaticTextView(inflater.context)
            detailView.setBackgroundResource(R.color.background)
            // If describe returns null, the view shows empty text.
            detailView.text = CollectionUtils.describe(template).orEmpty()
            return detailView
        }
    }
}
