/*
 * Formats a map entry as key=value; a null value prints as null.
 */
package flipboard.util

object MapEntryFormatter : (Map.Entry<String, Any?>) -> CharSequence {
    override fun invoke(t: Map.Entry<String, Any?>): CharSequence {
        return "${t.key}=${t.value}"
    }
}
