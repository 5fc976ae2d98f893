package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StringFormatterTest {
    @Test
    fun throwableSpecifiersGiveTheStackTraceOrTheMessageAmongOrdinaryOnes() {
        val error = IllegalStateException("disk full")
        val full = StringFormatter.format("%s failed %d times: %-E", "sync", 3, error)
        assertTrue(full, full.startsWith("sync failed 3 times: java.lang.IllegalStateException: disk full\n\tat "))

        assertEquals("2: java.lang.IllegalStateException: disk full (100%)", StringFormatter.format("%2\$d: %1\$-e (100%%)", error, 2))
    }
}
