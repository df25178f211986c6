/*
 * Keeps four icon slots as composable lambdas in an object, so each lambda is built once and can
 * be passed to any parameter typed @Composable () -> Unit.
 */
@file:Suppress("detekt:all")

package dev.solnetor.galletra.circle.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ChatComponentIcons {
  val cancelEditingIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Close, 
      contentDescription = "Cancel editing", 
      tint = MaterialTheme.colorScheme.onSurfaceVariant, 
    )
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services announce
   * nothing for it. editIcon and deleteIcon do the same.
   */
  val copyIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.ContentCopy, 
      contentDescription = null, 
    )
  }

  val editIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Edit, 
      contentDescription = null, 
    )
  }

  /**
   * The error tint is read from MaterialTheme when the lambda composes, so it follows whichever
   * theme encloses the caller.
   */
  val deleteIcon: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.DeleteOutline, 
      contentDescription = null, 
      tint = MaterialTheme.colorScheme.error, 
    )
  }
}
