/*
 * Lets a debug build switch the backend base URL at runtime from a small "API" button that opens a
 * dialog. The dialog keeps a pending choice in local state, starting from Config.baseUrl, and
 * changes it through preset radio rows or a custom text field. Only the Apply button or the
 * keyboard Done action writes that choice to Config.baseUrl, then calls onApply, then closes the
 * dialog.
 */
package dev.solnetor.galletra.debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.components.GalletraAlertDialog

/** Backend override UI for debug builds. */
@Composable
fun DebugBackendSelectorButton(modifier: Modifier = Modifier, onApply: () -> Unit = {}) {
    // The dialog stays composed only while this flag is true, so closing it throws away its
    // remembered state.
    var showDialog by remember { mutableStateOf(false) }

    IconButton(onClick = { showDialog = true }, modifier = modifier) {
        Text("API", style = MaterialTheme.typography.labelMedium)
    }

    if (showDialog) {
        DebugBackendSelectorDialog(
            onDismiss = { showDialog = false },
            onApply = onApply,
        )
    }
}

@Composable
private fun DebugBackendSelectorDialog(
    onDismiss: () -> Unit,
    onApply: () -> Unit,
) {
    // Read from Config.baseUrl each time the dialog opens; any other outcome than Apply or Done
    // leaves Config unchanged.
    var selected by remember { mutableStateOf(Config.baseUrl) }
    // Starts empty on every open, even when the current base URL came from this field last time.
    var customUrl by remember { mutableStateOf("") }

    // Config.baseUrl is set before onApply runs, so the callback already sees the new URL.
    GalletraAlertDialog(
        onDismissRequest = onDismiss,
        title = "Backend endpoint",
        confirmText = "Apply",
        onConfirm = {
            Config.baseUrl = selected
            onApply()
            onDismiss()
        },
        text = "Choose which backend this debug build should talk to.",
        onCancel = onDismiss,
    ) {
        Column(Modifier.selectableGroup()) {
            // The whole row is selectable, and the RadioButton gets a null onClick, so the row
            // handles the click and the radio semantics together.
            Config.presetUrls.forEach { url ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected == url,
                            role = Role.RadioButton,
                            onClick = { selected = url },
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = selected == url, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(url, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Custom URL", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = customUrl,
                onValueChange = {
                    customUrl = it
                    // A non-blank custom URL overrides the preset selection
                    if (it.isNotBlank()) selected = it.trim()
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("https://") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { Config.baseUrl = selected; onApply(); onDismiss() }),
                singleLine = true,
            )
        }
    }
}
