/*
 * A ByteData subclass that forwards both the bytes and the flag unchanged.
 */
package flipboard.service

class FlaggedByteData(bytes: ByteArray?, flagged: Boolean) : ByteData(bytes, flagged)
