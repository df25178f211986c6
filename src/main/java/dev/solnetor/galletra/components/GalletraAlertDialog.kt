/*
 * Wraps Material 3 AlertDialog with the app's card corner radius, surface colour and button
 * styling, so screens pass only strings and callbacks instead of building slots. Dismiss requests
 * from an outside tap or Back go to onDismissRequest, while the Cancel button calls onDismiss or
 * onCancel, so both paths need wiring if both should close the dialog.
 */
package dev.solnetor.galletra.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.BorderRadius

/**
 * The app's Material 3 dialog: a title, optional body text ([message] or [text]) above [content],
 * a confirm button (in the error colour when [isDestructive]) and a Cancel button only when
 * [onDismiss] or [onCancel] is given.
 */
@Composable
fun GalletraAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    message: String? = null,
    text: String? = null,
    isDestructive: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    content: @Composable () -> Unit = {},
) {
    // When both are given, onDismiss wins over onCancel; with neither, dismissButton is null and
    // no Cancel button is shown.
    val cancel = onDismiss ?: onCancel
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
                colors = if (isDestructive) {
                    // Only the content colour changes for destructive dialogs; the disabled colour
                    // keeps its default, so confirmEnabled = false still greys the button.
                    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.textButtonColors()
                },
            ) {
                Text(confirmText, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = cancel?.let { onCancelClick ->
            { TextButton(onClick = onCancelClick) { Text("Cancel") } }
        },
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // listOfNotNull drops null bodies, so when both are set, message shows first and
                // then text, and when both are null neither shows; content always follows, spaced
                // 12 dp.
                listOfNotNull(message, text).forEach { body ->
                    Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                content()
            }
        },
        shape = RoundedCornerShape(BorderRadius.card),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
