/*
 * Parses image JSON and checks what toValidImage makes of it. Hints become a focus point, dominant
 * colours and a no-crop flag, and a blank attribution becomes null. An image without a sized URL
 * is dropped, but one with a malformed hint is kept.
 */
package flipboard.model

import android.graphics.Color
import app.store.JsonHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidImageConverterTest {
    @Before
    fun setUp() {
        // The types must be registered before any fromJson call.
        JsonHelper.registerTypes()
    }

    private fun image(json: String): Image = JsonHelper.fromJson(json, Image::class.java)!!

    @Test
    fun hintsBecomeFocusColorsAndCropRules() {
        val valid = image(
            """{"smallURL":"https://img.example/s.jpg","largeURL":"https://img.example/l.jpg",
               "original_width":100,"original_height":40,"attribution":"  ",
               "original_hints":"focus-50-20,domcolor-ff0000-00ff00,nocrop"}"""
        ).toValidImage()!!

        // The focus is the hint's pixels over the original size: 50/100 = 0.5 and 20/40 = 0.5.
        assertEquals(Focus(0.5f, 0.5f), valid.focus)
        // Each hex colour in the domcolor hint becomes a colour int, in the order given.
        assertArrayEquals(intArrayOf(Color.RED, Color.GREEN), valid.dominantColors)
        assertTrue(valid.noCrop)
        assertFalse(valid.isSuitableForFullPage)
        assertNull(valid.attribution)
        assertEquals(100, valid.originalWidth)
    }

    @Test
    fun anImageWithoutSizedUrlsIsDropped() {
        assertNull(image("""{"originalURL":"https://img.example/o.jpg","original_width":10,"original_height":10}""").toValidImage())
    }

    @Test
    fun aMalformedFocusIsIgnored() {
        val valid = image("""{"mediumURL":"https://img.example/m.jpg","original_width":100,"original_height":40,"original_hints":"focus-x-20"}""").toValidImage()
        assertNotNull(valid)
        // A focus value that is not a number leaves focus null without rejecting the image.
        assertNull(valid!!.focus)
        assertTrue(valid.isSuitableForFullPage)
    }
}
