package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor that marks every successful network response as storable, whatever caching
 * headers the server sent, so it is written to the client's disk cache and later cache-only
 * lookups find it.
 */
class CacheNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$MAX_AGE_SECONDS")
            .build()
    }

    private companion object {
        const val MAX_AGE_SECONDS = 7 * 24 * 60 * 60
    }
}
