// The settings-and-tools part of the API server stand-in (see ApiServer.kt): the help pages (terms, privacy,
// account help) that config.json's URLs name, served from help/ under the server's own address.
package apiserver

import java.io.File

internal object Tools {
    /** The stand-in host of config.json's page URLs, rewritten to the server's address when the file is served. */
    const val PAGE_HOST = "https://example.org/"

    /** The help page help/<name>.html of [dir], or null when there is none. */
    fun helpPage(dir: File, name: String): String? =
        File(dir, "help/$name.html").takeIf { name.matches(Regex("[a-z]+")) && it.isFile }?.readText()
}
