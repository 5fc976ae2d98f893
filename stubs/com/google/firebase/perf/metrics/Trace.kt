// Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf, which no registry here serves):
// records its duration, metrics and attributes locally.
package com.google.firebase.perf.metrics

import android.os.SystemClock

class Trace(private val name: String) {
    private var startTime = -1L
    private var durationMs = -1L
    private val metrics = HashMap<String, Long>()
    private val attributes = HashMap<String, String>()

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    /** Only the first stop of a started trace records its duration. */
    fun stop() {
        if (startTime >= 0 && durationMs < 0) durationMs = SystemClock.elapsedRealtime() - startTime
    }

    fun incrementMetric(metricName: String, incrementBy: Long) {
        metrics[metricName] = (metrics[metricName] ?: 0L) + incrementBy
    }

    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }
}
