package app.util

class ObjectPool(private val capacity: Int) {

    /**
     * The list holds at most capacity items after release returns. The extra slot covers the
     * moment before the oldest item is dropped.
     */
    val items = ArrayList<Any>(capacity + 1)

    // Drops the oldest item once the pool holds more than capacity items
    @Synchronized
    fun release(reusable: Any) {
        items.add(reusable)
        if (items.size > capacity) items.removeAt(0)
    }
}
