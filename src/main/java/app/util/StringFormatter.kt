/*
 * Formats like String.format, except that a throwable argument can be printed with %-E or %-e.
 * Those specifiers become %s first, then one String.format call runs.
 */
package app.util

import android.util.Log

object StringFormatter {
    private val specifier = Regex("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([tT]?[a-zA-Z%])")

    /**
     * [String.format], where a throwable argument may also be written as `%-E` (its stack trace)
     * or `%-e` (its class and message).
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        // A copy, so putting text in place of a throwable leaves the caller's array unchanged.
        val values = arrayOf(*args)
        var next = 0
        val pattern = specifier.replace(format) { match ->
            val conversion = match.groupValues[5]
            // %%, %n and "<" specifiers use no argument of their own, so the counter stays put.
            if (conversion == "%" || conversion == "n" || match.groupValues[2].contains('<')) {
                return@replace match.value
            }
            // An explicit "2$" means index 1 and doesn't advance the counter. Otherwise arguments
            // go in turn, so "%s %-e" reads indices 0 and 1.
            val index = match.groupValues[1].takeIf { it.isNotEmpty() }?.dropLast(1)?.toInt()?.minus(1) ?: next++
            val value = values.getOrNull(index)
            if (match.groupValues[2] == "-" && (conversion == "E" || conversion == "e") && value is Throwable) {
                values[index] = if (conversion == "E") Log.getStackTraceString(value) else value.toString()
                "%" + match.groupValues[1] + "s"
            } else {
                match.value
            }
        }
        return String.format(pattern, *values)
    }

    @JvmStatic
    fun join(separator: String, items: Iterable<*>): String = items.joinToString(separator)
}
