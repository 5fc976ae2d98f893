package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Keeps the most recent cookies of the API hosts and sends them only to those hosts. */
internal class ApiCookieJar : CookieJar {
    /**
     * Replaced wholesale by each API-host response that sets cookies, so cookies from earlier
     * responses are dropped rather than merged.
     */
    var cookies: List<Cookie> = emptyList()
        private set

    /**
     * Exact host match only; subdomains of the API hosts get no cookies.
     */
    private fun isApiHost(url: HttpUrl): Boolean {
        return url.host == "api.example" || url.host == "api-test.example"
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isApiHost(url)) {
            cookies
        } else {
            emptyList()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            this.cookies = cookies
        }
    }
}
