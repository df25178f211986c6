package dev.solnetor.galletra.routes

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

import dev.solnetor.galletra.model.UserLocation

import kotlin.time.Duration.Companion.milliseconds

import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraState
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Position

/**
 * Zooms into a cluster by fitting the camera to the bounding box of all
 * users whose projected screen position lies within 50 dp of the tapped
 * cluster. Falls back to zooming in by two levels (at most to zoom 14) when
 * the camera projection isn't available, and to a fixed zoom of 14 when all
 * members share a single point.
 */
suspend fun zoomToCluster(
    point: Point,
    cameraState: CameraState,
    allUsers: List<UserLocation>,
) {
    val clusterPos = point.coordinates
    // Without a projection screen distances cannot be measured, so from zoom 13 this goes to 14
    // and from 15 stays 14.
    val projection = cameraState.projection ?: run {
        cameraState.animateTo(
            finalPosition = CameraPosition(
                target = clusterPos,
                zoom = (cameraState.position.zoom + 2.0).coerceAtMost(14.0),
            ),
            duration = 400.milliseconds,
        )
        return
    }
    val clusterScreen = projection.screenLocationFromPosition(clusterPos)

    // Squared hit radius of 50 dp
    val hitRadiusSq = 2500f
    // Compares squared distances to avoid a square root; a user 30 dp right and 40 dp down is
    // exactly 50 dp away and counts.
    val members = allUsers.filter { user ->
        val sp = projection.screenLocationFromPosition(Position(user.lng, user.lat))
        val dx = (sp.x - clusterScreen.x).value
        val dy = (sp.y - clusterScreen.y).value
        dx * dx + dy * dy <= hitRadiusSq
    }

    // With no members the box collapses to the cluster point, which takes the fixed-zoom branch
    // below.
    val minLng = members.minOfOrNull { it.lng } ?: clusterPos.longitude
    val maxLng = members.maxOfOrNull { it.lng } ?: clusterPos.longitude
    val minLat = members.minOfOrNull { it.lat } ?: clusterPos.latitude
    val maxLat = members.maxOfOrNull { it.lat } ?: clusterPos.latitude

    // Degenerate bounds (single point) have no extent to fit, so zoom in
    // on the cluster position at a fixed zoom instead.
    val hasExtent = (maxLng - minLng) >= 1e-6 || (maxLat - minLat) >= 1e-6
    // A bounding box with no extent gives no usable zoom to fit, so a fixed zoom is used instead.
    if (!hasExtent) {
        cameraState.animateTo(
            finalPosition = CameraPosition(target = clusterPos, zoom = 14.0),
            duration = 400.milliseconds,
        )
        return
    }

    // The 72 dp padding keeps edge markers clear of the viewport border.
    cameraState.animateTo(
        BoundingBox(minLng, minLat, maxLng, maxLat),
        padding = PaddingValues(72.dp),
        duration = 500.milliseconds,
    )
}
