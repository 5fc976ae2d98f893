/*
 * Drives a RecyclerView menu from a list of SectionItemBase rows. Each row's viewType chooses the
 * holder. Type 0 gets a header holder with a title and clickable action text. Type 1 gets an item
 * holder that renders either an icon action or an image item, with an optional badge and trailing
 * menu icon. Binds rewrite visibility and click listeners, so a recycled holder shows the current
 * row.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.ColorUtils
import app.util.setTextAndVisibility
import flipboard.util.ImageManager

class SectionMenuAdapter : RecyclerView.Adapter<SectionMenuAdapter.BaseViewHolder>() {

    /**
     * Assigning a new list does not notify the adapter; the caller must signal the change itself.
     */
    var items: List<SectionItemBase> = emptyList()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Only types 0 and 1 exist, matching HeaderActionItem and IconActionItem; any other value
        // throws.
        return when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: SectionItemBase)
    }

    private class HeaderViewHolder(parent: ViewGroup) : BaseViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_header, parent, false)) {

        /**
         * Views are looked up once per holder and reused across binds.
         */
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: SectionItemBase) {
            // Unchecked cast: a row reporting type 0 that is not a HeaderActionItem throws
            // ClassCastException here.
            val header = item as HeaderActionItem
            titleView.text = header.title
            actionView.setTextAndVisibility(header.subtitle)
            // Set on every bind, so a recycled holder runs the current row's action.
            actionView.setOnClickListener {
                header.doAction()
            }
        }
    }

    private class ItemViewHolder(parent: ViewGroup) : BaseViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item, parent, false)) {

        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionIconView: ImageView = itemView.findViewById(R.id.list_item_action)

        override fun bind(item: SectionItemBase) {
            // A row that is neither type matches no branch and leaves the holder's earlier content
            // in place.
            when (item) {
                is IconActionItem -> {
                    iconView.setImageResource(item.iconRes)
                    // Hidden so a badge from an earlier image row does not carry over.
                    badgeView.visibility = View.GONE

                    titleView.text = item.actionName
                    descriptionView.setTextAndVisibility(item.subtitle)

                    actionIconView.visibility = View.GONE

                    itemView.setOnClickListener {
                        item.doAction()
                    }
                }
                is SectionItemWithImage -> {
                    ImageManager.createBuilder(itemView.context)
                            .placeholder(item.placeholderRes)
                            .let {
                                // Circle cropping is applied only to items that ask for it.
                                if (item.circleCrop) {
                                    it.circleCrop()
                                } else {
                            it
                        }
                    }
                            .let {
                                // validImage is preferred; image is loaded only when validImage is
                                // null.
                                item.validImage?.let { image ->
                                    it.load(image)
                                } ?: run {
                                    it.load(item.image)
                                }
                            }
                            .into(iconView)

                    // Only the "twitter" service gets the tweet badge.
                    if (item.service == "twitter") {
                        badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                        badgeView.visibility = View.VISIBLE
                    } else {
                        badgeView.visibility = View.GONE
                    }

                    titleView.text = item.title
                    descriptionView.setTextAndVisibility(item.subtitle)

                    itemView.setOnClickListener {
                        item.onTitleClick()
                    }

                    // menuIcon is a drawable resource and menuIconTint a color resource, with 0
                    // meaning none for each.
                    if (item.menuIcon != 0) {
                        // If getDrawable returns null the icon is cleared. The tint is applied
                        // only when menuIconTint is non-zero.
                        actionIconView.setImageDrawable(ContextCompat.getDrawable(itemView.context, item.menuIcon)?.apply {
                            if (item.menuIconTint != 0) {
                                val color = ContextCompat.getColor(itemView.context, item.menuIconTint)
                                ColorUtils.tintDrawable(this, color)
                            }
                        })

                        actionIconView.visibility = View.VISIBLE
                    } else {
                        actionIconView.visibility = View.GONE
                    }

                    // Set even when the icon is hidden; a null onIconClick makes the tap do
                    // nothing.
                    actionIconView.setOnClickListener {
                        item.onIconClick?.invoke()
                    }
                }
            }
        }
    }
}
