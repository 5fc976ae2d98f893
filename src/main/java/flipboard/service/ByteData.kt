/*
 * Holds a nullable byte array and passes the flag up to FlaggedData.
 */
package flipboard.service

open class ByteData(val data: ByteArray?, flagged: Boolean) : FlaggedData(flagged)
