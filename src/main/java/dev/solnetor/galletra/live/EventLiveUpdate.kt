/*
 * A serializable live update that pairs an Event with its circle id, a kind and an action.
 */
package dev.solnetor.galletra.live

import dev.solnetor.galletra.model.Event

import kotlinx.serialization.Serializable

@Serializable
data class EventLiveUpdate(
    override val kind: LiveUpdateKind,
    override val action: String,
    val circleId: String,
    val event: Event,
) : LiveUpdate
