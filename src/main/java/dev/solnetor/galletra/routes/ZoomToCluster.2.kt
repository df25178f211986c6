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
 * Zooms the camera to show the users gathered in a tapped cluster, falling back to a fixed zoom
 * step when screen positions are unavailable.
 */
suspend fun zoomToCluster(point: Point<Position>, cameraState: CameraState, allUsers: List<UserLocation>) {
    val clusterPos = point.coordinates
    val projection = cameraState.projection
    // Without a projection no screen distances exist, so zoom in two levels, capped at 14.
    if (projection == null) {
        cameraState.animateTo(
            CameraPosition(target = clusterPos, zoom = (cameraState.position.zoom + 2.0).coerceAtMost(14.0)),
            400.milliseconds,
        )
        return
    }
    val screenLoc = projection.screenLocationFromPosition(clusterPos)
    val clusterX = screenLoc.x.value
    val clusterY = screenLoc.y.value
    // Users drawn within 50 dp of the cluster's screen position belong to it
    val radiusPx2 = 50f * 50f
    val clusterUsers = allUsers.filter { u ->
        val s = projection.screenLocationFromPosition(Position(u.lng, u.lat))
        val dx = s.x.value - clusterX
        val dy = s.y.value - clusterY
        dx * dx + dy * dy <= radiusPx2
    }
    // An empty member list leaves the box collapsed on the cluster point, which then takes the
    // single-spot branch below.
    val minLng = clusterUsers.minOfOrNull { it.lng } ?: clusterPos.longitude
    val maxLng = clusterUsers.maxOfOrNull { it.lng } ?: clusterPos.longitude
    val minLat = clusterUsers.minOfOrNull { it.lat } ?: clusterPos.latitude
    val maxLat = clusterUsers.maxOfOrNull { it.lat } ?: clusterPos.latitude
    // All members share one spot, so a bounding box would be degenerate
    if ((maxLng - minLng) < 1e-6 && (maxLat - minLat) < 1e-6) {
        cameraState.animateTo(CameraPosition(target = clusterPos, zoom = 14.0), 400.milliseconds)
        return
    }
    // The 72 dp padding keeps edge members clear of the screen border.
    cameraState.animateTo(
        BoundingBox(minLng, minLat, maxLng, maxLat),
        padding = PaddingValues(72.dp),
        duration = 500.milliseconds,
    )
}
