package dev.solnetor.galletra.location

import android.annotation.SuppressLint
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import io.github.aakira.napier.Napier
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private const val INTERVAL_MS = 60_000L

private const val TAG = "LocationTracker"

/**
 * Location permission must be granted before collecting; the lint check is suppressed here.
 */
@SuppressLint("MissingPermission")
actual class LocationTracker {

    private val client =
        LocationServices.getFusedLocationProviderClient(AppContext.get())

    actual val locationUpdates: Flow<LocationUpdate> = callbackFlow {
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location emits nothing; trySend drops the update if the
                // channel cannot take it.
                result.lastLocation?.let { location ->
                    trySend(
                        LocationUpdate(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            accuracyMeters = if (location.hasAccuracy()) {
                                location.accuracy.toDouble()
                            } else {
                                null
                            },
                        ),
                    )
                }
            }
        }

        val request = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            INTERVAL_MS,
        )
            .setMinUpdateIntervalMillis(INTERVAL_MS / 2)
            .build()
        // A failed request is only logged, so the flow stays open and emits nothing rather than
        // failing the collector.
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (exception: Exception) {
            Napier.w("requestLocationUpdates denied: ${exception.message}", tag = TAG)
        }

        // Stops the fused provider callback when the flow's collector cancels; without it updates
        // keep arriving after the flow is gone.
        awaitClose { client.removeLocationUpdates(callback) }
    }
}
