// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.camera

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import org.maplibre.spatialk.geojson.Position

/** Where the camera looks: target (longitude, latitude), zoom, bearing and tilt in degrees. */
data class CameraPosition(
    val bearing: Double = 0.0,
    val target: Position = Position(0.0, 0.0),
    val tilt: Double = 0.0,
    val zoom: Double = 1.0,
    val padding: PaddingValues = PaddingValues(0.dp),
)
