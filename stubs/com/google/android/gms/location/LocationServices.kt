// Stand-in for Google Play services' fused location provider (play-services-location). The served client only talks to
// the Play services app on the device, which can't be had here (its calls fail with SERVICE_INVALID): this stand-in
// answers from the device's own LocationManager instead, its enabled providers and their locations. Members the app
// calls only.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

class LocationRequest private constructor() {
    internal var intervalMillis = 0L
    private var accuracy = PRIORITY_BALANCED_POWER_ACCURACY

    fun setInterval(millis: Long) = apply { intervalMillis = millis }

    fun setFastestInterval(millis: Long) = this

    fun setPriority(priority: Int) = apply { accuracy = priority }

    /** The device's provider that gives this accuracy: the network's for balanced power, else the GPS. */
    internal val provider get() = if (accuracy == PRIORITY_BALANCED_POWER_ACCURACY) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    /** The newest location that one of the device's enabled providers knows, or null. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult<Location>(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    /** A fresh location from the provider of [priority]'s accuracy; null when it has none. */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
        val result = TaskCompletionSource<Location>(token)
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        manager.getCurrentLocation(LocationRequest.create().setPriority(priority).provider, signal, Executor { Handler(Looper.getMainLooper()).post(it) }) { result.trySetResult(it) }
        return result.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(request.provider, request.intervalMillis, 0f, listener, looper)
        return Tasks.forResult<Void>(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult<Void>(null)
    }

    private companion object {
        /** The device's listener of each callback, whichever client asked for its updates. */
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse internal constructor()

class SettingsClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    /** Met when the device's location is on with the provider of each request enabled; fails otherwise. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (manager.isLocationEnabled && request.requests.all { manager.isProviderEnabled(it.provider) }) Tasks.forResult(LocationSettingsResponse())
        else Tasks.forException(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "The device's location is off")))
}
