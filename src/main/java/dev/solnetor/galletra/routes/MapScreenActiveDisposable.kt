/*
 * Compose disposal result that marks the map screen inactive in the shared
 * LocationSharePromptState flag.
 */
package dev.solnetor.galletra.routes

import androidx.compose.runtime.DisposableEffectResult
import dev.solnetor.galletra.push.LocationSharePromptState

class MapScreenActiveDisposable : DisposableEffectResult {
    override fun dispose() {
        LocationSharePromptState.isMapScreenActive = false
    }
}
