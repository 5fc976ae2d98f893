/*
 * Extension shortcuts over JsonHelper: serialize any object, parse a string by type token, and
 * drain an ObjectLineIterator into a list.
 */
package app.store

inline fun Any.toJson(): String {
    return JsonHelper.toJson(this)
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T : Any> ObjectLineIterator<T>.toList(): List<T> {
    // The whole sequence is copied before close() runs, so no element is read from a closed
    // iterator.
    val list = asSequence().toList()
    close()
    return list
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> String.fromJson(typeToken: TypeToken<T>): T? {
    return JsonHelper.fromJson(this, typeToken)
}
