// The API stand-in's media: the short clips that video and audio items link to, written by the server itself.
package apiserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * A clip media/<name>.wav: a tone of 16-bit mono PCM in a WAV file, [hz] (the name's number, 440 by
 * default) for [ms] milliseconds; media/<name>.mp4 holds the same tone as the one (sound) track of an MP4 file;
 * any other name is none. And the users' TV subscription levels, and the clip requests' hosts and cookies.
 */
internal object Media {
    private const val RATE = 8000

    /** The TV subscription level of each user that a test's own call set (a subscriber); other users have none. */
    private val levels = java.util.concurrent.ConcurrentHashMap<Long, String>()

    fun subscribe(uid: Long, level: String) { levels[uid] = level }

    /** The Host and Cookie headers of each clip request ([clip]'s [host] and [cookie]), in turn, as the players sent them. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Pair<String?, String?>>()

    /** A subscriber's "thanks" service, as UserInfo's myServices lists it, with the user's subscription level. */
    fun thanksAccount(uid: Long) = levels[uid]?.let { obj("service" to "thanks", "userid" to uid.toString(), "subscriptionLevel" to it) }

    fun clip(name: String, ms: Int?, host: String? = null, cookie: String? = null): ByteArray? {
        requests.add(host to cookie)
        if (!name.endsWith(".wav") && !name.endsWith(".mp4")) return null
        val hz = name.substringBeforeLast('.').filter { it.isDigit() }.toIntOrNull() ?: 440
        val samples = RATE * (ms ?: 1000).coerceIn(1, 10_000) / 1000
        val pcm = ByteArrayOutputStream()
        DataOutputStream(pcm).apply {
            for (i in 0 until samples) {
                val v = (Math.sin(2 * Math.PI * hz * i / RATE) * 8000).toInt()
                writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            }
        }
        return if (name.endsWith(".mp4")) mp4(samples, pcm.toByteArray()) else bytes {
            writeBytes("RIFF"); writeInt(Integer.reverseBytes(36 + samples * 2)); writeBytes("WAVE")
            writeBytes("fmt "); writeInt(Integer.reverseBytes(16)); writeShort(0x0100); writeShort(0x0100)
            writeInt(Integer.reverseBytes(RATE)); writeInt(Integer.reverseBytes(RATE * 2)); writeShort(0x0200); writeShort(0x1000)
            writeBytes("data"); writeInt(Integer.reverseBytes(samples * 2)); write(pcm.toByteArray())
        }
    }

    private fun bytes(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /** An ISO media box of [type]: its size, type and [content]; a full box (version 0) with [flags] when they are given. */
    private fun box(type: String, flags: Int? = null, content: DataOutputStream.() -> Unit = {}): ByteArray {
        val body = bytes { flags?.let { writeInt(it) }; content() }
        return bytes { writeInt(8 + body.size); writeBytes(type); write(body) }
    }

    /** An MP4 file of one sound track: the [samples] of 16-bit little-endian PCM ('sowt') in [pcm], one chunk. */
    private fun mp4(samples: Int, pcm: ByteArray): ByteArray {
        val ftyp = box("ftyp") { writeBytes("isom"); writeInt(0x200); writeBytes("isommp41") }
        val matrix: DataOutputStream.() -> Unit = { writeInt(0x10000); write(ByteArray(12)); writeInt(0x10000); write(ByteArray(12)); writeInt(0x40000000) }
        fun moov(offset: Int) = box("moov") {
            write(box("mvhd", 0) { writeLong(0); writeInt(RATE); writeInt(samples); writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2) })
            write(box("trak") {
                write(box("tkhd", 7) { writeLong(0); writeInt(1); writeInt(0); writeInt(samples); writeLong(0); writeInt(0); writeShort(0x100); writeShort(0); matrix(); writeLong(0) })
                write(box("mdia") {
                    write(box("mdhd", 0) { writeLong(0); writeInt(RATE); writeInt(samples); writeShort(0x55c4); writeShort(0) })
                    write(box("hdlr", 0) { writeInt(0); writeBytes("soun"); write(ByteArray(13)) })
                    write(box("minf") {
                        write(box("smhd", 0) { writeInt(0) })
                        write(box("dinf") { write(box("dref", 0) { writeInt(1); write(box("url ", 1)) }) })
                        write(box("stbl") {
                            write(box("stsd", 0) { writeInt(1); write(box("sowt") { write(ByteArray(6)); writeShort(1); writeLong(0); writeShort(1); writeShort(16); writeInt(0); writeInt(RATE shl 16) }) })
                            write(box("stts", 0) { writeInt(1); writeInt(samples); writeInt(1) })
                            write(box("stsc", 0) { writeInt(1); writeInt(1); writeInt(samples); writeInt(1) })
                            write(box("stsz", 0) { writeInt(2); writeInt(samples) })
                            write(box("stco", 0) { writeInt(1); writeInt(offset) })
                        })
                    })
                })
            })
        }
        val moov = moov(ftyp.size + moov(0).size + 8)
        return ftyp + moov + box("mdat") { write(pcm) }
    }
}
