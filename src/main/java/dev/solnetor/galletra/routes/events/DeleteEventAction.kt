/*
 * Deletes currentEvent through EventService and holds isDeleting true while it runs. Success calls
 * onDeleted, and a false result or any Exception shows the same retry snackbar.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.service.EventService

suspend fun deleteCurrentEvent(
    eventService: EventService,
    onDeleted: () -> Unit,
    snackbarHostState: SnackbarHostState,
    isDeleting: MutableState<Boolean>,
    currentEvent: MutableState<Event>,
) {
    isDeleting.value = true
    try {
        if (eventService.deleteEvent(currentEvent.value.id)) onDeleted()
        else showDeleteError(snackbarHostState)
    } catch (_: Exception) {
        showDeleteError(snackbarHostState)
    }
    // showSnackbar suspends until the snackbar is dismissed, so after a failure isDeleting stays
    // true until then.
    isDeleting.value = false
}

private suspend fun showDeleteError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Could not delete event. Please try again.",
    )
}
