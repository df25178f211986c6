package dev.solnetor.galletra.navigation

import androidx.compose.runtime.Composable

/** Calls onBack for the platform's back gesture while enabled. */
@Composable
expect fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit)
