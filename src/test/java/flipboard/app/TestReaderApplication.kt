package flipboard.app

import androidx.preference.PreferenceManager
import apiserver.ApiServer

/**
 * The app as Robolectric runs it (it takes a class named Test + the manifest's application): the
 * app's base-URL setting points at the API server stand-in, started once on loopback, before the
 * app starts its core.
 */
class TestReaderApplication : ReaderApplication() {
    override fun onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("pref_key_flap_base_url_override", server.baseUrl).commit()
        super.onCreate()
    }

    companion object {
        val server: ApiServer by lazy { ApiServer().apply { start() } }
    }
}
