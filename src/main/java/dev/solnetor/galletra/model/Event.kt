/*
 * Holds one event tied to a circle and its creator, and can be converted to and from serialized
 * form with kotlinx.serialization.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the input; the optional text decodes to null and both
 * attendee lists decode to empty.
 */
@Serializable
data class Event(
    val id: String,
    val circleId: String,
    val creatorId: String,
    val title: String,
    val description: String? = null,
    val location: String? = null,
    val date: String? = null,
    val bannerImage: String? = null,
    val attendees: List<String> = emptyList(),
    val nonAttendees: List<String> = emptyList()
)
