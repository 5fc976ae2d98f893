// The API stand-in's media: the short clips that video and audio items link to, written by the server itself.
package apiserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * A clip media/<name>.wav: a tone of 16-bit mono PCM in a WAV file, [hz] (the name's number, 440 by
 * default) for [ms] milliseconds; any other name is none.
 */
internal object Media {
    private const val RATE = 8000

    fun clip(name: String, ms: Int?): ByteArray? {
        if (!name.endsWith(".wav")) return null
        val hz = name.removeSuffix(".wav").filter { it.isDigit() }.toIntOrNull() ?: 440
        val samples = RATE * (ms ?: 1000).coerceIn(1, 10_000) / 1000
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeBytes("RIFF"); writeInt(Integer.reverseBytes(36 + samples * 2)); writeBytes("WAVE")
            writeBytes("fmt "); writeInt(Integer.reverseBytes(16)); writeShort(0x0100); writeShort(0x0100)
            writeInt(Integer.reverseBytes(RATE)); writeInt(Integer.reverseBytes(RATE * 2)); writeShort(0x0200); writeShort(0x1000)
            writeBytes("data"); writeInt(Integer.reverseBytes(samples * 2))
            for (i in 0 until samples) {
                val v = (Math.sin(2 * Math.PI * hz * i / RATE) * 8000).toInt()
                writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            }
        }
        return out.toByteArray()
    }
}
