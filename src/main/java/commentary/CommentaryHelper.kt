/*
 * Maps commentary result types and counts to localized labels, and keeps an item's like and share
 * entries and counters in step with an account. setLiked and setShared first ask hasOwnLike or
 * hasOwnShare whether the account already has such an entry, and do nothing when it matches the
 * request. Otherwise they put a new entry at the front of the list or remove the first matching
 * entry, and adjust the counts to match.
 */
package commentary

import app.AppResources
import app.util.isNotNullOrEmpty
import flipboard.model.CommentaryResult
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.FlipboardManager

object CommentaryHelper {

    @JvmStatic
    fun getCountLabel(resultType: String?, count: Int): String {
        val isSingular = count == 1
        val displayNameResId = when (resultType) {
            "articles" -> if (isSingular) AppResources.StringRes.article_count_singular else AppResources.StringRes.article_count_plural
            "videos" -> if (isSingular) AppResources.StringRes.video_count_singular else AppResources.StringRes.video_count_plural
            "favorite" -> if (isSingular) AppResources.StringRes.favorite_count_singular else AppResources.StringRes.favorite_count_plural
            "magazineCount" -> if (isSingular) AppResources.StringRes.magazine_count_singular else AppResources.StringRes.magazine_count_plural
            "packageCount" -> if (isSingular) AppResources.StringRes.package_count_singular else AppResources.StringRes.package_count_plural
            else -> 0
        }
        return if (displayNameResId == 0) "" else FlipboardManager.instance.resources.getString(displayNameResId)
    }

    /**
     * True only when the account is non-null and matches the service and user id of at least one
     * "share" entry.
     */
    private fun hasOwnShare(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val commentaryList = commentaryItem.commentary
            val ownShares = commentaryList
                    .filter { commentary ->
                        "share" == commentary.type && account.matches(commentary.service, commentary.userid)
                    }
            if (ownShares.isNotNullOrEmpty) {
                return true
            }
        }
        return false
    }

    /**
     * Same test as hasOwnShare, but for "like" entries. A null account always yields false.
     */
    fun hasOwnLike(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val commentaryList = commentaryItem.commentary
            val ownLikes = commentaryList
                    .filter { commentary ->
                        "like" == commentary.type && account.matches(commentary.service, commentary.userid)
                    }
            if (ownLikes.isNotNullOrEmpty) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false when the item already has the requested state, and true otherwise. An unlike
     * lowers likeCount and, when present, the nested global likeCount. A like raises both.
     */
    fun setLiked(commentaryItem: CommentaryResult.Item, isLiked: Boolean, account: Account): Boolean {
        if (isLiked == hasOwnLike(commentaryItem, account)) {
            return false
        }
        if (!isLiked) {
            val iterator = commentaryItem.commentary.iterator()
            while (iterator.hasNext()) {
                val commentary = iterator.next()
                if ("like" == commentary.type && account.matches(commentary.service, commentary.userid)) {
                    iterator.remove()
                    commentaryItem.likeCount--
                    commentaryItem.global?.let { it.likeCount-- }
                    return true
                }
            }
            // Reached only if no entry matched during the loop; the counts are left as they were.
            return true
        } else {
            // The new like is built from the account and put first, so the account's own like
            // leads the list.
            val like = ConversionHelper.accountToCommentary("like", null, account)
            commentaryItem.commentary.add(0, like)
            commentaryItem.likeCount++
            commentaryItem.global?.let { it.likeCount++ }
            return true
        }
    }

    /**
     * Same flow as setLiked for "share" entries, but it returns nothing and changes only
     * shareCount, with no global counterpart.
     */
    fun setShared(commentaryItem: CommentaryResult.Item, isShared: Boolean, account: Account) {
        if (isShared == hasOwnShare(commentaryItem, account)) {
            return
        }
        if (!isShared) {
            val iterator = commentaryItem.commentary.iterator()
            while (iterator.hasNext()) {
                val commentary = iterator.next()
                if ("share" == commentary.type && account.matches(commentary.service, commentary.userid)) {
                    iterator.remove()
                    commentaryItem.shareCount--
                    return
                }
            }
        } else {
            val commentary = ConversionHelper.accountToCommentary("share", null, account)
            commentaryItem.commentary.add(0, commentary)
            commentaryItem.shareCount++
        }
    }
}
