/*
 * Keeps a circle's event list in step with live updates. Only event updates whose circleId matches
 * are applied: a delete removes entries by id, and any other action inserts or replaces.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.runtime.MutableState

import dev.solnetor.galletra.live.EventLiveUpdate
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event

import kotlinx.coroutines.flow.FlowCollector

class EventsUpdateCollector(
    private val circle: Circle,
    private val events: MutableState<List<Event>>,
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(update: LiveUpdate) {
        if (update !is EventLiveUpdate) return
        if (update.circleId != circle.id) return

        if (update.action == "delete") {
            events.value = events.value.filterNot { it.id == update.event.id }
        } else {
            val index = events.value.indexOfFirst { it.id == update.event.id }
            // An existing id is overwritten at its index, which keeps list order. indexOfFirst
            // gives -1 for a new id, which is then appended at the end.
            events.value = if (index >= 0) {
                events.value.toMutableList().apply { this[index] = update.event }
            } else {
                events.value + update.event
            }
        }
    }
}
