/*
 * Bundles slot lambdas for a join-codes screen: an empty BoxScope content lambda, back and add
 * icons with content descriptions, and an "Active" label. Each lambda is created once as an object
 * field, so passing it never allocates a new one.
 */
@file:Suppress("detekt:all")

package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object CircleJoinCodesSlots {
  // Empty overlay content for ChatScreenLayout.
  val emptyLayoutContent: @Composable() (BoxScope.() -> Unit) = {
  }

  val backIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack, 
      contentDescription = "Back", 
    )
  }

  val createJoinCodeIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Add, 
      contentDescription = "Create join code", 
    )
  }

  /**
   * The style comes from labelMedium, and fontWeight overrides that style's weight with SemiBold.
   * The padding adds 10dp on the left and right and 6dp above and below the text.
   */
  val activeLabel: @Composable() (() -> Unit) = {
    Text(
      text = "Active", 
      style = MaterialTheme.typography.labelMedium, 
      modifier = Modifier
        .padding(horizontal = 10.dp, vertical = 6.dp), 
      fontWeight = FontWeight.SemiBold, 
    )
  }
}
