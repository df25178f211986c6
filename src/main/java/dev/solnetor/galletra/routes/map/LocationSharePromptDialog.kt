package dev.solnetor.galletra.routes.map

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.push.LocationSharePrompt
import dev.solnetor.galletra.push.LocationSharePromptState
import dev.solnetor.galletra.service.LocationService
import kotlinx.coroutines.launch

/**
 * Asks whether to share my location with a new circle member, for each prompt of
 * LocationSharePromptState. Share adds them to my sharing list; either answer clears the prompt so
 * it is not replayed.
 */
@Composable
fun LocationSharePromptDialog(locationService: LocationService) {
    val scope = rememberCoroutineScope()
    // Held here rather than read from the flow, so clearing the replay cache also closes the dialog.
    var prompt by remember { mutableStateOf<LocationSharePrompt?>(null) }

    LaunchedEffect(Unit) {
        LocationSharePromptState.promptFlow.collect { prompt = it }
    }

    val current = prompt ?: return
    fun close() {
        LocationSharePromptState.clear()
        prompt = null
    }
    val whereFrom = if (current.circleName.isBlank()) "" else " in ${current.circleName}"
    AlertDialog(
        onDismissRequest = ::close,
        shape = galletraCardShape(),
        containerColor = MaterialTheme.colorScheme.surface,
        title = { Text("Share your location?") },
        text = { Text("${current.newUsername} joined$whereFrom. Share your location with them?") },
        confirmButton = {
            TextButton(onClick = {
                close()
                scope.launch {
                    try {
                        locationService.addToSharing(current.newUserId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }) { Text("Share") }
        },
        dismissButton = {
            TextButton(onClick = ::close) { Text("Don't share") }
        },
    )
}
