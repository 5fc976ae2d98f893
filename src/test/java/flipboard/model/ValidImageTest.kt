package flipboard.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ValidImageTest {
    private fun sized(width: Int, height: Int) = ValidImage.create(
        originalURL = "https://img.example/orig.jpg",
        smallURL = "https://img.example/s.jpg",
        mediumURL = "https://img.example/m.jpg",
        largeURL = "https://img.example/l.jpg",
        xlargeURL = "https://img.example/xl.jpg",
        originalWidth = width,
        originalHeight = height
    )!!

    @Test
    fun anOriginalUrlAloneMakesNoImage() {
        assertNull(ValidImage.create(originalURL = "https://img.example/orig.jpg"))
    }

    @Test
    fun bestFitIsTheSmallestSizeCoveringTheDensityCappedArea() {
        val image = sized(2000, 1000)
        // 400x200 px at 160 dpi: medium (500x250) is the first size that covers it.
        assertEquals("https://img.example/m.jpg", image.getBestFitUrl(400, 200, 160f, 160f))
        // 840x420 px at 420 dpi needs only 420x210 px once density is capped at 210: still medium.
        assertEquals("https://img.example/m.jpg", image.getBestFitUrl(840, 420, 420f, 420f))
        // Nothing covers 4000x2000: the largest size is used.
        assertEquals("https://img.example/xl.jpg", image.getBestFitUrl(4000, 2000, 160f, 160f))
    }

    @Test
    fun withoutDimensionsOnlyOneUrlIsOffered() {
        val image = sized(0, 0)
        assertEquals("https://img.example/s.jpg", image.getBestFitUrl(10, 10, 160f, 160f))
        assertEquals("https://img.example/s.jpg", image.getLargestAvailableUrl())
    }
}
