/*
 * Wraps the location endpoints of a backend reached through the injected Ktor HttpClient, building
 * each URL from Config.baseUrl at call time. Read calls deserialize the response body straight
 * into the return type, while sharing calls unwrap sharedWith from a SharingResponse. Only the
 * client is held, so calls need no particular order.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.ShareableUser
import dev.solnetor.galletra.model.UserLocation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class LocationService(private val client: HttpClient) {

    suspend fun getSharing(): List<String> {
        val response: SharingResponse = client.get("${Config.baseUrl}/location/sharing").body()
        return response.sharedWith
    }

    /**
     * Returns the list taken from the response rather than echoing userIds back.
     */
    suspend fun updateSharing(userIds: List<String>): List<String> {
        val response: SharingResponse = client.put("${Config.baseUrl}/location/sharing") {
            contentType(ContentType.Application.Json)
            setBody(UpdateSharingRequest(userIds))
        }.body()
        return response.sharedWith
    }

    /**
     * The response is never read, so this call returns nothing to the caller.
     */
    suspend fun updateLocation(lat: Double, lng: Double) {
        client.post("${Config.baseUrl}/location/update") {
            contentType(ContentType.Application.Json)
            setBody(UpdateLocationRequest(lat, lng))
        }
    }

    suspend fun getShareableUsers(): List<ShareableUser> {
        return client.get("${Config.baseUrl}/location/shareable-users").body()
    }

    suspend fun getVisibleLocations(): List<UserLocation> {
        return client.get("${Config.baseUrl}/location/visible").body()
    }

    /**
     * Posts a single id and returns the list from the response, not only the added user.
     */
    suspend fun addToSharing(userId: String): List<String> {
        val response: SharingResponse = client.post("${Config.baseUrl}/location/sharing/add") {
            contentType(ContentType.Application.Json)
            setBody(AddToSharingRequest(userId))
        }.body()
        return response.sharedWith
    }
}
