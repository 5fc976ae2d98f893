package flipboard.mraid

import android.content.Context
import java.io.IOException
import java.nio.charset.Charset
import okio.buffer
import okio.source

/**
 * MraidScriptLoader class loads mraid js file from assets folder.
 *
 */
object MraidScriptLoader {

    private var cachedScript: String? = null

    /**
     * Load script string.
     *
     * @param context the context
     * @return the string
     */
    @Synchronized
    fun loadScript(context: Context): String {
        // The asset is read once per process; later calls return the cached text even if the file
        // changes.
        if (cachedScript == null) {
            cachedScript = try {
                context.assets.open("mraid.js").source().buffer().use {
                    it.readString(Charset.forName("UTF-8"))
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
                ""
            }
        }
        return cachedScript!!
    }
}
