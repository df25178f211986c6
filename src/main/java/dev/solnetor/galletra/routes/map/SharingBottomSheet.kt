/*
 * A bottom sheet listing the members of my circles, each with a switch for whether they see my
 * location. When the sheet opens, it loads the list once; each user's shared flag seeds a set of
 * ids, and the switches read from that set rather than from the list. Each flip updates the set at
 * once, sends the whole set as one save, and then replaces the set with the server's answer or
 * puts the previous set back if the save fails. The user list, the set of ids and the error
 * message are the only state, all held in this composable.
 */
package dev.solnetor.galletra.routes.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.location.LocationTracker
import dev.solnetor.galletra.model.ShareableUser
import dev.solnetor.galletra.service.LocationService
import kotlinx.coroutines.launch

/**
 * Lists the members of my circles with a switch each for whether they see my location. Each flip
 * saves the whole list at once; the server's answer becomes the shown state, and a failed save
 * puts the switch back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharingBottomSheet(
    locationService: LocationService,
    @Suppress("UNUSED_PARAMETER") locationTracker: LocationTracker,
    @Suppress("UNUSED_PARAMETER") settings: Settings,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means still loading; an empty list means the load finished with no members or failed.
    var users by remember { mutableStateOf<List<ShareableUser>?>(null) }
    // Held apart from the user list, so a flip changes only this set and the rows stay as loaded.
    var sharedWith by remember { mutableStateOf(emptySet<String>()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Runs once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        try {
            val loaded = locationService.getShareableUsers()
            // The set is filled before the list is published, so the first rendered rows already
            // show the right switches.
            sharedWith = loaded.filter { it.shared }.map { it.id }.toSet()
            users = loaded
        } catch (e: Exception) {
            e.printStackTrace()
            // An empty list ends the spinner; the error text then stands in for the empty message.
            users = emptyList()
            errorMessage = "Could not load the members of your circles"
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                text = "Share my location",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = "Choose who can see where you are",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            errorMessage?.let {
                Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            val list = users
            when {
                list == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The empty message is shown only when there was no error; an empty list with an
                // error falls through to an empty LazyColumn under the error text.
                list.isEmpty() && errorMessage == null -> Text(
                    text = "No one in your circles yet",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
                else -> LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp).padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Rows are keyed by user id, so each row keeps its identity as the list is
                    // drawn.
                    items(list, key = { it.id }) { user ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            MapUserAvatar(user.username, user.avatarUrl, 36.dp)
                            Text(
                                text = user.username,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The switch reads membership in the set, so every change to the set
                            // redraws all switches.
                            Switch(
                                checked = user.id in sharedWith,
                                onCheckedChange = { checked ->
                                    val previous = sharedWith
                                    // Shown at once; the save below confirms or undoes it.
                                    sharedWith = if (checked) previous + user.id else previous - user.id
                                    val requested = sharedWith.toList()
                                    scope.launch {
                                        try {
                                            // The server's list becomes the shown state even when
                                            // it differs from the request. Example: shown {a, b}
                                            // after turning b on, request [a, b]; if the answer is
                                            // [a], b's switch turns off again.
                                            sharedWith = locationService.updateSharing(requested).toSet()
                                            errorMessage = null
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // The set reverts to what it was just before this
                                            // flip, and the error text is shown until a later save
                                            // succeeds.
                                            sharedWith = previous
                                            errorMessage = "Could not save who sees your location"
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
