package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body serialized as a JSON object with lat and lng.
 */
@Serializable
internal data class UpdateLocationRequest(val lat: Double, val lng: Double)
