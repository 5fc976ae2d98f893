package app.util

import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

object UrlEncoder {
    /**
     * Form-encodes [s] as UTF-8.
     */
    @JvmStatic
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    @JvmStatic
    fun decode(s: String?): String? = s?.let { URLDecoder.decode(it, "UTF-8") }

    /**
     * Compresses [bytes] in the zlib format that HTTP's "deflate" content encoding names.
     */
    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DeflaterOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /**
     * The MIME type that the file's extension stands for, or null when it is unknown.
     */
    @JvmStatic
    fun getMimeType(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
