/*
 * Holds four composable icon lambdas for chat actions, typed as @Composable () -> Unit so each can
 * be passed wherever a composable slot is expected.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Theme colours are read when the lambda is composed, not when this value is initialised.
 */
internal val cancelEditingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Cancel editing",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * A null contentDescription leaves the icon unannounced by accessibility services.
 */
internal val copyIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = null
    )
}

internal val editIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Edit,
        contentDescription = null
    )
}

/**
 * Only this icon uses the theme's error colour.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.DeleteOutline,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
