/*
 * Compose disposal result that stops the supplied location tracker when its effect leaves
 * composition.
 */
package dev.solnetor.galletra.routes

import androidx.compose.runtime.DisposableEffectResult
import dev.solnetor.galletra.location.LocationTracker

class MapScreenTrackingDisposable(
    private val locationTracker: LocationTracker,
) : DisposableEffectResult {
    override fun dispose() {
        locationTracker.stopTracking()
    }
}
