/*
 * Declares UtilMarker, an empty open class that other types can extend.
 */
package flipboard.util

open class UtilMarker
