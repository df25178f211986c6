/*
 * Provides a back-arrow icon slot and a BoxScope lambda that draws nothing. Both are held as
 * object fields, so callers pass the same instances each time.
 */
@file:Suppress("detekt:all")

package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CircleFeaturesSlots {
  val backIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack, 
      contentDescription = "Back", 
    )
  }

  // Empty overlay content for ChatScreenLayout.
  val emptyLayoutContent: @Composable() (BoxScope.() -> Unit) = {
  }
}
