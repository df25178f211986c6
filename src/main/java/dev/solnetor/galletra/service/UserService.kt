/*
 * Fetches users by id over HTTP from the configured base URL; getUsers calls getUser sequentially,
 * one id at a time, keeping only successful lookups.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException

class UserService(private val client: HttpClient) {

    suspend fun getUser(userId: String): User? {
        return try {
            val response = client.get("${Config.baseUrl}/users/$userId") {
                contentType(ContentType.Application.Json)
            }

            // Non-2xx statuses such as 404 give null instead of throwing.
            if (response.status.value in 200..299) response.body() else null
        } catch (e: Exception) {
            // Network, timeout and body-parsing failures all collapse to null as well; a
            // cancellation is passed on.
            if (e is CancellationException) throw e
            null
        }
    }

    suspend fun getUsers(userIds: List<String>): Map<String, User> {
        val results = mutableMapOf<String, User>()
        for (userId in userIds) {
            val user = getUser(userId)
            if (user != null) {
                // A duplicate id is fetched again and overwrites its own key.
                results[userId] = user
            }
        }
        // Failed ids are just absent, and empty input returns an empty map.
        return results
    }
}
