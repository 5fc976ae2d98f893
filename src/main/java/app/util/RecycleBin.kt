package app.util

/**
 * A recycle bin: keeps up to [maxPerKey] released objects under each key and hands them out again.
 */
class RecycleBin<K>(initialKeyCapacity: Int, private val maxPerKey: Int) {

    /**
     * Told when it enters the bin and when the bin hands it out again.
     */
    interface Listener {
        fun onAddToBin(bin: RecycleBin<*>)
        fun onRemoveFromBin(bin: RecycleBin<*>)
    }

    private val bins = HashMap<K, ArrayList<Any>>(initialKeyCapacity)

    /**
     * Keeps [obj] under [key] unless that key already holds [maxPerKey] objects.
     */
    @Synchronized
    fun add(key: K, obj: Any) {
        val bin = bins.getOrPut(key) { ArrayList(maxPerKey) }
        if (bin.size < maxPerKey) {
            bin.add(obj)
            (obj as? Listener)?.onAddToBin(this)
        }
    }

    /**
     * Takes the last object kept under [key], or null when there is none.
     */
    @Synchronized
    fun <T> obtain(key: K, type: Class<T>): T? {
        val bin = bins[key]
        if (bin.isNullOrEmpty()) {
            return null
        }
        val obj = type.cast(bin.removeAt(bin.size - 1))
        (obj as? Listener)?.onRemoveFromBin(this)
        return obj
    }
}
