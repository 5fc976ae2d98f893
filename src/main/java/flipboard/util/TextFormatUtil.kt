package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import androidx.annotation.ColorInt
import app.core.R
import app.util.StringFormatter
import app.util.toNullIfBlank
import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import net.ParsedUrl
import java.util.concurrent.TimeUnit

// rtime is in seconds
fun formatTimestamp(rtime: Long, context: Context, includeTime: Boolean): CharSequence {
    val time = rtime * DateUtils.SECOND_IN_MILLIS
    val flags = if (includeTime) DateUtils.FORMAT_SHOW_TIME else 0
    return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or flags)
}

fun formatRelativeAge(rtime: Long, context: Context): CharSequence {
    val timestamp = rtime * DateUtils.SECOND_IN_MILLIS
    val now = System.currentTimeMillis()
    // Clamped at zero so a timestamp slightly in the future, e.g. from clock skew, reads as "just
    // now" rather than a negative age.
    val age = (now - timestamp).coerceAtLeast(0)
    return when {
        age < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        // The one-minute and one-hour cases get their own strings so the n-minutes and n-hours
        // forms always receive a count of at least 2; 90 seconds floors to 1 minute here.
        age < 2 * DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string._1_minute_ago)
        age < DateUtils.HOUR_IN_MILLIS -> StringFormatter.format(
            context.getString(R.string.n_minutes_ago),
            TimeUnit.MILLISECONDS.toMinutes(age)
        )
        age < 2 * DateUtils.HOUR_IN_MILLIS -> context.getString(R.string._1_hour_ago)
        age < DateUtils.DAY_IN_MILLIS -> StringFormatter.format(
            context.getString(R.string.n_hours_ago),
            TimeUnit.MILLISECONDS.toHours(age)
        )
        age < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> StringFormatter.format(
            context.getString(R.string.n_days_ago),
            TimeUnit.MILLISECONDS.toDays(age)
        )
    }
}

fun formatShortAge(rtime: Long, context: Context): CharSequence {
    val timestamp = rtime * DateUtils.SECOND_IN_MILLIS
    val now = System.currentTimeMillis()
    // Clamped at zero for the same reason as the long form; this form has no separate singular
    // minute or hour strings.
    val age = (now - timestamp).coerceAtLeast(0)
    return when {
        age < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        age < DateUtils.HOUR_IN_MILLIS -> StringFormatter.format(
            context.getString(R.string.n_minutes_ago_short),
            TimeUnit.MILLISECONDS.toMinutes(age)
        )
        age < DateUtils.DAY_IN_MILLIS -> StringFormatter.format(
            context.getString(R.string.n_hours_ago_short),
            TimeUnit.MILLISECONDS.toHours(age)
        )
        age < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> StringFormatter.format(
            context.getString(R.string.n_days_ago_short),
            TimeUnit.MILLISECONDS.toDays(age)
        )
    }
}

/**
 * @param rtime the UTC time in seconds since epoch
 * @param context the context
 * @return a formatted string representing the given timestamp relative to the current time
 */
fun formatAge(rtime: Long, context: Context, shortForm: Boolean): CharSequence {
    // Anything older than a week shows as a calendar date instead
    // of a relative age, so the relative formatters below only ever see ages under a week.
    return if (System.currentTimeMillis() - rtime * DateUtils.SECOND_IN_MILLIS > DateUtils.WEEK_IN_MILLIS) {
        // more than a week old, format as a date
        formatTimestamp(rtime, context, false)
    } else {
        if (shortForm) {
            formatShortAge(rtime, context)
        } else {
            formatRelativeAge(rtime, context)
        }
    }
}

/**
 * Builds a byline for the given FeedItem.
 *
 * @param context   the context
 * @param linkColor the color to use for any links
 * @param linkTypefaceOverride The typeface to override any links with.
 * @param linkClickListener Called when a link is clicked
 * @return the formatted byline
 */
fun FeedItem.getByline(
    context: Context,
    @ColorInt linkColor: Int,
    linkTypefaceOverride: Typeface? = null,
    linkClickListener: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    val authorDisplayName: String? = getAuthorSectionLink()?.title ?: authorDisplayName
    // A blank or missing author name yields no byline at all rather than an empty "by" string; the
    // section link title takes priority over the plain display name.
    val nonNullAuthor = authorDisplayName?.toNullIfBlank() ?: return null
    val byText = StringFormatter.format(context.getString(R.string.byline_single_author), nonNullAuthor) ?: return null
    val authorLink = sectionLinks?.map { it.toValidSectionLink() }?.filterNotNull()
    return byText.toLinkifiedText(authorLink, linkColor, linkTypefaceOverride, linkClickListener = linkClickListener)

}

/**
 * Builds a byline with multiple authors.
 *
 * @param context the context
 * @return the formatted byline
 */
fun List<CoverAuthor>.toByline(context: Context): CharSequence? {
    val authors = map { it.name }
    return when (size) {
        0 -> null
        1 -> authors[0].let { author ->
            StringFormatter.format(context.getString(R.string.byline_single_author), author)
        }
        2 -> StringFormatter.format(context.getString(R.string.byline_two_authors), authors[0], authors[1])
        else -> {
            // remainder counts every author after the first; with 3 authors it is 2 and the plural
            // string is used, while exactly 1 remaining uses the singular wording.
            val remainder = size - 1
            StringFormatter.format(
                context.getString(if (remainder == 1) R.string.byline_author_and_one_other else R.string.byline_author_and_others),
                authors[0],
                remainder
            )
        }
    }
}

/** Extract the domain portion of the given url string, unless it is blacklisted.  */
fun String.getDomain(): String? {
    return ParsedUrl.parse(this)?.host?.takeUnless {
        ConfigLoader.getConfig().imageAttributionDomainBlacklist.contains(it)
    }
}

fun CharSequence.hashTagSubstring(substring: String): CharSequence {
    // If substring is absent, indexOf returns -1 and insert throws, so callers must pass text that
    // occurs in this sequence.
    val insertIndex = indexOf(substring)
    return StringBuilder(this)
        .insert(insertIndex, '#')
        .toString()
}

/**
 * Formats a topic title for display with a leading '#'.
 *
 * @return CharSequence
 */
fun CharSequence.toFormattedTopicTitle(): CharSequence {
    val sb = SpannableStringBuilder()

    val alphaSpan = AlphaSpan(0.5f)

    val start = sb.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.lightTypeface)
    // The typeface span is set from the length before appending "#" to the length after it, so it
    // covers only the leading '#'.
    sb.setSpan(typefaceSpan, sb.length, sb.append("#").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    // The alpha span covers the same single '#' character, drawing it at half opacity while the
    // title itself keeps full alpha.
    sb.setSpan(alphaSpan, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    sb.append(this)

    // Copied into an immutable SpannedString so callers cannot add or change spans on the returned
    // title.
    return SpannedString(sb)
}

/**
 * Formats a recommended item title for display with a leading '#'.
 *
 * @return CharSequence
 */
fun CharSequence.toRecommendedItemFormattedTitle(): CharSequence {
    val sb = SpannableStringBuilder()
    // Alpha 1f leaves the '#' fully opaque; only the bold typeface distinguishes it here.
    val alphaSpan = AlphaSpan(1f)
    val start = sb.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.boldTypeface)
    sb.setSpan(typefaceSpan, sb.length, sb.append("#").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(alphaSpan, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    sb.append(this)
    return SpannedString(sb)
}

/**
 * Linkify the given text with the given sectionLinks and/or url patterns.
 * @param linkColor The color to use for the links
 * @param linkTypefaceOverride The typeface to override any links with.
 * @param useAllLinks true to use all of the given links, false to only use textLink and author links
 * @param linkClickListener Called when a link is clicked
 */
fun CharSequence.toLinkifiedText(
    sectionLinks: List<ValidSectionLink>?,
    @ColorInt linkColor: Int,
    linkTypefaceOverride: Typeface? = null,
    useAllLinks: Boolean = false,
    linkClickListener: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val spannable = SpannableString.valueOf(this)
    // Without useAllLinks only inline text links and author links are applied, so other section
    // link types never become spans in a byline.
    val sectionLinksAdjusted = if (useAllLinks) sectionLinks else sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    sectionLinksAdjusted?.let {
        for (sl in it) {
            val textToLink = sl.referringText?.toNullIfBlank() ?: sl.title?.toNullIfBlank() ?: continue
            // An explicit referringTextLoc wins over searching the text; the search only finds the
            // first occurrence, so a repeated name always links its first copy.
            val start = sl.referringTextLoc?.firstOrNull() ?: spannable.indexOf(textToLink)
            // A missing referring text makes indexOf return -1, and that link is skipped rather
            // than spanning from a negative offset.
            if (start <= -1) continue
            val end = start + textToLink.length
            // With no listener no ClickableSpan is added, so the text only gets the typeface
            // override and stays unclickable.
            if (linkClickListener != null) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        linkClickListener(sl)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = linkColor
                    }
                }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            if (linkTypefaceOverride != null) {
                spannable.setSpan(TypefaceSpan(linkTypefaceOverride), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    // URL matching runs after the section links, so a section link whose text looks like a URL
    // gets a URL span layered over its clickable span.
    Patterns.WEB_URL.matcher(spannable).run {
        while (find()) {
            val matchStart = start()
            val matchEnd = end()
            spannable.setSpan(FLTextUtil.FLURLSpan(group(), linkColor), matchStart, matchEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (linkTypefaceOverride != null) {
                spannable.setSpan(TypefaceSpan(linkTypefaceOverride), matchStart, matchEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    return spannable
}

fun CharSequence.capitalizeWords(): String {
    // Only single spaces split words, so tabs or line breaks leave the following word unchanged.
    return this.split(" ").joinToString(" ") { it.capitalize() }
}
