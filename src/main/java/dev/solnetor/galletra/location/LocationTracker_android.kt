package dev.solnetor.galletra.location

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dev.solnetor.galletra.GalletraApp
import io.github.aakira.napier.Napier

private const val INTERVAL_MS = 60_000L

private const val TAG = "LocationTracker"

/**
 * Location permission must be granted before startTracking; the lint check is suppressed here.
 */
@SuppressLint("MissingPermission")
actual class LocationTracker actual constructor(private val onLocation: (lat: Double, lng: Double) -> Unit) {

    private val context get() = GalletraApp.appContext

    private val client by lazy { LocationServices.getFusedLocationProviderClient(context) }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a last location reports nothing.
            result.lastLocation?.let { location -> onLocation(location.latitude, location.longitude) }
        }
    }

    /** Requesting again with the same callback replaces the earlier request, so a repeat start is harmless. */
    actual fun startTracking() {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            INTERVAL_MS,
        )
            .setMinUpdateIntervalMillis(INTERVAL_MS / 2)
            .build()
        // A failed request is only logged, so tracking stays off rather than failing the caller.
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (exception: Exception) {
            Napier.w("requestLocationUpdates denied: ${exception.message}", tag = TAG)
            return
        }
        // The foreground service keeps fixes coming while the app is in the background.
        ContextCompat.startForegroundService(context, Intent(context, LocationForegroundService::class.java))
    }

    /** Without this the fused provider keeps calling back after the map is gone. */
    actual fun stopTracking() {
        client.removeLocationUpdates(callback)
        context.stopService(Intent(context, LocationForegroundService::class.java))
    }
}
