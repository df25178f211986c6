// Stand-in for play-services-location 21.3.0 on test class paths (no Play services app there): only what the app calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface FusedLocationProviderClient {
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void>
    fun removeLocationUpdates(callback: LocationCallback): Task<Void>
}

/**
 * Hands requests on to the framework's LocationManager, whose fixes Robolectric can supply
 * (ShadowLocationManager.simulateLocation): every provider but passive, one listener per
 * callback, so a new request for the same callback replaces the old one.
 */
@SuppressLint("MissingPermission")
internal class LocationManagerClient(context: Context) : FusedLocationProviderClient {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.allProviders.filter { it != LocationManager.PASSIVE_PROVIDER }.forEach {
            manager.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, looper)
        }
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}
