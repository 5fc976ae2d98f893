/*
 * Shows a vertical list where the user picks a magazine to flip into, creates a new magazine, or
 * starts from a suggested one. The constructor fills the list at once with a header, the user's
 * magazines except the one whose remoteid equals remoteId, and a create row, plus three
 * suggestions when no magazines remain. It then fetches community groups on an IO thread and
 * appends them on the main thread. Each item carries a view type from 0 to 3 that the adapter maps
 * to one of four view holders. Tapping a magazine row calls flipInTo, which community magazines
 * reach only after profile and email checks.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.ColorUtils
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.PromptManager
import flipboard.util.ImageManager
import flipboard.util.bindTo
import flipboard.util.findActivity
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

/**
 * remoteId is left out of the magazine rows and is passed as the source id to every create flow.
 * flipInTo receives the magazine the user taps.
 */
class FlipUIPresenter(private val activity: FlipboardActivity, remoteId: String?, private val flipInTo: (Magazine) -> Unit) {
    /**
     * Exposed so the caller can place it in a layout. The network subscription is bound to it
     * through bindTo.
     */
    val recyclerView: RecyclerView
    private val adapter = FlipUIAdapter()
    /**
     * Stays empty until the constructor assigns it. The adapter reads this field for its count,
     * its view types and each bind.
     */
    private var items: List<FlipUIItem> = listOf()

    init {
        recyclerView = RecyclerView(activity).apply {
            // Inside apply, findActivity() runs on the new RecyclerView, and its result is the
            // context for the layout manager.
            layoutManager = LinearLayoutManager(findActivity(), LinearLayoutManager.VERTICAL, false)
            adapter = this@FlipUIPresenter.adapter
        }

        // This local list shadows the field. The field is later given this same list, and the
        // doOnNext lambda captures it, so later appends grow the list the adapter already reads.
        val items = mutableListOf<FlipUIItem>()
        items.add(HeaderItem(activity.resources.getString(R.string.magazines)))
        // With remoteId "abc", a magazine whose remoteid is "abc" is dropped. With a null
        // remoteId, only magazines whose remoteid is null are dropped.
        val publicMagazines = FlipboardManager.instance.user.allMagazines.filter { it.remoteid != remoteId }
        items.addAll(publicMagazines.map { MagazineItem(it) })
        items.add(CreateMagazineItem(remoteId))

        // The check uses the filtered list, so a user whose only magazine matches remoteId still
        // sees the three suggestions.
        if (publicMagazines.isEmpty()) {
            items.add(HeaderItem(activity.getString(R.string.suggested_magazines_to_make)))

            items.add(SuggestedMagazineCreateItem(R.string.magazines_tour_suggestion1, R.color.magazines_tour_background1, MagazineVisibility.publicMagazine, remoteId))
            items.add(SuggestedMagazineCreateItem(R.string.magazines_tour_suggestion2, R.color.magazines_tour_background2, MagazineVisibility.publicMagazine, remoteId))
            items.add(SuggestedMagazineCreateItem(R.string.magazines_tour_suggestion3, R.color.magazines_tour_background3, MagazineVisibility.publicMagazine, remoteId))
        }

        this.items = items
        // The adapter was attached while the list was empty, so it must be told to reload now that
        // items exist.
        adapter.notifyDataSetChanged()

        // Load the user's community groups and append them after the magazines.
        FlipboardManager.instance.flapClient.network.getUserCommunityGroups(FlipboardManager.instance.user.uid)
            .subscribeOn(Schedulers.io())
            .bindTo(recyclerView).observeOnMainThread()
            .doOnNext { result ->
                val communityMagazines = result.communities?.filter { it.remoteid != remoteId }
                // A null communities list, or one where every group matches remoteId, adds
                // nothing: no header and no refresh.
                if (communityMagazines?.isNotEmpty() == true) {
                    // The group header is upper-cased with the default locale, unlike the
                    // magazines header, which is shown as the resource gives it.
                    items.add(HeaderItem(activity.resources.getString(R.string.profile_metric_groups_plural).uppercase(Locale.getDefault())))
                    items.addAll(communityMagazines.map { MagazineItem(it) })
                    // This assigns the same list object again. The call that follows is what makes
                    // the adapter redraw with the appended rows.
                    this.items = items
                    adapter.notifyDataSetChanged()
                }
            }.subscribe(AdSubscriber())
    }

    /**
     * These view type values must match the branches in onCreateViewHolder. The casts in
     * onBindViewHolder depend on that match.
     */
    private sealed class FlipUIItem(val viewType: Int)
    private class HeaderItem(val title: String) : FlipUIItem(0)
    private class CreateMagazineItem(val remoteId: String?) : FlipUIItem(1)
    private class SuggestedMagazineCreateItem(val titleResId: Int, val backgroundColorRes: Int, val visibility: MagazineVisibility, val sourceId: String?) : FlipUIItem(2)
    private class MagazineItem(val magazine: Magazine) : FlipUIItem(3)

    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        /**
         * The holder class comes from the item's view type, so each cast here matches the item at
         * the same position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(items[position] as HeaderItem)
                is CreateMagazineViewHolder -> holder.bindCreateItem(items[position] as CreateMagazineItem)
                is SuggestedMagazineViewHolder -> holder.bindSuggestedItem(items[position] as SuggestedMagazineCreateItem)
                is MagazineViewHolder -> holder.bindItem(items[position] as MagazineItem)
            }
        }

        /**
         * The else branch serves type 3 and any other value, so each unknown type becomes a
         * magazine row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> CreateMagazineViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header_cell, parent, false)) {
        private val headerTextView = itemView.findViewById<TextView>(R.id.header_text_view)
        fun bindHeader(header: HeaderItem) {
            headerTextView.text = header.title
        }
    }

    private class CreateMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_layout_cell, parent, false)) {
        private val titleTextView = itemView.findViewById<TextView>(R.id.title_text_view)
        private val descriptionTextView = itemView.findViewById<TextView>(R.id.description_text_view)
        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        /**
         * Updated on every bind. The click listener reads it at click time, not when the holder is
         * created.
         */
        private var sourceId: String? = null

        /**
         * The icon, colors and texts are the same for every create row, so they are set once when
         * the holder is created, not on each bind.
         */
        init {
            val activity = itemView.findActivity()
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_add))
            imageView.setColorFilter(ColorUtils.resolveColorFilter(activity, R.color.black_75_day_night))
            imageView.setBackgroundResource(R.drawable.circle)
            titleTextView.text = activity.getString(R.string.create_magazine)
            descriptionTextView.text = activity.getString(R.string.flip_ui_create_new_magazine)
            // The listener reads the sourceId field when clicked, so it uses the remoteId from the
            // most recent bind even after the view is recycled.
            itemView.setOnClickListener {
                CreateCustomMagazineActivity.launch(
                    activity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    addToHome = false,
                    navFrom = "flip_ui",
                    requestCode = 2732,
                    sourceId = sourceId
                )
            }
        }

        /**
         * Only the source id changes between binds. The rest of the row was fixed in init.
         */
        fun bindCreateItem(magazineCreateItem: CreateMagazineItem) {
            sourceId = magazineCreateItem.remoteId
        }
    }

    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_layout_cell, parent, false)) {
        private val titleTextView = itemView.findViewById<TextView>(R.id.title_text_view)
        private val descriptionTextView = itemView.findViewById<TextView>(R.id.description_text_view)
        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private var title: String? = null
        private var visibility: MagazineVisibility? = null
        private var sourceId: String? = null

        init {
            // Suggestion rows show only a title, so the description view is hidden for the
            // holder's whole lifetime.
            descriptionTextView.visibility = View.GONE

            // The listener is set once and reads title, visibility and sourceId when clicked, so
            // it uses whatever the latest bind stored.
            itemView.setOnClickListener {
                val activity = itemView.findActivity()
                CreateCustomMagazineActivity.launch(
                    activity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    addToHome = false,
                    navFrom = "flip_ui",
                    requestCode = 2732,
                    sourceId = sourceId,
                    prefillTitle = title,
                    magazineVisibility = visibility
                )
            }
        }

        fun bindSuggestedItem(suggestedMagazineCreateItem: SuggestedMagazineCreateItem) {
            // backgroundColorRes holds a color resource (R.color.magazines_tour_background*), and it
            // is used here as the image background.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.backgroundColorRes)
            // The resolved string is kept so the same text is shown and passed as prefillTitle to
            // the create screen.
            title = itemView.context.getString(suggestedMagazineCreateItem.titleResId)
            titleTextView.text = title
            visibility = suggestedMagazineCreateItem.visibility
            sourceId = suggestedMagazineCreateItem.sourceId
        }
    }

    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_layout_cell, parent, false)) {
        private val titleTextView = itemView.findViewById<TextView>(R.id.title_text_view)
        private val descriptionTextView = itemView.findViewById<TextView>(R.id.description_text_view)
        private val backgroundImageView = itemView.findViewById<ImageView>(R.id.image_view)

        /**
         * Each bind installs a new click listener that replaces the old one and captures this
         * magazine, so a recycled row opens the magazine it now shows.
         */
        fun bindItem(flipUIItem: MagazineItem) {
            val activity = itemView.findActivity()
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            // The description shows the visibility value's toString() output, not a localized
            // label.
            descriptionTextView.text = magazine.magazineVisibility.toString()
            // The smoke color is set as the view background and shows wherever the loaded image
            // does not cover the view.
            backgroundImageView.setBackgroundColor(activity.getColorCompat(R.color.smoke))
            ImageManager.createBuilder(activity).load(magazine.image).into(backgroundImageView)

            itemView.setOnClickListener {
                // Open a dialog to confirm the user's email if they want to publish to a community magazine and haven't confirmed their email.
                // Open a dialog telling the user to make their profile public if it's private
                if (magazine.feedType == "community") {
                    // Private profile is checked first and blocks the flip. The email check runs
                    // only when a "flipboard" account with a userService exists. With no such
                    // account, a community flip goes straight to flipInTo.
                    val user = FlipboardManager.instance.user
                    val account = user.findAccount("flipboard")
                    val userService = account?.userService
                    if (user.privateProfile) {
                        PromptManager.showMakeProfilePublicDialog(activity, "flip")
                        return@setOnClickListener
                    } else if (userService != null && !userService.confirmedEmail) {
                        PromptManager.showConfirmEmailDialog(activity, magazine.remoteid, magazine.title, userService.email, "flip", "flip_ui")
                        return@setOnClickListener
                    }
                }
                // Reached for every non-community magazine, and for community magazines that pass
                // both checks.
                flipInTo(magazine)
            }
        }
    }
}
