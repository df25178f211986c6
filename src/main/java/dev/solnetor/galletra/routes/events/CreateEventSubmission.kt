/*
 * Sends the create-event form to the event service from a coroutine, reading field values from the
 * Compose states the form holds. Blank optional fields become null, and the picked date, hour and
 * minute become a UTC instant string. A non-null result triggers the callback. A null result or
 * any exception re-enables the form and shows a snackbar.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.service.CreateEventRequest
import dev.solnetor.galletra.service.EventService

internal suspend fun submitCreateEvent(
    eventService: EventService,
    circle: Circle,
    onEventCreated: () -> Unit,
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
        // With no date picked, startAt stays null. A date picked without an hour or minute is sent
        // as local midnight, so an unset hour with minute 30 gives 00:30 local time.
        val request =
            CreateEventRequest(
                circleId = circle.id,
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
            )
        // A null result counts as a failure, just as a thrown exception does.
        if (eventService.createEvent(request) != null) {
            onEventCreated()
        } else {
            isSubmitting.value = false
            snackbarHostState.showSnackbar("Could not create event. Please try again.")
        }
    } catch (_: Exception) {
        isSubmitting.value = false
        snackbarHostState.showSnackbar("Could not create event. Please try again.")
    }
    // On success this runs after the callback; the failure paths clear it before the snackbar,
    // because showSnackbar suspends until the snackbar is dismissed and the form must take a retry
    // while the message shows.
    isSubmitting.value = false
}
