package app.util

import androidx.core.text.HtmlCompat
import android.webkit.MimeTypeMap

object HttpUtil {
    /**
     * The text of [html], its tags dropped and its entities decoded.
     */
    @JvmStatic
    fun stripHTML(html: String): String = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

    /**
     * [contentType] when given, else the type that [extension] stands for, or null.
     */
    @JvmStatic
    fun getMimeType(contentType: String?, extension: String?): String? =
        contentType ?: extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }

    @JvmStatic
    fun getFileExtension(url: String): String? = MimeTypeMap.getFileExtensionFromUrl(url).takeIf { it.isNotEmpty() }
}
