/*
 * Android actual implementation for the shared back-handler declaration, passing both arguments
 * unchanged to the androidx activity BackHandler.
 */
package dev.solnetor.galletra.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
