package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body to create an event in a circle; startAt is an ISO 8601 instant.
 */
@Serializable
data class CreateEventRequest(
    val circleId: String,
    val title: String,
    val description: String?,
    val location: String?,
    val startAt: String?,
)
