// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import org.maplibre.compose.camera.CameraState
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.layers.StandInLayer
import org.maplibre.compose.style.BaseStyle

data class OrnamentOptions(
    val padding: PaddingValues = PaddingValues(0.dp),
    val logoAlignment: Alignment = Alignment.BottomStart,
    val attributionAlignment: Alignment = Alignment.BottomEnd,
    val isCompassEnabled: Boolean = true,
    val isScaleBarEnabled: Boolean = true,
)

data class MapOptions(val ornamentOptions: OrnamentOptions = OrnamentOptions())

/** Not in the library: what the last composed map was given, so tests can read it and invoke its click handlers. */
object StandInMap {
    var cameraState: CameraState? = null
    var baseStyle: BaseStyle? = null
    var options: MapOptions? = null
    /** Layers by id, in the order they were composed. */
    val layers = LinkedHashMap<String, StandInLayer>()
}

/** A plain surface in place of the rendered map; [content] (sources and layers) is composed inside it. */
@Composable
fun MaplibreMap(
    modifier: Modifier = Modifier,
    baseStyle: BaseStyle = BaseStyle.Uri("https://demotiles.maplibre.org/style.json"),
    cameraState: CameraState = rememberCameraState(),
    options: MapOptions = MapOptions(),
    content: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current
    SideEffect {
        StandInMap.cameraState = cameraState
        StandInMap.baseStyle = baseStyle
        StandInMap.options = options
    }
    Box(
        modifier
            .background(Color(0xFFE4E2DC))
            .onSizeChanged { cameraState.mapSize = with(density) { it.toSize().toDpSize() } }
            .semantics { contentDescription = "Map" },
    ) {
        content()
    }
}
