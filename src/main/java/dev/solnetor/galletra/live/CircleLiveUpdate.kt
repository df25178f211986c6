/*
 * A serializable live update that carries a kind, an action string and the affected Circle.
 */
package dev.solnetor.galletra.live

import dev.solnetor.galletra.model.Circle

import kotlinx.serialization.Serializable

@Serializable
data class CircleLiveUpdate(
    override val kind: LiveUpdateKind,
    override val action: String,
    val circle: Circle,
) : LiveUpdate
