/*
 * Animates the camera back to bearing 0 over 300 ms, keeping its other current settings.
 */
package dev.solnetor.galletra.routes

import kotlin.time.Duration.Companion.milliseconds
import org.maplibre.compose.camera.CameraState

suspend fun resetBearing(cameraState: CameraState) {
    val current = cameraState.position.copy(bearing = 0.0)
    cameraState.animateTo(current, 300.milliseconds)
}
