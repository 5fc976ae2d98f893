package flipboard.util

import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.widget.TextView

object FLTextUtil {
    /**
     * Estimates whether [textLength] characters fit in a [width] x [height] px box at [textSize] px
     * within [maxLines] lines, taking an average character as 1 / [sizeToCharWidth] of the text size
     * and the line height from [paint]'s font at that size.
     */
    fun doesTextFit(sizeToCharWidth: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, paint: TextPaint): Boolean {
        val charsPerLine = Math.max(1, (width * sizeToCharWidth / textSize).toInt())
        val lines = (textLength + charsPerLine - 1) / charsPerLine
        val sized = TextPaint(paint)
        sized.textSize = textSize.toFloat()
        return lines <= maxLines && lines * sized.getFontMetricsInt(null) <= height
    }

    /** Shows at most [lines] lines of [textView], ending the last one with an ellipsis. */
    fun limitLines(textView: TextView, lines: Int) {
        textView.maxLines = lines
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    /** A tappable stretch of text drawn in [color]. */
    abstract class LinkSpan(val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /** The width in px [textView] needs to show [text] on one line, its paddings included. */
    fun measureTextWidth(textView: TextView, text: CharSequence): Int =
        Math.ceil(textView.paint.measureText(text, 0, text.length).toDouble()).toInt() +
            textView.compoundPaddingLeft + textView.compoundPaddingRight

    /**
     * Sets [textView]'s text size to the largest size, at most [maxTextSizePx] px, at which [text]
     * fits on one line in [availableWidth] px; the size shrinks one dp ([density] px) at a time and
     * never below one dp.
     */
    fun fitTextSize(textView: TextView, text: String, availableWidth: Int, maxTextSizePx: Int, density: Float) {
        val paint = TextPaint(textView.paint)
        val step = Math.max(1f, density)
        var size = maxTextSizePx.toFloat()
        while (size > step) {
            paint.textSize = size
            if (paint.measureText(text) <= availableWidth) break
            size -= step
        }
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.max(size, step))
    }

    /** A web link in text, drawn in [color]; a tap opens [url] in the in-app browser. */
    class FLURLSpan(val url: String, color: Int) : LinkSpan(color) {
        override fun onClick(widget: android.view.View) {
            NavigationUtil.openInAppBrowser(widget.context, "", url, "link")
        }
    }

    /** Appends [text] to [builder] as one clickable stretch handled by [span]. */
    @JvmStatic
    fun appendClickable(builder: android.text.SpannableStringBuilder, text: CharSequence, span: ClickableSpan) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Appends [text] to [builder] set in [typeface]. */
    @JvmStatic
    fun appendTypeface(builder: android.text.SpannableStringBuilder, text: CharSequence, typeface: android.graphics.Typeface) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(TypefaceSpan(typeface), start, builder.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Appends [text] to [builder] drawn in [color]. */
    @JvmStatic
    fun appendColorSpan(builder: android.text.SpannableStringBuilder, text: CharSequence, color: Int) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(android.text.style.ForegroundColorSpan(color), start, builder.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Sets the first occurrence of [text] in [builder] in [typeface]; nothing changes when it is not there. */
    @JvmStatic
    fun applyTypeface(builder: android.text.SpannableStringBuilder, text: String?, typeface: android.graphics.Typeface) {
        if (text.isNullOrEmpty()) return
        val start = builder.indexOf(text)
        if (start < 0) return
        builder.setSpan(TypefaceSpan(typeface), start, start + text.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Lets the clickable spans of [textView] take taps. */
    @JvmStatic
    fun enableLinkClicks(textView: TextView) {
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * [text] with its section links (found by their referring text or title) and web links made
     * tappable in [linkColor]; a section link opens its section, reported as opened from
     * [navFrom]. Links are set in [typeface] when one is given.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun linkifySectionLinks(
        text: CharSequence?,
        sectionLinks: List<flipboard.model.FeedSectionLink>?,
        item: flipboard.model.FeedItem?,
        section: flipboard.service.Section?,
        navFrom: String,
        linkColor: Int,
        typeface: android.graphics.Typeface?
    ): CharSequence {
        val spannable = android.text.SpannableString.valueOf(text ?: "")
        fun style(start: Int, end: Int) {
            if (typeface != null) spannable.setSpan(TypefaceSpan(typeface), start, end, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        sectionLinks?.forEach { link ->
            val linkText = link.referringText?.takeIf { it.isNotBlank() } ?: link.title?.takeIf { it.isNotBlank() } ?: return@forEach
            val start = link.referringTextLoc?.firstOrNull() ?: spannable.indexOf(linkText)
            if (start < 0 || start + linkText.length > spannable.length) return@forEach
            spannable.setSpan(object : LinkSpan(linkColor) {
                override fun onClick(widget: android.view.View) {
                    flipboard.gui.section.SectionLauncher.fromSectionLink(link).openSection(widget.context, navFrom)
                }
            }, start, start + linkText.length, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            style(start, start + linkText.length)
        }
        val matcher = android.util.Patterns.WEB_URL.matcher(spannable)
        while (matcher.find()) {
            spannable.setSpan(FLURLSpan(matcher.group(), linkColor), matcher.start(), matcher.end(), android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            style(matcher.start(), matcher.end())
        }
        return spannable
    }

    /**
     * [text] with its [sectionLinks] and web links made tappable, as [linkifySectionLinks] does,
     * for an item shown in [section]; [ad] is the item's ad when it is one (its links open the same
     * way).
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun createLinkedText(
        text: CharSequence?,
        sectionLinks: List<flipboard.model.FeedSectionLink>?,
        section: flipboard.service.Section?,
        ad: flipboard.model.Ad?,
        navFrom: String,
        linkColor: Int,
        typeface: android.graphics.Typeface?
    ): CharSequence = linkifySectionLinks(text, sectionLinks, null, section, navFrom, linkColor, typeface)
}
