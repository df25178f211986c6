/*
 * Flips a shared Compose state to true when invoked.
 */
package dev.solnetor.galletra

import androidx.compose.runtime.MutableState

/** Makes the overlay visible. */
class AppShowOverlayAction(
    private val overlayVisible: MutableState<Boolean>,
)  {
    suspend operator fun invoke() {
        // Writing to MutableState triggers recomposition in readers.
        overlayVisible.value = true
    }
}
