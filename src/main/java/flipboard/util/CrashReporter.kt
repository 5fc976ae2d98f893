/*
 * Records a non-fatal throwable with Firebase Crashlytics, first storing any extra text under the
 * custom key "extraInfo".
 */
package flipboard.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun reportException(throwable: Throwable, extraInfo: String? = null) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
        crashlytics.recordException(throwable)
    }
}
