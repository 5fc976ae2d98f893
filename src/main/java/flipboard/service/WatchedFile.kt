package flipboard.service

import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * A server file kept in the shared directory, such as config.json. Until the server's copy is
 * stored there, the copy bundled in the app's assets stands in.
 */
class WatchedFile(val local: File) {
    /** New copies of the file; none come while nothing fetches the server's copy. */
    fun updates(): Observable<WatchedFile> = Observable.empty()

    /** The file's size and the time its copy was stored, null for the bundled one. */
    fun metadata(): Pair<Long, String?> =
        Pair(local.length(), if (local.exists()) local.lastModified().toString() else null)

    fun readBytes(): ByteArray =
        if (local.exists()) local.readBytes() else FlipboardManager.instance.assets.open(local.name).use { it.readBytes() }
}
