/*
 * Suspends while animating the camera over 400 ms to a coordinate pair at zoom 14.
 */
package dev.solnetor.galletra.routes

import kotlin.time.Duration.Companion.milliseconds
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.Position

suspend fun zoomToLocation(cameraState: CameraState, loc: Pair<Double, Double>) {
    // loc is (latitude, longitude); the pair is swapped because Position takes longitude first.
    cameraState.animateTo(
        CameraPosition(target = Position(loc.second, loc.first), zoom = 14.0),
        400.milliseconds,
    )
}
