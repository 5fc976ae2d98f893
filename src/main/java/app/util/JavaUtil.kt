package app.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.security.MessageDigest

object JavaUtil {
    /**
     * [json] laid out over indented lines.
     */
    @JvmStatic
    fun getPrettyJSON(json: String): String = GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json))

    /**
     * The SHA-1 digest of [s]'s UTF-8 bytes, in lower-case hex.
     */
    @JvmStatic
    fun SHA1str(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
