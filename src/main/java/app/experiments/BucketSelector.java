/*
 * Hashes an id joined with a salt into a numbered bucket and checks whether that bucket lies
 * within an inclusive start-to-end range.
 */
package app.experiments;

public class BucketSelector {
    private static int bucket(Integer id, String randomSalt, int bucketSize) {
        int v = MurmurHash.hash(id.toString() + randomSalt);
        // Math.abs removes the sign, so hashes v and -v land in the same bucket, and a hash of 0
        // gives bucket 1.
        return (int) (Math.abs(v / (double) Integer.MAX_VALUE) * bucketSize) + 1;
    }

    public static boolean isInBucket(Integer id, String randomSalt, int bucketSize, int startPos, int endPos) {
        int bucket = bucket(id, randomSalt, bucketSize);
        // Any endPos above bucketSize makes the check false for every id.
        return bucket >= startPos && bucket <= endPos && endPos <= bucketSize;
    }
}
