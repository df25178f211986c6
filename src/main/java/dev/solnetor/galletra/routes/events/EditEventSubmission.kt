/*
 * Saves changes to an existing event through the event service, using the same form states and
 * trimming as creation. The request goes to updateEvent under the event's id, and a non-null
 * returned event is passed to the callback. A null result or an exception re-enables the form and
 * shows a snackbar.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.UpdateEventRequest

internal suspend fun submitEditEvent(
    eventService: EventService,
    event: Event,
    onEventUpdated: (Event) -> Unit,
    snackbarHostState: SnackbarHostState,
    title: MutableState<String>,
    description: MutableState<String>,
    location: MutableState<String>,
    selectedDateMillis: MutableState<Long?>,
    selectedHour: MutableState<Int?>,
    selectedMinute: MutableState<Int?>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        // Optional text left blank is sent as null, and startAt is null when no date is selected.
        // A selected date with an unset hour or minute uses zero for it, so it is sent as local
        // midnight converted to a UTC instant.
        val updated =
            eventService.updateEvent(
                eventId = event.id,
                request =
                    UpdateEventRequest(
                        title = title.value.trim(),
                        description = description.value.trim().takeIf { it.isNotBlank() },
                        location = location.value.trim().takeIf { it.isNotBlank() },
                        startAt =
                            selectedDateMillis.value?.let { dateMillis ->
                                buildUtcDateTimeString(
                                    dateMillisUtc = dateMillis,
                                    hour = selectedHour.value ?: 0,
                                    minute = selectedMinute.value ?: 0,
                                )
                            },
                    ),
            )
        if (updated != null) {
            // The callback receives the event returned by the service, not one rebuilt from the
            // form values.
            onEventUpdated(updated)
        } else {
            isSubmitting.value = false
            snackbarHostState.showSnackbar("Could not save event. Please try again.")
        }
    } catch (_: Exception) {
        isSubmitting.value = false
        snackbarHostState.showSnackbar("Could not save event. Please try again.")
    }
    // This is reached on success, on a null result and after an exception alike, so the save
    // button is re-enabled whatever happened; the failure paths re-enable it before the snackbar,
    // which suspends until dismissed.
    isSubmitting.value = false
}
