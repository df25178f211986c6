/*
 * Shows a settings screen for a circle's feature flags, here a single location-sharing switch, and
 * saves changes through CircleService. The composable keeps a local copy of the circle and flips
 * it as soon as the creator toggles the switch. It then launches an update call: on success the
 * copy is replaced by the returned circle and marked modified, and on failure the previous flag is
 * restored. Going back hands the caller the latest circle only after a successful save, otherwise
 * null.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import dev.solnetor.galletra.galletraCardDefaults
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.circle.Circle
import dev.solnetor.galletra.circle.CircleService
import dev.solnetor.galletra.circle.UpdateCircleRequest

import kotlinx.coroutines.launch

/**
 * Screen for viewing and toggling a circle's feature flags.
 * Only the circle's creator can change them.
 */
@Composable
fun CircleFeaturesScreen(
    circle: Circle,
    currentUserId: String,
    circleService: CircleService,
    onBack: (Circle?) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Derived from the circle parameter rather than the local copy, so creator status follows
    // whatever circle the caller passes on each recomposition.
    val isCreator = circle.creatorId == currentUserId

    // Keyed on the circle id, so passing a circle with a different id resets the local copy. A new
    // instance with the same id keeps the local edits instead.
    var currentCircle by remember(circle.id) { mutableStateOf(circle) }
    // Not keyed, so this survives changes to the circle parameter. Nothing here sets it back to
    // false once a save has succeeded.
    var wasModified by remember { mutableStateOf(false) }
    // True while an update request is in flight. It disables the switch, so a second toggle cannot
    // start an overlapping request.
    var isSaving by remember { mutableStateOf(false) }

    ChatScreenLayout(
        floatingBar = {
            ChatFloatingBar(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 8.dp)
                    .align(Alignment.TopCenter),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // For example, a successful toggle followed by back passes the server's circle.
                // Back with no toggles, or after a failed save, passes null.
                IconButton(onClick = { onBack(if (wasModified) currentCircle else null) }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Group Features", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Reads the local copy, so the subtitle shows the name from the circle the
                    // update returned.
                    Text(currentCircle.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        staticContent = {}
    ) { contentPadding ->

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(
                start = contentPadding.calculateLeftPadding(LayoutDirection.Ltr),
                top = contentPadding.calculateTopPadding() + 12.dp,
                end = contentPadding.calculateRightPadding(LayoutDirection.Ltr),
                bottom = contentPadding.calculateBottomPadding() + 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(
                    modifier = galletraCardStyle(),
                    shape = galletraCardShape(),
                    colors = galletraCardDefaults()
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Location Sharing",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                            )
                            Text(
                                text = "Allow members of this circle to share their live location with each other.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Bound to the local copy, so the switch moves at once with the optimistic
                        // value and moves back on rollback.
                        Switch(
                                checked = currentCircle.locationSharingEnabled,
                                onCheckedChange = { newValue ->
                                    if (isCreator) {
                                        // Captured before the optimistic write so the failure
                                        // branch can restore it. For example, the flag is true and
                                        // the user turns it off: the UI shows false at once, and a
                                        // failed request sets it back to true.
                                        val previousState = currentCircle.locationSharingEnabled
                                        // Optimistically update UI
                                        currentCircle = currentCircle.copy(locationSharingEnabled = newValue)

                                        // The coroutine belongs to this composition's scope, so
                                        // leaving the screen cancels a pending update.
                                        scope.launch {
                                            isSaving = true
                                            // The id is read from the local copy, which the
                                            // optimistic copy() left unchanged, so it still
                                            // matches the circle being edited.
                                            circleService.updateCircle(
                                                circleId = currentCircle.id,
                                                update = UpdateCircleRequest(locationSharingEnabled = newValue)
                                            ).onSuccess { updatedCircle ->
                                                currentCircle = updatedCircle
                                                // Set only on success, which is what makes the back
                                                // button return the updated circle instead of null.
                                                wasModified = true
                                            }.onFailure {
                                                // Roll back the optimistic update
                                                currentCircle = currentCircle.copy(locationSharingEnabled = previousState)
                                            }
                                            // Runs after either branch, so the switch is
                                            // re-enabled whether the save succeeded or was rolled
                                            // back.
                                            isSaving = false
                                        }
                                    }
                                },
                                enabled = isCreator && !isSaving
                        )
                    }
                }
            }
        }


    }
}
