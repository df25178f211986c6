/*
 * Screens reachable from home. Every route except Main carries its circle, and the event detail
 * and edit routes also carry the event.
 */
package dev.solnetor.galletra

import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event

sealed class HomeRoute {
    data object Main : HomeRoute()
    data class Events(val circle: Circle) : HomeRoute()
    data class EventDetail(val circle: Circle, val event: Event) : HomeRoute()
    data class CreateEvent(val circle: Circle) : HomeRoute()
    data class EditEvent(val circle: Circle, val event: Event) : HomeRoute()
    data class CircleChat(val circle: Circle) : HomeRoute()
    data class CircleJoinCodes(val circle: Circle) : HomeRoute()
}
