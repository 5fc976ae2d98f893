package flipboard.util

/**
 * Reports a failure worth knowing about that the caller recovers from, with the message [message]
 * builds, as a non-fatal crash report.
 */
inline fun notable(throwable: Throwable, message: () -> String) {
    CrashReporter.reportException(throwable, message())
}
