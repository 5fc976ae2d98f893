/*
 * Wraps a request body and writes it deflate-compressed, keeping the inner body's content type.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

class DeflateRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long {
        // The compressed size is not known before writing, so the length is reported as unknown.
        return -1
    }

    override fun writeTo(sink: BufferedSink) {
        val deflaterSink = DeflaterSink(sink, Deflater()).buffer()
        deflaterSink.use {
            requestBody.writeTo(it)
        }
    }
}
