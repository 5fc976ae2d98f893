/*
 * Supplies the pages of the tablet TOC: an optional cover page and a TOC page, both inflated once
 * in init and handed out by position. Whether the cover exists comes from a remote config value
 * read at each access, and it decides both count and page indices. The TOC page shows the user's
 * avatar, name and magazine count, which are rebound on app and session events, and a badge driven
 * by the unread count. Its buttons open profile, search and notification dialogs on the activity
 * or refresh the tiles.
 */
package flipboard.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.sectiontile.TocView
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import flipboard.service.UnreadCountChanged
import flipboard.service.UserSession
import flipboard.service.UserWithAccount
import flipboard.util.ImageManager
import flipboard.util.bindToView
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.res.R

internal class TocPagerAdapter(
	private val activity: FlipboardActivity,
	model: TabletTocActivity.TocViewModel,
	root: ViewGroup
) : FlipPagerAdapter() {

	/**
	 * Indices move with the cover. With a cover, the cover is 0 and the TOC is 1. With "no_cover",
	 * the TOC is 0 and coverIndex is -1, which no position matches.
	 */
	companion object {
		private val hasCover
			get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"
		private val coverIndex
			get() = if (hasCover) 0 else -1
		val tocIndex
			get() = if (hasCover) 1 else 0
	}

	// Distinct views.
	private val coverPage: CoverPage
	private val tocPage: View

	private val avatarView: ImageView
	private val userNameView: FLTextView
	private val userInfoView: FLStaticTextView
	val notificationsBadge: View

	init {
		val inflater = activity.layoutInflater
		// Inflated without attaching to root; instantiateItem adds it to the pager container when
		// it is paged in.
		coverPage =
			inflater.inflate(R.layout.toc_cover_page, root, false) as CoverPage
		coverPage.initialize()

		// Initialize the toc page.
		tocPage = inflater.inflate(R.layout.toc_page, root, false)
		avatarView = tocPage.findViewById(R.id.toc_page_avatar)
		userNameView = tocPage.findViewById(R.id.toc_page_user_name)
		userInfoView = tocPage.findViewById(R.id.toc_page_user_info)
		notificationsBadge = tocPage.findViewById(R.id.toc_page_notifications_badge)
		val tocContainer = tocPage.findViewById<ViewGroup>(R.id.toc_page_tiles_container)
		val tocView = TocView(activity, model, false, pageCount = 10)
		tocContainer.addView(tocView.view)

		// Respond to user changes.
		bindUser(FlipboardManager.instance.user)
		// Any event on the manager's bus rebinds the user; each subscription here goes through
		// bindToView(root).
		FlipboardManager.instance.eventBus.observable.observeOnMainThread()
			.doOnNext {
				bindUser(FlipboardManager.instance.user)
			}
			.bindToView(root)
			.subscribe()
		// A user who signs up here is made the app's user before their account is saved: the account's event rebinds.
		UserSession.eventBus.observable
			.filter { it is UserWithAccount }
			.observeOnMainThread()
			.doOnNext { bindUser(FlipboardManager.instance.user) }
			.bindToView(root)
			.subscribe()
		UserSession.eventBus.observable
			.filter { it is UnreadCountChanged }
			.map { it as UnreadCountChanged }
			.observeOnMainThread()
			.doOnNext {
				// The event's own data is not used: the badge reads the user's current unreadCount
				// and shows only when it is above zero.
				notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadCount > 0) {
					View.VISIBLE
				} else {
					View.GONE
				}
			}
			.bindToView(root)
			.subscribe()

		// From the TOC, the ways to access other pages.
		tocPage.findViewById<View>(R.id.toc_page_profile_button).setOnClickListener {
			showProfile()
		}
		tocPage.findViewById<View>(R.id.toc_page_search_button).setOnClickListener {
			showSearch(null)
		}
		tocPage.findViewById<View>(R.id.toc_page_notifications_button).setOnClickListener {
			showNotifications()
		}
		tocPage.findViewById<View>(R.id.toc_page_refresh_button).setOnClickListener {
			// The refresh applies only to this page's TocView.
			tocView.refreshAll()
		}
	}

	/**
	 * Two pages with a cover and one without, matching the indices in the companion.
	 */
	override val count: Int get() {
		return if (hasCover) {
			2
		} else {
			1
		}
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		container.removeView(
			when (position) {
				// Without a cover coverIndex is -1, so position 0 matches tocIndex and any other
				// position throws.
				coverIndex -> {
					coverPage
				}
				tocIndex -> {
					tocPage
				}
				else -> {
					throw IllegalArgumentException("position doesn't exist: $position")
				}
			}
		)
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean {
		// instantiateItem returns the page view itself as the object, so a view matches its object
		// by equality.
		return view == obj
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val viewToAdd = when (position) {
			coverIndex -> {
				coverPage
			}
			tocIndex -> {
				tocPage
			}
			else -> {
				throw IllegalArgumentException("position doesn't exist: $position")
			}
		}
		// Each page is a single view instance, so it is added here and removed only in
		// destroyItem.
		container.addView(viewToAdd)
		return viewToAdd
	}

	fun showProfile() {
		// Each call shows a new dialog fragment, tagged by page name.
		ProfileFragment().show(activity, "profile")
	}

	fun showNotifications() {
		NotificationsFragment().show(activity, "notifications")
	}

	fun showSearch(extras: Bundle?) {
		SearchFragment.newInstance(extras).show(activity, "search")
	}

	fun bindUser(user: UserSession) {
		// Logged out: fixed title and subtitle with the default avatar.
		if (user.isNotLoggedIn) {
			val resources = activity.resources
			userNameView.text = resources.getString(R.string.toc_logged_out_title)
			userInfoView.setText(resources.getString(R.string.toc_logged_out_subtitle), null)
			userInfoView.visibility = View.VISIBLE
			avatarView.setImageResource(R.drawable.avatar_default)
		} else {
			// Without a "flipboard" account the header is left as it was.
			val account = user.findAccount("flipboard") ?: return
			// A logged-in user whose "flipboard" account is not yet saved is bound again when the
			// account's event arrives.
			val picUrl = account.imageUrl
			// With no image URL the default avatar is shown. Otherwise the image is loaded
			// circle-cropped, with the default avatar as placeholder until it arrives.
			if (picUrl == null) {
				avatarView.setImageResource(R.drawable.avatar_default)
			} else {
				ImageManager.createBuilder(activity)
					.circleCrop()
					.placeholder(R.drawable.avatar_default)
					.load(picUrl)
					.into(avatarView)
			}
			userNameView.text = account.name
			val magazines = user.allMagazines
			// For example, one magazine uses the single string and three use the plural string
			// formatted with 3; zero magazines hide the line.
			if (magazines.isNotEmpty()) {
				val numMagazines = magazines.size
				val format = if (numMagazines == 1) {
					activity.resources.getString(R.string.toc_magazine_count_single)
				} else {
					activity.resources.getString(R.string.toc_magazine_count_plural)
				}
				userInfoView.setText(StringFormatter.format(format, numMagazines), null)
				userInfoView.visibility = View.VISIBLE
			} else {
				userInfoView.visibility = View.GONE
			}
		}
	}
}
