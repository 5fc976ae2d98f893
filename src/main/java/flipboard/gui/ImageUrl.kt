/*
 * Holds a single image URL string as an immutable value.
 */
package flipboard.gui

class ImageUrl(
    val url: String
)
