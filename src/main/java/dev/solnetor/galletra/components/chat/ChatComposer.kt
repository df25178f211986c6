/*
 * Message input bar built on ChatFloatingBar: an optional cancel button, a transparent text field
 * that takes the remaining width, and a send or save button. The field is fully controlled, so the
 * text lives in the caller through value and onValueChange. isEditing only switches the leading
 * button and the send icon and description; onSend is the same callback in both modes.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Floating message input. While editing, a cancel button leads the field and the send button
 * saves the edit; sending is offered only for non-blank text.
 */
@Composable
fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    placeholderText: String,
    onSend: () -> Unit,
    onCancelEdit: () -> Unit,
    enabled: Boolean,
    isEditing: Boolean,
    modifier: Modifier = Modifier,
) {
    // The insets come before the 8 dp bottom padding, so the gap sits between the bar and the
    // keyboard or navigation bar.
    ChatFloatingBar(
        modifier = modifier
            .navigationBarsPadding()
            .imePadding()
            .padding(bottom = 8.dp),
    ) {
        if (isEditing) {
            IconButton(onClick = onCancelEdit, content = cancelEditingIcon)
        }
        // weight(1f) lets the field fill the row between the buttons. Every container and
        // indicator colour is transparent, so only the bar's surface shows, and the field grows to
        // 5 lines before it scrolls.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholderText) },
            enabled = enabled,
            maxLines = 5,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            ),
        )
        // Whitespace-only text, e.g. "  ", keeps the button disabled, and so does enabled = false.
        IconButton(onClick = onSend, enabled = enabled && value.isNotBlank()) {
            Icon(
                imageVector = if (isEditing) Icons.Rounded.Check else Icons.AutoMirrored.Rounded.Send,
                contentDescription = if (isEditing) "Save edit" else "Send",
            )
        }
    }
}
