// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.style

sealed interface BaseStyle {
    data class Uri(val uri: String) : BaseStyle
}
