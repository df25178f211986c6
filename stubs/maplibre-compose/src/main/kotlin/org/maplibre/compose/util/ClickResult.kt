// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.util

import kotlinx.serialization.json.JsonObject
import org.maplibre.spatialk.geojson.Feature

/** Consume stops a click at this layer; Pass hands it to the layers below. */
enum class ClickResult { Consume, Pass }

typealias FeaturesClickHandler = (List<Feature<*, JsonObject?>>) -> ClickResult
