package dev.solnetor.galletra.routes.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.service.EventService

@Composable
fun EditEventScreen(
    event: Event,
    circle: Circle,
    eventService: EventService,
    onBack: () -> Unit,
    onUpdated: (Event) -> Unit,
) {
    // The form opens filled from the event, its date and time read back in local time.
    val form = remember(event) { EventFormState(event) }
    EventForm("Edit event", circle, "Save changes", form, onBack) { snackbarHostState ->
        with(form) {
            submitEditEvent(eventService, event, onUpdated, snackbarHostState, title, description, location, dateMillis, hour, minute, isSubmitting)
        }
    }
}
