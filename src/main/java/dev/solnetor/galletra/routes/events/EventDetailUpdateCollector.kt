/*
 * Applies live updates to the one event on screen. Non-event updates and other event ids are
 * dropped, action "delete" calls onDeleted, and any other action replaces currentEvent with the
 * received event.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.runtime.MutableState

import dev.solnetor.galletra.live.EventLiveUpdate
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.model.Event

import kotlinx.coroutines.flow.FlowCollector

class EventDetailUpdateCollector(
    private val onDeleted: () -> Unit,
    private val currentEvent: MutableState<Event>,
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(update: LiveUpdate) {
        if (update !is EventLiveUpdate) return
        if (update.event.id != currentEvent.value.id) return

        if (update.action == "delete") onDeleted()
        else currentEvent.value = update.event
    }
}
