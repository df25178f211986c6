// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.maplibre.spatialk.geojson.GeoJsonObject

sealed interface GeoJsonData {
    data class Features(val geoJson: GeoJsonObject) : GeoJsonData
}

data class GeoJsonOptions(
    val cluster: Boolean = false,
    val clusterRadius: Int = 50,
    val clusterMaxZoom: Int = 14,
)

abstract class Source(val id: String)

/** Keeps the latest data it was given; nothing is tiled or clustered. */
class GeoJsonSource(id: String, data: GeoJsonData, val options: GeoJsonOptions) : Source(id) {
    var data: GeoJsonData = data
        internal set
}

private var nextSourceId = 0

@Composable
fun rememberGeoJsonSource(data: GeoJsonData, options: GeoJsonOptions = GeoJsonOptions()): GeoJsonSource =
    remember { GeoJsonSource("geojson-${nextSourceId++}", data, options) }.also { it.data = data }
