package shared.json.codec

/**
 * Turns JSON text into objects and objects into JSON text.
 */
interface JsonCodec {
    fun <T : Any?> fromJson(s: String, tClass: Class<T>): T

    fun <T : Any?> toJson(input: T): String
}
