/*
 * Puts an in-memory LruCache holding up to size entries in front of another Persister. Saves
 * update memory at once and write to the wrapped persister on an AsyncTask. Loads check memory
 * first and keep any non-null result. clear and remove act on both layers, while getDump reads
 * only the wrapped persister.
 */
package app.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

class LruCachePersister(private val persister: Persister, size: Int = 10) : Persister {
    private val cache = LruCache<String, Any>(size)

    override fun save(key: String, obj: Any) {
        cache.put(key, obj)
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                getPersister().save(key, obj)
                return null
            }
        }.execute()
    }

    override fun <T> load(key: String, type: Class<T>): T? {
        // Putting a cache hit back marks it most recently used. A miss fills the cache only when
        // the wrapped persister returns non-null.
        val obj = cache.get(key) ?: persister.load(key, type)
        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as? T
    }

    override fun getDump(): Map<String, Any> = persister.dump

    override fun clear() {
        cache.evictAll()
        persister.clear()
    }

    override fun <T> loadWithType(key: String, type: Type): T? {
        val obj = cache.get(key) ?: persister.loadWithType(key, type)
        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as? T
    }

    fun getPersister(): Persister = persister

    override fun remove(key: String) {
        cache.remove(key)
        persister.remove(key)
    }
}
