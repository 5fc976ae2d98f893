/*
 * ByteData whose flag is always false, built from a nullable byte array.
 */
package flipboard.service

class UncompressedByteData(bytes: ByteArray?) : ByteData(bytes, false)
