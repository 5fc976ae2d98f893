package flipboard.util

/** Reports failures of the local topics flow to the crash reporter. */
object LocationAnalytics {
    fun reportError(error: LocationException, errorString: String) {
        CrashReporter.reportException(error, errorString)
    }
}
