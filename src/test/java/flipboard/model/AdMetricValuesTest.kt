/*
 * Checks that the quartile impressions are found by index 0 to 4 or by percent 0, 25, 50, 75 or
 * 100, where 0 gives p0 either way, and that 5 is rejected.
 */
package flipboard.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AdMetricValuesTest {
    private val metrics = AdMetricValues(
        null, null, null, null, null, null, null, null, null,
        "p0", "p25", "p50", "p75", "p100",
        null, null, null, null, null, null, null
    )

    @Test
    fun quartileIsFoundByIndexOrByPercent() {
        assertEquals("p0", metrics.getImpressionForPosition(0))
        assertEquals("p50", metrics.getImpressionForPosition(2))
        assertEquals("p50", metrics.getImpressionForPosition(50))
        assertEquals("p100", metrics.getImpressionForPosition(100))
    }

    @Test(expected = RuntimeException::class)
    fun otherPositionsAreRejected() {
        metrics.getImpressionForPosition(5)
    }
}
