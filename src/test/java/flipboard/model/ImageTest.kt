/*
 * Checks that every lookup shown skips a size whose URL does not parse: smallest, best fit and
 * largest fall to the next parsable size, and an image with no parsable sized URL is invalid.
 */
package flipboard.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageTest {
    @Test
    fun sizesWhoseUrlDoesNotParseAreNotOffered() {
        val image = Image(
            smallURL = "not a url",
            mediumURL = "https://img.example/m.jpg",
            largeURL = "https://img.example/l.jpg",
            original_width = 2000,
            original_height = 1000
        )
        assertEquals("https://img.example/m.jpg", image.smallestAvailableUrl)
        // A tiny area would be covered by the small size, which is skipped.
        assertEquals("https://img.example/m.jpg", image.getBestFitUrl(10, 10))
        assertEquals("https://img.example/l.jpg", image.largestAvailableUrl)
    }

    @Test
    fun anImageWithoutParsableSizesIsNotValid() {
        // The original URL alone does not make the image valid.
        assertFalse(Image(originalURL = "https://img.example/o.jpg", smallURL = "::").isValid)
    }
}
