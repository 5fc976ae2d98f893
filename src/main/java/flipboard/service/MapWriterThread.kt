/*
 * Thread that, once started, passes the map and the file to JsonHelper.writeFile on its own
 * thread.
 */
package flipboard.service

import app.store.JsonHelper
import java.io.File

class MapWriterThread(private val map: Map<*, *>, private val file: File, name: String) : Thread(name) {

    override fun run() {
        JsonHelper.writeFile(map, file)
    }
}
