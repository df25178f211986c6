/*
 * Suspends while animating the camera over 400 ms to center on the user at zoom 16.
 */
package dev.solnetor.galletra.routes

import dev.solnetor.galletra.model.UserLocation
import kotlin.time.Duration.Companion.milliseconds
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun flyToUser(cameraState: CameraState, user: UserLocation) {
    // GeoJSON positions take longitude first, so lng goes before lat.
    cameraState.animateTo(
        CameraPosition(target = Position(user.lng, user.lat), zoom = 16.0),
        400.milliseconds,
    )
}
