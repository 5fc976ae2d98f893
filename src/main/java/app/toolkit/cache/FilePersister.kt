package app.toolkit.cache

import app.cache.CacheStorage
import app.cache.Persister
import java.io.File
import java.lang.reflect.Type

/**
 * Keeps each value in its own file under [dir], at the key's path, written and read by [storage].
 */
class FilePersister(private val dir: File, private val storage: CacheStorage) : Persister {

    private fun fileFor(key: String) = File(dir, key)

    override fun save(key: String, obj: Any?) {
        storage.save(fileFor(key), obj)
    }

    override fun <T> load(key: String, type: Class<T>): T? = storage.load(fileFor(key), type)

    override fun <T> loadWithType(key: String, type: Type): T? = storage.loadType(fileFor(key), type)

    /**
     * Reads every file under [dir]; keys are the paths relative to it.
     */
    override fun getDump(): Map<String, Any> {
        val dump = LinkedHashMap<String, Any>()
        dir.walkTopDown().filter { it.isFile }.forEach { file ->
            storage.load(file, Any::class.java)?.let { dump[file.relativeTo(dir).path] = it }
        }
        return dump
    }

    override fun remove(key: String) {
        fileFor(key).delete()
    }

    override fun clear() {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
