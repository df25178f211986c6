package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body serialized as a JSON object with the whole new userIds list.
 */
@Serializable
internal data class UpdateSharingRequest(val userIds: List<String>)
