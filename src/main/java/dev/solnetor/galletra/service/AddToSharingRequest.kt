/*
 * Carries the user ID as the serializable JSON body of a sharing request.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

@Serializable
internal data class AddToSharingRequest(val userId: String)
