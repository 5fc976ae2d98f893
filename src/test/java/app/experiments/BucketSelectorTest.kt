/*
 * Tests BucketSelector.isInBucket's range handling and MurmurHash's treatment of widened integers,
 * null and character sequences.
 */
package app.experiments

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BucketSelectorTest {
    @Test
    fun eachUserFallsInExactlyOneOfTwoAdjoiningRanges() {
        for (id in 0 until 500) {
            val low = BucketSelector.isInBucket(id, "salt", 100, 1, 50)
            val high = BucketSelector.isInBucket(id, "salt", 100, 51, 100)
            // 1..50 and 51..100 together cover 100 buckets without overlap, so for each id exactly
            // one call is true.
            assertTrue("user $id in exactly one range", low xor high)
        }
    }

    @Test
    fun rangeEndingPastBucketSizeNeverMatches() {
        for (id in 0 until 100) {
            // An end of 101 exceeds the bucket size of 100, and such a range matches no id even
            // though it starts at 0.
            assertFalse(BucketSelector.isInBucket(id, "salt", 100, 0, 101))
        }
    }

    @Test
    fun saltSpreadsUsersOverBuckets() {
        val inFirstHalf = (0 until 1000).count { BucketSelector.isInBucket(it, "experiment-7", 100, 1, 50) }
        // Loose bounds: 1000 ids with half the buckets should give about 500.
        assertTrue("roughly half: $inFirstHalf", inFirstHalf in 400..600)
    }

    @Test
    fun widenedIntegersHashLikeLongsAndNullHashesToZero() {
        // An Int hashes like the equal Long, null hashes to 0, and a StringBuilder hashes like the
        // equal String, so hashing goes by content, not by type.
        assertEquals(MurmurHash.hash(5L), MurmurHash.hash(5))
        assertEquals(0, MurmurHash.hash(null))
        assertEquals(MurmurHash.hash("42"), MurmurHash.hash(StringBuilder("42")))
    }
}
