/*
 * Bridges the JsonCodec interface to JsonHelper. fromJson and toJson each pass their arguments
 * straight through and return JsonHelper's result unchanged.
 */
package flipboard.service

import app.store.JsonHelper
import shared.json.codec.JsonCodec

class JsonConverter : JsonCodec {
    override fun <T : Any?> fromJson(s: String, tClass: Class<T>): T {
        return JsonHelper.fromJson(s, tClass)
    }

    override fun <T : Any?> toJson(input: T): String {
        return JsonHelper.toJson(input)
    }
}
