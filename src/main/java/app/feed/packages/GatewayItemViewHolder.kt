/*
 * Renders the single gateway tile of a franchise row from a FranchiseSingleItem. When the gateway
 * is a SectionLinkItem, the tile image, header and click come from it first, and then its feed
 * type picks the aspect ratio and which type label, description, avatar and byline views show.
 * Views are looked up once per holder and reused, so each branch sets the visibility of the views
 * it touches. Clicks go to the injected ActionHandler.
 */
package app.feed.packages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.toFormattedTopicTitle
import app.AppResources
import app.util.setTextAndVisibility
import app.util.StringFormatter

/**
 * The layout is inflated against the parent for its layout params but is not attached, because the
 * recycler attaches it; the view lookups below run once per holder.
 */
class GatewayItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.group_topic_widget, parent, false)) {
    private val tileImage = itemView.findViewById<FLMediaView>(AppResources.IdRes.tile_image)
    private val typeIndicator = itemView.findViewById<ImageView>(AppResources.IdRes.branded_tile_logo)
    private val headerText = itemView.findViewById<TextView>(AppResources.IdRes.group_topic_widget_title)
    private val typeText = itemView.findViewById<TextView>(AppResources.IdRes.branded_tile_type)
    private val titleText = itemView.findViewById<TextView>(AppResources.IdRes.branded_tile_title)
    private val descriptionText = itemView.findViewById<TextView>(AppResources.IdRes.branded_tile_description)
    private val authorContainer = itemView.findViewById<LinearLayout>(AppResources.IdRes.tile_byline)
    private val authorAvatar = itemView.findViewById<FLMediaView>(AppResources.IdRes.tile_byline_avatar)
    private val authorByline = itemView.findViewById<TextView>(AppResources.IdRes.tile_byline_text)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other PackageItem type throws ClassCastException here, so this holder can only be
        // paired with FRANCHISE_SINGLE rows.
        packageItem as FranchiseSingleItem
        val gatewayItem = packageItem.gatewayItem
        // Gateways of any other ValidItem type bind nothing, so the views keep whatever a previous
        // bind left in them.
        if (gatewayItem is SectionLinkItem) {
            val context = itemView.context
            ImageManager.createBuilder(context).load(gatewayItem.image).into(tileImage)
            // The click reports the gateway item together with the whole tile view, not just the
            // image.
            tileImage.setOnClickListener { actionHandler.onItemClicked(gatewayItem, itemView) }
            headerText.setTextAndVisibility(packageItem.title)
            val description = gatewayItem.legacyItem.description
            val authorImage = gatewayItem.authorImage
            val feedType = gatewayItem.feedType
            // The ratio is set before the branches so every branch gets it; for example, a
            // "magazine" tile becomes 4:5 and a "profile" tile becomes 1:1.
            applyAspectRatio(feedType)
            // Each branch hides the views it does not use and shows the ones it binds.
            when (feedType) {
                "topic" -> {
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    descriptionText.visibility = View.GONE
                    // A missing title becomes an empty string before topic formatting, so the
                    // title view is always given text.
                    titleText.text = gatewayItem.title.orEmpty().toFormattedTopicTitle()
                    typeText.setTextAndVisibility(context.getString(AppResources.StringRes.branded_tile_type_topic))
                }
                "magazine" -> {
                    typeIndicator.visibility = View.VISIBLE
                    titleText.setTextAndVisibility(gatewayItem.title)
                    typeText.setTextAndVisibility(context.getString(AppResources.StringRes.branded_tile_type_magazine))
                    descriptionText.setTextAndVisibility(description)
                    bindAuthorAvatar(authorImage, context)
                    // The byline container is shown only when there is a display name, which then
                    // fills the formatted author string.
                    if (gatewayItem.authorDisplayName != null) {
                        authorContainer.visibility = View.VISIBLE
                        authorByline.setTextAndVisibility(StringFormatter.format(itemView.context.getString(AppResources.StringRes.branded_tile_author), gatewayItem.authorDisplayName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "bundle" -> {
                    typeIndicator.visibility = View.VISIBLE
                    titleText.setTextAndVisibility(gatewayItem.title)
                    // getText keeps any styling in the string resource, while the magazine branch
                    // uses getString.
                    typeText.setTextAndVisibility(context.getText(AppResources.StringRes.branded_tile_type_bundle))
                    descriptionText.setTextAndVisibility(description)
                    bindAuthorAvatar(authorImage, context)
                    if (gatewayItem.authorDisplayName != null) {
                        authorContainer.visibility = View.VISIBLE
                        authorByline.setTextAndVisibility(StringFormatter.format(itemView.context.getString(AppResources.StringRes.branded_tile_author), gatewayItem.authorDisplayName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "profile" -> {
                    typeIndicator.visibility = View.GONE
                    descriptionText.visibility = View.GONE
                    // Profiles always show the byline container, but the byline holds the item's
                    // description rather than an author name.
                    authorContainer.visibility = View.VISIBLE
                    titleText.setTextAndVisibility(gatewayItem.title)
                    typeText.setTextAndVisibility(context.getText(AppResources.StringRes.profile_title))
                    bindAuthorAvatar(authorImage, context)
                    authorByline.setTextAndVisibility(gatewayItem.legacyItem.description)
                }
                // without a feed type nothing else is bound
                null -> return
                else -> {
                    // Unknown feed types show only the title and description, with no type label,
                    // logo or byline.
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    typeText.visibility = View.GONE
                    titleText.setTextAndVisibility(gatewayItem.title)
                    descriptionText.setTextAndVisibility(description)
                }
            }
        }
    }

    /**
     * Shows a circle-cropped avatar when an image is given and hides the avatar view otherwise;
     * the caller sets the visibility of the byline container.
     */
    private fun bindAuthorAvatar(image: ValidImage?, context: Context) {
        if (image != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context).circleCrop().load(image).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * Maps the feed type to the tile's constraint ratio: "topic" and "profile" are square, other
     * non-null types are 4:5, and null leaves the current ratio unchanged.
     */
    private fun applyAspectRatio(feedType: String?) {
        when (feedType) {
            "topic", "profile" -> (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            null -> return
            else -> (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }

}
