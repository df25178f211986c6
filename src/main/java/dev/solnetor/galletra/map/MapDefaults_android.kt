/*
 * Builds MapLibre map options with the compass and scale bar turned off, the logo at the top end
 * and the attribution at the top start, with ornaments inset by the caller's padding.
 */
package dev.solnetor.galletra.map

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment
import org.maplibre.compose.map.MapOptions
import org.maplibre.compose.map.OrnamentOptions

actual fun compassDisabledMapOptions(
    padding: PaddingValues,
): MapOptions {
    return MapOptions(
        ornamentOptions = OrnamentOptions(
            padding = padding,
            logoAlignment = Alignment.TopEnd,
            attributionAlignment = Alignment.TopStart,
            isCompassEnabled = false,
            isScaleBarEnabled = false,
        ),
    )
}
