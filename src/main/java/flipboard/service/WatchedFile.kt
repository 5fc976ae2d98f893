package flipboard.service

import app.events.AdSubscriber
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File

/**
 * A server file kept in the shared directory, such as config.json. Until the server's copy is
 * stored there, the copy bundled in the app's assets stands in.
 */
class WatchedFile(val local: File) {
    private val updated = PublishSubject.create<WatchedFile>().toSerialized()
    private val etagKey = "watched_file_etag_${local.name}"

    /** Each new copy of the file, once it is stored. */
    fun updates(): Observable<WatchedFile> = updated.hide()

    /** Asks the server for a newer copy; a new one is stored and announced, an unchanged one is kept. */
    fun refresh() {
        val preferences = FlipboardManager.instance.appPreferences
        val etag = if (local.exists()) preferences.getString(etagKey, null) else null
        FlipboardManager.instance.flapClient.fetchFile(local.name, etag, null)
            .subscribeOn(Schedulers.io())
            .doOnNext { response ->
                val body = response.body()
                if (response.code() == 200 && body != null) {
                    local.parentFile?.mkdirs()
                    local.writeBytes(body.bytes())
                    preferences.edit().putString(etagKey, response.headers()["ETag"]).apply()
                    updated.onNext(this)
                }
            }
            .subscribe(AdSubscriber())
    }

    /** The file's size and the time its copy was stored, null for the bundled one. */
    fun metadata(): Pair<Long, String?> =
        Pair(local.length(), if (local.exists()) local.lastModified().toString() else null)

    fun readBytes(): ByteArray =
        if (local.exists()) local.readBytes() else FlipboardManager.instance.assets.open(local.name).use { it.readBytes() }
}
