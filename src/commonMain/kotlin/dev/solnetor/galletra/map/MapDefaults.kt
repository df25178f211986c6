package dev.solnetor.galletra.map

import androidx.compose.foundation.layout.PaddingValues
import org.maplibre.compose.map.MapOptions

/** Map options without the compass, with the ornaments kept inside [padding]. */
expect fun compassDisabledMapOptions(padding: PaddingValues): MapOptions
