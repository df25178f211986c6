package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body to update an event; startAt is an ISO 8601 instant.
 */
@Serializable
data class UpdateEventRequest(
    val title: String,
    val description: String?,
    val location: String?,
    val startAt: String?,
)
