/*
 * Builds display text for feed views from the passed context's resources: a joined author and
 * section line that becomes clickable only when a section link is given, a read-more line with the
 * app name in bold, and a greeting plus date header chosen from the local clock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import app.res.R
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object FeedTextFormatter {

    fun buildSectionLinkText(
            context: Context,
            linkType: ValidSectionLink?,
            authorName: String?,
            relatedSectionName: String?,
            linkColor: Int,
            boldTypeface: Typeface?,
            onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence {
        // Missing names are left out, e.g. a missing author yields the section name alone.
        val sectionLinkInfo = listOfNotNull(authorName, relatedSectionName)
                .joinToString(context.getString(R.string.dot_separator))
        // When both names are null the text is empty, and the single link is passed on as a
        // one-element list.
        return if (linkType != null) {
            // only setup linkify stuff if we have a valid section link
            sectionLinkInfo.toLinkifiedText(listOf(linkType), linkColor, boldTypeface, false, onClickLink)
        } else {
            // otherwise just return the raw joined string
            sectionLinkInfo
        }
    }

    fun buildReadMoreText(context: Context): CharSequence {
        val readMoreText = context.getString(R.string.read_more_on_app)
        val spannableReadMoreText: Spannable = SpannableString.valueOf(readMoreText)
        val appName = context.getString(R.string.app_title)
        // The search ignores case and only the first match is styled; if the translated text lacks
        // the app name, the plain text is returned.
        val iStart = spannableReadMoreText.indexOf(appName, startIndex = 0, ignoreCase = true)
        if (iStart != -1) {
            val iEnd = iStart + appName.length
            spannableReadMoreText.setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), iStart, iEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return spannableReadMoreText
    }

    fun buildDateHeader(context: Context): String {
        val today = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())

        // Hours 4 to 11 give morning and 12 to 18 afternoon; 19 through 23 and 0 through 3 fall to
        // evening, so 18:59 is afternoon and 3:30 is evening.
        val greetingRes =
                when (today.get(Calendar.HOUR_OF_DAY)) {
                    in 4..11 -> R.string.greeting_morning
                    in 12..18 -> R.string.greeting_afternoon
                    else -> R.string.greeting_evening
                }

        val greeting = context.resources.getString(greetingRes)
        val month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        // Only the month name is localized; the order is always month, day, comma, year.
        return greeting + "\n" +
                month + " " +
                today.get(Calendar.DAY_OF_MONTH) + ", " +
                today.get(Calendar.YEAR)
    }
}
