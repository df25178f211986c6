/*
 * Supplies a back-arrow icon and a join-codes icon as reusable composable slot lambdas, each with
 * a content description that accessibility services read out.
 */
@file:Suppress("detekt:all")

package dev.solnetor.galletra.circle.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CircleChatTopBarIcons {
  /**
   * The auto-mirrored arrow is flipped horizontally when the layout direction is right-to-left.
   */
  val backIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack, 
      contentDescription = "Back", 
    )
  }

  val joinCodesIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.QrCode2, 
      contentDescription = "Join codes", 
    )
  }
}
