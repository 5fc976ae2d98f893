/*
 * Shows a profile header: the avatar, name, username, follower count and bio are filled either
 * from a section's profile link or from the signed-in user's "flipboard" account. Custom measuring
 * and layout stack these children top to bottom. When the parent is an AppBarLayout, a listener
 * shrinks the avatar and slides it toward a small placeholder as the bar collapses. onMeasure sets
 * collapseDistance and avatarScale and onLayout sets the avatar offsets, and the offset listener
 * reads all four.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import flipboard.gui.BaseLayoutView
import flipboard.gui.bindDimenFromView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.R
import app.util.lerp
import app.util.setTextAndVisibility

class ProfileHeaderView(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs) {
    private val avatarImageViewPlaceholder by bindViewFromView<View>(R.id.avatarImageViewPlaceholder)
    private val avatarImageView by bindViewFromView<ImageView>(R.id.avatarImageView)
    private val cardView by bindViewFromView<View>(R.id.cardView)
    private val nameTextView by bindViewFromView<TextView>(R.id.nameTextView)
    private val usernameAndFollowersCountLayout by bindViewFromView<View>(R.id.usernameAndFollowersCountLayout)
    private val usernameTextView by bindViewFromView<TextView>(R.id.usernameTextView)
    private val followersCountSeparatorView by bindViewFromView<View>(R.id.followersCountSeparatorView)
    private val followersCountTextView by bindViewFromView<TextView>(R.id.followersCountTextView)
    private val bioTextView by bindViewFromView<TextView>(R.id.bioTextView)
    private val profileAvatarSize by bindDimenFromView(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by bindDimenFromView(R.dimen.user_bio_icon_size)
    private val verifiedIconPadding by bindDimenFromView(R.dimen.verified_icon_padding)

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    /**
     * Only the name comes straight from the section. Avatar, verified state, username and bio need
     * a profile link and are all null without one, which hides those text views.
     */
    fun bindSection(section: Section) {
        val name = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val avatarImageUrl: Image?
        val verifiedType: String?
        val username: String?
        val bio: String?
        if (profileSectionLink != null) {
            avatarImageUrl = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            // The "@" is added only when there is a username, so a missing username stays null and
            // is hidden.
            username = profileSectionLink.username?.let { "@$it" }
            bio = profileSectionLink.description
        } else {
            avatarImageUrl = null
            verifiedType = null
            username = null
            bio = null
        }
        // The generated default avatar is always built from the name. It serves as the placeholder
        // while a remote image loads, or as the final image when there is no image.
        val defaultAvatar = SectionMetricFormatter.createDefaultAvatar(context, name, profileAvatarSize)
        if (avatarImageUrl != null) {
            ImageManager.createBuilder(context)
                    .placeholderDrawable(defaultAvatar)
                    .setImage(avatarImageUrl)
                    .loadIntoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }
        nameTextView.setTextAndVisibility(name)
        // The verified icon is added for verified sections and cleared otherwise, so rebinding this
        // view to an unverified section removes the icon.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.generic_verified_small, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        usernameTextView.setTextAndVisibility(username)
        bioTextView.setTextAndVisibility(bio)
    }

    /**
     * The listener is registered only when the direct parent is an AppBarLayout. In any other
     * container the avatar never animates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetChangedListener)
        super.onDetachedFromWindow()
    }

    /**
     * The card and the placeholder are measured but not counted in the height. They overlap the
     * stacked content rather than add to it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)

        layoutHelper.apply {
            val desiredHeight = childHeight(avatarImageView) + childHeight(nameTextView) +
                    childHeight(usernameAndFollowersCountLayout) + childHeight(bioTextView)
            // Width takes the full spec size. The height is the sum of the four stacked children,
            // capped by the height spec.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ViewGroup.resolveSize(desiredHeight, heightMeasureSpec))
        }

        // This is negative whenever the measured height exceeds minimumHeight. For example,
        // minimumHeight 56 and measured 300 give -244, and dividing by it turns the app bar's
        // negative vertical offset into positive progress.
        collapseDistance = (minimumHeight - measuredHeight).toFloat()
        // This skips an unmeasured avatar, which would give a division by zero, and keeps the
        // previous scale, initially 1. Example: a 24px icon size and a 96px avatar give 0.25.
        if (avatarImageView.measuredWidth > 0) {
            avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    /**
     * Children are placed one below another from the top padding. Each child's top is the sum of
     * the heights already placed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight

        layoutHelper.apply {
            // The card sits behind the content, so it does not push the following children down
            layoutChild(cardView, top, left, right, Gravity.CENTER_HORIZONTAL)
            val imageHeight = layoutChild(avatarImageView, top, left, right, Gravity.START)
            val nameHeight = layoutChild(nameTextView, top + imageHeight, left, right, Gravity.START)
            val usernameHeight = layoutChild(usernameAndFollowersCountLayout, top + imageHeight + nameHeight, left, right, Gravity.START)
            layoutChild(bioTextView, top + imageHeight + nameHeight + usernameHeight, left, right, Gravity.START)

            val isRightToLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL
            // In right-to-left layouts the placeholder is anchored at the right edge. It sits in
            // the band from 0 to minimumHeight, centred vertically.
            val horizontalOriginOfAvatarPlaceholder = if (isRightToLeft) right else left
            placeChild(avatarImageViewPlaceholder, horizontalOriginOfAvatarPlaceholder, 0, minimumHeight,
                    Gravity.CENTER_VERTICAL, isRightToLeft)

            // The offsets move the avatar so its centre lands on the placeholder's centre, which
            // matters because scaling pivots on the view's centre. In left-to-right with both
            // lefts at 16, a placeholder 40 wide and an avatar 96 wide, the offset is 0 +
            // (40-96)/2 = -28. The avatar's centre moves from 64 to 36, the placeholder's centre.
            avatarOffsetX = if (isRightToLeft) {
                avatarImageViewPlaceholder.right - avatarImageView.right -
                        (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
            } else {
                avatarImageViewPlaceholder.left - avatarImageView.left +
                        (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
            }
            avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top +
                    (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
        }
    }

    private var collapseDistance = 0f
    private var avatarScale = 1f
    private var avatarOffsetY = 0
    private var avatarOffsetX = 0

    // Moves the avatar towards its placeholder and shrinks it while the app bar collapses
    private val offsetChangedListener = AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
        cardView.translationY = -verticalOffset.toFloat()
        // With collapseDistance -244 and an offset of -61, progress is 0.25 / 0.4 = 0.625.
        // Progress reaches the cap of 1 at -97.6.
        val progress = (verticalOffset / collapseDistance / COLLAPSE_ANIMATION_DURATION_PORTION).coerceAtMost(1f)
        val avatarProgress = lerp(progress, 1f, avatarScale)
        with(avatarImageView) {
            scaleX = avatarProgress
            scaleY = avatarProgress
            translationX = avatarOffsetX * progress
            // Subtracting verticalOffset cancels the app bar scroll, so only the offset toward the
            // placeholder moves the avatar vertically.
            translationY = avatarOffsetY * progress - verticalOffset
        }
    }

    init {
        // Inflation must run first because the bound child views are looked up in the inflated
        // layout. The click lambdas read the listener properties at click time, so these can be
        // assigned after construction.
        LayoutInflater.from(context).inflate(R.layout.profile_header_view, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    fun setFollowersCount(followersCount: String?) {
        // A private profile hides the count and its separator whatever value is passed in.
        if (FlipboardManager.instance.user.privateProfile) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator is shown only for a non-blank count, and the count view follows the
            // same text rule.
            followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextAndVisibility(followersCount)
        }
    }

    /**
     * This binds the current user's "flipboard" account. Without one, the name falls back to the
     * app name and every other field is cleared.
     */
    fun bindAccount(context: Context) {
        val flipboardAccount = FlipboardManager.instance.user.findAccount("flipboard")
        val name: String?
        val avatarImageUrl: String?
        val username: String?
        val bio: String?
        if (flipboardAccount != null) {
            name = flipboardAccount.name
            avatarImageUrl = flipboardAccount.imageUrl
            username = flipboardAccount.username?.let { "@$it" }
            bio = flipboardAccount.userService?.description
        } else {
            name = context.getString(R.string.app_name)
            avatarImageUrl = null
            username = null
            bio = null
        }
        // The default avatar uses the account's name, not the fallback name, so with no account it
        // gets a null name.
        val defaultAvatar = SectionMetricFormatter.createDefaultAvatar(context, flipboardAccount?.name, profileAvatarSize)
        if (avatarImageUrl != null) {
            // Unlike bindSection, the avatar here is loaded from a plain URL string.
            ImageManager.createBuilder(context)
                    .placeholderDrawable(defaultAvatar)
                    .load(avatarImageUrl)
                    .loadIntoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }
        nameTextView.setTextAndVisibility(name)
        usernameTextView.setTextAndVisibility(username)
        bioTextView.setTextAndVisibility(bio)
    }

    private companion object {
        /**
         * The avatar finishes shrinking and moving within the first 40% of the collapse distance.
         */
        const val COLLAPSE_ANIMATION_DURATION_PORTION = 0.4f
    }
}
